/*
 * Locates an HF transmitter by time difference of arrival across a set of Kiwi receivers, and
 * publishes progress, per-receiver status rows, log lines, fixes and clustered stations through
 * MutableStateFlow fields that a UI can observe. startTdoaSession launches launchLoop in the
 * caller's scope. runSingleTdoaPass picks receivers round-robin over regions and opens one
 * SensorNode WebSocket per receiver, all released together by a shared AtomicBoolean gate. It
 * keeps the streams whose loudness envelope follows the first, correlates each against that anchor
 * with band-limited GCC-PHAT, and grid-searches the point that best fits the range differences.
 * Per-receiver clock biases in receiverClockBiasSec, mirrored into
 * TdoaCalibrationManager.calMatrix, come from a known beacon or a QRZ position and are subtracted
 * from later delays.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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

object TdoaEngine {
    private const val TAG = "TDOA_ENGINE"
    /**
     * Sample rate in Hz assumed by every lag-to-seconds conversion, frame size and WAV header
     * here; it matches the in=12000 rate that each SensorNode requests, so a lag of 12 samples
     * means 1 ms.
     */
    private const val SAMPLE_RATE = 12000
    /**
     * Converts delays to range differences: 1 µs of delay is about 0.3 km, and 1 ms is about 300
     * km.
     */
    internal const val SPEED_OF_LIGHT_KM_S = 299792.458
    /**
     * Spatial merge is tested alongside the callsign match, so a fix closer than this to an
     * existing cluster centre joins it even when a different callsign was decoded.
     */
    private const val CLUSTER_MERGE_RADIUS_KM = 185.0 // Merge QSO hits if they are within 185km

    // ── Engine State ──
    val isRunning = MutableStateFlow(false)
    val continuousQsoTracking = MutableStateFlow(true)
    /**
     * Reset to 0 by clearTrackedQsoHistory along with the map and the log.
     */
    val currentPassCount = MutableStateFlow(0)
    /**
     * Written by captureSynchronizedArray as progressBase plus progressSpan times the share of
     * samples written; beacon calibration sweeps it over 0.2..0.55 and a pass sweeps it over
     * 0.1..0.7.
     */
    val samplingProgress = MutableStateFlow(0f)
    val progressStatus = MutableStateFlow("Idle")
    /**
     * One row per sensor slot, indexed by SensorNode.index; updateSensorUi ignores indices outside
     * this list, so rows must already exist before a capture for its progress to appear.
     */
    val receiverStatuses = MutableStateFlow<List<TdoaReceiverStatus>>(emptyList())
    /**
     * Holds at most the last 60 timestamped lines appended by logEvent.
     */
    val liveTerminalLogs = MutableStateFlow<List<String>>(emptyList())
    /**
     * Latest fix; applyQrzGroundTruthCorrections and verifyAndCorrectTriangulationResult both
     * return early while it is null.
     */
    val currentResult = MutableStateFlow<TdoaResult?>(null)
    /**
     * Clusters maintained by mergeMeasurementIntoQsoClusters; after each merge at most one of them
     * has isTransmittingNow set.
     */
    val trackedStations = MutableStateFlow<List<TrackedQsoStation>>(emptyList())
    /**
     * Upper bound on receivers per capture: calibrateOnReferenceBeacon takes this many, and it is
     * the default maxReceiversToUse of runSingleTdoaPass.
     */
    val targetSensorCount = MutableStateFlow<Int>(8)

    // Target geographical region for the GDOP receiver layout (default: ALL_EUROPE)
    val selectedTargetRegion = MutableStateFlow(TdoaTargetRegion.ALL_EUROPE)

    // ── GPS Time Calibration System ──
    val autoCalibrateWithBeacon = MutableStateFlow(true)
    /**
     * When false, verifyStreamsWithGroqAndEnvelope accepts every captured stream without scoring
     * its envelope.
     */
    val groqAudioCheckEnabled = MutableStateFlow(true)
    /**
     * Mirrors the size of the calibration matrix after each beacon calibration or ground-truth
     * correction, so the reference receiver's zero entry is counted too.
     */
    val calibratedBiasesCount = MutableStateFlow(0)

    // In-memory receiver clock biases (in seconds)
    internal val receiverClockBiasSec = ConcurrentHashMap<String, Double>()
    // Last calibrated beacon name and id
    internal var lastCalibratedBeaconName = ""
    /**
     * This and lastCalibratedBeaconName are written only when a beacon calibration measured at
     * least one secondary receiver.
     */
    internal var lastCalibratedBeaconId = ""

    /**
     * Beacons with fixed transmitter coordinates; calibration subtracts each receiver's geometric
     * delay to the beacon from the measured lag, so the bias it stores is only as good as these
     * coordinates. Index 5 is both the default selection and the fallback below.
     */
    val CALIBRATION_BEACONS = listOf(
        CalibrationBeacon("dcf77", "DCF77 Mainflingen", "🇩🇪", 77.5, 50.0156, 9.0083, "VLF 77.5k"),
        CalibrationBeacon("allouis", "TDF Allouis", "🇫🇷", 162.0, 47.1694, 2.2044, "LF 162k"),
        CalibrationBeacon("droitwich", "BBC Droitwich", "🇬🇧", 198.0, 52.2964, -2.1064, "LF 198k"),
        CalibrationBeacon("dwd_3855", "DWD Pinneberg 80m", "🇩🇪", 3855.0, 53.6542, 9.8050, "80m (3855k)"),
        CalibrationBeacon("dwd_4583", "DWD Pinneberg 60m", "🇩🇪", 4583.0, 53.6542, 9.8050, "60m (4583k)"),
        CalibrationBeacon("dwd_7646", "DWD Pinneberg 40m", "🇩🇪", 7646.0, 53.6542, 9.8050, "40m (7646k)"),
        CalibrationBeacon("dwd_7880", "DWD Hamburg WEFAX", "🇩🇪", 7880.0, 53.6542, 9.8050, "40m (7880k)"),
        CalibrationBeacon("gya_8040", "Northwood GYA UK", "🇬🇧", 8040.0, 51.6111, -0.4183, "40m (8040k)"),
        CalibrationBeacon("rwm_9996", "RWM Moscow Time", "🇷🇺", 9996.0, 55.7270, 38.2040, "30m (9996k)"),
        CalibrationBeacon("dwd_10100", "DWD Pinneberg 30m", "🇩🇪", 10100.8, 53.6542, 9.8050, "30m (10100.8k)"),
        CalibrationBeacon("dwd_13882", "DWD Pinneberg 20m", "🇩🇪", 13882.5, 53.6542, 9.8050, "20m (13882.5k)"),
        CalibrationBeacon("dwd_14467", "DWD Pinneberg 20m RTTY", "🇩🇪", 14467.3, 53.6542, 9.8050, "20m (14467.3k)")
    )

    /**
     * Picks the beacon closest in frequency so calibration runs on a similar band; for example a
     * target of 7100 kHz is 546 kHz from the 7646 kHz entry and 780 kHz from 7880, so DWD
     * Pinneberg 40m is chosen.
     */
    fun findBestBeaconForFrequency(targetFreqKhz: Double): CalibrationBeacon {
        return CALIBRATION_BEACONS.minByOrNull { Math.abs(it.freqKhz - targetFreqKhz) } 
            ?: CALIBRATION_BEACONS[5] // DWD Pinneberg 40m (7646k)
    }
    /**
     * Beacon used when calibrateOnReferenceBeacon is called without an explicit one.
     */
    val selectedBeacon = MutableStateFlow(CALIBRATION_BEACONS[5]) // DWD Pinneberg 40m as default

    // ── Built-in baseline receivers ──
    val BASE_RECEIVERS = listOf(
        // 🔴 French Hub: Tremolat 24 (Primary)
        TdoaReceiver("tremolat1", "Tremolat 24 #1", "🇫🇷", 1, "sdr.autreradioautreculture.com", 8073, 44.8750, 0.7740),
        TdoaReceiver("tremolat2", "Tremolat 24 #2", "🇫🇷", 1, "sdr.autreradioautreculture.com", 8074, 44.8750, 0.7740),

        // 🔵 French Sensors
        TdoaReceiver("montmorillon", "Montmorillon 86", "🇫🇷", 1, "203.0.113.10", 8073, 46.4250, 0.8710),
        TdoaReceiver("rx_a", "Brettnach 57", "🇫🇷", 1, "rx-a.example", 8073, 49.2500, 6.6170),
        TdoaReceiver("rx_b", "Marsangy 89", "🇫🇷", 1, "rx-b.example", 8073, 48.1170, 3.2500),
        TdoaReceiver("rx_c", "Pradiers 15", "🇫🇷", 1, "rx-c.example", 8073, 45.1830, 3.0170),
        TdoaReceiver("isere", "RX-D Isère 38", "🇫🇷", 1, "rx-d.example", 8074, 45.2000, 5.7170),
        TdoaReceiver("rx_e", "RX-E Vendée 85", "🇫🇷", 1, "rx-e.example", 8073, 46.6700, -1.4300),
        TdoaReceiver("rx_f", "Châteauroux 36", "🇫🇷", 1, "rx-f.example", 80, 46.8100, 1.6900),
        TdoaReceiver("f6kgl", "Paris F6KGL", "🇫🇷", 1, "f6kgl.proxy.kiwisdr.com", 80, 48.8450, 2.4950),

        // 🔵 UK Sensors
        TdoaReceiver("wessex1", "RX-G Wessex V1", "🇬🇧", 2, "rx-g.example", 8073, 51.1830, -1.8170),
        TdoaReceiver("wessex2", "RX-G Wessex V2", "🇬🇧", 2, "rx-g.example", 8074, 51.1830, -1.8170),
        TdoaReceiver("cornwall", "Cornwall DX", "🇬🇧", 2, "cornwall.proxy.kiwisdr.com", 80, 50.2670, -5.0500),
        TdoaReceiver("rx_h", "Cambridgeshire", "🇬🇧", 2, "rx-h.example", 80, 52.2000, 0.1170),
        TdoaReceiver("rx_i", "Lincolnshire RX-I", "🇬🇧", 2, "rx-i.example", 80, 53.2300, -0.5400),
        TdoaReceiver("rx_j", "Scotland RX-J", "🇬🇧", 2, "rx-j.example", 80, 55.8600, -4.2500),
        TdoaReceiver("rx_k", "Dublin RX-K", "🇮🇪", 2, "rx-k.example", 80, 53.3500, -6.2600),

        // 🔵 Benelux Sensors
        TdoaReceiver("rx_l", "RX-L", "🇳🇱", 3, "rx-l.example", 80, 52.8830, 6.7830),
        TdoaReceiver("rf_fryslan", "RF Fryslan", "🇳🇱", 3, "rffryslan.vosrx.nl", 8073, 53.2000, 5.8000),
        TdoaReceiver("heppen", "Heppen Limburg", "🇧🇪", 3, "websdr.heppen.be", 8073, 51.0670, 5.2500),
        TdoaReceiver("rx_m", "Rotterdam RX-M", "🇳🇱", 3, "rx-m.example", 80, 51.9200, 4.4800),
        TdoaReceiver("rx_n", "Ghent RX-N", "🇧🇪", 3, "rx-n.example", 80, 51.0500, 3.7200),

        // 🔵 GERMAN / CENTRAL EUROPE
        TdoaReceiver("rx_o", "RX-O Hamburg", "🇩🇪", 4, "bern.proxy.kiwisdr.com", 80, 53.4170, 10.2670),
        TdoaReceiver("rx_p", "RX-P Rigi", "🇨🇭", 4, "kiwisdr.rigiremote.ch", 80, 47.0280, 8.4850),
        TdoaReceiver("oe1", "Vienna OE1", "🇦🇹", 4, "oe1.proxy.kiwisdr.com", 80, 48.2080, 16.3730),
        TdoaReceiver("dk0te", "Munich DK0TE", "🇩🇪", 4, "dk0te.proxy.kiwisdr.com", 80, 48.1370, 11.5760),
        TdoaReceiver("df0kl", "Cologne DF0KL", "🇩🇪", 4, "df0kl.proxy.kiwisdr.com", 80, 50.9380, 6.9600),
        TdoaReceiver("ok1", "Prague OK1", "🇨🇿", 4, "ok1.proxy.kiwisdr.com", 80, 50.0750, 14.4380),

        // 🔵 NORDIC / BALTIC
        TdoaReceiver("rx_q", "RX-Q Arvika", "🇸🇪", 5, "rx-q.example", 8073, 59.6500, 12.5830),
        TdoaReceiver("oh0", "Aland Islands OH0", "🇦🇽", 5, "oh0.proxy.kiwisdr.com", 80, 60.1670, 19.9330),
        TdoaReceiver("la1", "Oslo LA1", "🇳🇴", 5, "la1.proxy.kiwisdr.com", 80, 59.9130, 10.7520),
        TdoaReceiver("yl1", "Riga YL1", "🇱🇻", 5, "yl1.proxy.kiwisdr.com", 80, 56.9490, 24.1050),
        TdoaReceiver("oz7", "Copenhagen OZ7", "🇩🇰", 5, "oz7.proxy.kiwisdr.com", 80, 55.6760, 12.5680),
        TdoaReceiver("sp5", "Warsaw SP5", "🇵🇱", 5, "sp5.proxy.kiwisdr.com", 80, 52.2300, 21.0120),

        // 🔵 SOUTHERN EUROPE
        TdoaReceiver("rx_r", "Sardinia RX-R", "🇮🇹", 6, "rx-r.example", 80, 39.2170, 9.1170),
        TdoaReceiver("rx_s", "Monferrato RX-S", "🇮🇹", 6, "rx-s.example", 80, 45.1330, 8.4500),
        TdoaReceiver("sv1", "Athens SV1", "🇬🇷", 6, "sv1.proxy.kiwisdr.com", 80, 37.9830, 23.7270),
        TdoaReceiver("5b4", "Cyprus 5B4", "🇨🇾", 6, "5b4.proxy.kiwisdr.com", 80, 34.9830, 33.6330),
        TdoaReceiver("ea4", "Madrid EA4", "🇪🇸", 6, "ea4.proxy.kiwisdr.com", 80, 40.4160, -3.7030),
        TdoaReceiver("ct1", "Lisbon CT1", "🇵🇹", 6, "ct1.proxy.kiwisdr.com", 80, 38.7220, -9.1390)
    )

    /**
     * Returns only the built-in list; receivers merged from the asset file live in
     * allMergedReceivers.
     */
    val ALL_TRIANGULATION_RECEIVERS: List<TdoaReceiver>
        get() = BASE_RECEIVERS

    @Volatile
    internal var allMergedReceivers: List<TdoaReceiver> = BASE_RECEIVERS

    /**
     * Short 2 s connect and read limits for quick reachability requests.
     */
    internal val pingClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(2000L, TimeUnit.MILLISECONDS)
        .readTimeout(2000L, TimeUnit.MILLISECONDS)
        .build()

    internal val groqHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6L, TimeUnit.SECONDS)
        .readTimeout(8L, TimeUnit.SECONDS)
        .build()

    /**
     * Audio sockets stream for the whole capture, so the read timeout is 0 (no limit); the 5 s
     * ping interval lets OkHttp detect a dead peer and fail the socket, which reaches SensorNode's
     * onFailure.
     */
    private val wsClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3200L, TimeUnit.MILLISECONDS)
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .pingInterval(5L, TimeUnit.SECONDS)
        .build()

    /**
     * Builds allMergedReceivers from the built-in receivers plus Kiwi entries read from the
     * sdr_servers.json asset, deduplicated on lower-cased host and port. Built-in entries win
     * every clash because they are inserted first and later duplicates are skipped. Any exception,
     * such as a missing asset or malformed JSON, leaves only the built-in list active.
     */
    fun loadAllKiwiServersFromAssets(context: Context) {
        try {
            // 1. Start from the built-in baseline receivers
            val mapByHostPort = mutableMapOf<String, TdoaReceiver>()
            for (r in BASE_RECEIVERS) {
                // Host case is folded so two spellings of one host collide, while the port stays
                // in the key because several receivers share a host on different ports, such as
                // 8073 and 8074.
                val key = "${r.host.lowercase()}:${r.port}"
                mapByHostPort[key] = r
            }

            // 2. Load JSON databases
            val inputStream = context.assets.open("sdr_servers.json")
            // use closes the reader and the asset stream once the text is read.
            val jsonStr = inputStream.bufferedReader().use { it.readText() }
            if (jsonStr.isNotBlank()) {
                val arr = JSONArray(jsonStr)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // An entry with no type counts as KIWI; any upper-cased type containing KIWI
                    // is accepted and all others are skipped.
                    val type = obj.optString("type", "KIWI").uppercase()
                    if (!type.contains("KIWI")) continue

                    val host = obj.optString("host", "").trim()
                    // A missing port defaults to 8073 before the duplicate key is built.
                    val port = obj.optInt("port", 8073)
                    val key = "${host.lowercase()}:$port"
                    // Drops entries without a host and entries whose host and port already exist,
                    // whether built-in or from an earlier row of the file.
                    if (host.isEmpty() || mapByHostPort.containsKey(key)) continue

                    // NaN defaults make entries without coordinates fail the bounding-box test
                    // below, so they are dropped instead of placed at 0,0.
                    val lat = obj.optDouble("lat", Double.NaN)
                    val lon = obj.optDouble("lon", Double.NaN)

                    // Only include receivers inside the Europe bounding box: lat [34, 66], lon [-12, 36]
                    if (!lat.isNaN() && !lon.isNaN() && lat >= 34.0 && lat <= 66.0 && lon >= -12.0 && lon <= 36.0) {
                        val cty = obj.optString("country", "")
                        
                        // Determine region ID (1..6)
                        val regId = when {
                            // Cases are tested in order with case-insensitive substring matches,
                            // so the first match wins; fragments such as Fin and Pol match any
                            // country name containing them, and unmatched countries fall into
                            // region 6.
                            cty.contains("France", true) -> 1
                            cty.contains("UK", true) || cty.contains("Kingdom", true) || cty.contains("Ireland", true) -> 2
                            cty.contains("Nether", true) || cty.contains("Belgium", true) -> 3
                            cty.contains("German", true) || cty.contains("Switz", true) || cty.contains("Austria", true) -> 4
                            cty.contains("Swed", true) || cty.contains("Fin", true) || cty.contains("Norw", true) || cty.contains("Pol", true) -> 5
                            else -> 6 // Southern Europe / Mediterranean
                        }
                        
                        // The fallback id uses the array index, so rows without an id still get
                        // distinct ids within one load.
                        val id = obj.optString("id", "kiwi_$i")
                        val name = obj.optString("name", host)
                        val flag = obj.optString("flag", "🥝")
                        
                        mapByHostPort[key] = TdoaReceiver(id, name, flag, regId, host, port, lat, lon)
                    }
                }
            }

            // Save fully merged list to active state
            allMergedReceivers = mapByHostPort.values.toList()
        } catch (e: Throwable) {
            // On any failure the merged list falls back to the built-in receivers, so capture
            // always has candidates.
            allMergedReceivers = BASE_RECEIVERS
        }
    }

    /**
     * Builds a new SimpleDateFormat on each call because that class is not thread-safe, then trims
     * the published log to its last 60 lines.
     */
    internal fun logEvent(msg: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val formatted = "[$time] $msg"
        Log.i(TAG, formatted)
        liveTerminalLogs.value = (liveTerminalLogs.value + formatted).takeLast(60)
    }

    /**
     * Compares a fix with a known station position: the distance and initial bearing from the
     * known position to the fix, then for each non-reference sensor the geometric delay difference
     * against the measured one, a text diagnosis, an ionospheric height guess and a geometry
     * rating. The first active sensor is the reference, matching runSingleTdoaPass, which anchors
     * every pair on its first verified stream.
     */
    fun performDiscrepancyStudy(
        qrzLocation: StationQsoLocation,
        tdoaResult: TdoaResult
    ): QrzTdoaDiscrepancyReport {
        val qrzLat = qrzLocation.lat
        val qrzLon = qrzLocation.lon
        val tdoaLat = tdoaResult.estimatedLat
        val tdoaLon = tdoaResult.estimatedLon

        // 1. Calculate Haversine Distance & Bearing
        val totalDistKm = haversineKm(qrzLat, qrzLon, tdoaLat, tdoaLon)
        
        // Standard initial-bearing formula from the known position to the fix; adding 360 before
        // the modulo maps atan2's -180..180 range onto 0..360, so a fix due east gives 90 and one
        // due west gives 270.
        val dLon = Math.toRadians(tdoaLon - qrzLon)
        val lat1Rad = Math.toRadians(qrzLat)
        val lat2Rad = Math.toRadians(tdoaLat)
        val y = sin(dLon) * Math.cos(lat2Rad)
        val x = Math.cos(lat1Rad) * sin(lat2Rad) - sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(dLon)
        val bearing = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0

        // 2. Compute Ground Truth Propagation Delay for each receiver in the TDOA list
        val rx1 = tdoaResult.activeSensors.firstOrNull() ?: BASE_RECEIVERS[0]
        val dRef = haversineKm(qrzLat, qrzLon, rx1.lat, rx1.lon)

        val receiverDetails = mutableListOf<ReceiverDiscrepancyDetail>()
        var ionoDelaySumKm = 0.0
        var ionoCount = 0
        
        // Starts at 1 because index 0 is the reference that every pair delay is measured against.
        for (i in 1 until tdoaResult.activeSensors.size) {
            val rxI = tdoaResult.activeSensors[i]
            val dI = haversineKm(qrzLat, qrzLon, rxI.lat, rxI.lon)
            
            // Theoretical difference in geometric travel distance (converted to microseconds)
            val expectedDeltaKm = dI - dRef
            // For example a receiver 300 km farther from the station than the reference expects
            // 300 / 299792.458 s, about 1000.7 µs.
            val expectedDelayUs = (expectedDeltaKm / SPEED_OF_LIGHT_KM_S) * 1_000_000.0
            
            // The actual measured delay by TDOA engine
            val pairData = tdoaResult.pairsData.find { it.rx2Name == rxI.name }
            val measuredDelayUs = pairData?.delayMicroseconds ?: expectedDelayUs
            val correlationQ = pairData?.correlationQuality ?: 1.0
            
            val errorUs = measuredDelayUs - expectedDelayUs
            // For example an error of +100 µs becomes about 30 km of extra path.
            val errorKm = (errorUs * 1e-6) * SPEED_OF_LIGHT_KM_S // positive means receiver sees it later than geometric expected
            
            // Heuristic diagnosis based on physical/geometrical rules
            val diagnosis = when {
                // Branches are tested in order, so a pair under Q 2.2 is labelled noisy whatever
                // its error. For example, Q 3 with a 50 km error at 500 km distance is counted as
                // skywave, while the same error at 200 km falls through to the clock-bias branch,
                // since 50 km is about 167 µs, above 80.
                correlationQ < 2.2 -> "❌ Signal bruité / Hors zone (Q=${"%.1f".format(Locale.US, correlationQ)})"
                Math.abs(errorKm) > 400.0 -> "⚠️ Décalage buffer TCP (${errorUs.roundToInt()} µs)"
                dI > 350.0 && errorKm > 20.0 -> {
                    ionoDelaySumKm += errorKm
                    ionoCount++
                    "☁️ Trajet oblique ionosphérique (Skywave)"
                }
                Math.abs(errorUs) > 80.0 -> "⏱️ Biais d'horloge résiduel (${"%+.0f".format(Locale.US, errorUs)} µs)"
                else -> "✅ Mesure synchrone cohérente"
            }
            
            receiverDetails.add(
                ReceiverDiscrepancyDetail(
                    rxName = rxI.name,
                    rxFlag = rxI.countryFlag,
                    distanceToQrzKm = dI,
                    theoreticalDelayUs = expectedDelayUs,
                    measuredDelayUs = measuredDelayUs,
                    errorUs = errorUs,
                    errorDistanceKm = errorKm,
                    correlationQuality = correlationQ,
                    primaryCause = diagnosis
                )
            )
        }

        // 3. Estimate Ionospheric Height based on average extra skywave path length
        val avgExtraIonoKm = if (ionoCount > 0) ionoDelaySumKm / ionoCount else 40.0
        // h ~ sqrt(250 * extraDist), at least sqrt(1000), clamped to 120..380 km
        val estimatedHeightKm = sqrt((250.0 * avgExtraIonoKm).coerceAtLeast(1000.0)).coerceIn(120.0, 380.0)

        // 4. Compute Scaling Quality Indicator
        val gdopQuality = when {
            // The rating depends only on the number of active sensors: 8 or more, 5 to 7, or fewer
            // than 5.
            tdoaResult.activeSensors.size >= 8 -> "🟢 Optimale (Couverture circulaire ${tdoaResult.activeSensors.size} capteurs)"
            tdoaResult.activeSensors.size >= 5 -> "🟡 Moyenne (Sensibilité aux écarts Nord/Sud)"
            else -> "🔴 Faible (Risque d'étirement géométrique important)"
        }

        // totalErrorKm is the great-circle distance between the known position and the fix
        // computed above.
        return QrzTdoaDiscrepancyReport(
            callsign = qrzLocation.callsign,
            qrzLat = qrzLat,
            qrzLon = qrzLon,
            qrzLocator = qrzLocation.locator,
            tdoaLat = tdoaLat,
            tdoaLon = tdoaLon,
            totalErrorKm = totalDistKm,
            bearingDeg = bearing,
            estimatedIonoHeightKm = estimatedHeightKm,
            gdopQuality = gdopQuality,
            receiverDetails = receiverDetails
        )
    }

    /**
     * Folds each receiver's error from a discrepancy report into its stored clock bias so later
     * passes subtract it. The first sensor of the current result is pinned at zero in the matrix,
     * as calibrateOnReferenceBeacon does for its reference. Only report rows whose name matches a
     * sensor of the current result are applied.
     */
    fun applyQrzGroundTruthCorrections(report: QrzTdoaDiscrepancyReport) {
        val t = currentResult.value ?: return
        val rx1 = t.activeSensors.firstOrNull() ?: return
        val qrzMetaDateStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())

        // 1. Reference sensor is assumed perfectly locked (0 error)
        val biases = TdoaCalibrationManager.calMatrix.value.toMutableMap()
        // The reference entry records a 0 µs bias, making every other bias relative to this
        // receiver.
        biases[rx1.id] = ReceiverClockBias(rx1.id, rx1.name, rx1.countryFlag, 0.0, 0.5, 10, "GroundTruth ${report.callsign}", qrzMetaDateStr)

        // 2. Recalculate secondary sensors corrections
        report.receiverDetails.forEach { detail ->
            val rxI = currentResult.value?.activeSensors?.find { it.name == detail.rxName } ?: return@forEach
            // A receiver with no stored bias starts from 0.
            val currentBiasSec = receiverClockBiasSec[rxI.id] ?: 0.0
            val corrSec = detail.errorUs * 1e-6
            // Because runSingleTdoaPass subtracts the bias from the measured delay, raising the
            // bias by the measured error brings the next delay back toward the geometric one,
            // other things equal. For example, a stored 0.2 ms bias plus a 150 µs error gives 0.35
            // ms; results are clamped to ±15 ms.
            val newBiasSec = (currentBiasSec + corrSec).coerceIn(-0.015, 0.015)
            
            // Update engine live buffer too!
            receiverClockBiasSec[rxI.id] = newBiasSec
            
            // Record the corrected bias (in µs) in the calibration matrix
            biases[rxI.id] = ReceiverClockBias(
                rxI.id,
                rxI.name,
                rxI.countryFlag,
                1e6 * newBiasSec,
                1.0,
                10,
                "QRZ ${report.callsign} [${report.qrzLocator}]",
                qrzMetaDateStr
            )
        }

        // The whole map is published at once so observers see one consistent update.
        TdoaCalibrationManager.calMatrix.value = biases
        calibratedBiasesCount.value = biases.size
        
        // The count is of report rows, including any whose sensor was not found and was skipped.
        logEvent("⚡ Auto-correction appliquée d'après ${report.callsign} : ${report.receiverDetails.size} récepteurs synchronisés.")
    }

    /**
     * Replaces one status row with a copy in which only the non-null arguments change, so each
     * caller passes just the fields it touches. The lock on the engine object serialises the
     * read-copy-write, because socket callbacks for several receivers call this concurrently and
     * an unguarded write could drop another row's update.
     */
    internal fun updateSensorUi(idx: Int, connected: Boolean? = null, stabilized: Boolean? = null, verified: Boolean? = null, rejected: Boolean? = null, samples: Int? = null, text: String? = null) {
        synchronized(this) {
            val list = receiverStatuses.value.toMutableList()
            if (idx >= 0 && idx < list.size) {
                val item = list[idx]
                list[idx] = item.copy(
                    isConnected = connected ?: item.isConnected,
                    isStabilized = stabilized ?: item.isStabilized,
                    isAudioVerified = verified ?: item.isAudioVerified,
                    isRejected = rejected ?: item.isRejected,
                    samplesCollected = samples ?: item.samplesCollected,
                    statusText = text ?: item.statusText
                )
                receiverStatuses.value = list
            }
        }
    }

    /**
     * Clears the map, fix, pass count and log, but leaves clock biases and the calibration matrix
     * untouched and does not stop a running session.
     */
    fun clearTrackedQsoHistory() {
        trackedStations.value = emptyList()
        currentResult.value = null
        currentPassCount.value = 0
        liveTerminalLogs.value = emptyList()
        progressStatus.value = "QSO Map Cleared"
    }

    private var activeLoopJob: Job? = null

    /**
     * Cancelling the session job propagates into the capture coroutine, whose finally block closes
     * every open socket.
     */
    fun cancelTdoa() {
        activeLoopJob?.cancel()
        activeLoopJob = null
        isRunning.value = false
        progressStatus.value = "Stopped (${trackedStations.value.size} QSO stations mapped)"
    }

    fun stopTdoaSession() = cancelTdoa()

    // Codes of the target regions offered by the TDoA console
    const val REGION_SPM_FR = "SPM_FR"
    const val REGION_REYKJAVIK_IS = "REYKJAVIK_IS"
    const val REGION_BARROW_AK = "BARROW_AK"

    /**
     * Unknown codes fall back to ALL_EUROPE instead of failing.
     */
    fun getRegionByCode(code: String): TdoaTargetRegion =
        TdoaTargetRegion.entries.firstOrNull { it.regionCode == code } ?: TdoaTargetRegion.ALL_EUROPE

    /**
     * Compares the current fix with the QRZ.com position of the station it heard (a plotted QSO
     * station, else the first tracked cluster with a callsign). Null without a fix or a known position.
     */
    suspend fun verifyAndCorrectTriangulationResult(targetFreqKhz: Double, groqApiKey: String): QrzTdoaDiscrepancyReport? {
        val result = currentResult.value ?: return null
        // A station already plotted on the result is used first; otherwise the first tracked
        // cluster with a callsign is looked up, and a null at either step ends in return null.
        val target = result.qsoStations.firstOrNull()
            ?: trackedStations.value.firstOrNull { it.callsign.isNotBlank() }?.let { node ->
                TdoaCalibrationManager.resolveQrzStationAnchor(node.callsign, targetFreqKhz)?.let {
                    StationQsoLocation(it.callsign, it.flag, it.country, it.lat, it.lon, it.locator, "QRZ.com")
                }
            }
            ?: return null
        // Only builds the report; applying it to the clock biases is left to
        // applyQrzGroundTruthCorrections.
        return performDiscrepancyStudy(target, result)
    }

    fun startTdoaSession(
        scope: CoroutineScope,
        targetFreqKhz: Double,
        activeCallsigns: List<String>,
        groqApiKey: String
    ) {
        // A second start while isRunning is true is ignored; any stale job is cancelled before the
        // new one is stored, so this slot tracks a single loop.
        if (isRunning.value) return
        activeLoopJob?.cancel()
        activeLoopJob = scope.launch { launchLoop(targetFreqKhz, activeCallsigns, groqApiKey) }
    }

    /**
     * Merge a new measurement into an existing QSO hit cluster,
     * or create a new cluster.
     */
    internal fun mergeMeasurementIntoQsoClusters(
        measLat: Double,
        measLon: Double,
        measRadiusKm: Double,
        detectedCallsign: String,
        transcript: String
    ): List<TrackedQsoStation> {
        // Every cluster is first marked silent, so after this call only the matched or newly
        // created cluster has isTransmittingNow set.
        val history = trackedStations.value.map { it.copy(isTransmittingNow = false) }.toMutableList()
        
        // Weight is 1 / radius^2 so tighter fixes count more
        val measWeight = 1.0 / (measRadiusKm.coerceAtLeast(10.0).pow(2.0))
        
        // Match on the decoded callsign or on spatial proximity within CLUSTER_MERGE_RADIUS_KM
        val matchedIndex = history.indexOfFirst { qso ->
            (detectedCallsign.isNotEmpty() && qso.callsign.equals(detectedCallsign, ignoreCase = true)) ||
                haversineKm(qso.avgLat, qso.avgLon, measLat, measLon) <= CLUSTER_MERGE_RADIUS_KM
        }
        
        // The first cluster in list order wins, matched either by callsign or by lying within 185
        // km; a fix 150 km from a cluster with another callsign still merges there and then takes
        // the new callsign.
        if (matchedIndex != -1) {
            // MERGE into existing QSO station hit cluster!
            val existing = history[matchedIndex]
            // Weights are 1/r² with r at least 10 km, so a ±10 km fix weighs 0.01 and a ±100 km
            // fix 0.0001: the sharper fix pulls the centre a hundred times harder.
            val newWeightSum = existing.weightSum + measWeight
            
            // Calculate new weighted geometric average center
            val newLat = (existing.avgLat * existing.weightSum + measLat * measWeight) / newWeightSum
            val newLon = (existing.avgLon * existing.weightSum + measLon * measWeight) / newWeightSum
            // The radius below shrinks with the hit count up to 10 hits and never goes under 6 km;
            // for example an old 40 km, a new 60 km and a third hit give 40 / √3 ≈ 23.1 km.
            val newHits = existing.hitsCount + 1
            
            // Refine confidence radius: max(6, min(old, new) / sqrt(min(hits, 10)))
            val refinedRadius = max(6.0, min(existing.confidenceRadiusKm, measRadiusKm) / Math.sqrt(newHits.coerceAtMost(10).toDouble()))
            
            // Retain callsign/transcript tags
            val resolvedCall = if (detectedCallsign.isNotEmpty()) detectedCallsign else existing.callsign
            // The flag is re-resolved from the callsign when one is known; otherwise the cluster
            // keeps its earlier flag.
            val resolvedFlag = if (resolvedCall.isNotEmpty()) CallsignResolver.resolveFlag(resolvedCall) else existing.flag
            // A cluster without a callsign is labelled by its id.
            val customLabel = if (resolvedCall.isNotEmpty()) resolvedCall else "STATION #${existing.id}"
            
            // The location name follows the updated centre, not the raw fix.
            val locName = reverseGeocodeCoords(newLat, newLon)
            
            history[matchedIndex] = existing.copy(
                label = customLabel,
                callsign = resolvedCall,
                flag = resolvedFlag,
                avgLat = newLat,
                avgLon = newLon,
                confidenceRadiusKm = refinedRadius,
                hitsCount = newHits,
                weightSum = newWeightSum,
                nearestLocation = locName,
                lastTranscript = if (transcript.isNotEmpty()) transcript else existing.lastTranscript,
                isTransmittingNow = true,
                lastHeardMs = System.currentTimeMillis()
            )
            
            val outStation = history[matchedIndex]
            logEvent("📈 Averaged ${outStation.flag} ${outStation.label} (Hit #$newHits): ${String.format(Locale.US, "%.3f°N, %.3f°E", newLat, newLon)} (±${refinedRadius.toInt()} km)")
        } else {
            // CREATE NEW QSO STATION HIT CLUSTER
            val newId = history.size + 1
            // The new id is list size plus one; clusters are only appended here and cleared as a
            // whole, so ids run 1 to n.
            val detCall = detectedCallsign
            // A cluster with no decoded callsign gets the generic antenna flag.
            val dynamicFlag = if (detCall.isNotEmpty()) CallsignResolver.resolveFlag(detCall) else "📡"
            val customLabel = if (detCall.isNotEmpty()) detCall else "STATION #$newId"
            
            val locName = reverseGeocodeCoords(measLat, measLon)
            // The first fix keeps its raw radius, while its weight uses the radius clamped to at
            // least 10 km.
            val qso = TrackedQsoStation(
                id = newId,
                label = customLabel,
                callsign = detCall,
                flag = dynamicFlag,
                avgLat = measLat,
                avgLon = measLon,
                confidenceRadiusKm = measRadiusKm,
                hitsCount = 1,
                weightSum = measWeight,
                nearestLocation = locName,
                lastTranscript = transcript,
                isTransmittingNow = true,
                lastHeardMs = System.currentTimeMillis()
            )
            history.add(qso)
            logEvent("🆕 New QSO Station #${qso.id} (${qso.flag} ${qso.label}): ${qso.nearestLocation} (${String.format(Locale.US, "%.3f°N, %.3f°E", measLat, measLon)})")
        }
        
        // The updated list is both published and returned to the caller.
        trackedStations.value = history
        return history
    }

    /**
     * Audio captured from one receiver.
     */
    data class CapturedStream(
        val index: Int,
        val receiver: TdoaReceiver,
        val samples: FloatArray,
        val startGpsSec: Double,      // Absolute GPS time of sample[0]
        val hasHardwareGps: Boolean   // true=exact GPS tag, false=RTT estimate fallback
    )

    /**
     * Pair of receivers with the measured range difference and its weight.
     */
    data class QuadConstraint(
        val rxA: TdoaReceiver,
        val rxB: TdoaReceiver,
        val measuredDeltaKm: Double,
        val weight: Double
    )

    /**
     * Capture audio signals from a list of receivers simultaneously on a global synchronized gate.
     */
    private suspend fun captureSynchronizedArray(
        receivers: List<TdoaReceiver>,
        freqKhz: Double,
        durationSeconds: Int,
        stabilizationMs: Long,
        progressBase: Float,
        progressSpan: Float
    ): List<CapturedStream> = coroutineScope {
        /**
         * For example a 6 s capture needs 72000 samples per receiver.
         */
        val samplesNeeded = SAMPLE_RATE * durationSeconds

        // Global synchronization gate
        val recordingGate = AtomicBoolean(false)

        /**
         * All nodes share one gate, so every buffer starts filling on the same flag change; each
         * node's index is its row in receiverStatuses.
         */
        val nodes = receivers.mapIndexed { idx, rx ->
            SensorNode(idx, rx, freqKhz, samplesNeeded, recordingGate, this)
        }

        // Start all node web-socket connections in parallel
        try {
            // Each node's keep-alive job is launched in this coroutineScope, so the scope returns
            // only after every node is stopped, which the finally block ensures on success, error
            // or cancellation.
            nodes.forEach { it.start() }

            // Wait for the sensors to stabilize before opening the gate
            val startTime = System.currentTimeMillis()
            // Waits up to stabilizationMs for every still-open node to deliver its first packet;
            // closed nodes do not hold the gate, so with 4000 ms a dead receiver delays the start
            // by at most 4 s.
            while (nodes.any { !it.hasReceivedFirstAudio && !it.isClosed } && (System.currentTimeMillis() - startTime < stabilizationMs)) {
                delay(100)
            }

            // Open the synchronized global recording gate!
            recordingGate.set(true)

            // Wait until all sensors have recorded their samples or closed
            val captureDeadline = System.currentTimeMillis() + durationSeconds * 1000L + 5000L
            // Ends when every node has closed, each stopping itself once its buffer is full, or at
            // duration plus 5 s; for example a 6 s capture gives up 11 s after the gate opens.
            while (nodes.any { !it.isClosed } && System.currentTimeMillis() < captureDeadline) {
                val written = nodes.sumOf { it.samplesWritten }
                // Coercing to at least 1 avoids dividing by zero when no nodes were given.
                val total = (samplesNeeded.toFloat() * nodes.size).coerceAtLeast(1f)
                samplingProgress.value = progressBase + progressSpan * (written / total)
                delay(100)
            }
        } finally {
            // Close all open sockets
            nodes.forEach { it.stop() }
        }

        /**
         * Keeps nodes with at least 80% of their samples, trimmed to what was written; with 72000
         * needed, 57600 or more passes. Survivors keep the receiver order, so the first one
         * becomes the reference or anchor downstream.
         */
        nodes.filter { it.samplesWritten >= it.samplesNeeded * 0.8 }.map { node ->
            CapturedStream(node.index, node.receiver, node.buffer.copyOf(node.samplesWritten), node.firstSampleGpsSec, node.hasHardwareGpsTag)
        }
    }

    /**
     * Create a 16-bit signed PCM RIFF/WAVE byte array.
     */
    internal fun createNormalizedWavBytes(samples: FloatArray, sampleRate: Int): ByteArray {
        // Truncate to 6 seconds
        val maxSamples = min(samples.size, sampleRate * 6)
        // At most 6 s is written; at 12 kHz that is 72000 samples, 144000 PCM bytes plus the
        // 44-byte header.
        val numSamples = maxSamples
        val pcmSize = numSamples * 2 // 16-bit PCM

        // Peak-normalize
        var peak = 0.0001f
        // The peak starts at 0.0001 so silent input cannot make the gain below divide by zero.
        for (i in 0 until maxSamples) {
            val a = kotlin.math.abs(samples[i])
            if (a > peak) peak = a
        }
        // The gain maps the peak to 26000 of 32767; for example a peak of 1.0 gives gain 26000,
        // while a peak of 0.5 would need 52000 and is clamped to 50000.
        val amp = (26000.0f / peak).coerceIn(1.0f, 50000.0f) // scale up to ~80% dynamic range

        val totalSize = pcmSize + 44
        val bb = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN)

        // 1. RIFF Header
        bb.put('R'.code.toByte())
        bb.put('I'.code.toByte())
        bb.put('F'.code.toByte())
        bb.put('F'.code.toByte())
        // The RIFF size field counts everything after itself and the RIFF tag, hence total minus
        // 8.
        bb.putInt(totalSize - 8)
        bb.put('W'.code.toByte())
        bb.put('A'.code.toByte())
        bb.put('V'.code.toByte())
        bb.put('E'.code.toByte())

        // 2. fmt Chunk
        bb.put('f'.code.toByte())
        bb.put('m'.code.toByte())
        bb.put('t'.code.toByte())
        // A space byte completes the four-character fmt chunk id that WAV requires.
        bb.put(0x20.toByte())
        bb.putInt(16) // Subchunk1Size
        bb.putShort(1) // AudioFormat PCM
        bb.putShort(1) // NumChannels MONO
        bb.putInt(sampleRate)
        // Byte rate is rate times 2 bytes for mono 16-bit; at 12000 Hz that is 24000.
        bb.putInt(sampleRate * 2) // ByteRate
        bb.putShort(2) // BlockAlign
        bb.putShort(16) // BitsPerSample

        // 3. data Chunk
        bb.put('d'.code.toByte())
        bb.put('a'.code.toByte())
        bb.put('t'.code.toByte())
        bb.put('a'.code.toByte())
        // Chunk size is the PCM byte count only, excluding the 8-byte chunk header.
        bb.putInt(pcmSize)

        // 4. Audio Payload
        for (i in 0 until maxSamples) {
            var shortVal = (samples[i] * amp).roundToInt()
            // Clamping to ±32767 stops out-of-range products wrapping when narrowed to a short.
            shortVal = shortVal.coerceIn(-32767, 32767)
            bb.putShort(shortVal.toShort())
        }

        // The buffer was sized exactly, so the backing array is the complete file, little-endian
        // as WAV expects.
        return bb.array()
    }

    /**
     * Compute the peak Pearson correlation of the amplitude-envelope (loudness) waveforms
     * of two streams, searching shifts of -2..2 frames around zero-lag.
     * Returns 0.5 (neutral) if signals are too short.
     */
    internal fun computeEnvelopeCoherence(sigA: FloatArray, sigB: FloatArray): Double {
        val frameSize = 240  // 20ms frames at 12kHz
        // Six seconds at 12 kHz gives 300 frames; under 20 frames, which is 0.4 s, the function
        // returns the neutral 0.5.
        val nFrames = minOf(sigA.size, sigB.size) / frameSize
        if (nFrames < 20) return 0.5  // neutral for short signals

        val envA = DoubleArray(nFrames); val envB = DoubleArray(nFrames)
        var meanA = 0.0; var meanB = 0.0
        for (f in 0 until nFrames) {
            var sa = 0.0; var sb = 0.0
            val base = f * frameSize
            for (k in 0 until frameSize) {
                sa += kotlin.math.abs(sigA[base + k])
                sb += kotlin.math.abs(sigB[base + k])
            }
            // Each envelope point is the mean absolute amplitude of a 20 ms frame.
            envA[f] = sa / frameSize; meanA += envA[f]
            envB[f] = sb / frameSize; meanB += envB[f]
        }
        meanA /= nFrames; meanB /= nFrames

        // The best score starts at 0, so anti-correlated envelopes report 0 rather than a negative
        // value.
        var bestR = 0.0
        for (shift in -2..2) {
            // Seeding the energy sums with 1e-12 keeps a flat envelope from dividing by zero; it
            // yields r near 0 instead.
            var pb = 0.0; var pa = 1e-12; var pbb = 1e-12
            // Frames 2 to n-3 keep f + shift in range for shifts of ±2 frames, which is ±40 ms.
            for (f in 2 until nFrames - 2) {
                val a = envA[f] - meanA
                val b = envB[f + shift] - meanB
                pb += a * b; pa += a * a; pbb += b * b
            }
            val r = pb / sqrt(pa * pbb)
            if (r > bestR) bestR = r
        }
        return bestR.coerceIn(0.0, 1.0)
    }

    /** Jaccard trigram similarity between two strings (0.0 = totally different, 1.0 = identical). */
    internal fun computeTextSimilarity(a: String, b: String): Double {
        // Lower-cases then keeps only a-z, digits and whitespace, so accented letters and
        // punctuation drop out before comparison.
        val na = a.lowercase().replace(Regex("[^a-z0-9\\s]"), "").trim()
        val nb = b.lowercase().replace(Regex("[^a-z0-9\\s]"), "").trim()
        if (na.isEmpty() || nb.isEmpty()) return 0.0
        if (na == nb) return 1.0
        fun trigrams(s: String): Set<String> {
            // Padding with spaces lets word edges form trigrams, so "cq" becomes " cq " with
            // trigrams " cq" and "cq ".
            val pad = " $s "
            return if (pad.length < 3) setOf(pad) else (0..pad.length - 3).map { pad.substring(it, it + 3) }.toSet()
        }
        val ta = trigrams(na); val tb = trigrams(nb)
        // Shared trigrams over all distinct trigrams; for example "cq" against "cq dx" shares 2 of
        // 5 and scores 0.4.
        return (ta.intersect(tb).size.toDouble() / maxOf(1, ta.union(tb).size)).coerceIn(0.0, 1.0)
    }

    /**
     * The transcript and callsign are passed on to cluster merging;
     * verifyStreamsWithGroqAndEnvelope fills both with empty strings in every return path.
     */
    data class AudioVerificationOutcome(
        val verifiedStreams: List<CapturedStream>,
        val summary: String,
        val consensusTranscript: String,
        val extractedCallsign: String
    )

    /**
     * Keeps the streams whose loudness envelope follows the reference stream.
     */
    private suspend fun verifyStreamsWithGroqAndEnvelope(
        streams: List<CapturedStream>,
        groqApiKey: String
    ): AudioVerificationOutcome = withContext(Dispatchers.IO) {
        /**
         * With no streams there is nothing to verify and an empty outcome is returned.
         */
        if (streams.isEmpty()) {
            return@withContext AudioVerificationOutcome(emptyList(), "Zéro flux actif à valider.", "", "")
        }
        /**
         * A single stream has nothing to compare against, so it is accepted as is.
         */
        if (streams.size == 1) {
            updateSensorUi(streams[0].index, verified = true, text = "🟢 Verified (Single)")
            return@withContext AudioVerificationOutcome(
                streams, "Analyse amont OK (1 seul flux présent).", "", ""
            )
        }
        /**
         * With the check disabled or no key given, every stream is accepted and marked verified.
         */
        if (!groqAudioCheckEnabled.value || groqApiKey.isBlank()) {
            streams.forEach { updateSensorUi(it.index, verified = true, text = "🟢 Verified (Bypass)") }
            return@withContext AudioVerificationOutcome(
                streams, "Vérification audio désactivée (Clé manquante).", "", ""
            )
        }

        logEvent("🔬 Vérification audio : ${streams.size} candidats à vérifier...")

        /**
         * The first stream is the reference and is always kept; it is also the anchor for
         * correlation in runSingleTdoaPass.
         */
        val reference = streams[0]
        val verifiedStreams = mutableListOf(reference)
        val summaries = mutableListOf<String>()
        updateSensorUi(reference.index, verified = true, text = "🟢 Verified (Ref)")

        for (stream in streams.drop(1)) {
            val flag = stream.receiver.countryFlag
            val rxName = stream.receiver.name
            // Each stream is scored against the reference only, not against other accepted
            // streams.
            val coherence = computeEnvelopeCoherence(stream.samples, reference.samples)
            val pct = String.format(Locale.US, "%.0f", coherence * 100)
            // Coherence of 0.25 or more keeps the stream; for example 0.30 is kept and 0.20
            // rejected and flagged in its status row.
            if (coherence >= 0.25) {
                summaries.add("$flag $rxName 🟢 Score=$pct%")
                updateSensorUi(stream.index, verified = true, text = "🟢 Validé ($pct%)")
                verifiedStreams.add(stream)
            } else {
                summaries.add("$flag $rxName ❌ Score=$pct% (discarded)")
                updateSensorUi(stream.index, verified = false, rejected = true, text = "❌ Hors QSO ($pct%)")
                logEvent("🚫 $flag $rxName : cohérence $pct% — rejeté")
            }
        }

        /**
         * The summary joins one line per non-reference stream.
         */
        AudioVerificationOutcome(verifiedStreams, summaries.joinToString(" • "), "", "")
    }

    /**
     * Estimate receiver clock biases from a reference beacon with a known position.
     */
    suspend fun calibrateOnReferenceBeacon(
        beacon: CalibrationBeacon = selectedBeacon.value,
        receiversToCalibrate: List<TdoaReceiver>? = null
    ): Boolean = coroutineScope {
        progressStatus.value = "Calibration GPS étalon (${beacon.flag} ${beacon.name})..."
        logEvent("🕔 Calibration Étalon Horloge GPS démarrée : ${beacon.flag} ${beacon.name} (${beacon.freqKhz} kHz)")
        
        // Takes the first targetSensorCount receivers of the given list, or of all merged
        // receivers in list order, with no regional selection of its own.
        val activeReceivers = (receiversToCalibrate ?: allMergedReceivers).take(targetSensorCount.value)
        // Captures 5 s after up to 4 s of stabilisation, driving the progress bar from 0.2 to
        // 0.55.
        val streams = captureSynchronizedArray(activeReceivers, beacon.freqKhz, 5, 4000L, 0.2f, 0.35f)
        
        // Fewer than three streams are treated as a failure and no bias is stored.
        if (streams.size < 3) {
            progressStatus.value = "Calibration échouée (Stations insuffisantes)"
            logEvent("❌ Échec Calibration Étalon : Seulement ${streams.size} récepteurs captés en cohérents.")
            return@coroutineScope false
        }

        // The first surviving stream is the reference whose bias is defined as zero.
        val refStream = streams[0]
        // Geometric travel time from the beacon to the reference receiver; for example 300 km
        // takes about 1 ms.
        val refDelaySec = haversineKm(refStream.receiver.lat, refStream.receiver.lon, beacon.lat, beacon.lon) / SPEED_OF_LIGHT_KM_S
        val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        val updatedMap = TdoaCalibrationManager.calMatrix.value.toMutableMap()
        // The reference is stored with 0 µs bias; its in-memory receiverClockBiasSec entry is not
        // touched here.
        updatedMap[refStream.receiver.id] = ReceiverClockBias(refStream.receiver.id, refStream.receiver.name, refStream.receiver.countryFlag, 0.0, 0.5, 10, "Beacon ${beacon.name}", dateStr)
        var measuredCount = 0

        for (i in 1 until streams.size) {
            val secStream = streams[i]
            // A 300-sample lag window covers ±25 ms at 12 kHz.
            val (lagSamples, quality) = computeFftGccPhat(refStream.samples, secStream.samples, 300)
            // Pairs with a correlation quality under 2.2 are skipped and keep whatever bias they
            // had.
            if (quality < 2.2) continue

            // Measured delay minus the geometric delay difference gives the clock bias
            val secDelaySec = haversineKm(secStream.receiver.lat, secStream.receiver.lon, beacon.lat, beacon.lon) / SPEED_OF_LIGHT_KM_S
            // Clock bias is the measured lag in seconds, plus the buffer start time difference,
            // minus the geometric delay difference. For example, a lag of 60 samples (5 ms) with
            // equal start times and a geometric difference of 1 ms gives 4 ms.
            // The result is clamped to ±15 ms.
            val biasSec = (lagSamples / SAMPLE_RATE + (secStream.startGpsSec - refStream.startGpsSec) - (secDelaySec - refDelaySec)).coerceIn(-0.015, 0.015)

            // The in-memory map is what runSingleTdoaPass subtracts from its delays, so it takes
            // effect on the next pass.
            receiverClockBiasSec[secStream.receiver.id] = biasSec
            updatedMap[secStream.receiver.id] = ReceiverClockBias(secStream.receiver.id, secStream.receiver.name, secStream.receiver.countryFlag, biasSec * 1e6, 1.0, 10, "Beacon ${beacon.name}", dateStr)
            measuredCount++
            logEvent("✅ Alignement ${beacon.name} : ${secStream.receiver.countryFlag} ${secStream.receiver.name} | Q=${String.format(Locale.US, "%.2f", quality)} | Dérive horloge mesurée ${String.format(Locale.US, "%.4f", biasSec * 1000)} ms")
        }

        // The matrix and beacon name are published only when at least one secondary receiver was
        // measured.
        if (measuredCount > 0) {
            TdoaCalibrationManager.calMatrix.value = updatedMap
            calibratedBiasesCount.value = updatedMap.size
            lastCalibratedBeaconName = beacon.name
            lastCalibratedBeaconId = beacon.id
            progressStatus.value = "Calibration Étalonnée & Réussie !"
            logEvent("✨ Calibration & Alignement réussis ! ($measuredCount récepteurs)")
            true
        } else {
            progressStatus.value = "Calibration échouée (Corrélation nulle)"
            false
        }
    }

    /**
     * Run a single TDOA pass: select receivers, capture, verify, correlate and solve.
     */
    private suspend fun runSingleTdoaPass(
        passIndex: Int,
        targetFreqKhz: Double,
        durationSeconds: Int = 6,
        activeCallsigns: List<String> = emptyList(),
        maxReceiversToUse: Int = targetSensorCount.value,
        groqApiKey: String = ""
    ): TdoaResult? = coroutineScope {
        // The status text and log mark the start of each pass.
        progressStatus.value = "TDOA Pass #$passIndex..."
        logEvent("🛰️ TDOA Pass #$passIndex | Bande: ${String.format(Locale.US, "%.1f", targetFreqKhz)} kHz")

        // 1. Pick receivers surrounding the target region
        val region = selectedTargetRegion.value
        // Candidates come back sorted by round-trip time, lowest first.
        val candidates = discoverGpsLockedReceivers()
        // Spreads the chosen receivers across the region's preferred areas before filling in by
        // round-trip time.
        val receivers = selectRegionalGdopReceivers(candidates, maxReceiversToUse, region)

        // Calibrates only while the in-memory bias map is empty; a failed calibration stores
        // nothing, so the next pass tries again, and any stored bias turns this off.
        if (autoCalibrateWithBeacon.value && receiverClockBiasSec.isEmpty()) {
            calibrateOnReferenceBeacon(findBestBeaconForFrequency(targetFreqKhz), receivers)
        }

        // 2. Capture and verify the streams
        val captured = captureSynchronizedArray(receivers, targetFreqKhz, durationSeconds, 4000L, 0.1f, 0.6f)
        // Unverified streams are dropped here, and the first verified stream becomes the anchor.
        val outcome = verifyStreamsWithGroqAndEnvelope(captured, groqApiKey)
        val streams = outcome.verifiedStreams

        // Fewer than three streams give at most one range difference, a single hyperbola, which
        // cannot fix a point.
        if (streams.size < 3) {
            logEvent("❌ Pass #$passIndex : ${streams.size}/${receivers.size} flux exploitables.")
            return@coroutineScope null
        }

        logEvent("📡 Pass #$passIndex : ${streams.size} streams cohérents synchronisés")
        progressStatus.value = "Intersection multilatérale TDOA Pass #$passIndex..."

        // 3. Correlate every stream against the anchor stream
        val anchor = streams[0]
        val pairs = mutableListOf<PairDelayInfo>()
        val constraints = mutableListOf<QuadConstraint>()
        for (i in 1 until streams.size) {
            val secondary = streams[i]
            // The lag is that of the secondary relative to the anchor, in possibly fractional
            // samples.
            val (lagSamples, quality) = computeFftGccPhat(anchor.samples, secondary.samples, 300)
            val biasRef = receiverClockBiasSec[anchor.receiver.id] ?: 0.0
            val biasSec = receiverClockBiasSec[secondary.receiver.id] ?: 0.0
            // Subtracting the bias difference removes the calibrated clock offsets. For example, a
            // lag of 24 samples (2 ms) with a secondary bias of 0.5 ms and an anchor bias of 0
            // gives 1.5 ms when both buffers start at the same time. Receivers with no stored bias
            // count as 0. The difference in buffer start times is added to the lag.
            val delaySec = lagSamples / SAMPLE_RATE + (secondary.startGpsSec - anchor.startGpsSec) - (biasSec - biasRef)
            pairs.add(
                PairDelayInfo(
                    rx1Name = anchor.receiver.name,
                    rx2Name = secondary.receiver.name,
                    delayMicroseconds = delaySec * 1e6,
                    distanceDeltaKm = delaySec * SPEED_OF_LIGHT_KM_S,
                    correlationQuality = quality
                )
            )
            // Correlation quality becomes the constraint weight, so sharper peaks pull harder in
            // the solver.
            constraints.add(QuadConstraint(anchor.receiver, secondary.receiver, delaySec * SPEED_OF_LIGHT_KM_S, quality))
        }

        // 4. Solve the weighted hyperbolic grid
        val (lat, lon, rmsKm) = solveWeightedMultiPairGrid(constraints, region)
        // The radius is kept to at least 10 km even when the fit is near perfect.
        val radiusKm = rmsKm.coerceAtLeast(10.0)
        val earthDist = haversineKm(anchor.receiver.lat, anchor.receiver.lon, lat, lon)
        val heightEst = 150.0 + (earthDist / 20.0).coerceIn(0.0, 220.0)

        // The callsign and transcript are empty from the current verifier, so clusters here match
        // on proximity alone.
        mergeMeasurementIntoQsoClusters(lat, lon, radiusKm, outcome.extractedCallsign, outcome.consensusTranscript)

        val sensorsInPass = streams.map { it.receiver }
        // pairsData and activeSensors share the anchor-first order that performDiscrepancyStudy
        // relies on.
        val resultObj = TdoaResult(
            estimatedLat = lat,
            estimatedLon = lon,
            confidenceRadiusKm = radiusKm,
            nearestLocation = reverseGeocodeCoords(lat, lon),
            pairsData = pairs,
            activeSensors = sensorsInPass,
            passNumber = passIndex
        )
        logEvent("📊 Pass #$passIndex : Solution triangulation TDOA obtenue à ${"%.4f".format(Locale.US, resultObj.estimatedLat)}°N, ${"%.4f".format(Locale.US, resultObj.estimatedLon)}°E")
        resultObj
    }

    /**
     * Order the known receivers by their round-trip time.
     */
    private suspend fun discoverGpsLockedReceivers(): List<TdoaReceiver> = withContext(Dispatchers.IO) {
        // Sorts by stored round-trip time, ascending; no network probe is made, so receivers
        // cannot be dropped here.
        allMergedReceivers.sortedBy { it.rttMs }
    }

    /**
     * Region-based GDOP selection: picks receivers round-robin over the preferred regions
     * so that they surround the target region, then fills up from the remaining candidates.
     */
    internal fun selectRegionalGdopReceivers(
        candidates: List<TdoaReceiver>,
        targetCount: Int,
        targetRegion: TdoaTargetRegion
    ): List<TdoaReceiver> {
        // Rejects receivers closer than 35 km to one already selected
        fun isTooClose(selected: List<TdoaReceiver>, cand: TdoaReceiver): Boolean {
            // For example two receivers at the same site are 0 km apart, so only the first one
            // reached is kept.
            return selected.any { haversineKm(it.lat, it.lon, cand.lat, cand.lon) < 35.0 }
        }

        // groupBy keeps input order within each group, so list[pass] is the region's pass-th
        // fastest receiver.
        val byRegion = candidates.groupBy { it.regionRegionId }
        val selected = mutableListOf<TdoaReceiver>()
        // Up to three rounds; each round takes the next receiver of every preferred region in
        // turn, so with preferred regions 1, 2 and 4 and a target of 5 the picks run 1, 2, 4, 1,
        // 2.
        for (pass in 0 until 3) {
            for (regId in targetRegion.preferredRegions) {
                val list = byRegion[regId] ?: emptyList()
                if (list.size > pass) {
                    val candidate = list[pass]
                    if (selected.size < targetCount && selected.none { it.id == candidate.id } && !isTooClose(selected, candidate)) {
                        selected.add(candidate)
                    }
                }
            }
        }
        // Free slots are filled from the remaining candidates in round-trip order, under the same
        // duplicate and distance rules.
        for (cand in candidates) {
            if (selected.size >= targetCount) break
            if (selected.none { it.id == cand.id } && !isTooClose(selected, cand)) {
                selected.add(cand)
            }
        }
        // Selection never exceeds targetCount; fewer come back when too few candidates pass the
        // rules.
        return selected.take(targetCount)
    }

    /**
     * Centre of a 4-character Maidenhead locator as (lat, lon), or null if invalid.
     */
    internal fun gridToLatLonInternal(grid: String): Pair<Double, Double>? {
        val g = grid.trim().uppercase()
        if (g.length < 4) return null
        // The first letter picks a 20° longitude field and the second a 10° latitude field,
        // counted from -180 and -90.
        var lon = (g[0] - 'A') * 20.0 - 180.0
        var lat = (g[1] - 'A') * 10.0 - 90.0
        // The digits refine to 2° of longitude and 1° of latitude; a non-digit returns null.
        val lonDigit = g[2].digitToIntOrNull() ?: return null
        lon += lonDigit * 2.0
        val latDigit = g[3].digitToIntOrNull() ?: return null
        lat += latDigit * 1.0
        // Adds half a square to reach its centre; for example JN18 gives latitude 48.5 and
        // longitude 3.0.
        return Pair(0.5 + lat, 1.0 + lon)
    }

    /**
     * Generalized cross-correlation (partial PHAT weighting, 120–2900 Hz band).
     * Returns (sub-sample lag of sig2 relative to sig1, peak-to-mean ratio).
     */
    internal fun computeFftGccPhat(sig1: FloatArray, sig2: FloatArray, maxLagSamples: Int): Pair<Double, Double> {
        // A 32768-point transform holds about 2.73 s at 12 kHz; longer input is truncated, and
        // under 4096 samples (about 0.34 s) the function returns lag 0 with quality 1, below every
        // 2.2 threshold used by callers.
        val fftN = 32768
        val r1 = DoubleArray(fftN); val i1 = DoubleArray(fftN)
        val r2 = DoubleArray(fftN); val i2 = DoubleArray(fftN)
        val avail = minOf(sig1.size, minOf(sig2.size, fftN))
        if (avail < 4096) return 0.0 to 1.0

        var mean1 = 0.0; var mean2 = 0.0
        for (k in 0 until avail) {
            mean1 += sig1[k]
            mean2 += sig2[k]
        }
        mean1 /= avail; mean2 /= avail

        // Remove DC and apply a Hann window
        for (k in 0 until avail) {
            // Removing the mean and applying a Hann taper keep DC and the edges of the buffer from
            // dominating the spectrum.
            val w = 0.5 - Math.cos(k * (2.0 * Math.PI) / (avail - 1)) * 0.5
            r1[k] = (sig1[k] - mean1) * w
            r2[k] = (sig2[k] - mean2) * w
        }
        fftRadix2(r1, i1, fftN, false)
        fftRadix2(r2, i2, fftN, false)

        // Each bin is about 0.366 Hz, so the band runs from bin 327 to bin 7918.
        val minBin = fftN * 120 / SAMPLE_RATE
        val maxBin = fftN * 2900 / SAMPLE_RATE
        for (k in 0 until fftN) {
            // Bins above N/2 mirror negative frequencies and get the same band limits as their
            // positive twins.
            val freqBin = if (k <= fftN / 2) k else fftN - k
            if (freqBin in minBin..maxBin) {
                // Multiplies the second spectrum by the conjugate of the first, so the inverse
                // transform peaks at a positive lag when sig2 arrives later.
                val cr = r2[k] * r1[k] + i2[k] * i1[k]
                val ci = i2[k] * r1[k] - r2[k] * i1[k]
                // Dividing by magnitude to the power 0.75 only partly whitens the spectrum; for
                // example a magnitude of 16 is divided by 8, leaving 2.
                val mag = Math.pow(sqrt(cr * cr + ci * ci), 0.75) + 1e-9
                r1[k] = cr / mag
                i1[k] = ci / mag
            } else {
                r1[k] = 0.0
                i1[k] = 0.0
            }
        }
        // The inverse is unnormalised, which scales every value alike and leaves the peak position
        // and the peak-to-mean ratio unchanged.
        fftRadix2(r1, i1, fftN, true)

        // The search is clamped to 4..300 samples; 300 samples is 25 ms, about 7500 km of path
        // difference.
        val safeMaxLag = maxLagSamples.coerceIn(4, 300)
        var bestVal = -1.0
        var bestLag = 0
        var sumAbs = 1e-9
        var count = 0
        for (lag in -safeMaxLag..safeMaxLag) {
            // Negative lags are read from the end of the circular result.
            val idx = (lag + fftN) % fftN
            val v = abs(r1[idx])
            sumAbs += v
            count++
            if (v > bestVal) {
                bestVal = v
                bestLag = lag
            }
        }
        // Quality is the peak over the mean absolute value across the 2·maxLag+1 lags searched.
        val snr = bestVal / (sumAbs / count.coerceAtLeast(1)).coerceAtLeast(1e-9)

        // Parabolic interpolation around the peak
        val y1 = abs(r1[(bestLag - 1 + fftN) % fftN])
        val y2 = abs(r1[(bestLag + fftN) % fftN])
        val y3 = abs(r1[(bestLag + 1 + fftN) % fftN])
        // Fits a parabola through the peak and its neighbours; for example values 0.5, 1.0 and 0.7
        // give denom 1.6 and an offset of 0.125 sample, clamped to ±0.5.
        val denom = (y2 * 2.0 - y1 - y3) * 2.0
        var frac = 0.0
        if (abs(denom) > 1e-9) {
            frac = ((y3 - y1) / denom).coerceIn(-0.5, 0.5)
        }
        return (bestLag + frac) to snr
    }

    /** In-place iterative radix-2 FFT (unnormalized inverse). */
    internal fun fftRadix2(real: DoubleArray, imag: DoubleArray, n: Int, inverse: Boolean) {
        // Bit-reversal permutation
        var j = 0
        // Bit-reversal reordering assumes n is a power of two, as 32768 is.
        for (i in 0 until n - 1) {
            if (i < j) {
                val tr = real[i]
                val ti = imag[i]
                real[i] = real[j]
                imag[i] = imag[j]
                real[j] = tr
                imag[j] = ti
            }
            var k = n shr 1
            while (k <= j) {
                j -= k
                k = k shr 1
            }
            j += k
        }

        // The forward transform uses e^-i and the inverse e^+i, and no 1/n scaling is applied.
        val sign = if (inverse) 1.0 else -1.0
        var len = 2
        while (len <= n) {
            val half = len shr 1
            val angle = 2.0 * sign * Math.PI / len
            val wStepR = Math.cos(angle)
            val wStepI = Math.sin(angle)
            var start = 0
            while (start < n) {
                var wR = 1.0
                var wI = 0.0
                for (k in 0 until half) {
                    val pos = start + k
                    val match = pos + half
                    val uR = real[pos]
                    val uI = imag[pos]
                    val vR = real[match] * wR - imag[match] * wI
                    val vI = real[match] * wI + imag[match] * wR
                    real[pos] = uR + vR
                    imag[pos] = uI + vI
                    real[match] = uR - vR
                    imag[match] = uI - vI
                    // The twiddle factor is advanced by complex multiplication with the step,
                    // avoiding a cos and sin per butterfly.
                    val nextWR = wR * wStepR - wI * wStepI
                    wI = wR * wStepI + wI * wStepR
                    wR = nextWR
                }
                start += len
            }
            len = len shl 1
        }
    }

    /**
     * Coarse (0.25°) then fine (0.02°, ±1°) grid search for the point that best fits all pair constraints.
     * Returns (lat, lon, weighted RMS error in km).
     */
    internal fun solveWeightedMultiPairGrid(
        constraints: List<QuadConstraint>,
        region: TdoaTargetRegion
    ): Triple<Double, Double, Double> {
        // Sums the weighted Huber loss of each pair's misfit between the range difference at this
        // point and the measured one.
        fun evaluatePointCost(lat: Double, lon: Double): Double {
            var cost = 0.0
            for (c in constraints) {
                val dA = haversineKm(lat, lon, c.rxA.lat, c.rxA.lon)
                val dB = haversineKm(lat, lon, c.rxB.lat, c.rxB.lon)
                // The measured delta is positive when rxB is farther from the source, matching dB
                // minus dA.
                val err = abs(dB - dA - c.measuredDeltaKm)
                // Huber loss limits the pull of outlier pairs
                val huber = if (err <= 120.0) err * err else 120.0 * (2.0 * err - 120.0)
                cost += c.weight * huber
            }
            return cost
        }

        // The region centre stands in only if no grid point beats the initial MAX_VALUE cost.
        var bestLat = region.centerLat
        var bestLon = region.centerLon
        var minCost = Double.MAX_VALUE
        // Keeps the RMS divisor at least 1 so low total weights do not inflate the error.
        val totalWeight = constraints.sumOf { it.weight }.coerceAtLeast(1.0)

        // Coarse pass steps 0.25° across the region's whole box.
        var lat = region.minLat
        while (lat <= region.maxLat) {
            var lon = region.minLon
            while (lon <= region.maxLon) {
                val cost = evaluatePointCost(lat, lon)
                if (cost < minCost) {
                    minCost = cost
                    bestLat = lat
                    bestLon = lon
                }
                lon += 0.25
            }
            lat += 0.25
        }

        val cLat = bestLat
        val cLon = bestLon
        // Fine pass steps 0.02° over ±1° around the coarse best, clipped to the region, which is
        // up to 101 by 101 points.
        lat = (cLat - 1.0).coerceAtLeast(region.minLat)
        while (lat <= (cLat + 1.0).coerceAtMost(region.maxLat)) {
            var lon = (cLon - 1.0).coerceAtLeast(region.minLon)
            while (lon <= (cLon + 1.0).coerceAtMost(region.maxLon)) {
                val cost = evaluatePointCost(lat, lon)
                if (cost < minCost) {
                    minCost = cost
                    bestLat = lat
                    bestLon = lon
                }
                lon += 0.02
            }
            lat += 0.02
        }
        // Square root of cost over weight, which equals the RMS misfit while all errors stay under
        // 120 km.
        return Triple(bestLat, bestLon, sqrt(minCost / totalWeight))
    }

    /**
     * Great-circle distance on a sphere of radius 6371 km; one degree of latitude is about 111.2
     * km.
     */
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.pow(sin(dLat / 2), 2.0) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(sin(dLon / 2), 2.0)
        return 2.0 * r * Math.atan2(sqrt(a), sqrt(1.0 - a))
    }

    internal fun reverseGeocodeCoords(lat: Double, lon: Double): String {
        // The first matching box wins, so specific areas come before broader ones; for example
        // 48.8°N 2.3°E reads as Paris although the Central France box also contains it.
        return when {
            lat in 47.8..49.5 && lon in 1.4..3.5 -> "Paris / Île-de-France (France)"
            lat in 44.2..46.2 && lon in -1.5..1.5 -> "Nouvelle-Aquitaine / Bordeaux (France)"
            lat in 45.0..46.5 && lon in 4.0..6.5 -> "Auvergne-Rhône-Alpes / Lyon (France)"
            lat in 43.0..44.2 && lon in 1.0..7.5 -> "Southern France (Occitanie / PACA)"
            lat in 47.2..50.5 && lon in -4.8..0.5 -> "Western France (Brittany / Normandy)"
            lat in 48.0..50.8 && lon in 3.5..8.0 -> "Grand Est / Hauts-de-France (France)"
            lat in 42.5..51.2 && lon in -4.8..8.2 -> "Central France"
            lat in 50.5..53.6 && lon in 2.5..7.2 -> "Benelux (Belgium / Netherlands)"
            lat in 52.8..54.5 && lon in 8.5..11.5 -> "Northern Germany (Hamburg / Pinneberg)"
            lat in 49.5..52.0 && lon in 6.0..10.5 -> "Western/Central Germany (Rhine / Frankfurt)"
            lat in 47.2..55.0 && lon in 6.0..15.0 -> "Germany"
            lat in 45.8..47.8 && lon in 5.9..10.5 -> "Switzerland"
            lat in 46.4..49.0 && lon in 9.5..17.2 -> "Austria"
            lat in 51.0..52.8 && lon in -2.5..1.5 -> "Southern England / London (UK)"
            lat in 49.8..59.0 && lon in -10.5..1.8 -> "United Kingdom / Ireland"
            lat in 36.0..43.8 && lon in -9.5..3.5 -> "Spain / Portugal"
            lat in 36.5..47.0 && lon in 6.6..18.5 -> "Italy"
            lat in 55.0..65.0 && lon in 4.5..30.0 -> "Scandinavia / Baltic Region"
            else -> String.format(Locale.US, "%.2f°N, %.2f°E", lat, lon)
        }
    }

    /**
     * One KiwiSDR audio WebSocket feeding a sample buffer while the shared recording gate is open.
     */
    internal class SensorNode(
        val index: Int,
        val receiver: TdoaReceiver,
        val targetFreqKhz: Double,
        val samplesNeeded: Int,
        val recordingGate: AtomicBoolean,
        val parentScope: CoroutineScope
    ) {
        /**
         * Buffer size is fixed at construction; writes stop once it is full.
         */
        val buffer = FloatArray(samplesNeeded)
        /**
         * Decoder state lives per node because ADPCM depends on earlier packets of the same
         * stream.
         */
        val adpcm = AdpcmDecoder.State()
        @Volatile var samplesWritten = 0
        @Volatile var hasReceivedFirstAudio = false
        @Volatile var isClosed = false
        private var ws: WebSocket? = null
        private var keepAliveJob: Job? = null

        // ── Global clock from Kiwi hardware GPS NS tag ──
        @Volatile var firstSampleGpsSec: Double = 0.0  // absolute GPS time of first sample in buffer
        @Volatile var hasHardwareGpsTag = false         // true if GPS NS tag was present this session

        fun start() {
            // Adds 1..999 to the current second so nodes started in the same second request
            // different paths.
            val timestamp = (System.currentTimeMillis() / 1000L) + (1..999).random()
            val sndUrl = "ws://${receiver.host}:${receiver.port}/kiwi/$timestamp/SND"

            val cfStr = String.format(Locale.US, "%.3f", targetFreqKhz)
            // Resets the row's flags before connecting, so a reused row does not show stale state.
            updateSensorUi(index, connected = false, stabilized = false, verified = false, rejected = false, text = "⏳ Connecting...")

            ws = wsClient.newWebSocket(Request.Builder().url(sndUrl).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // A node stopped before the socket opened sends nothing.
                    if (isClosed) return

                    webSocket.send("SET auth t=kiwi p=#")
                    // Requests 12000 Hz input, matching SAMPLE_RATE used for every lag conversion.
                    webSocket.send("SET AR OK in=12000 out=44100")
                    webSocket.send("SET agc=1 hang=0 thresh=-100 slope=6 decay=1000 manGain=0")
                    // Tunes I/Q mode with a ±1500 Hz passband centred on the target frequency.
                    webSocket.send("SET mod=iq low_cut=-1500 high_cut=1500 freq=$cfStr") // Dual-channel I/Q
                    webSocket.send("SET comp=0")
                    webSocket.send("SET keepalive")

                    updateSensorUi(index, connected = true, text = "🛰️ Tuned ${cfStr}k")

                    // Sends a keepalive each second until the node closes, the scope is cancelled
                    // or this socket is no longer the node's current one.
                    keepAliveJob = parentScope.launch(Dispatchers.IO) {
                        while (!isClosed && !parentScope.coroutineContext[Job]!!.isCancelled) {
                            try {
                                if (ws != null && ws != webSocket) break
                                webSocket.send("SET keepalive")
                                delay(1000)
                            } catch (e: Exception) {
                                break
                            }
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (isClosed) return
                    val data = bytes.toByteArray()
                    // Ignores frames shorter than 14 bytes and any frame not tagged SND.
                    if (data.size < 14 || data[0] != 'S'.code.toByte() || data[1] != 'N'.code.toByte() || data[2] != 'D'.code.toByte()) return

                    // Bit 0x08 marks stereo I/Q packets and bit 0x10 compressed ones.
                    val flags = data[3].toInt() and 0xFF
                    val isStereoIq = (flags and 0x08) != 0
                    val isCompressed = (flags and 0x10) != 0

                    // GPS timestamp extraction (stereo I/Q packets); audio starts after it only when the tag is valid
                    var gpsTimeSec = 0.0
                    // Audio normally starts at byte 10; a valid GPS tag moves it to 20.
                    var audioOffset = 10
                    if (isStereoIq && data.size >= 24) {
                        // Bytes 10 to 19 hold a 2-byte value followed by 4-byte seconds and 4-byte
                        // nanoseconds, all little-endian.
                        val bb = ByteBuffer.wrap(data, 10, 10).order(ByteOrder.LITTLE_ENDIAN)
                        val lastSol = bb.short.toInt() and 0xFFFF
                        val gpsSec = bb.int.toLong() and 0xFFFFFFFFL
                        val gpsNsec = bb.int.toLong() and 0xFFFFFFFFL
                        // Valid GPS tag: GPS week seconds in 1..604800 and nsec in 0..999999999
                        if (gpsSec in 1..604800L && gpsNsec in 0..999_999_999L && lastSol < 250) {
                            gpsTimeSec = gpsSec.toDouble() + gpsNsec * 1e-9
                            hasHardwareGpsTag = true
                            // Audio starts after the timestamp only when the tag passed
                            // validation.
                            audioOffset = 20
                        }
                    }

                    // A packet with no bytes left after the header is dropped.
                    val pcmLen = data.size - audioOffset
                    if (pcmLen <= 0) return

                    val scaledSamples: FloatArray
                    if (isCompressed) {
                        // ADPCM-compressed audio
                        val shorts = AdpcmDecoder.decode(data, audioOffset, pcmLen, adpcm)
                        // Decoded shorts are scaled to the -1..1 range used by the correlators.
                        scaledSamples = FloatArray(shorts.size) { idx -> shorts[idx] / 32768.0f }
                    } else if (isStereoIq) {
                        // Mix I/Q into mono plus half the amplitude envelope
                        val numPairs = pcmLen / 4
                        scaledSamples = FloatArray(numPairs)
                        val buf = ByteBuffer.wrap(data, audioOffset, numPairs * 4).order(ByteOrder.BIG_ENDIAN).asShortBuffer()
                        for (i in 0 until numPairs) {
                            val iVal = buf.get().toFloat() / 32768.0f
                            val qVal = buf.get().toFloat() / 32768.0f
                            val magnitude = sqrt(iVal * iVal + qVal * qVal)
                            // For example I 0.4 and Q 0.3 give 0.35 plus half of 0.5, which is
                            // 0.6.
                            scaledSamples[i] = (iVal + qVal) * 0.5f + 0.5f * magnitude
                        }
                    } else {
                        val numShorts = pcmLen / 2
                        scaledSamples = FloatArray(numShorts)
                        val buf = ByteBuffer.wrap(data, audioOffset, numShorts * 2).order(ByteOrder.BIG_ENDIAN).asShortBuffer()
                        for (i in 0 until numShorts) {
                            scaledSamples[i] = buf.get().toFloat() / 32768.0f
                        }
                    }

                    // First audio sets the flag that the stabilisation wait polls; it usually
                    // arrives before the gate opens, and nothing is stored until then.
                    if (!hasReceivedFirstAudio) {
                        hasReceivedFirstAudio = true
                        val tag = if (hasHardwareGpsTag) "🛰️ GPS-NS" else "🕒 RTT-Sync"
                        updateSensorUi(index, connected = true, text = "$tag Stabilizing...")
                    }

                    if (recordingGate.get() && samplesWritten < samplesNeeded) {
                        // The start time comes from the packet that begins the buffer, else the
                        // wall clock modulo one week minus half the round-trip time, so an 80 ms
                        // round trip subtracts 0.04 s.
                        if (samplesWritten == 0) {
                            // Record the absolute GPS time of the very first sample in the buffer
                            firstSampleGpsSec = if (gpsTimeSec > 0.0) gpsTimeSec
                                               else System.currentTimeMillis() % 604800000L / 1000.0 - receiver.rttMs / 2000.0
                        }
                        // The last packet is cut so the buffer never overruns samplesNeeded.
                        val limit = min(scaledSamples.size, samplesNeeded - samplesWritten)
                        for (v in 0 until limit) {
                            buffer[samplesWritten++] = scaledSamples[v]
                        }
                        val tag2 = if (hasHardwareGpsTag) "🛰️" else "🟢"
                        updateSensorUi(index, connected = true, stabilized = true, samples = samplesWritten, text = "$tag2 ${samplesWritten/1000}k / ${samplesNeeded/1000}k")

                        // A full buffer closes the node, which ends the capture loop's wait for
                        // it.
                        if (samplesWritten >= samplesNeeded) {
                            updateSensorUi(index, text = "✅ Captured (${samplesNeeded/1000}k)")
                            stop()
                        }
                    }
                }

                // Failure after a normal stop is ignored, since isClosed is already set.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (!isClosed) {
                        updateSensorUi(index, connected = false, text = "❌ Failed")
                        stop()
                    }
                }

                // A server-side close stops the node; stop() returns at once if already closed.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    stop()
                }
            })
        }

        /**
         * Idempotent through isClosed: only the first call cancels the keep-alive job and closes
         * the socket.
         */
        fun stop() {
            if (isClosed) return
            isClosed = true
            keepAliveJob?.cancel()
            val activeWs = ws
            // Tries a normal close and then cancel, ignoring errors from either, so a half-open
            // socket is still released.
            try { activeWs?.close(1000, "Done") } catch (e: Throwable) {}
            try { activeWs?.cancel() } catch (e: Throwable) {}
            ws = null
        }
    }
}
