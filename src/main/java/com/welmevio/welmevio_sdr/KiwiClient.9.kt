package com.welmevio.welmevio_sdr

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.WebSocket

// This part of the KiwiClient class holds the tuning command sender, zoom and
// waterfall gain controls, and the timestamp parsers for the DX cluster feed.
// Members declared in other parts that this part uses:
//   fun notifyMqttDashboardPresence(state: String, detail: String? = ...)
//   private fun projectWebSdrFullBandToLocalView(scrollWaterfall: Boolean)
//   fun getVisibleSpanKhz(zoom: Int): Double
//   fun clearWaterfallBuffer()
//   private fun updateSpectrumAndWaterfallFromServerBins(scrollWaterfall: Boolean)
//   fun sendWaterfallZoomCommand(zoom: Int)
//   fun fetchDxCluster(forceRefresh: Boolean = false)
class KiwiClient {

    @Volatile var isRunning = false

    @Volatile private var isAppInBackground = false

    private lateinit var wfCenterKhz: MutableStateFlow<Double>

    private var activeServer: SdrServer? = null
    private var webSdrBridge: WebSdrBridge? = null

    @Volatile private var isAudioStreamActive = false

    @Volatile private var isAudioThreadRunning = false
    private var audioPlaybackThread: Thread? = null
    private var dspWorkerJob: kotlinx.coroutines.Job? = null
    private lateinit var dspAudioQueue: java.util.concurrent.ConcurrentLinkedQueue<ShortArray>

    private var sndSocket: WebSocket? = null

    @Volatile private var specResetSeq: Long = 0L
    @Volatile private var hasServerWfFrame: Boolean = false
    @Volatile private var lastWfControlChangeMs: Long = 0L
    private val audioPcmQueue = java.util.concurrent.ArrayBlockingQueue<ShortArray>(64)

    private lateinit var filterLowCutHz: MutableStateFlow<Int>
    private lateinit var cwFilterWidthHz: MutableStateFlow<Int>
    private lateinit var digitalDecoder: MultiSignalDecoder
    private lateinit var cwSkimmer: CwSkimmerEngine
    private lateinit var isWaterfallStreamEnabled: MutableStateFlow<Boolean>
    private lateinit var webSdrFullBandBins: IntArray

    private lateinit var wfMinDb: MutableStateFlow<Float>
    private lateinit var wfMaxDb: MutableStateFlow<Float>
    private lateinit var wfZoom: MutableStateFlow<Int>
    private lateinit var dxSpots: MutableStateFlow<List<DxSpot>>
    private lateinit var lastDxUpdateLabel: MutableStateFlow<String>

    private fun stopAudioPlaybackThread() {
        isAudioThreadRunning = false
        isAudioStreamActive = false
        val t = audioPlaybackThread
        audioPlaybackThread = null
        t?.interrupt()
        t?.let {
            try {
                it.join(150)
            } catch (_: Throwable) {
            }
        }
        audioPcmQueue.clear()
        dspWorkerJob?.cancel()
        dspWorkerJob = null
        dspAudioQueue.clear()
    }

