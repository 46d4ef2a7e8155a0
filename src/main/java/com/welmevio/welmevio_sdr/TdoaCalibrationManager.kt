/*
 * Keeps a table of per-receiver clock offsets for KiwiSDR receivers used in
 * time-difference-of-arrival work, and a stored list of amateur stations whose grid locators serve
 * as known transmitter positions. A calibration run requests simultaneous captures of one
 * frequency from the receivers in range, over repeated passes. Each receiver is cross-correlated
 * against a pivot with a band-limited, partly whitened FFT correlation, the delay predicted from
 * great-circle distances is subtracted, and the median residual per receiver is stored. The offset
 * table and the anchor list live in MutableStateFlow fields and are mirrored to JSON files in the
 * app's files directory. init must run first so those files resolve there, and
 * getDifferentialBiasSec then turns two stored offsets into a correction in seconds.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * RECALIBRATION PHASE & DYNAMIC QRZ ANCHOR LEARNER
 * Gère la synchronisation des horloges internes des KiwiSDR pour neutraliser le dérapage.
 * Enregistre de manière permanente les localisateurs QRZ des stations entendues pour former une bibliothèque d'ancres de recalage.
 */
object TdoaCalibrationManager {

    /**
     * Used by the timestamped log below and by the warning logged when a QRZ lookup fails.
     */
    private const val TAG = "TDOA_CAL_MGR"
    /**
     * Holds one JSON object keyed by receiver id; the anchors file holds a JSON array, newest
     * anchor first.
     */
    private const val CAL_FILE_NAME = "tdoa_cal_matrix.json"
    private const val ANCHORS_FILE_NAME = "qrz_calibration_anchors.json"

    /**
     * The audio rate requested from each KiwiSDR (in=12000) and the rate every sample-to-time
     * conversion here assumes; one sample is about 83.3 µs.
     */
    private const val SAMPLE_RATE = 12000
    /**
     * In km/s, so a distance in km divided by it gives seconds: 300 km gives about 1000.7 µs.
     */
    private const val SPEED_OF_LIGHT_KM_S = 299792.458
    /**
     * Sent as the User-Agent header of the QRZ page request.
     */
    private const val BROWSER_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    /**
     * Observable calibration state: the running flag, progress from 0 to 1, a status line, and the
     * last 60 log lines.
     */
    val isCalibrating = MutableStateFlow(false)
    val calProgress = MutableStateFlow(0f)
    val calStatus = MutableStateFlow("Prêt pour étalonnage")
    val calLogs = MutableStateFlow<List<String>>(emptyList())

    // Matrice et Bibliothèque Dynamique
    val calMatrix = MutableStateFlow<Map<String, ReceiverClockBias>>(emptyMap())
    /**
     * Newest first and capped at 60 by memorizeAnchor, which also writes the list to disk on every
     * change.
     */
    val qrzAnchors = MutableStateFlow<List<QrzCalibrationAnchor>>(emptyList())
    
    // Activation de l'auto-apprentissage des ancres dynamiques
    val autoLearnFromQso = MutableStateFlow(true)

    // Balises de référence statiques
    val REFERENCE_STATIONS = listOf(
        MasterReferenceStation("allouis_162", "TDF Allouis (Onde Longue)", "🇫🇷", 162.0, 47.1694, 2.2044, 800, "LF 162k", "Onde de sol très puissante (France, UK, Benelux, DE, ES)"),
        MasterReferenceStation("dcf77", "DCF77 Mainflingen", "🇩🇪", 77.5, 50.0156, 9.0083, 50, "VLF 77.5k", "Horloge atomique, onde de sol ultra-stable Europe centrale"),
        MasterReferenceStation("droitwich_198", "BBC Droitwich", "🇬🇧", 198.0, 52.2964, -2.1064, 500, "LF 198k", "Onde de sol puissante, idéale pour UK, Irlande, Nord France"),
        MasterReferenceStation("dwd_3855", "DWD Pinneberg 80m", "🇩🇪", 3855.0, 53.6542, 9.8050, 20, "80m (3855k)", "Météo marine permanente DWD sur 80 mètres"),
        MasterReferenceStation("dwd_7646", "DWD Pinneberg 40m RTTY", "🇩🇪", 7646.0, 53.6542, 9.8050, 20, "40m (7646k)", "Signal RTTY 50 Bd permanent, référence idéale pour 40m"),
        MasterReferenceStation("dwd_7880", "DWD Hamburg 40m WEFAX", "🇩🇪", 7880.0, 53.6542, 9.8050, 20, "40m (7880k)", "Radiofax météo permanent sur 7880 kHz"),
        MasterReferenceStation("gya_8040", "Northwood GYA UK", "🇬🇧", 8040.0, 51.6111, -0.4183, 10, "40m (8040k)", "Fax militaire permanent Royal Navy Northwood"),
        MasterReferenceStation("dwd_10100", "DWD Pinneberg 30m RTTY", "🇩🇪", 10100.8, 53.6542, 9.8050, 20, "30m (10100k)", "Référence continue sur 30 mètres"),
        MasterReferenceStation("dwd_14467", "DWD Pinneberg 20m RTTY", "🇩🇪", 14467.3, 53.6542, 9.8050, 20, "20m (14467k)", "Référence continue sur 20 mètres en journée"),
        MasterReferenceStation("rwm_9996", "RWM Moscou (Temps)", "🇷🇺", 9996.0, 55.7270, 38.2040, 10, "30m (9996k)", "Signaux horaires réguliers Europe de l'Est / Nord")
    )

