/*
 * Looks up amateur radio station profiles for an ID card and keeps the QRZ login state, all in one
 * singleton that needs init with a Context before its file paths point into the app's storage.
 * openIdCard cleans the raw callsign and fills selectedStation from the RAM cache, then
 * station_db.json, then a bare profile, and starts scrapeQrz when no local photo exists. That
 * lookup runs on the IO scope: it scrapes the public QRZ page, falls back to the XML API when a
 * session key is held, caches and saves the profile, publishes it on Main, then downloads the
 * photo. The shared state is the concurrent caches and dbJson, which is only touched under dbLock.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import org.json.JSONObject

object StationLookupManager {
    /**
     * Application context, set once by init; the photo and database paths resolve against its
     * filesDir, so before init they have no filesDir parent.
     */
    private var appContext: Context? = null
    internal var prefs: SharedPreferences? = null

    private const val TAG = "WELMEVIO_QRZ"
    private const val PREF_QRZ_USER = "qrzUser"
    private const val PREF_QRZ_PASS = "qrzPass"
    private const val PREF_QRZ_ENABLED = "qrzEnabled"

    val qrzLoggedIn = MutableStateFlow(false)
    /**
     * Readable login state, set only in this object: DISCONNECTED, CONNECTING XML..., CONNECTED
     * (user), ERROR: reason, NETWORK ERROR or MISSING LOGIN/PASSWORD.
     */
    val qrzStatus = MutableStateFlow("DISCONNECTED")
    val savedQrzUser = MutableStateFlow("")
    val savedQrzPass = MutableStateFlow("")

    /**
     * Session key from the last successful XML login, empty when there is none; volatile because
     * performQrzLogin writes it on an IO thread while lookups read it on others.
     */
    @Volatile
    internal var qrzSessionKey: String = ""

    /**
     * Profiles keyed by cleaned callsign, the first tier openIdCard checks; filled by the disk
     * tier and by fetchQrzProfile.
     */
    internal val ramCache = ConcurrentHashMap<String, StationProfile>()
    /**
     * Decoded photos by callsign, filled from the local photo file or right after a download.
     */
    internal val bitmapCache = ConcurrentHashMap<String, Bitmap>()
    /**
     * Callsigns a QRZ lookup was started for; emptied only by clearQrzCacheFiles.
     */
    internal val qrzScrapedOnce: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Callsigns with a lookup in flight: scrapeQrz adds them and fetchQrzProfile removes them in
     * its finally, so one callsign never has two lookups running at once.
     */
    internal val pendingLookups: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * In-memory copy of station_db.json, one JSON object per callsign; the loader and
     * clearQrzCacheFiles replace it whole, so every read and write goes through dbLock.
     */
    internal var dbJson = JSONObject()
    internal val dbLock = Any()

    val selectedStation = MutableStateFlow<StationProfile?>(null)
    val selectedBitmap = MutableStateFlow<Bitmap?>(null)
    val isPopupVisible = MutableStateFlow(false)

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; work defaults to IO and
     * UI flow updates hop to Main.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Built on first use; the 8 s connect and 10 s read timeouts bound every blocking call, and
     * each of those calls runs on the IO scope.
     */
    internal val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Runs once, since a non-null appContext makes later calls return at once. It starts the
     * database load, mirrors the saved credentials into the flows and logs in again only when the
     * qrzEnabled flag, which a successful login sets, is still on and both credentials are
     * non-blank.
     */
    fun init(context: Context) {
        if (appContext != null) return
        val ctx = context.applicationContext
        appContext = ctx
        prefs = ctx.getSharedPreferences("WelmeVio_Lite_V3", Context.MODE_PRIVATE)
        // The load is launched, not awaited, so lookups made right after init can see an empty
        // dbJson.
        loadStationDatabaseFromDisk()
        val u = prefs?.getString(PREF_QRZ_USER, "") ?: ""
        val pw = prefs?.getString(PREF_QRZ_PASS, "") ?: ""
        val autoLog = prefs?.getBoolean(PREF_QRZ_ENABLED, false) ?: false
        savedQrzUser.value = u
        savedQrzPass.value = pw
        if (autoLog && u.isNotBlank() && pw.isNotBlank()) {
            loginQrz(u, pw)
        }
    }

    /**
     * Creates the photos folder on demand so writing a photo never lacks a parent directory.
     */
    internal fun getPhotosDir(): File = File(appContext?.filesDir, "photos").apply { if (!exists()) mkdirs() }
    /**
     * One file per callsign, always named .jpg whatever format was downloaded.
     */
    internal fun getLocalPhotoFile(callsign: String): File = File(getPhotosDir(), "$callsign.jpg")
    internal fun getDbFile(): File = File(appContext?.filesDir, "station_db.json")

    private fun loadStationDatabaseFromDisk() {
        scope.launch {
            try {
                val file = getDbFile()
                if (file.exists()) {
                    val text = file.readText()
                    // An empty file is skipped rather than parsed; a file that fails to parse
                    // leaves the empty database in place.
                    if (text.isNotEmpty()) {
                        synchronized(dbLock) {
                            dbJson = JSONObject(text)
                        }
                    }
                }
            } catch (e: Exception) {
                // Base illisible : on garde la base vide
            }
        }
    }

    /**
     * Replaces the callsign's whole entry, so any field passed as empty overwrites the stored
     * value. Each save rewrites the full file while holding dbLock, which also keeps concurrent
     * saves from interleaving.
     */
    internal fun saveStationToDisk(callsign: String, name: String, city: String, country: String, locator: String, photoPath: String) {
        if (callsign.isEmpty()) return
        scope.launch {
            try {
                synchronized(dbLock) {
                    val entry = JSONObject().apply {
                        put("name", name)
                        put("city", city)
                        put("country", country)
                        put("locator", locator)
                        put("photo", photoPath)
                    }
                    dbJson.put(callsign, entry)
                    getDbFile().writeText(dbJson.toString())
                }
            } catch (e: Exception) {
                // Échec d'écriture ignoré
            }
        }
    }

    private fun getStationFromDisk(callsign: String): JSONObject? {
        synchronized(dbLock) { return dbJson.optJSONObject(callsign) }
    }

    /**
     * Returns a usable locator or an empty string, trying RAM first and then disk, and accepting
     * only values of at least four characters that are not the ------ placeholder fetchQrzProfile
     * starts from: a cached JN18 is returned, a stored --- falls through to empty.
     */
    fun getCachedLocator(callsign: String): String {
        val clean = extractCleanCallsign(callsign)
        if (clean.isEmpty()) return ""
        val fromRam = ramCache[clean]?.locator
        if (fromRam != null && fromRam.length >= 4 && fromRam != "------") return fromRam
        val diskObj = getStationFromDisk(clean)
        if (diskObj != null) {
            val dLoc = diskObj.optString("locator", "")
            if (dLoc.length >= 4 && dLoc != "------") return dLoc
        }
        return ""
    }

    /**
     * Stores the user trimmed and uppercased and the password unchanged, in both the flows and the
     * preferences.
     */
    fun saveCredentials(user: String, pass: String) {
        val cleanUser = user.trim().uppercase()
        savedQrzUser.value = cleanUser
        savedQrzPass.value = pass
        prefs?.edit()?.putString(PREF_QRZ_USER, cleanUser)?.putString(PREF_QRZ_PASS, pass)?.apply()
    }

    /**
     * Credentials are saved before the network call, so they persist even when the login fails;
     * the status flow is the only feedback, and performQrzLogin sets it again.
     */
    fun loginQrz(user: String, pass: String) {
        val u = user.trim().uppercase()
        if (u.isEmpty() || pass.isEmpty()) {
            qrzStatus.value = "MISSING LOGIN/PASSWORD"
            return
        }
        saveCredentials(u, pass)
        qrzStatus.value = "CONNECTING XML..."
        scope.launch { performQrzLogin(u, pass) }
    }

    /**
     * Turns qrzEnabled off so init will not log in automatically next time; the saved credentials
     * stay.
     */
    fun logoutQrz() {
        qrzLoggedIn.value = false
        qrzSessionKey = ""
        qrzStatus.value = "DISCONNECTED"
        prefs?.edit()?.putBoolean(PREF_QRZ_ENABLED, false)?.apply()
    }

    fun clearQrzCache() {
        scope.launch { clearQrzCacheFiles() }
    }

    /**
     * Accepts 3 to 10 characters, made only of letters, digits, slashes and hyphens, with at least
     * one letter and one digit, and rejects the listed status words: F4ABC passes, F4AB? fails.
     */
    private fun isValidCallsign(c: String): Boolean {
        if (c.length < 3 || c.length > 10) return false
        val rejectWords = setOf("RECEIVING", "TRANSMITTING", "CONNECTED", "DISCONNECTED", "OFFLINE", "SIGNAL", "UNKNOWN")
        if (rejectWords.contains(c)) return false
        var hasLetter = false
        var hasDigit = false
        for (char in c) {
            if (char.isLetter()) hasLetter = true
            else if (char.isDigit()) hasDigit = true
            else if (char != '/' && char != '-') return false
        }
        return hasLetter && hasDigit
    }

    /**
     * Pulls one callsign out of a free-form label and returns empty when none is valid. The regex
     * first looks for whole-word prefix-digit-suffix shapes, so F4ABC/P gives F4ABC. Otherwise
     * bracketed text and everything after a hyphen are dropped, a short prefix before a slash is
     * skipped, and the first word is validated. DL1ABCDE has a five-letter suffix the regex
     * rejects, so it takes this second path and passes.
     */
    fun extractCleanCallsign(raw: String): String {
        if (raw.isEmpty()) return ""
        var c = raw.uppercase().trim()
        val matchRegex = Regex("""\b([A-Z]{1,2}\d{1,4}[A-Z]{1,4}|\d[A-Z]{1,2}\d{1,4}[A-Z]{1,4})\b""").find(c)
        if (matchRegex != null) {
            val cand = matchRegex.groupValues[1].uppercase().trim()
            if (isValidCallsign(cand)) return cand
        }
        c = c.replace(Regex("""\([^\)]*\)|\[[^\]]*\]|\{[^\}]*\}"""), "").trim()
        if (c.contains('-')) c = c.substringBefore('-').trim()
        if (c.contains('/')) {
            val parts = c.split('/').filter { it.isNotEmpty() }
            if (parts.size >= 2) {
                // With two or more parts, a first part of at most two characters followed by one
                // of three or more counts as a prefix: EA/DL1ABCDE keeps DL1ABCDE; any other pair
                // keeps the first part.
                c = if (parts[0].length <= 2 && parts[1].length >= 3) parts[1].trim() else parts[0].trim()
            }
        }
        c = c.split("\\s+".toRegex()).first().trim()
        return if (isValidCallsign(c)) c else ""
    }

    /**
     * Shows the card at once from the best source at hand and fills it in later. A RAM hit is
     * shown with a freshly computed local time. A disk entry becomes a profile and is promoted
     * into the RAM cache. Otherwise a bare profile carrying the known name or the callsign is
     * shown. Each tier starts a QRZ lookup unless a local photo over 500 bytes exists, so a cached
     * profile with no photo is looked up again on every open.
     */
    fun openIdCard(rawCallsign: String, knownName: String = "") {
        val pureCall = extractCleanCallsign(rawCallsign)
        if (pureCall.isEmpty() || !isValidCallsign(pureCall)) return

        val flag = CallsignResolver.resolveFlag(pureCall)
        val defaultCountry = CallsignResolver.resolveCountry(pureCall)
        val localFile = getLocalPhotoFile(pureCall)
        // Files of 500 bytes or less count as no photo, the same floor as localPhotoFileValid.
        val hasLocalPhoto = localFile.exists() && localFile.length() > 500L

        if (hasLocalPhoto && !bitmapCache.containsKey(pureCall)) {
            BitmapFactory.decodeFile(localFile.absolutePath)?.let { bitmapCache[pureCall] = it }
        }
        // Set on every open, to null when nothing is cached, so the picture of the callsign shown
        // before is not kept.
        selectedBitmap.value = bitmapCache[pureCall]

        val ram = ramCache[pureCall]
        if (ram != null) {
            // isLoading stays true while the lookup for the missing photo runs.
            selectedStation.value = ram.copy(
                localTimeInfo = computeTargetTime(ram.locator, ram.country, pureCall),
                isLoading = !hasLocalPhoto
            )
            isPopupVisible.value = true
            if (!hasLocalPhoto) scrapeQrz(pureCall, ram.name)
            return
        }

        val diskObj = getStationFromDisk(pureCall)
        if (diskObj != null) {
            val dName = diskObj.optString("name", "").ifEmpty { knownName.ifEmpty { pureCall } }
            val dCity = diskObj.optString("city", "")
            // A resolver result of International counts as no country.
            val dCountry = diskObj.optString("country", "").ifEmpty { if (defaultCountry != "International") defaultCountry else "" }
            val dLoc = diskObj.optString("locator", "")
            // A local file takes precedence over the stored photo field.
            val dPhoto = if (hasLocalPhoto) localFile.absolutePath else diskObj.optString("photo", "")

            val prof = StationProfile(
                callsign = pureCall, name = dName, city = dCity, country = dCountry, locator = dLoc, photoUrl = dPhoto,
                flag = flag, localTimeInfo = computeTargetTime(dLoc, dCountry, pureCall), isLoading = !hasLocalPhoto
            )
            ramCache[pureCall] = prof
            selectedStation.value = prof
            isPopupVisible.value = true
            if (!hasLocalPhoto) scrapeQrz(pureCall, dName)
            return
        }

        // Not put into ramCache here; fetchQrzProfile stores the full profile when it finishes.
        val initial = StationProfile(
            callsign = pureCall, name = knownName.ifEmpty { pureCall }, country = if (defaultCountry != "International") defaultCountry else "",
            flag = flag, localTimeInfo = computeTargetTime("", defaultCountry, pureCall), isLoading = true
        )
        selectedStation.value = initial
        isPopupVisible.value = true
        scrapeQrz(pureCall, knownName)
    }

    fun closeIdCard() {
        isPopupVisible.value = false
    }

    /**
     * Lance la recherche QRZ d'un indicatif (une seule recherche en cours par indicatif).
     */
    private fun scrapeQrz(callsign: String, knownName: String) {
        // add returns false when a lookup for this callsign is already in flight, so repeated
        // opens start only one.
        if (!pendingLookups.add(callsign)) return
        qrzScrapedOnce.add(callsign)
        val callLower = callsign.lowercase().trim()
        // lastLetter feeds only the log line below.
        val lastLetter = callLower.lastOrNull { it.isLetter() } ?: callLower.lastOrNull() ?: ' '
        Log.i(TAG, "🔍 [QRZ QUERY START] Recherche pour '$callsign' (dossier cdn-bio: '$lastLetter/$callLower')...")

        scope.launch(Dispatchers.IO) {
            fetchQrzProfile(knownName, callsign, callLower)
        }
    }

    internal fun localPhotoFileValid(f: File): Boolean = f.exists() && f.length() > 500L

    /**
     * Makes the URL absolute and downloads it on IO, while an empty URL only stops the card's
     * spinner. Protocol-relative URLs get https: and site-relative paths are placed under the QRZ
     * host.
     */
    internal fun downloadPhoto(callsign: String, url: String) {
        if (url.isEmpty()) {
            scope.launch(Dispatchers.Main) { notifyPhotoUnavailable(callsign) }
            return
        }
        var cleanUrl = url.trim()
        if (cleanUrl.startsWith("//")) cleanUrl = "https:$cleanUrl"
        else if (cleanUrl.startsWith("/")) cleanUrl = "https://www.qrz.com$cleanUrl"

        val localFile = getLocalPhotoFile(callsign)
        Log.i(TAG, "⬇️ [QRZ TÉLÉCHARGEMENT PHOTO] Démarrage depuis $cleanUrl ...")
        scope.launch(Dispatchers.IO) {
            downloadPhotoFile(cleanUrl, callsign, localFile)
        }
    }

    /**
     * Blocking XML login, run from loginQrz's coroutine. The reply is matched with regexes, not
     * parsed: a Key element gives the session key and turns qrzEnabled on; otherwise the Error
     * text, or AUTH REJECTED, becomes the status and qrzEnabled goes off. A thrown exception only
     * marks the session logged out and shows NETWORK ERROR, leaving the key and qrzEnabled as they
     * were.
     */
    private fun performQrzLogin(u: String, pass: String) {
        try {
            // Both values are form-encoded so characters such as & or = in the password do not
            // break the query string.
            val encUser = URLEncoder.encode(u, "UTF-8")
            val encPass = URLEncoder.encode(pass, "UTF-8")
            val url = "https://xmldata.qrz.com/xml/current/?username=$encUser&password=$encPass&agent=xcheck"
            val req = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36").header("Accept-Encoding", "identity").build() // 🟢 Chrome UA + identity
            StationLookupManager.httpClient.newCall(req).execute().use { resp ->
                val xml = resp.body?.string() ?: ""
                val keyM = Regex("<Key>([^<]+)</Key>", RegexOption.IGNORE_CASE).find(xml)
                val errM = Regex("<Error>([^<]+)</Error>", RegexOption.IGNORE_CASE).find(xml)
                if (keyM != null) {
                    StationLookupManager.qrzSessionKey = keyM.groupValues[1].trim()
                    StationLookupManager.qrzLoggedIn.value = true
                    StationLookupManager.qrzStatus.value = "CONNECTED ($u)"
                    StationLookupManager.prefs?.edit()?.putBoolean("qrzEnabled", true)?.apply() // 🟢 Persistance on
                    Log.i("WELMEVIO_QRZ", "✅ [QRZ LOGIN SUCCESS] Session key acquise pour $u")
                } else {
                    StationLookupManager.qrzSessionKey = ""
                    StationLookupManager.qrzLoggedIn.value = false
                    val err = errM?.groupValues?.get(1)?.trim()?.uppercase() ?: "AUTH REJECTED"
                    StationLookupManager.qrzStatus.value = "ERROR: $err"
                    StationLookupManager.prefs?.edit()?.putBoolean("qrzEnabled", false)?.apply() // 🟢 Persistance off on fail
                    Log.w("WELMEVIO_QRZ", "❌ [QRZ LOGIN ERROR] $err")
                }
            }
        } catch (e: Throwable) {
            StationLookupManager.qrzLoggedIn.value = false
            StationLookupManager.qrzStatus.value = "NETWORK ERROR"
            Log.e("WELMEVIO_QRZ", "❌ [QRZ LOGIN EXCEPTION] ${e.message}")
        }
    }

    /**
     * Blocking lookup that merges the public QRZ page with the XML API and publishes the result.
     * Each source sits in its own try, so a failed page scrape still lets the API run. The locator
     * starts as the ------ placeholder, which becomes an empty string in the final profile. The
     * finally always clears pendingLookups and posts finishLookup, so a callsign is never left
     * blocked from new lookups.
     */
    private fun fetchQrzProfile(knownName: String, callsign: String, callLower: String) {
        var imgUrl = ""
        var resolvedName = knownName
        var resolvedCity = ""
        var resolvedCountry = ""
        var resolvedLocator = "------"

        try {
            // 1. Tentative scraping HTML public (QRZ.com/db/)
            try {
                val webRequest = Request.Builder()
                    .url("https://www.qrz.com/db/$callsign")
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .header("Accept-Language", "en-US,en;q=0.9,fr;q=0.8")
                    .header("Referer", "https://www.qrz.com/")
                    .header("Sec-Fetch-Dest", "document")
                    .header("Sec-Fetch-Mode", "navigate")
                    .header("Sec-Fetch-Site", "same-origin")
                    .build()

                StationLookupManager.httpClient.newCall(webRequest).execute().use { response ->
                    Log.i("WELMEVIO_QRZ", "🌐 [QRZ HTTP GET] https://www.qrz.com/db/$callsign -> Code ${response.code}")
                    if (response.isSuccessful) {
                        var html = response.body?.string() ?: ""
                        // Turns escaped \/ sequences back into plain slashes so the URL patterns
                        // below also match URLs written in escaped form.
                        html = html.replace("\\/", "/")
                        Log.i("WELMEVIO_QRZ", "📄 [QRZ HTML REÇU] ${html.length} caractères reçus pour $callsign")

                        // ── A. PRIORITÉ 1 : URL CDN BIO DIRECTE
                        // Càd directement : <img src="//cdn-bio.qrz.com/x/<indicatif>/image.jpg">
                        val cdnPattern = "(?:https?:)?//cdn-bio\\.qrz\\.com/[a-z0-9]/" + callLower + "/([^\"'\\s<>&,;]+?\\.(?:jpg|jpeg|png|webp))"
                        // Image sources are tried in a fixed order, each later one only while
                        // imgUrl is still empty: the callsign's folder on the bio CDN, the img
                        // with id mypic, og:image, then any qrz.com path ending in the callsign's
                        // folder. The callsign goes into these patterns lowercased; after cleaning
                        // it holds only letters, digits, slashes and hyphens, which a regex treats
                        // as literals.
                        val matcherCdn = Regex(cdnPattern, RegexOption.IGNORE_CASE).find(html)
                        if (matcherCdn != null) {
                            imgUrl = matcherCdn.value
                            Log.i("WELMEVIO_QRZ", "🎯 [QRZ CDN BIO TROUVÉ] URL directe: $imgUrl")
                        }

                        // ── B. PRIORITÉ 2 : ID mypic ───────────────────────────────────────────────
                        if (imgUrl.isEmpty()) {
                            // Two patterns, because the id and src attributes may come in either
                            // order.
                            val regexMypicSrc = Regex("<img[^>]+id=[\"']mypic[\"'][^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                            val regexMypic2 = Regex("<img[^>]+src=[\"']([^\"']+)[\"'][^>]+id=[\"']mypic[\"']", RegexOption.IGNORE_CASE)
                            val matcherMypic = regexMypicSrc.find(html) ?: regexMypic2.find(html)
                            var raw = matcherMypic?.groupValues?.get(1)?.trim() ?: ""
                            // Rejeter les logos génériques
                            if (raw.isNotEmpty() && !raw.contains("logo", ignoreCase = true) && !raw.contains("icon", ignoreCase = true)) {
                                imgUrl = raw
                                Log.i("WELMEVIO_QRZ", "🎯 [QRZ MYPIC TROUVÉ] URL: $imgUrl")
                            }
                        }

                        // ── C. PRIORITÉ 3 : og:image ───────────────────────────────────────────────
                        if (imgUrl.isEmpty()) {
                            val regexOg = Regex("<meta\\s+property=[\"']og:image[\"']\\s+content=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                            val matcherOg = regexOg.find(html)
                            val rawOg = matcherOg?.groupValues?.get(1)?.trim() ?: ""
                            // og:image is also rejected when it contains default, a filter the
                            // mypic check does not apply.
                            if (rawOg.isNotEmpty() && !rawOg.contains("logo", ignoreCase = true) && !rawOg.contains("default", ignoreCase = true) && !rawOg.contains("icon", ignoreCase = true)) {
                                imgUrl = rawOg
                                Log.i("WELMEVIO_QRZ", "🎯 [QRZ OG:IMAGE TROUVÉ] URL: $imgUrl")
                            }
                        }

                        // ── D. FALLBACK : Regex large *.qrz.com ────────────────────────────────────
                        if (imgUrl.isEmpty()) {
                            val regexLargeStr = "(?:https?:)?//[a-z0-9.-]+\\.qrz\\.com/[^\"'\\s<>]+/$callLower/([^\"'\\s<>&,;]+?\\.(?:jpg|jpeg|png|webp))"
                            val matcherLarge = Regex(regexLargeStr, RegexOption.IGNORE_CASE).find(html)
                            if (matcherLarge != null) {
                                imgUrl = matcherLarge.value
                                Log.i("WELMEVIO_QRZ", "🎯 [QRZ REGEX LARGE TROUVÉ] URL: $imgUrl")
                            }
                        }

                        // ── E. EXTRACTION COORDONNÉES/NOM (LOG PUBLIC) ─────────────────────────────
                        val regexGrid = Regex("Grid Square</td><td class=\"di\">([^<\\s]+)", RegexOption.IGNORE_CASE)
                        // Each value is read from the cell after its label; the first match wins,
                        // and a missing label leaves the starting value.
                        val rawGrid = regexGrid.find(html)?.groupValues?.get(1)?.trim() ?: ""
                        if (rawGrid.isNotEmpty()) resolvedLocator = rawGrid.uppercase(Locale.ROOT)

                        val regexPrimaryName = Regex("<span style=\"color: black; font-weight: bold\">([^<]+)</span>", RegexOption.IGNORE_CASE)
                        val rawPrimaryName = regexPrimaryName.find(html)?.groupValues?.get(1)?.trim() ?: ""
                        // A name from the page replaces only an empty name or one equal to the
                        // callsign, so a name the caller already knew is kept.
                        if (rawPrimaryName.isNotEmpty() && (resolvedName.isEmpty() || resolvedName == callsign)) {
                            resolvedName = rawPrimaryName
                        }

                        val regexCountry = Regex("Country</td><td class=\"di\">([^<]+)", RegexOption.IGNORE_CASE)
                        val rawCountry = regexCountry.find(html)?.groupValues?.get(1)?.trim() ?: ""
                        if (rawCountry.isNotEmpty() && resolvedCountry.isEmpty()) resolvedCountry = rawCountry

                        val regexCity = Regex("(?:City|Town)</td><td class=\"di\">([^<]+)", RegexOption.IGNORE_CASE)
                        val rawCity = regexCity.find(html)?.groupValues?.get(1)?.trim() ?: ""
                        if (rawCity.isNotEmpty() && resolvedCity.isEmpty()) resolvedCity = rawCity
                    } else {
                        Log.w("WELMEVIO_QRZ", "⚠️ [QRZ HTTP ERREUR] ${response.code} sur la page de $callsign")
                    }
                }
            } catch (scrapeEx: Throwable) {
                Log.e("WELMEVIO_QRZ", "💥 [QRZ SCRAPING ERROR] ${scrapeEx.message}")
            }

            // 2. FALLBACK FINAL SECOURS : API XML QRZ
            if (imgUrl.isEmpty() && StationLookupManager.qrzLoggedIn.value && StationLookupManager.qrzSessionKey.isNotEmpty()) {
                try {
                    val apiRequest = Request.Builder()
                        .url("https://xmldata.qrz.com/xml/current/?s=${StationLookupManager.qrzSessionKey}&callsign=$callsign")
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36")
                        .build()
                    StationLookupManager.httpClient.newCall(apiRequest).execute().use { apiResp ->
                        if (apiResp.isSuccessful) {
                            val xml = apiResp.body?.string() ?: ""
                            val rawImg = Regex("<image>([^<]+)</image>", RegexOption.IGNORE_CASE).find(xml)?.groupValues?.get(1)?.trim() ?: ""
                            if (rawImg.isNotEmpty()) {
                                imgUrl = rawImg
                                Log.i("WELMEVIO_QRZ", "🎯 [QRZ XML IMAGE TROUVÉ] URL: $imgUrl")
                            }
                            val fname = Regex("<fname>([^<]+)</fname>", RegexOption.IGNORE_CASE).find(xml)?.groupValues?.get(1)?.trim() ?: ""
                            val aname = Regex("<name>([^<]+)</name>", RegexOption.IGNORE_CASE).find(xml)?.groupValues?.get(1)?.trim() ?: ""
                            // fname and name are joined as first and last name; without fname,
                            // name is used alone.
                            val combined = if (fname.isNotEmpty()) "$fname $aname".trim() else aname
                            if (combined.isNotEmpty()) resolvedName = combined
                            val grid = Regex("<grid>([^<]+)</grid>", RegexOption.IGNORE_CASE).find(xml)?.groupValues?.get(1)?.trim() ?: ""
                            if (grid.isNotEmpty()) resolvedLocator = grid.uppercase(Locale.ROOT)
                        }
                    }
                } catch (xmlEx: Throwable) {
                    Log.w("WELMEVIO_QRZ", "⚠️ [QRZ XML ERROR] ${xmlEx.message}")
                }
            }

            // 3. FORMATAGE FINAL & SAUVEGARDE CACHE
            if (imgUrl.isNotEmpty()) {
                // Same normalization as downloadPhoto, so the URL stored in the profile and on
                // disk is already absolute.
                imgUrl = when {
                    imgUrl.startsWith("//") -> "https:$imgUrl"
                    imgUrl.startsWith("/") -> "https://www.qrz.com$imgUrl"
                    else -> imgUrl
                }
                Log.i("WELMEVIO_QRZ", "🖼️ [QRZ URL FINALE RETENUE] $imgUrl")
            } else {
                Log.w("WELMEVIO_QRZ", "⚠️ [QRZ AUCUNE PHOTO TROUVÉE] pour $callsign")
            }

            val finalDisplayName = if (resolvedName.isNotEmpty()) resolvedName else callsign
            // The placeholder becomes empty; a grid from either source ends up uppercased.
            val finalLocator = if (resolvedLocator != "------") resolvedLocator.uppercase(Locale.ROOT) else ""
            val country = CallsignResolver.resolveCountry(callsign)
            // Country order: the page value, then the resolver unless it says International, else
            // empty.
            val finalCityCountry = if (resolvedCountry.isNotEmpty()) resolvedCountry else if (country != "International") country else ""

            // On vérifie s'il existe un fichier local valide
            val file = StationLookupManager.getLocalPhotoFile(callsign)
            // A photo already on disk is reused as the profile's photo and no download is started.
            val hasLocalPhoto = file.exists() && StationLookupManager.localPhotoFileValid(file)
            val actualPhotoUrl = if (hasLocalPhoto) file.absolutePath else imgUrl

            val finalFlag = CallsignResolver.resolveFlag(callsign)
            val estimatedTimezoneOffset = StationLookupManager.computeTargetTime(finalLocator, finalCityCountry, callsign)

            // Verrouillage uniquement pour une photo en ligne pas encore présente en local
            val finalLocked = imgUrl.isNotEmpty() && !hasLocalPhoto

            // isLoading is true only when a photo URL was found but still has to be downloaded;
            // downloadPhotoFile or notifyPhotoUnavailable clears it later.
            val resultProfile = StationProfile(
                callsign = callsign,
                name = finalDisplayName,
                city = resolvedCity,
                country = finalCityCountry,
                locator = finalLocator,
                photoUrl = actualPhotoUrl,
                flag = finalFlag,
                localTimeInfo = estimatedTimezoneOffset,
                isLoading = finalLocked
            )

            // The RAM cache and file are updated even when the card has moved on to another
            // callsign.
            StationLookupManager.ramCache[callsign] = resultProfile
            StationLookupManager.saveStationToDisk(callsign, finalDisplayName, resolvedCity, finalCityCountry, finalLocator, actualPhotoUrl)

            // Applied on Main and only while the card still shows this callsign, so a late result
            // does not replace another station's card.
            StationLookupManager.scope.launch(Dispatchers.Main) {
                publishProfile(callsign, resultProfile)
            }

            if (!hasLocalPhoto && imgUrl.isNotEmpty()) {
                StationLookupManager.downloadPhoto(callsign, imgUrl)
            }

        } catch (t: Throwable) {
            Log.e("WELMEVIO_QRZ", "💥 [QRZ EXCEPTION GENERALE] ${t.message}", t)
        } finally {
            // Removed before finishLookup is posted, so a new open can start a fresh lookup right
            // away.
            StationLookupManager.pendingLookups.remove(callsign)
            StationLookupManager.scope.launch(Dispatchers.Main) {
                finishLookup(callsign, imgUrl)
            }
        }
    }

    /**
     * Applies a finished profile only when the selected station is still this callsign.
     */
    private fun publishProfile(callsign: String, profile: StationProfile) { if (StationLookupManager.selectedStation.value?.callsign == callsign) { StationLookupManager.selectedStation.value = profile } }

    /**
     * Runs after every lookup, failed ones included; when no image URL came out and the card still
     * shows this callsign, it reassigns a copy of the current profile.
     */
    private fun finishLookup(callsign: String, imgUrl: String) { if (StationLookupManager.selectedStation.value?.callsign == callsign && imgUrl.isEmpty()) { StationLookupManager.selectedStation.value = StationLookupManager.selectedStation.value?.copy() } }

    /**
     * Forgets every looked-up station: RAM caches, station_db.json and the downloaded photos.
     */
    private fun clearQrzCacheFiles() {
        // pendingLookups is left as it is, so lookups already in flight can refill the caches and
        // the file after clearing.
        ramCache.clear(); bitmapCache.clear(); qrzScrapedOnce.clear()
        // Replacing dbJson and deleting the file under one lock keeps a concurrent save from
        // writing the old entries back.
        synchronized(dbLock) { dbJson = JSONObject(); getDbFile().delete() }
        getPhotosDir().listFiles()?.forEach { it.delete() }
    }

    /**
     * Stops the photo spinner of the card when it still shows this callsign.
     */
    private fun notifyPhotoUnavailable(callsign: String) {
        if (selectedStation.value?.callsign == callsign) selectedStation.value = selectedStation.value?.copy(isLoading = false)
    }

    /**
     * Blocking download of a station photo into photos/<CALL>.jpg; shown on the card if it still
     * shows that callsign, and its path kept in station_db.json.
     */
    private fun downloadPhotoFile(url: String, callsign: String, file: File) {
        try {
            val req = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36").header("Referer", "https://www.qrz.com/").build()
            // The response is closed by use before the bytes are checked; a failed status gives
            // null.
            val bytes = httpClient.newCall(req).execute().use { resp -> if (resp.isSuccessful) resp.body?.bytes() else null }
            // The same 500-byte floor as localPhotoFileValid.
            if (bytes == null || bytes.size <= 500) throw java.io.IOException("no photo for $callsign")
            // The bytes are written as received, whatever the image format, under the .jpg name.
            file.writeBytes(bytes)
            // If decoding fails, no bitmap is cached and the card receives a null bitmap with
            // loading stopped.
            val bmp = BitmapFactory.decodeFile(file.absolutePath)
            if (bmp != null) bitmapCache[callsign] = bmp
            // Only an existing RAM entry is updated; none is created here.
            ramCache[callsign]?.let { ramCache[callsign] = it.copy(photoUrl = file.absolutePath, isLoading = false) }
            com.welmevio.welmevio_sdr.saveStationToDisk(callsign, "", "", "", "", file.absolutePath)
            scope.launch(Dispatchers.Main) {
                if (selectedStation.value?.callsign == callsign) {
                    selectedBitmap.value = bmp
                    selectedStation.value = selectedStation.value?.copy(photoUrl = file.absolutePath, isLoading = false)
                }
            }
        } catch (e: Throwable) {
            // Any failure, including a reply of 500 bytes or less, ends with the card's spinner
            // stopped.
            scope.launch(Dispatchers.Main) { notifyPhotoUnavailable(callsign) }
        }
    }

    /**
     * Heure locale estimée de la station : d'après le locator, sinon d'après le pays ou le préfixe.
     */
    internal fun computeTargetTime(locStr: String, countryStr: String, callsign: String): String {
        var targetUtcOffset: Int? = null
        // A locator gives longitude: the first letter picks a 20-degree field from -180, the third
        // character a 2-degree square, and 1 more reaches its centre; divided by 15 and rounded,
        // this gives hours. JN18: J is 9, so 180 - 180 + 2 + 1 = 3 degrees, 0.2 h, UTC+0. FN31:
        // 100 - 180 + 6 + 1 = -73, -4.87 h, UTC-5.
        if (locStr.length >= 4 && locStr != "------") {
            val loc = locStr.uppercase().trim()
            val first = loc[0].code - 65
            val third = loc[2].digitToIntOrNull()
            // Only a field letter from A to R with a digit as third character is used; anything
            // else falls through to the country table.
            if (third != null && first in 0..17) {
                val calculatedOffset = (first * 20) - 180 + (third * 2) + 1
                targetUtcOffset = (calculatedOffset / 15.0).roundToInt()
            }
        }

        if (targetUtcOffset == null) {
            val cty = countryStr.uppercase()
            val pfx = callsign.uppercase().take(2)
            // Branches are tried in order and each mixes country words with the first two callsign
            // letters, so the first hit wins: a call starting with F gives +1 even when the
            // country reads Kingdom. These offsets are fixed whole hours and take no account of
            // daylight saving.
            targetUtcOffset = when {
                cty.contains("FRANCE") || cty.contains("GERMANY") || cty.contains("SPAIN") || cty.contains("ITALY") || cty.contains("BELGIUM") || cty.contains("SWITZERLAND") || pfx.startsWith("F") || pfx.startsWith("DL") || pfx.startsWith("EA") || pfx.startsWith("I") -> 1
                cty.contains("KINGDOM") || cty.contains("ENGLAND") || cty.contains("PORTUGAL") || pfx.startsWith("G") || pfx.startsWith("M") || pfx.startsWith("CT") -> 0
                cty.contains("GREECE") || cty.contains("FINLAND") || cty.contains("ROMANIA") || pfx.startsWith("SV") || pfx.startsWith("OH") || pfx.startsWith("YO") -> 2
                cty.contains("BRAZIL") || pfx.startsWith("PY") || pfx.startsWith("PU") -> -3
                cty.contains("USA") || cty.contains("UNITED STATES") || cty.contains("CANADA") || pfx.startsWith("K") || pfx.startsWith("W") || pfx.startsWith("N") || pfx.startsWith("VE") -> -5
                cty.contains("JAPAN") || pfx.startsWith("JA") || pfx.startsWith("JH") || pfx.startsWith("JR") -> 9
                cty.contains("AUSTRALIA") || pfx.startsWith("VK") -> 10
                else -> null
            }
        }

        if (targetUtcOffset == null) return ""

        val calUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val uHours = calUtc.get(Calendar.HOUR_OF_DAY)
        val uMinutes = calUtc.get(Calendar.MINUTE)

        val localOffsetMs = TimeZone.getDefault().getOffset(System.currentTimeMillis())
        // Integer division truncates the device offset to whole hours, so +5:30 counts as 5.
        val localOffsetH = localOffsetMs / (1000 * 3600)
        val diff = targetUtcOffset - localOffsetH
        // The double modulo keeps the hour within 0..23 for negative offsets: -5 at 02 UTC gives
        // -3, then 21.
        val targetHours = ((targetUtcOffset + uHours) % 24 + 24) % 24

        // Minutes come straight from UTC, since every target offset here is a whole number of
        // hours.
        val timeStr = String.format(Locale.US, "%02d:%02d", targetHours, uMinutes)

        // diff is the target's offset minus the device's, so a +1 target seen from a UTC device
        // reads +1h.
        val diffStr = when {
            diff > 0 -> "+${diff}h"
            diff == 0 -> "0h"
            else -> "${diff}h"
        }
        return "🕒 $timeStr ($diffStr)"
    }
}