    private fun sendTuneCommandNow(dialKhz: Double, mode: String, bwHz: Int) {
        val lowCut = filterLowCutHz.value.toInt().coerceIn(0, 1200)
        val effectiveServer = activeServer
        // A null activeServer also takes this branch, so with no server the tune goes to the
        // bridge, or nowhere if the bridge is null. This path skips the Kiwi passband maths, the
        // waterfall drift check and the MQTT presence update.
        if (effectiveServer?.type != SdrType.KIWI) {
            val effectiveBw = if (mode.equals("cw", ignoreCase = true)) {
                if (cwSkimmer.isMultiMode.value) {
                    val maxHz = cwSkimmer.skimmerMaxHz.value.toInt().coerceIn(1000, 6000)
                    maxHz
                } else {
                    cwFilterWidthHz.value.toInt().coerceIn(150, 1200)
                }
            } else {
                bwHz
            }
            // The waterfall centre follows the dial directly here. On Kiwi it only moves through a
            // zoom command when drift gets too large.
            wfCenterKhz.value = dialKhz
            webSdrBridge?.tune(dialKhz, mode, effectiveBw, lowCut)
            return
        }


        // Locale.US keeps a dot as the decimal separator in the command text; 7074.0 becomes
        // "7074.000".
        val cfStr = String.format(Locale.US, "%.3f", dialKhz)
        val maxAudioHz = 10000
        when (mode.lowercase()) {
            "am" -> {
                // The bandwidth is split symmetrically around the carrier: bwHz 6000 gives
                // -3000..3000 Hz.
                val hc = (bwHz / 2).coerceIn(500, maxAudioHz)
                sendCmd("SET mod=am low_cut=-$hc high_cut=$hc freq=$cfStr")
            }
            "fm" -> {
                val hc = (bwHz / 2).coerceIn(1000, maxAudioHz)
                sendCmd("SET mod=nfm low_cut=-$hc high_cut=$hc freq=$cfStr")
            }
            "cw" -> {
                if (cwSkimmer.isMultiMode.value) {
                    // Skimmer window: 150..maxHz on the server passband.
                    val maxHz = cwSkimmer.skimmerMaxHz.value.toInt().coerceIn(1000, 6000)
                    sendCmd("SET mod=usb low_cut=150 high_cut=$maxHz freq=$cfStr")
                } else {
                    val usableCwWidth = cwFilterWidthHz.value.toInt().coerceIn(300, 1200)
                    val half = usableCwWidth / 2
                    // Passband centered on an 800 Hz CW pitch
                    val centerHz = 800
                    val low = (centerHz - half).coerceAtLeast(100)
                    val high = centerHz + half
                    sendCmd("SET mod=usb low_cut=$low high_cut=$high freq=$cfStr")
                }
            }
            "lsb" -> {
                // LSB uses negative audio offsets: bw 2700 with lowCut 300 gives -2700..-300.
                val lc = -bwHz.coerceIn(100, maxAudioHz)
                val hc = -lowCut.coerceAtMost(bwHz - 100)
                sendCmd("SET mod=lsb low_cut=$lc high_cut=$hc freq=$cfStr")
            }
            "usb" -> {
                // FT8/FT4 force a high cut of at least 3200 Hz, so a 2400 Hz request is widened.
                val minBw = if (digitalDecoder.activeMode.value == DecoderMode.FT8 || digitalDecoder.activeMode.value == DecoderMode.FT4) 3200 else 0
                val hc = bwHz.coerceAtLeast(minBw).coerceIn(100, maxAudioHz)
                // This keeps the passband at least 100 Hz wide even with the maximum 1200 Hz low
                // cut.
                val lc = lowCut.coerceAtMost(hc - 100)
                sendCmd("SET mod=usb low_cut=$lc high_cut=$hc freq=$cfStr")
            }
        }
        // The check is skipped while the app is backgrounded or the waterfall stream is off.
        if (isWaterfallStreamEnabled.value && !isAppInBackground) {
            val curWfCenter = wfCenterKhz.value
            val span = getVisibleSpanKhz(wfZoom.value.toInt())

            val driftKhz = abs(dialKhz - curWfCenter)
            // Recentring only happens once the dial is more than 40% of the visible span off
            // centre. With a 30 kHz span that is 12 kHz.
            if (driftKhz > span * 0.40) {
                sendWaterfallZoomCommand(wfZoom.value.toInt())
            }
        }

        notifyMqttDashboardPresence("rx")
    }

    /**
     * With no socket the command is silently dropped.
     */
    private fun sendCmd(cmd: String) { sndSocket?.send(cmd) }

