package com.welmevio.welmevio_sdr

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import java.util.Locale

/**
 * Blocking lookup: execute() waits for each response, so this must run off the main thread. It
 * scrapes the public page first, falls back to the XML API only when no photo was found, and
 * always ends by calling finishLookup.
 */
internal fun scrapeQrz(
    knownName: String,
    callsign: String,
    callLower: String
) {
    // Declared outside the try so the finally block can hand finishLookup whatever URL was
    // reached, even if a later step throws.
    var imgUrl = ""
    var resolvedName = knownName
    var resolvedCity = ""
    var resolvedCountry = ""
    // "------" marks "no locator found" and is turned into an empty string when the profile is
    // built.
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
                    // Unescapes "\/" so URLs embedded in escaped script data match the slash-based
                    // patterns below.
                    html = html.replace("\\/", "/")
                    Log.i("WELMEVIO_QRZ", "📄 [QRZ HTML REÇU] ${html.length} caractères reçus pour $callsign")

                    // ── A. PRIORITÉ 1 : URL CDN BIO DIRECTE
                    // Càd directement : <img src="//cdn-bio.qrz.com/x/<indicatif>/image.jpg">
                    val cdnPattern = "(?:https?:)?//cdn-bio\\.qrz\\.com/[a-z0-9]/" + callLower + "/([^\"'\\s<>&,;]+?\\.(?:jpg|jpeg|png|webp))"
                    // callLower is inserted as regex text, so it only matches literally when it
                    // holds no regex metacharacters. The whole match is kept, not group 1, so the
                    // URL may start with "//" and is completed in step 3.
                    val matcherCdn = Regex(cdnPattern, RegexOption.IGNORE_CASE).find(html)
                    if (matcherCdn != null) {
                        imgUrl = matcherCdn.value
                        Log.i("WELMEVIO_QRZ", "🎯 [QRZ CDN BIO TROUVÉ] URL directe: $imgUrl")
                    }

                    // ── B. PRIORITÉ 2 : ID mypic ───────────────────────────────────────────────
                    if (imgUrl.isEmpty()) {
                        val regexMypicSrc = Regex("<img[^>]+id=[\"']mypic[\"'][^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                        val regexMypic2 = Regex("<img[^>]+src=[\"']([^\"']+)[\"'][^>]+id=[\"']mypic[\"']", RegexOption.IGNORE_CASE)
                        // Covers both attribute orders, id before src and src before id.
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
                    val rawGrid = regexGrid.find(html)?.groupValues?.get(1)?.trim() ?: ""
                    if (rawGrid.isNotEmpty()) resolvedLocator = rawGrid.uppercase(Locale.ROOT)

                    val regexPrimaryName = Regex("<span style=\"color: black; font-weight: bold\">([^<]+)</span>", RegexOption.IGNORE_CASE)
                    val rawPrimaryName = regexPrimaryName.find(html)?.groupValues?.get(1)?.trim() ?: ""
                    // The page name replaces knownName only when knownName is empty or just the
                    // callsign.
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
                        val combined = if (fname.isNotEmpty()) "$fname $aname".trim() else aname
                        // A non-empty XML name overrides both knownName and the scraped name, e.g.
                        // fname "Jean" and name "Dupont" give "Jean Dupont".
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
        val finalLocator = if (resolvedLocator != "------") resolvedLocator.uppercase(Locale.ROOT) else ""
        val country = CallsignResolver.resolveCountry(callsign)
        // The scraped country wins. Otherwise the prefix-based country is used, except
        // "International", which leaves it empty.
        val finalCityCountry = if (resolvedCountry.isNotEmpty()) resolvedCountry else if (country != "International") country else ""

        // On vérifie s'il existe un fichier local valide
        val file = StationLookupManager.getLocalPhotoFile(callsign)
        val hasLocalPhoto = file.exists() && StationLookupManager.localPhotoFileValid(file)
        // A valid local file takes precedence, so the profile and the disk cache store its path
        // instead of the remote URL.
        val actualPhotoUrl = if (hasLocalPhoto) file.absolutePath else imgUrl

        val finalFlag = CallsignResolver.resolveFlag(callsign)
        val estimatedTimezoneOffset = StationLookupManager.computeTargetTime(finalLocator, finalCityCountry, callsign)

        // Verrouillage uniquement pour une photo en ligne pas encore présente en local
        val finalLocked = imgUrl.isNotEmpty() && !hasLocalPhoto

        val resultProfile = StationProfile(
            callsign = callsign,
            fullName = finalDisplayName,
            city = resolvedCity,
            country = finalCityCountry,
            locator = finalLocator,
            qrzPhotoUrl = actualPhotoUrl,
            flagEmoji = finalFlag,
            targetLocalTime = estimatedTimezoneOffset,
            isLocked = finalLocked
        )

        // The RAM cache is filled before publishing so readers reached through the publish see the
        // same profile.
        StationLookupManager.ramCache[callsign] = resultProfile
        StationLookupManager.saveStationToDisk(callsign, finalDisplayName, resolvedCity, finalCityCountry, finalLocator, actualPhotoUrl)

        StationLookupManager.scope.launch(Dispatchers.Main) {
            publishProfile(callsign, resultProfile)
        }

        // Downloads only when there is a remote photo and no valid local copy.
        if (!hasLocalPhoto && imgUrl.isNotEmpty()) {
            StationLookupManager.downloadPhoto(callsign, imgUrl)
        }

    } catch (t: Throwable) {
        Log.e("WELMEVIO_QRZ", "💥 [QRZ EXCEPTION GENERALE] ${t.message}", t)
    } finally {
        // Runs on every path, including exceptions, so the callsign is never left pending. If a
        // failure came before step 3, finishLookup may receive an empty or incomplete URL.
        StationLookupManager.pendingLookups.remove(callsign)
        StationLookupManager.scope.launch(Dispatchers.Main) {
            finishLookup(callsign, imgUrl)
        }
    }
}
