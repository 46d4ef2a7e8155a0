package com.welmevio.welmevio_sdr

import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

class KiwiClient {

    private var activeServer: SdrServer? = null
    private var dxRefreshJob: Job? = null

    /**
     * Read from IO threads in testSingleServerSync.
     */
    @Volatile
    internal var isRunning = false

    private val fastPingClient = OkHttpClient.Builder()
        .connectTimeout(2L, TimeUnit.SECONDS)
        .readTimeout(2L, TimeUnit.SECONDS)
        .build()

    private val clientScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---- SPECTRUM & WATERFALL STATE ----
    private val rawDbmLine = FloatArray(1024)
    private val wfCenterKhz = MutableStateFlow(7125.0)
    private val wfZoom = MutableStateFlow(0)
    private val colorPalette = IntArray(256)

    private val isPingingServers = MutableStateFlow(false)

    /**
     * Maps a tap to one of the 1024 spectrum bins and searches nearby for a signal to lock onto.
     * Example: with a 30 kHz span a bin is about 0.0293 kHz wide.
     */
    fun snapToSignal(tappedKhz: Double, mode: String): Double {
        val centerKhz = wfCenterKhz.value
        val spanKhz = getVisibleSpanKhz(wfZoom.value)

        val minKhz = centerKhz - (spanKhz / 2.0)
        val maxKhz = centerKhz + (spanKhz / 2.0)
        val m = mode.uppercase()

        // Taps outside the visible span have no spectrum data, so they are only rounded: 10 Hz for
        // CW, 0.5 kHz otherwise.
        if (tappedKhz !in minKhz..maxKhz) {
            return if (m == "CW") (Math.round(tappedKhz * 100.0) / 100.0) else roundToHalfKhz(tappedKhz)
        }

        val binWidthKhz = spanKhz / 1024.0
        // A tap exactly at maxKhz would give bin 1024, so the index is clamped.
        val centerBin = ((tappedKhz - minKhz) / binWidthKhz).toInt().coerceIn(0, 1023)

        // --- 1. CW MODE (Finds exact morse tip) ---
        if (m == "CW") {
            val radiusKhz = 0.3
            val radiusBins = (radiusKhz / binWidthKhz).toInt().coerceIn(2, 45)
            // Bounds start at 1 and end at 1022 so peakIndex - 1 and peakIndex + 1 used below stay
            // inside the array.
            val startIndex = (centerBin - radiusBins).coerceAtLeast(1)
            val endIndex = (centerBin + radiusBins).coerceAtMost(1022)

            var peakIndex = centerBin
            // Bins at or below -140 dBm never replace the start, so a silent window keeps
            // peakIndex at the tapped bin.
            var localPeakPower = -140f
            var localNoiseSum = 0f
            var samples = 0

            for (i in startIndex..endIndex) {
                val pwr = rawDbmLine[i]
                if (pwr > localPeakPower) { localPeakPower = pwr; peakIndex = i }
                localNoiseSum += pwr; samples++
            }

            val localAverage = if (samples > 0) localNoiseSum / samples else -140f

            // The peak must stand 3 dB above the window average. Otherwise the tap is kept,
            // rounded to 10 Hz.
            if (localPeakPower > (localAverage + 3.0f)) {
                // Parabolic interpolation over the neighbouring bins in linear power
                val alpha = rawDbmLine[peakIndex - 1]; val gamma = rawDbmLine[peakIndex + 1]
                val lAlpha = 10.0.pow((alpha - localPeakPower) / 10.0); val lBeta = 1.0; val lGamma = 10.0.pow((gamma - localPeakPower) / 10.0)

                val denominator = (lAlpha + lBeta + lGamma).coerceAtLeast(1e-6)
                // Shifts the peak toward the louder neighbour. Equal neighbours give 0; a
                // neighbour 3 dB down (0.5) against one level with the peak (1.0) gives (1 - 0.5)
                // / 2.5 = 0.2 bin.
                val delta = (lGamma - lAlpha) / denominator

                val exactPeakKhz = minKhz + ((peakIndex + delta) * binWidthKhz)
                return (Math.round(exactPeakKhz * 100.0) / 100.0)
            }
            return (Math.round(tappedKhz * 100.0) / 100.0)
        }

        // --- 2. AM, FM, FT8 & FT4 MODES (Finds the strongest peak nearby) ---
        if (m == "AM" || m == "FM" || m == "FT8" || m == "FT4") {
            val radiusKhz = 1.5
            val radiusBins = (radiusKhz / binWidthKhz).toInt().coerceIn(2, 60)
            val startIndex = (centerBin - radiusBins).coerceAtLeast(0)
            val endIndex = (centerBin + radiusBins).coerceAtMost(1023)

            var peakIndex = centerBin
            var localPeakPower = -140f
            var localNoiseSum = 0f
            var samples = 0

            for (i in startIndex..endIndex) {
                val pwr = rawDbmLine[i]
                if (pwr > localPeakPower) { localPeakPower = pwr; peakIndex = i }
                localNoiseSum += pwr; samples++
            }

            val localAverage = if (samples > 0) localNoiseSum / samples else -140f

            // Higher threshold than CW: the peak must stand 5 dB above the local average
            if (localPeakPower > (localAverage + 5.0f)) {
                val exactPeakKhz = minKhz + (peakIndex * binWidthKhz)
                val nearestHalf = roundToHalfKhz(exactPeakKhz)

                // Within 250 Hz of a half-kHz step: lock to that step
                if (abs(exactPeakKhz - nearestHalf) < 0.25) {
                    return nearestHalf
                }

                // Otherwise round the peak to 100 Hz
                return Math.round(exactPeakKhz * 10.0) / 10.0
            }

            // No clear signal: snap to the nearest 0.5 kHz step
            return roundToHalfKhz(tappedKhz)
        }

        // --- 3. USB & OTHER MODES (non-USB modes are searched on the lower side) ---
        val radiusKhz = 2.0
        val radiusBins = (radiusKhz / binWidthKhz).toInt().coerceAtLeast(1)

        val mainBwKhz = 2.7 // Standard SSB Voice filter
        val mainBwBins = (mainBwKhz / binWidthKhz).toInt().coerceAtLeast(1)

        // Sample a third of the filter width for the out-of-band noise floor
        val sideBwBins = (mainBwBins / 3).coerceAtLeast(1)

        var bestCarrierIndex = centerBin
        // Starting at the lowest float guarantees the first candidate is taken.
        var maxAnomalyScore = -Float.MAX_VALUE

        val startIndex = (centerBin - radiusBins).coerceAtLeast(0)
        val endIndex = (centerBin + radiusBins).coerceAtMost(1023)

        // Each candidate is treated as a carrier. USB sums 2.7 kHz above it and samples noise
        // below; every other mode mirrors this.
        for (candidateIndex in startIndex..endIndex) {
            var signalEnergySum = 0f
            var noiseEnergySum = 0f

            // 1. SUM THE SIGNAL ON THE CARRIER
            if (m == "USB") {
                val endSig = (candidateIndex + mainBwBins).coerceAtMost(1023)
                for (i in candidateIndex..endSig) signalEnergySum += rawDbmLine[i] // Incoming USB energy
                val startNoise = (candidateIndex - sideBwBins).coerceAtLeast(0)
                for (i in startNoise until candidateIndex) noiseEnergySum += rawDbmLine[i] // Noise sample
            } else {
                val startSig = (candidateIndex - mainBwBins).coerceAtLeast(0)
                for (i in startSig..candidateIndex) signalEnergySum += rawDbmLine[i] // Incoming LSB energy
                val endNoise = (candidateIndex + sideBwBins).coerceAtMost(1023)
                for (i in candidateIndex + 1..endNoise) noiseEnergySum += rawDbmLine[i] // Noise sample
            }

            // Both averages divide by the nominal widths, even where the array edge clips the
            // summed range.
            val averageSignalStrength = signalEnergySum / mainBwBins
            val averageNoiseFloor = noiseEnergySum / sideBwBins

            // Score = in-band average minus 1.5 times the out-of-band average
            val score = averageSignalStrength - (averageNoiseFloor * 1.5f)

            if (score > maxAnomalyScore) {
                maxAnomalyScore = score
                bestCarrierIndex = candidateIndex
            }
        }

        // Average across the search window as the local noise reference
        var localNoiseSum = 0f
        for (i in startIndex..endIndex) localNoiseSum += rawDbmLine[i]
        val localNoiseAvg = localNoiseSum / (endIndex - startIndex + 1).coerceAtLeast(1)

        // Get the average strength of the final carrier
        var finalPeakSum = 0f
        if (m == "USB") {
            val endSig = (bestCarrierIndex + mainBwBins).coerceAtMost(1023)
            for (i in bestCarrierIndex..endSig) finalPeakSum += rawDbmLine[i]
        } else {
            val startSig = (bestCarrierIndex - mainBwBins).coerceAtLeast(0)
            for (i in startSig..bestCarrierIndex) finalPeakSum += rawDbmLine[i]
        }
        val finalPeakAvg = finalPeakSum / mainBwBins

        // FINAL LOCK VERDICT
        if (finalPeakAvg > (localNoiseAvg + 3.0f)) {
            val exactCarrierKhz = minKhz + (bestCarrierIndex * binWidthKhz)
            val nearestHalf = roundToHalfKhz(exactCarrierKhz)

            // Lock to the half-kHz step when within 400 Hz, else round to 100 Hz
            if (abs(exactCarrierKhz - nearestHalf) < 0.4) return nearestHalf
            return Math.round(exactCarrierKhz * 10.0) / 10.0
        }

        return roundToHalfKhz(tappedKhz)
    }