    /**
     * The coroutine launched by startCalibrationOnTarget; stopCalibration and the next start
     * cancel it.
     */
    private var activeCalJob: Job? = null
    /**
     * Only the application context is kept, so holding it in this object does not pin an activity.
     */
    private var appContext: Context? = null
    /**
     * Shared by the blocking QRZ page request and every KiwiSDR WebSocket opened during capture: 3
     * s to connect, 6 s per read.
     */
    private val httpClient = OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).build()

    /**
     * Calling this again reloads both files and replaces the in-memory matrix and anchor list with
     * what is on disk.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        loadMatrixFromDisk()
        loadAnchorsFromDisk()
    }

    /**
     * Each line is prefixed with HH:mm:ss and logged; calLogs gets a new list each time, trimmed
     * to the 60 latest entries.
     */
    private fun log(msg: String) {
        val t = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date())
        val entry = "[$t] $msg"
        Log.i(TAG, entry)
        calLogs.value = (calLogs.value + entry).takeLast(60)
    }

    /**
     * Both paths depend on appContext, so they resolve under the app's files directory only after
     * init has run.
     */
    private fun getCalFile(): File = File(appContext?.filesDir, CAL_FILE_NAME)
    private fun getAnchorsFile(): File = File(appContext?.filesDir, ANCHORS_FILE_NAME)

    // ─────────────────────────────────────────────────────────────────────────
    // CONVERTISSEUR ENTIER CARRÉ MAIDENHEAD (Ultra Précision)
    // ─────────────────────────────────────────────────────────────────────────
    fun gridToLatLonExact(grid: String): Pair<Double, Double>? {
        // Uses the centre of the square named by the locator. Example: "JN18" gives lon
        // 9×20−180+1×2 = 2 and lat 13×10−90+8 = 48, then the centring offsets give 48.5, 3.0.
        val g = grid.trim().uppercase()
        // At least the field letters and square digits are needed; "JN" alone returns null.
        if (g.length < 4) return null
        if (!g[0].isLetter() || !g[1].isLetter() || !g[2].isDigit() || !g[3].isDigit()) return null
        
        // Each field letter is 20° of longitude and 10° of latitude, counted from −180 and −90.
        var lon = (g[0] - 'A') * 20.0 - 180.0
        var lat = (g[1] - 'A') * 10.0 - 90.0

        lon += g[2].digitToInt() * 2.0
        lat += g[3].digitToInt() * 1.0

        // Subsquare letters step 2/24° in longitude and 1/24° in latitude; the +0.5 centres the
        // point. "JN18EU" gives lon 2+4.5/12 = 2.375 and lat 48+20.5/24 ≈ 48.854.
        if (g.length >= 6 && g[4].isLetter() && g[5].isLetter()) {
            lon += (g[4] - 'A' + 0.5) * (2.0 / 24.0)
            lat += (g[5] - 'A' + 0.5) * (1.0 / 24.0)
        } else {
            // With no valid subsquare, this moves to the middle of the 2°×1° square.
            lon += 1.0
            lat += 0.5
        }
        // The pair is latitude first, then longitude, which is the order resolveQrzStationAnchor
        // reads.
        return lat to lon
    }

    /**
     * Résout le localisateur permanent d'un indicatif Amateur via scraping QRZ
     * et l'apprend dynamiquement pour le transformer en point de recalage d'horloge.
     */
    suspend fun resolveQrzStationAnchor(rawCallsign: String, freqKhz: Double): QrzCalibrationAnchor? = withContext(Dispatchers.IO) {
        // Calls shorter than three characters after cleaning give null before any lookup.
        val call = StationLookupManager.extractCleanCallsign(rawCallsign)
        if (call.length < 3) return@withContext null
        
        val flag = CallsignResolver.resolveFlag(call)
        val countryDefault = CallsignResolver.resolveCountry(call)
        
        // 1. Vérification en cache de l'ancre existante
        val existing = qrzAnchors.value.find { it.callsign.equals(call, ignoreCase = true) }
        // A stored anchor with a usable locator is returned with the new frequency, but that copy
        // is not saved, so the stored frequency stays as it was.
        if (existing != null && existing.locator.length >= 4) {
            // Mise à jour de la fréquence en live
            return@withContext existing.copy(freqKhz = freqKhz)
        }
        
        // 2. Récupération depuis StationLookupManager si déjà traité
        var grid = StationLookupManager.getCachedLocator(call)
        // Name and country keep these defaults when the page cannot be fetched or a pattern is not
        // found.
        var name = call
        var country = countryDefault
        
        // 3. Scraping natif QRZ si aucun cache local
        if (grid.length < 4 || grid == "------") {
            // Reached only when the cached locator is shorter than 4 characters or is the dash
            // placeholder.
            try {
                val req = Request.Builder()
                    .url("https://www.qrz.com/db/$call")
                    .header("User-Agent", BROWSER_UA)
                    .header("Referer", "https://www.qrz.com/")
                    .build()
                // The call blocks, which is why the function runs on Dispatchers.IO; use closes
                // the response on every path.
                httpClient.newCall(req).execute().use { response ->
                    if (response.isSuccessful) {
                        val html = response.body?.string() ?: ""
                        // Captures the text right after the Grid Square cell, stopping at
                        // whitespace or '<', and uppercases it.
                        Regex("Grid Square</td><td class=\"di\">([^<\\s]+)", RegexOption.IGNORE_CASE).find(html)?.let {
                            grid = it.groupValues[1].trim().uppercase()
                        }
                        // Takes the first bold black span on the page as the operator name.
                        Regex("<span style=\"color: black; font-weight: bold\">([^<]+)</span>", RegexOption.IGNORE_CASE).find(html)?.let {
                            name = it.groupValues[1].trim()
                        }
                        Regex("Country</td><td class=\"di\">([^<]+)", RegexOption.IGNORE_CASE).find(html)?.let {
                            country = it.groupValues[1].trim()
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any network or parsing error is only logged, and execution falls through with
                // whatever grid was found.
                Log.w(TAG, "Erreur scraping QRZ pour $call : ${e.message}")
            }
        }
        
        // With no parseable grid (empty, placeholder or failed lookup), null is returned and
        // nothing is memorized.
        val coords = gridToLatLonExact(grid) ?: return@withContext null
        
        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
        // Minute resolution in Locale.US, the same format the calibration matrix uses.
        val today = dateFormat.format(java.util.Date())
        
        val anchor = QrzCalibrationAnchor(
            callsign = call,
            opName = name,
            flag = flag,
            country = country,
            locator = grid,
            lat = coords.first,
            lon = coords.second,
            freqKhz = freqKhz,
            lastHeardDate = today
        )
        
        // Every newly resolved anchor is stored and written to disk before it is returned.
        memorizeAnchor(anchor)
        return@withContext anchor
    }

    private fun memorizeAnchor(anchor: QrzCalibrationAnchor) {
        // A new list is built and assigned so the StateFlow emits; changing the old list in place
        // would not.
        val currentList = qrzAnchors.value.toMutableList()
        // Callsigns are matched case-insensitively, so "f4abc" and "F4ABC" share one slot.
        val idx = currentList.indexOfFirst { it.callsign.equals(anchor.callsign, ignoreCase = true) }
        if (idx != -1) {
            // A known callsign is replaced where it stands, so its position in the list does not
            // change.
            currentList[idx] = anchor
        } else {
            // New anchors go to the front, so take(60) drops the oldest ones at the tail: with 60
            // stored, adding a 61st removes the last.
            currentList.add(0, anchor)
        }
        qrzAnchors.value = currentList.take(60) // Maximum 60 ancres permanentes dynamiques
        saveAnchorsToDisk()
    }

    private fun loadAnchorsFromDisk() {
        // Files shorter than 5 bytes are treated as empty and leave the list unchanged.
        val f = getAnchorsFile()
        if (!f.exists() || f.length() < 5) return
        // Parsing is all or nothing: the list is assigned only after every element is read, and
        // any error leaves the current list in place.
        try {
            val arr = JSONArray(f.readText())
            val list = mutableListOf<QrzCalibrationAnchor>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(
                    QrzCalibrationAnchor(
                        callsign = o.optString("call"),
                        opName = o.optString("name"),
                        flag = o.optString("flag", "🌍"),
                        country = o.optString("country"),
                        locator = o.optString("locator"),
                        lat = o.optDouble("lat"),
                        lon = o.optDouble("lon"),
                        freqKhz = o.optDouble("freqKhz"),
                        lastHeardDate = o.optString("date"),
                        passesSuccessCount = o.optInt("passes", 1)
                    )
                )
            }
            // Missing lat, lon or freqKhz read as NaN, because org.json's optDouble returns NaN
            // for absent keys.
            qrzAnchors.value = list
        } catch (_: Throwable) {}
    }

    private fun saveAnchorsToDisk() {
        try {
            // The keys written here ("call", "name", "date", "passes") must match those read in
            // loadAnchorsFromDisk.
            val arr = JSONArray()
            qrzAnchors.value.forEach { a ->
                val o = JSONObject()
                o.put("call", a.callsign)
                o.put("name", a.opName)
                o.put("flag", a.flag)
                o.put("country", a.country)
                o.put("locator", a.locator)
                o.put("lat", a.lat)
                o.put("lon", a.lon)
                o.put("freqKhz", a.freqKhz)
                o.put("date", a.lastHeardDate)
                o.put("passes", a.passesSuccessCount)
                arr.put(o)
            }
            // The whole file is rewritten on each save; write errors are swallowed, leaving the
            // in-memory list as the only copy.
            getAnchorsFile().writeText(arr.toString())
        } catch (_: Throwable) {}
    }

    // Persistence Matrix
    private fun loadMatrixFromDisk() {
        // The same 5-byte minimum and all-or-nothing rule as the anchor file apply.
        val f = getCalFile()
        if (!f.exists() || f.length() < 5) return
        try {
            val root = JSONObject(f.readText())
            val map = mutableMapOf<String, ReceiverClockBias>()
            // Each top-level key is a receiver id, and that id is also used as the name when
            // "name" is missing.
            root.keys().forEach { rxId ->
                val o = root.getJSONObject(rxId)
                map[rxId] = ReceiverClockBias(
                    rxId = rxId,
                    rxName = o.optString("name", rxId),
                    flag = o.optString("flag", "🥝"),
                    biasMicroseconds = o.optDouble("biasUs", 0.0),
                    uncertaintyUs = o.optDouble("uncertaintyUs", 1.0),
                    samplesCount = o.optInt("count", 1),
                    lastBeaconUsed = o.optString("beacon", "Auto"),
                    calibratedDate = o.optString("date", "")
                )
            }
            // Replaces the whole map, so receivers removed from the file disappear from memory
            // too.
            calMatrix.value = map
        } catch (_: Throwable) {}
    }

    /**
     * Mirrors loadMatrixFromDisk key for key; the receiver id is stored only as the object key.
     */
    private fun saveMatrixToDisk() {
        try {
            val root = JSONObject()
            calMatrix.value.forEach { (rxId, b) ->
                val o = JSONObject()
                o.put("name", b.rxName)
                o.put("flag", b.flag)
                o.put("biasUs", b.biasMicroseconds)
                o.put("uncertaintyUs", b.uncertaintyUs)
                o.put("count", b.samplesCount)
                o.put("beacon", b.lastBeaconUsed)
                o.put("date", b.calibratedDate)
                root.put(rxId, o)
            }
            getCalFile().writeText(root.toString())
        } catch (_: Throwable) {}
    }

    /**
     * Returns B's offset minus A's in seconds, clamped to ±15 ms; an uncalibrated receiver counts
     * as 0. Example: A at +120 µs and B at −380 µs gives −500 µs, which is −0.0005 s.
     */
    fun getDifferentialBiasSec(rxAId: String, rxBId: String): Double {
        val bA = calMatrix.value[rxAId]?.biasMicroseconds ?: 0.0
        val bB = calMatrix.value[rxBId]?.biasMicroseconds ?: 0.0
        return ((bB - bA) * 1e-6).coerceIn(-0.015, 0.015)
    }

    /**
     * Only the clock matrix is cleared; the QRZ anchor list and its file are untouched.
     */
    fun resetCalibrationMatrix() {
        calMatrix.value = emptyMap()
        try { getCalFile().delete() } catch (_: Throwable) {}
        log("🗑️ Matrice d'étalonnage effacée")
    }

    /**
     * The flags are reset at once; the cancelled coroutine stops at its next suspension point.
     */
    fun stopCalibration() {
        activeCalJob?.cancel()
        activeCalJob = null
        isCalibrating.value = false
        calStatus.value = "Étalonnage interrompu"
    }

    /**
     * A receiver paired with the samples captured from it.
     */
    private data class CalStream(val receiver: TdoaReceiver, val samples: FloatArray)

    /**
     * ÉTALONNAGE SUR UNE STATION CIBLE DYNAMIQUE (RECALIBRATION PHASE REINÉE)
     */
    fun startCalibrationOnTarget(
        scope: CoroutineScope,
        targetName: String,
        targetFlag: String,
        freqKhz: Double,
        targetLat: Double,
        targetLon: Double,
        receivers: List<TdoaReceiver>,
        passesCount: Int = 20
    ) {
        /**
         * A run already in progress makes this call return silently, without touching any state.
         */
        if (isCalibrating.value) return
        /**
         * Cancels any earlier job before launching the new one.
         */
        activeCalJob?.cancel()
        
        activeCalJob = scope.launch(Dispatchers.Default) {
            isCalibrating.value = true
            // Each run starts with an empty log and zero progress.
            calLogs.value = emptyList()
            calProgress.value = 0f

            // Locale.US keeps a decimal point in the formatted numbers whatever the device locale.
            val cleanFreqKhzStr = "%.2f kHz".format(java.util.Locale.US, freqKhz)
            log("🚀 Étalonnage différentiel sur $targetFlag $targetName ($cleanFreqKhzStr)")
            log("📍 Coordonnées cibles (QRZ / Géodésie) : %.4f°N, %.4f°E".format(java.util.Locale.US, targetLat, targetLon))

            // Only receivers between 40 and 3200 km from the target are kept; the rest are neither
            // captured nor updated.
            val validRx = receivers.filter { rx ->
                val d = haversineKm(targetLat, targetLon, rx.lat, rx.lon)
                d in 40.0..3200.0
            }
            
            // The run ends here with progress at 0 and calStatus unchanged.
            if (validRx.size < 3) {
                log("❌ Erreur : Moins de 3 récepteurs KiwiSDR à portée de la station.")
                isCalibrating.value = false
                return@launch
            }

            // The first receiver in list order is the pivot until a pass captures nothing from it;
            // then the first stream captured takes its place, as the lags are measured against it,
            // and the offsets measured against the old pivot are dropped.
            var rx0 = validRx.first()
            // This distance is used only for the log line; each pass recomputes it for whichever
            // pivot it uses.
            val d0 = haversineKm(targetLat, targetLon, rx0.lat, rx0.lon)
            log("🎯 Récepteur pivot : ${rx0.countryFlag} ${rx0.name} (${d0.roundToInt()} km)")

            // One list of offsets in µs per valid receiver; the pivot's list never gets entries.
            val history = ConcurrentHashMap<String, MutableList<Double>>()
            validRx.forEach { history[it.id] = mutableListOf() }

            // Each pass is one capture, then one lag measurement per non-pivot stream, then a
            // pause.
            for (pass in 1..passesCount) {
                // Cancellation is also checked at the start of each pass.
                if (!isActive) break
                calStatus.value = "Passe $pass / $passesCount..."
                // Progress shows passes started: pass 5 of 20 sets 0.2, and 1 is set only at the
                // end.
                calProgress.value = (pass - 1).toFloat() / passesCount

                log("─── Passe #$pass / $passesCount sur $targetName ───")
                // Each returned item is read below through receiver and a FloatArray of samples,
                // and the lag arithmetic assumes those samples are at SAMPLE_RATE.
                val collected = CaptureSynchronizedArray(4, validRx, 0f, 1f, 2200L, freqKhz).run() // 4 sec d'intégration

                // At least the pivot and two others are needed; a short pass waits 1 s and counts
                // as used.
                if (collected.size < 3) {
                    log("⚠️ Passe #$pass : Flux insuffisants capturés (${collected.size}/3).")
                    delay(1000)
                    continue
                }

                val st0 = collected.find { it.receiver.id == rx0.id } ?: collected.first().also { rx0 = it.receiver; history.values.forEach { h -> h.clear() } }
                // Computed from the stream actually used as pivot, so the geometry follows any
                // change of pivot.
                val d0_actual = haversineKm(targetLat, targetLon, st0.receiver.lat, st0.receiver.lon)

                for (stI in collected) {
                    if (stI.receiver.id == st0.receiver.id) continue
                    val dI = haversineKm(targetLat, targetLon, stI.receiver.lat, stI.receiver.lon)
                    // The predicted arrival delay of stI behind the pivot; dI = 900 km and d0 =
                    // 300 km give about 2001.4 µs.
                    val expectedLagSec = (dI - d0_actual) / SPEED_OF_LIGHT_KM_S

                    val distanceBetweenRxKm = haversineKm(st0.receiver.lat, st0.receiver.lon, stI.receiver.lat, stI.receiver.lon)
                    // The search window is the delay across the baseline between the two receivers
                    // plus a 160-sample margin: 1000 km gives 40 + 160 = 200 samples, and
                    // computeFftGccPhat caps it at 500.
                    val maxLagSamples = (distanceBetweenRxKm / SPEED_OF_LIGHT_KM_S * SAMPLE_RATE).roundToInt() + 160

                    val (measuredLagSamples, peakSnr) = computeFftGccPhat(
                        st0.samples,
                        stI.samples,
                        maxLagSamples
                    )

                    // The correlation peak must be at least 2.2 times the mean absolute
                    // correlation across the window; short captures return 1.0 and fail here.
                    if (peakSnr >= 2.2) {
                        val measLagSec = measuredLagSamples / SAMPLE_RATE.toDouble()
                        // The residual is measured minus predicted: a 52.3-sample lag is 4358.3
                        // µs, and minus 2001.4 µs this gives +2356.9 µs.
                        val deltaUs = (measLagSec - expectedLagSec) * 1e6
                        // Residuals of 14 ms or more are discarded silently, which stays inside
                        // the ±15 ms clamp of getDifferentialBiasSec.
                        if (abs(deltaUs) < 14000.0) {
                            history[stI.receiver.id]?.add(deltaUs)
                            log("  ✓ ${stI.receiver.name} : ${"%+.1f".format(java.util.Locale.US, deltaUs)} µs (SNR: ${"%.1f".format(java.util.Locale.US, peakSnr)})")
                        }
                    } else {
                        log("  ❌ ${stI.receiver.name} : Signal absent ou masqué dans le bruit (SNR: ${"%.1f".format(java.util.Locale.US, peakSnr)})")
                    }
                }
                // Pauses between passes; a cancellation during this delay ends the run before the
                // matrix is written.
                delay(1200)
            }

            // Starting from a copy of the current matrix, receivers that are out of range or short
            // on samples keep their earlier entries.
            val newMatrix = calMatrix.value.toMutableMap()
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
            val today = dateFormat.format(java.util.Date())
            // Counts only non-pivot receivers written this run.
            var okCount = 0

            for (rx in validRx) {
                // The final pivot is the zero reference that all other offsets from this run are
                // relative to; its count is passesCount, however many passes captured it.
                if (rx.id == rx0.id) {
                    newMatrix[rx.id] = ReceiverClockBias(
                        rxId = rx.id,
                        rxName = rx.name,
                        flag = rx.countryFlag,
                        biasMicroseconds = 0.0,
                        uncertaintyUs = 0.5,
                        samplesCount = passesCount,
                        lastBeaconUsed = targetName,
                        calibratedDate = today
                    )
                } else {
                    // Receivers whose history was cleared by a pivot change count only the passes
                    // made after it.
                    val samples = history[rx.id] ?: emptyList()
                    // With 20 passes, at least 5 accepted residuals are needed; with 6 passes, 6/4
                    // = 1, so the minimum of 2 applies.
                    if (samples.size >= maxOf(2, passesCount / 4)) {
                        val sorted = samples.sorted()
                        // For an even count this is the upper middle value: [−30, 10, 12, 400]
                        // gives 12.
                        val median = sorted[sorted.size / 2]
                        // The spread is taken around the median, not the mean: the example above
                        // gives sqrt((1764+4+0+150544)/4) ≈ 195.1 µs.
                        val variance = sorted.map { (it - median).pow(2) }.average()
                        val std = sqrt(variance)

                        newMatrix[rx.id] = ReceiverClockBias(
                            rxId = rx.id,
                            rxName = rx.name,
                            flag = rx.countryFlag,
                            biasMicroseconds = median,
                            uncertaintyUs = std,
                            samplesCount = sorted.size,
                            lastBeaconUsed = "$targetName (${freqKhz} kHz)",
                            calibratedDate = today
                        )
                        okCount++
                        log("🏆 ${rx.countryFlag} ${rx.name} ÉTALONNÉ : ${"%+.1f".format(java.util.Locale.US, median)} µs (±${"%.1f".format(java.util.Locale.US, std)} µs)")
                    }
                }
            }

            // The matrix is published and written to disk once, after every pass has finished.
            calMatrix.value = newMatrix
            saveMatrixToDisk()
            calProgress.value = 1f
            calStatus.value = "Étalonnage $targetName terminé ($okCount récepteurs)"
            log("✅ Base mise à jour : $okCount récepteurs synchronisés sur $targetName.")
            isCalibrating.value = false
        }
    }

    /**
     * Opens one KiwiSDR audio socket per receiver, discards audio until a common start gate opens,
     * then fills a fixed buffer per receiver until every buffer is full or a deadline passes.
     */
    private suspend fun captureSynchronizedArray(
        receivers: List<TdoaReceiver>,
        freqKhz: Double,
        durationSec: Int
    ): List<CalStream> = coroutineScope {
        // 4 s gives 48000 samples per receiver buffer.
        val totalSamples = durationSec * SAMPLE_RATE
        val startGate = AtomicBoolean(false)
        val scopeJob = SupervisorJob()
        val scopeLocal = CoroutineScope(scopeJob + Dispatchers.IO)
        val results = mutableListOf<CalStream>()
        val cfStr = "%.3f".format(java.util.Locale.US, freqKhz)

        // One worker per receiver: it owns the socket, the sample buffer and the decoder state,
        // and it is filled from OkHttp's callback thread.
        class KiwiCalWorker(val rx: TdoaReceiver) {
            private var ws: WebSocket? = null
            val buf = FloatArray(totalSamples)
            // Written on the socket callback thread and polled by the waiting loop below, hence
            // @Volatile.
            @Volatile
            var written = 0
            val adpcmState = AdpcmDecoder.State()

            fun start() {
                // The path segment is the current Unix time in seconds plus a random 1..999.
                val flavor = (1..999).random()
                val ts = System.currentTimeMillis() / 1000L + flavor
                val urlStr = "ws://${rx.host}:${rx.port}/kiwi/$ts/SND"
                val request = Request.Builder().url(urlStr).build()

                ws = httpClient.newWebSocket(request, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // The setup commands are sent once, in this order, when the socket opens;
                        // freq is the frequency in kHz with three decimals, and the passband runs
                        // from −2500 to 2500 Hz.
                        webSocket.send("SET auth t=kiwi p=#")
                        webSocket.send("SET AR OK in=$SAMPLE_RATE out=44100")
                        webSocket.send("SET agc=1 hang=0 thresh=-100 slope=6 decay=1000 manGain=0")
                        webSocket.send("SET mod=iq low_cut=-2500 high_cut=2500 freq=$cfStr")
                        webSocket.send("SET comp=0")
                        webSocket.send("SET keepalive")
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        val d = bytes.toByteArray()
                        // Audio frames start with 'S'. Bit 0x10 of byte 3 selects ADPCM; otherwise
                        // the payload after the header is big-endian 16-bit PCM (I/Q pairs when bit
                        // 0x08 is set), scaled to [-1, 1).
                        if (d.size >= 14 && d[0].toInt() == 'S'.code) {
                            // Byte 3 carries the flags tested below.
                            val flags = d[3].toInt() and 0xFF
                            val codec = flags and 0x10
                            val isIq = (flags and 0x08) != 0
                            // In I/Q mode a valid GPS tag (bytes 10..19, little-endian lastSol,
                            // gpsSec, gpsNsec) comes before the audio, as SensorNode reads it.
                            val gps = if (isIq && d.size >= 24) ByteBuffer.wrap(d, 10, 10).order(ByteOrder.LITTLE_ENDIAN) else null
                            // The three values are relative reads from one 10-byte window, so the
                            // conditions must keep the short, int, int order of the layout. gpsSec
                            // must fall within a week of seconds (1..604800), and nsec must be
                            // below one second.
                            val header = if (gps != null && (gps.short.toInt() and 0xFFFF) < 250 &&
                                (gps.int.toLong() and 0xFFFFFFFFL) in 1..604800L && (gps.int.toLong() and 0xFFFFFFFFL) <= 999_999_999L) 20 else 10
                            // A frame holding only a header gives len ≤ 0 and is ignored.
                            val len = d.size - header
                            if (len <= 0) return

                            // Every frame is decoded before the gate check, so adpcmState is
                            // passed to each decode, including frames that are then discarded.
                            val dsp = if (codec != 0) {
                                val sh = AdpcmDecoder.decode(d, header, len, adpcmState)
                                FloatArray(sh.size) { sh[it] / 32768f }
                            } else if (isIq) {
                                // Interleaved I,Q pairs mixed to mono as SensorNode does
                                val n = len / 4
                                // Four bytes per I/Q pair, and a trailing partial pair is dropped.
                                // Example: i = 0.6, q = 0.8 gives 0.7 + 0.5×1.0 = 1.2.
                                val s = ByteBuffer.wrap(d, header, n * 4).order(ByteOrder.BIG_ENDIAN).asShortBuffer()
                                FloatArray(n) {
                                    val i = s.get() / 32768f
                                    val q = s.get() / 32768f
                                    (i + q) * 0.5f + 0.5f * sqrt(i * i + q * q)
                                }
                            } else {
                                // Two bytes per sample, and an odd trailing byte is dropped.
                                val n = len / 2
                                val o = FloatArray(n)
                                val s = ByteBuffer.wrap(d, header, n * 2).order(ByteOrder.BIG_ENDIAN).asShortBuffer()
                                for (i in 0 until n) o[i] = s.get().toFloat() / 32768f
                                o
                            }

                            // Samples that arrive before the gate opens or after the buffer is
                            // full are dropped.
                            if (startGate.get() && written < totalSamples) {
                                val toCopy = minOf(dsp.size, totalSamples - written)
                                System.arraycopy(dsp, 0, buf, written, toCopy)
                                written += toCopy
                                // A full buffer closes its own socket at once, with code 1000.
                                if (written >= totalSamples) stop()
                            }
                        }
                    }
                    // On failure the worker keeps what it has written; whether that is enough is
                    // decided after the wait.
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        stop()
                    }
                })
            }

            // After the first call ws is null, so later calls do nothing.
            fun stop() {
                try { ws?.close(1000, "Done") } catch (_: Throwable) {}
                ws = null
            }
        }

        // Every socket is opened before the shared wait, so all receivers get the same 2.2 s to
        // connect.
        val workers = receivers.map { KiwiCalWorker(it) }
        workers.forEach { it.start() }

        kotlinx.coroutines.delay(2200L) // Temps d'ouverture
        // Buffers start filling from this moment, so sample 0 in each buffer lines up with about
        // the same wall-clock time.
        startGate.set(true) // Lancement parfaitement synchrone

        // The deadline is the capture length plus 2 s after the gate opens: 6 s for a 4 s capture.
        val timeout = System.currentTimeMillis() + (durationSec * 1000L) + 2000L
        while (System.currentTimeMillis() < timeout) {
            // The wait ends early once every buffer is full.
            if (workers.all { it.written >= totalSamples }) break
            kotlinx.coroutines.delay(100L)
        }

        // Closing the gate before stopping keeps late frames out of the buffers.
        startGate.set(false)
        workers.forEach { it.stop() }
        scopeLocal.cancel()

        // Au moins 2,5 s d'échantillons requis pour retenir un flux
        workers.forEach {
            if (it.written >= 30000.0) {
                // Each kept buffer is trimmed to the samples actually written.
                results.add(CalStream(it.rx, it.buf.copyOf(it.written)))
            }
        }

        return@coroutineScope results
    }

    /**
     * Returns the lag of sig2 behind sig1 in samples, with a fractional part, and the peak-to-mean
     * ratio of the correlation inside ±maxLagSamples.
     */
    private fun computeFftGccPhat(sig1: FloatArray, sig2: FloatArray, maxLagSamples: Int): Pair<Double, Double> {
        // 32768 points at 12000 Hz is about 2.73 s; any longer capture is truncated to that.
        val fftN = 32768
        val r1 = DoubleArray(fftN); val i1 = DoubleArray(fftN)
        val r2 = DoubleArray(fftN); val i2 = DoubleArray(fftN)

        // Only the overlap of both signals is used; a 4 s capture of 48000 samples uses its first
        // 32768.
        val avail = minOf(sig1.size, sig2.size, fftN)
        // Fewer than 4096 shared samples (about 0.34 s) give lag 0 with ratio 1.0, which the 2.2
        // threshold in the caller rejects.
        if (avail < 4096) return 0.0 to 1.0

        // The mean is removed so the DC bin does not dominate; avail−1 in the Hann window cannot
        // be zero because avail is at least 4096.
        var m1 = 0.0; var m2 = 0.0
        for (k in 0 until avail) {
            m1 += sig1[k].toDouble()
            m2 += sig2[k].toDouble()
        }
        m1 /= avail; m2 /= avail
        for (k in 0 until avail) {
            val w = 0.5 - 0.5 * cos(2.0 * PI * k / (avail - 1))
            r1[k] = (sig1[k] - m1) * w
            r2[k] = (sig2[k] - m2) * w
        }

        // Both spectra are computed in place, and the arrays past avail stay zero.
        fftRadix2(r1, i1, fftN, false)
        fftRadix2(r2, i2, fftN, false)

        // Bins 327 and 7918 are about 119.7 Hz and 2899.7 Hz; bin width is 12000/32768 ≈ 0.366 Hz.
        val minBin = (fftN * 120) / SAMPLE_RATE
        val maxBin = (fftN * 2900) / SAMPLE_RATE

        for (k in 0 until fftN) {
            // Negative-frequency bins are mirrored so the same band is kept on both sides of the
            // spectrum.
            val kAbs = if (k <= fftN / 2) k else fftN - k
            if (kAbs !in minBin..maxBin) {
                r1[k] = 0.0; i1[k] = 0.0; continue
            }
            // This is X2 times the conjugate of X1, so a positive peak lag means sig2 arrives
            // later than sig1, as expectedLagSec assumes.
            val cr = r2[k] * r1[k] + i2[k] * i1[k]
            val ci = i2[k] * r1[k] - r2[k] * i1[k]
            // Dividing by |C|^0.75 leaves a magnitude of |C|^0.25, a partial whitening; the 1e-9
            // keeps empty bins from dividing by zero.
            val mag = sqrt(cr * cr + ci * ci).pow(0.75) + 1e-9
            r1[k] = cr / mag
            i1[k] = ci / mag
        }

        // The inverse is not divided by n, so values are scaled by 32768; the peak ratio cancels
        // that scale.
        fftRadix2(r1, i1, fftN, true)

        // At most 500 samples, about 41.7 ms, are searched on each side of zero.
        val capLag = maxLagSamples.coerceIn(4, 500)
        var bestVal = -1.0
        var bestLag = 0
        var snrSum = 1e-9
        var snrCount = 0

        for (lag in -capLag..capLag) {
            // Negative lags wrap to the end of the array: lag −3 reads index 32765.
            val idx = (lag + fftN) % fftN
            val mag = abs(r1[idx])
            snrSum += mag; snrCount++
            if (mag > bestVal) {
                bestVal = mag
                bestLag = lag
            }
        }

        // The mean covers all 2×capLag+1 values, the peak included; capLag 200 averages 401
        // values.
        val avgNoise = snrSum / snrCount.coerceAtLeast(1)
        val peakSnr = bestVal / avgNoise.coerceAtLeast(1e-9)

        // A parabola through the peak and its two neighbours refines the lag. Example: 0.6, 1.0,
        // 0.8 gives den = 1.2 and an offset of 0.2/1.2 ≈ +0.167 samples.
        val yPrev = abs(r1[(bestLag - 1 + fftN) % fftN])
        val yCurr = abs(r1[(bestLag + fftN) % fftN])
        val yNext = abs(r1[(bestLag + 1 + fftN) % fftN])
        val den = 2.0 * (yCurr * 2.0 - yPrev - yNext)
        var subSub = 0.0
        if (abs(den) > 1e-9) {
            subSub = (yNext - yPrev) / den
            subSub = subSub.coerceIn(-0.5, 0.5)
        }

        return (bestLag.toDouble() + subSub) to peakSnr
    }

    /**
     * An in-place iterative radix-2 FFT; n must be a power of two and both arrays at least n long.
     */
    private fun fftRadix2(real: DoubleArray, imag: DoubleArray, n: Int, inverse: Boolean) {
        var j = 0
        // The bit-reversal permutation: j steps through the bit-reversed counterpart of i, and
        // each pair is swapped once.
        for (i in 0 until n - 1) {
            if (i < j) {
                val tr = real[i]; val ti = imag[i]
                real[i] = real[j]; imag[i] = imag[j]
                real[j] = tr; imag[j] = ti
            }
            var k = n shr 1
            while (k <= j) { j -= k; k = k shr 1 }
            j += k
        }
        var len = 2
        // The forward transform uses a negative exponent and the inverse a positive one, with no
        // 1/n scaling.
        val sign = if (inverse) 1.0 else -1.0
        while (len <= n) {
            val half = len shr 1
            // Each stage doubles the butterfly length; the twiddle factor is advanced by complex
            // multiplication instead of calling cos and sin for every k.
            val ang = sign * 2.0 * PI / len
            val wStepR = cos(ang)
            val wStepI = sin(ang)
            for (i in 0 until n step len) {
                var wR = 1.0; var wI = 0.0
                for (k in 0 until half) {
                    val p = i + k
                    val q = p + half
                    val uR = real[p]; val uI = imag[p]
                    val vR = real[q] * wR - imag[q] * wI
                    val vI = real[q] * wI + imag[q] * wR
                    real[p] = uR + vR; imag[p] = uI + vI
                    real[q] = uR - vR; imag[q] = uI - vI
                    val nextWR = wR * wStepR - wI * wStepI
                    wI = wR * wStepI + wI * wStepR
                    wR = nextWR
                }
            }
            len = len shl 1
        }
    }

    /**
     * Great-circle distance in km on a sphere of radius 6371 km; one degree of latitude comes to
     * about 111.2 km.
     */
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        // The atan2 form stays accurate for nearly coincident and nearly antipodal points.
        return 2.0 * r * atan2(sqrt(a), sqrt(1.0 - a))
    }
}