    fun setZoom(newZoom: Int) {
        val oldZoom = wfZoom.value.toInt()
        // The clamped value is stored even when not running; only the view and server update are
        // skipped.
        val z = newZoom.coerceIn(0, 14)
        if (z == oldZoom) return
        wfZoom.value = z
        if (!isRunning) return

        if (activeServer?.type != SdrType.KIWI) {
            specResetSeq += 1L
            if (webSdrFullBandBins.isNotEmpty()) projectWebSdrFullBandToLocalView(scrollWaterfall = false)
            else if (hasServerWfFrame) updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = false)
        } else {
            // Logic: 0-10 are hardware, 11-14 are software puffing
            val oldServerZ = oldZoom.coerceAtMost(10)
            val newServerZ = z.coerceAtMost(10)

            specResetSeq += 1L
            lastWfControlChangeMs = System.currentTimeMillis()

            if (newServerZ != oldServerZ) {
                clearWaterfallBuffer() // Only clear history if hardware scale actually changed
                sendWaterfallZoomCommand(z)
            } else if (hasServerWfFrame) {
                // Just update the view (software puff)
                updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = false)
            }
        }
    }

    fun adjustWaterfallGain(deltaDb: Float) {
        // Adjust both min and max by the same delta to preserve the dynamic range (contrast)
        // whilst shifting the "brightness" threshold.
        val currentMin = wfMinDb.value
        val currentMax = wfMaxDb.value

        val newMin = (currentMin - deltaDb).coerceIn(-140f, -70f)
        // The max stays 20 dB or more above the new min and at or below -15. That bound can never
        // invert, because newMin+20 is at most -50. Min -120 / max -40 with delta 10 becomes -130
        // / -50. Once a clamp bites, the range is no longer preserved.
        val newMax = (currentMax - deltaDb).coerceIn(newMin + 20f, -15f)

        wfMinDb.value = newMin
        wfMaxDb.value = newMax
    }

    fun clearDxCluster() { dxSpots.value = emptyList(); lastDxUpdateLabel.value = "Cleared" }

    // --- DX Cluster Helpers ---

    /**
     * Parses an ISO 8601 UTC timestamp into Epoch MS.
     */
    private fun parseIsoTimestamp(isoStr: String): Long {
        // Blank or unparsable input falls back to the current time, never an error.
        if (isoStr.isBlank()) return System.currentTimeMillis()
        return try {
            // Fractional seconds and the Z are dropped, so "hh:mm:ss.sssZ" parses as "hh:mm:ss" in
            // UTC.
            val cleanStr = isoStr.substringBefore(".").replace("Z", "")
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            fmt.parse(cleanStr)?.time ?: System.currentTimeMillis()
        } catch (_: Throwable) { System.currentTimeMillis() }
    }

    /**
     * Parses DX Summit timestamps ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddTHH:mm:ss", "HH:mm" or "HHmm", UTC) into Epoch MS.
     */
    private fun parseDxSummitTimestamp(rawTime: String, nowMs: Long): Long {
        if (rawTime.isBlank()) return nowMs
        val clean = rawTime.trim()
        return try {
            // The dash test must come first, because full dates also contain colons.
            if (clean.contains("-")) {
                // Handle absolute ISO / SQL date. 
                // CLEANUP: Strip anything after the seconds (like .000Z or .0)
                val noMS = clean.substringBefore(".")
                val pattern = if (clean.contains("T")) "yyyy-MM-dd'T'HH:mm:ss" else "yyyy-MM-dd HH:mm:ss"
                val sdf = SimpleDateFormat(pattern, Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                sdf.parse(noMS)?.time ?: nowMs
            } else if (clean.contains(":")) {
                // Handle "14:52" -> Set to today's date at this time
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                calendar.timeInMillis = nowMs
                val parts = clean.split(":")
                calendar.set(Calendar.HOUR_OF_DAY, parts[0].trim().toInt())
                // take(2) keeps only the minutes from "14:52:30". A missing minute part throws and
                // yields nowMs.
                calendar.set(Calendar.MINUTE, parts[1].trim().take(2).toInt())
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                var spotTime = calendar.timeInMillis
                // If the result is in the future > 1min, it was yesterday
                if (spotTime > nowMs + 60000) spotTime -= TimeUnit.DAYS.toMillis(1)
                spotTime
            } else if (clean.length == 4 && clean.all { it.isDigit() }) {
                // Handle "1452" -> HHMM
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                calendar.timeInMillis = nowMs
                // Calendar is lenient by default, so an out-of-range hour such as 25 rolls over
                // instead of throwing.
                calendar.set(Calendar.HOUR_OF_DAY, clean.take(2).toInt())
                calendar.set(Calendar.MINUTE, clean.takeLast(2).toInt())
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                var spotTime = calendar.timeInMillis
                if (spotTime > nowMs + 60000) spotTime -= TimeUnit.DAYS.toMillis(1)
                spotTime
            } else {
                nowMs
            }
        } catch (_: Throwable) {
            nowMs
        }
    }

}