    private fun roundToHalfKhz(khz: Double): Double = Math.round(khz * 2.0) / 2.0

    /**
     * Builds five colour bands over the 256 palette entries.
     */
    private fun buildPalette() {
        for (i in 0..255) {
            val r: Int; val g: Int; val b: Int
            when {
                i < 40 -> { r = 0; g = (i * 0.4f).toInt(); b = (i * 2.2f).toInt() }
                i < 95 -> { val p = (i - 40) / 55f; r = 0; g = (190 * p).toInt() + 16; b = (140 * p).toInt() + 88 }
                i < 155 -> { val p = (i - 95) / 60f; r = (255 * p).toInt(); g = (49 * p).toInt() + 206; b = (228 * (1f - p)).toInt() }
                i < 210 -> { val p = (i - 155) / 55f; r = 255; g = (255 * (1f - 0.72f * p)).toInt(); b = 0 }
                else -> { val p = (i - 210) / 45f; r = 255; g = (70 * (1f - p)).toInt(); b = (160 * p).toInt() }
            }
            // Packs opaque ARGB. Example: i = 0 gives 0xFF000000 and i = 255 gives r = 255, g = 0,
            // b = 160.
            colorPalette[i] = (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
        }
    }

    /**
     * Pings all servers with the shared fastPingClient and reports the reachable ones.
     */
    fun pingAndFilterServers(serverList: List<SdrServer>, onUpdated: (List<SdrServer>) -> Unit) {
        // Skips the call while a previous ping round is still running.
        if (isPingingServers.value || serverList.isEmpty()) return
        isPingingServers.value = true

        clientScope.launch {
            try {
                // Probes run in parallel; awaitAll waits for every one before the filtered list is
                // reported.
                serverList.map { srv -> async(Dispatchers.IO) { testSingleServerSync(srv) } }.awaitAll()
                // onUpdated is called on an IO thread, not the main thread.
                onUpdated(serverList.filter { it.isReachable })
            } finally {
                // Clears the flag even if a probe throws or the scope is cancelled, so later pings
                // are not blocked for good.
                isPingingServers.value = false
            }
        }
    }

    /**
     * Blocking network call. Run it off the main thread. Each probe is bounded by the 2 s connect
     * and read timeouts.
     */
    fun testSingleServerSync(srv: SdrServer): Boolean {
        // The server in use by the running session is reported as reachable without a probe
        val isCurrentlyConnected = isRunning && activeServer?.host.equals(srv.host, ignoreCase = true)

        if (isCurrentlyConnected) {
            // This pingMs is a fixed value, not a measurement.
            srv.pingMs = 25
            srv.userSlots = "ACTIVE"
            srv.isReachable = true
            return true
        }

        val t0 = System.currentTimeMillis()
        return try {
            // Kiwi servers expose /status; other servers are probed at the root
            val testUrl = if (srv.type == SdrType.KIWI) {
                "http://${srv.host}:${srv.port}/status"
            } else {
                "http://${srv.host}:${srv.port}/"
            }

            val req = Request.Builder()
                .url(testUrl)
                .header("User-Agent", "Mozilla/5.0")
                .build()

            fastPingClient.newCall(req).execute().use { r ->
                val realRoundTripMs = (System.currentTimeMillis() - t0).toInt()

                if (r.isSuccessful) {
                    val bodyText = r.body?.string() ?: ""

                    if (srv.type == SdrType.KIWI && bodyText.contains("users=")) {
                        val currentUsers = Regex("users=(\\d+)")
                            .find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                        // Missing fields default to 0 users, 4 slots and not offline.
                        val maxUsers = Regex("users_max=(\\d+)")
                            .find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 4
                        val offline = Regex("offline=(\\d+)")
                            .find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0

                        srv.pingMs = realRoundTripMs
                        srv.userSlots = "$currentUsers/$maxUsers"
                        // A Kiwi server counts as reachable only when it is online and has a free
                        // user slot.
                        srv.isReachable = (offline == 0) && (currentUsers < maxUsers)
                    } else {
                        // Without user counts any successful response counts as online
                        srv.pingMs = realRoundTripMs
                        srv.userSlots = "ONLINE"
                        srv.isReachable = true
                    }

                    srv.isReachable
                } else {
                    // userSlots keeps its previous value on an HTTP error.
                    srv.isReachable = false
                    srv.pingMs = -1
                    false
                }
            }
        } catch (e: Throwable) {
            srv.isReachable = false
            srv.pingMs = -1
            false
        }
    }

    fun connectWithSmartFailover(
        preferredServer: SdrServer,
        allServers: List<SdrServer>,
        freqKhz: Double,
        mode: String,
        bwHz: Int,
        onServerSelected: (SdrServer) -> Unit
    ) {
        // The callback fires before connect runs.
        onServerSelected.invoke(preferredServer)
        connect(preferredServer, freqKhz, mode, bwHz)
    }

    // Refreshes the DX cluster every 30 seconds until cancelled
    private fun startAutoDxFeed() {
        // Cancels any earlier loop so only one refresh loop runs.
        dxRefreshJob?.cancel()
        dxRefreshJob = clientScope.launch {
            while (isActive) {
                // The first fetch happens immediately; delay is the point where cancellation takes
                // effect.
                fetchDxCluster()
                delay(30_000)
            }
        }
    }
}
