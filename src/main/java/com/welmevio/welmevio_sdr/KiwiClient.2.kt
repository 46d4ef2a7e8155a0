package com.welmevio.welmevio_sdr

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket

class KiwiClient {

    val cwSkimmer: CwSkimmerEngine = CwSkimmerEngine()
    val mqttCommunity: MqttCommunityClient = MqttCommunityClient()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val aiDenoiser = AiDenoiserBridge()
    private val digitalDecoder: MultiSignalDecoder = MultiSignalDecoder()
    val digiHub: DigiModesEngine = DigiModesEngine()
    private lateinit var cwFilterWidthHz: MutableStateFlow<Int>
    private lateinit var customSpanKhz: MutableStateFlow<Double?>
    private lateinit var isServerAlertError: MutableStateFlow<Boolean>
    private lateinit var serverStatusDetail: MutableStateFlow<String>
    private var autoReconnectJob: Job? = null
    @Volatile private var hasServerWfFrame = false
    @Volatile private var hasWebSdrWfData = false
    private lateinit var rawDbmLine: FloatArray
    private lateinit var lastServerDbm: FloatArray
    private lateinit var webSdrSmoothScratch: FloatArray
    private lateinit var webSdrFftReal: FloatArray
    private lateinit var webSdrFftImag: FloatArray
    private lateinit var webSdrFullBandBins: IntArray
    private var webSdrBandMinKhz = 100_000.0
    private var webSdrBandMaxKhz = 1000_000.0
    @Volatile private var wfFramesSinceTune = 0
    private lateinit var currentMode: String
    private var currentBandwidthHz = 2600
    private lateinit var wfZoom: MutableStateFlow<Int>
    private lateinit var isWaterfallStreamEnabled: MutableStateFlow<Boolean>
    private lateinit var dnrLevel: MutableStateFlow<Int>
    private lateinit var filterLowCutHz: MutableStateFlow<Int>
    private lateinit var attOn: MutableStateFlow<Boolean>
    private lateinit var wfCenterKhz: MutableStateFlow<Double>
    private var currentFreqKhz: Double = 10000.0
    @Volatile private var isAppInBackground = false
    @Volatile internal var isRunning = false
    internal var sndSocket: WebSocket? = null
    private var activeServer: SdrServer? = null
    private var keepAliveJob: Job? = null
    private lateinit var clientScope: CoroutineScope

    // =========================================================================
    // STATUT & REPORTING
    // =========================================================================
    internal fun publishUserStatus(message: String, isError: Boolean = false) {
        serverStatusDetail.value = message
        isServerAlertError.value = isError
    }

    private fun notifyMqttDashboardPresence(state: String = "rx", decodedCall: String = "") {
        val netLabel = activeServer?.name?.take(22) ?: "SDR-STANDBY"
        // Rounded, with a minimum of 100 kHz for the integer field.
        val freqKhzInt = currentFreqKhz.roundToInt().coerceAtLeast(100)
        val rxInfo = if (decodedCall.isNotBlank()) {
            "$decodedCall (${currentFreqKhz.roundToInt()}k ${currentMode.uppercase(Locale.ROOT)})"
        } else {
            "${String.format(Locale.US, "%.1f", currentFreqKhz)}k ${currentMode.uppercase(Locale.ROOT)}"
        }
        mqttCommunity.sendStateUpdate(
            state = state,
            rxInfo = rxInfo,
            freqKhz = freqKhzInt,
            netLabel = netLabel
        )
    }

    fun triggerAutoReconnect(reason: String, delayMs: Long = 3000L) {
        val server = activeServer ?: return
        if (!isRunning) return

        // KILL LE SOCKET SATELLITE CASSÉ
        sndSocket?.let { old ->
            sndSocket = null
            // The reference is cleared before closing, and a failing close is ignored.
            runCatching { old.close(1000, "Reconnect") }
        }
        closeKiwiWaterfallSocket()
        keepAliveJob?.cancel()
        keepAliveJob = null

        // Only one delayed reconnect is pending at a time; each new trigger restarts the delay.
        autoReconnectJob?.cancel()
        autoReconnectJob = clientScope.launch {
            logSniffer("⚠️ [RECONNECT]", "Reason: $reason (Delay: ${delayMs}ms)")
            connectionState.value = ConnectionState.CONNECTING
            publishUserStatus("🔄 Reconnexion dans ${delayMs / 1000}s : $reason", true)
            delay(delayMs)
            // After the delay, the reconnect is abandoned if the client stopped or another server
            // became active.
            if (!isRunning) return@launch
            val srv = activeServer
            if (srv?.id != server.id) return@launch

            withContext(Dispatchers.Main) {
                // While waiting for the add-on, only the SDR WebSocket is relaunched instead of a
                // full connect.
                if (connectPhase == ConnectPhase.WAITING_ADDON) {
                    connectPhase = ConnectPhase.INITIAL
                    waitingForVisionRelay = false
                    waitingForVision = false
                    connectionState.value = ConnectionState.CONNECTED
                    publishUserStatus("✓ Radio connected · Init SDR…")
                    launchSdrWebSocket(server)
                } else {
                    connect(server)
                }
            }
        }
    }

    // =========================================================================
    // SURVEILLANCE RÉSEAU
    // =========================================================================
    private fun setupNetworkMonitor(ctx: Context) {
        // The callback is registered only once.
        if (networkCallback != null) return
        runCatching {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            var isInitial = true
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The first onAvailable reports the network already present at registration,
                    // so it does not trigger a reconnect.
                    if (isInitial) {
                        isInitial = false
                        return
                    }
                    val activeSrv = activeServer
                    if (isRunning && activeSrv != null) {
                        triggerAutoReconnect("Wi-Fi Network Available Changed")
                    }
                }

                // Only the status is updated here; the reconnect waits for the next onAvailable.
                override fun onLost(network: Network) {
                    if (isRunning) {
                        publishUserStatus("⚠ Internet network lost. Waiting...", true)
                    }
                }
            }
            cm.registerNetworkCallback(networkRequest, networkCallback!!)
        }.onFailure {
            Log.w("SDR_NET", "NetworkCallback warning: ${it.message}")
        }
    }

    /**
     * Returns on an empty buffer. Otherwise the selected bandpass and, if enabled, DNR are applied
     * to pcm in place.
     */
    private fun applySourceFilterAndDspInPlace(pcm: ShortArray) {
        if (pcm.isEmpty()) return

        val isCw = currentMode.equals("cw", ignoreCase = true)
        val isCwMulti = cwSkimmer.isMultiMode.value
        val isFtActive = digitalDecoder.activeMode.value != DecoderMode.OFF
        val fgMode = BackgroundSdrHub.foregroundMode
        val isAnalogImageMode = fgMode == DigiModeId.WEFAX || fgMode == DigiModeId.SSTV
        val isRttyMode = fgMode == DigiModeId.RTTY
        val isDwdSynopMode = fgMode == DigiModeId.DWD_SYNOP
        // Any foreground digi workspace except the analog image modes (WEFAX/SSTV) counts as digital.
        val isDigiWorkspace = fgMode != null && !isAnalogImageMode
        val isDigital = isFtActive || isDigiWorkspace

        val (filterLowHz, filterHighHz) = when {
            isCw && !isCwMulti -> {
                // CW mono centres the passband on 800 Hz: a 500 Hz width gives 550..1050 Hz, and
                // 1200 Hz gives 200..1400 Hz.
                val bw = cwFilterWidthHz.value.coerceIn(150, 1200)
                val half = bw / 2
                (800 - half).coerceAtLeast(100) to 800 + half
            }
            isCw && isCwMulti -> {
                // CW multi keeps a wide window from 150 Hz up to the skimmer limit, clamped to
                // 1000..6000 Hz.
                val maxHz = cwSkimmer.skimmerMaxHz.value.coerceIn(1000, 6000)
                150 to maxHz
            }
            // RTTY : bandpass locked around the shift (mono) or a wide window (multi).
            isRttyMode -> {
                val isMulti   = digiHub.rttyEngine.isMultiMode.value
                if (isMulti) {
                    300 to 3000
                } else {
                    val monoFreq  = digiHub.rttyEngine.monoCenterHz.value
                    val shiftHz   = digiHub.rttyEngine.shiftHz.value
                    val margin = 120
                    (monoFreq - (shiftHz / 2) - margin).coerceAtLeast(100) to (monoFreq + (shiftHz / 2) + margin)
                }
            }
            // DWD is FSK through the Rtty engine of DwdSynopEngine.
            isDwdSynopMode -> {
                val monoFreq = digiHub.dwdSynopEngine.rtty.monoCenterHz.value
                val shiftHz  = digiHub.dwdSynopEngine.rtty.shiftHz.value
                // Same shape as RTTY mono, but with a 160 Hz margin on each side.
                val margin = 160
                (monoFreq - (shiftHz / 2) - margin).coerceAtLeast(100) to (monoFreq + (shiftHz / 2) + margin)
            }
            isFtActive -> {
                val noiseFloorHz = 100
                // The FT passband is never narrower than 100..3200 Hz, even with a smaller
                // receiver bandwidth.
                noiseFloorHz to maxOf(currentBandwidthHz, 3200)
            }
            else -> {
                val lowCut = filterLowCutHz.value.coerceIn(0, 1200)
                // The high cut stays at least 150 Hz above the low cut, so the passband never
                // collapses.
                val highCut = currentBandwidthHz.coerceIn(lowCut + 150, 10000)
                lowCut to highCut
            }
        }

        // Bandpass always on KiWi, otherwise only when the passband is narrower than 50–2600 Hz.
        if (activeServer?.type == SdrType.KIWI ||
            filterLowHz > 50 || filterHighHz < 2600) {
            aiDenoiser.applyBandpassFilterInPlace(pcm, filterLowHz, filterHighHz)
        }

        val dnr = dnrLevel.value
        // DNR never runs in WEFAX or SSTV, even when a level is set.
        if (dnr > 0 && !isAnalogImageMode) {
            aiDenoiser.processMasterSourceDsp(pcm, dnr, isCw, isCwMulti, isDigital, 800f)
        }
    }

    // =========================================================================
    // WEBSDR — LISSAGE
    // =========================================================================
    private fun smoothDbmLineInPlace(buf: FloatArray, passes: Int, stride: Int = 1) {
        val n = buf.size
        if (n < 4 || passes <= 0) return
        // The scratch array must be at least as long as buf.
        val s = webSdrSmoothScratch
        repeat(passes) {
            for (i in 0 until n) {
                val iL = (i - stride).coerceAtLeast(0)
                val iR = (i + stride).coerceAtMost(n - 1)
                // A 1-2-1 kernel; at the ends the neighbour index is clamped to the edge sample.
                s[i] = buf[iL] * 0.25f + buf[i] * 0.50f + buf[iR] * 0.25f
            }
            // Copied back after every pass, so each pass smooths the result of the previous one.
            System.arraycopy(s, 0, buf, 0, n)
        }
    }

    /**
     * Synchronized on this instance, so it never overlaps the audio spectrum computation below.
     */
    @Synchronized
    private fun projectWebSdrFullBandToLocalView(scrollWaterfall: Boolean) {
        if (!isWaterfallStreamEnabled.value || isAppInBackground) return
        val bins = webSdrFullBandBins
        val binsN = bins.size
        val rangeKhz = webSdrBandMaxKhz - webSdrBandMinKhz
        // Needs at least 16 source bins and a band wider than 0.1 kHz; otherwise nothing is drawn.
        if (binsN < 16 || rangeKhz <= 0.1) return

        // CW : recentre le spectre sur le milieu de la plage du skimmer (multi)
        // ou sur la fréquence affichée +800 Hz (mono).
        val center = when {
            currentMode == "cw" && cwSkimmer.isMultiMode.value ->
                currentFreqKhz + (cwSkimmer.skimmerMaxHz.value / 2.0) / 1000.0
            // CW mono is shifted by +0.8 kHz, matching the 800 Hz tone the CW filter is centred
            // on.
            currentMode == "cw" -> currentFreqKhz + 0.800
            else -> currentFreqKhz
        }
        wfCenterKhz.value = center
        // Cleared so that the span comes from the zoom level.
        customSpanKhz.value = null

        val spanKhz = getVisibleSpanKhz(wfZoom.value)

        val viewMinKhz = center - 0.5 * spanKhz
        val offset = if (attOn.value) 15f else 0f

        for (x in 0 until 1024) {
            // Dividing by 1023 puts column 1023 exactly on the right edge of the view.
            val fKhz = viewMinKhz + (x / 1023.0) * spanKhz
            val ratio = ((fKhz - webSdrBandMinKhz) / rangeKhz).toFloat()
            if (ratio < 0f || ratio > 1f) {
                // Columns outside the received band show a flat −124 dB, lowered by the attenuator
                // offset.
                rawDbmLine[x] = -124f - offset
                continue
            }
            val srcPos = (ratio * (binsN - 1)).coerceIn(0f, (binsN - 1).toFloat())
            val i0 = srcPos.toInt()
            val i1 = minOf(i0 + 1, binsN - 1)
            val t = srcPos - i0
            val uSample = bins[i0] + (bins[i1] - bins[i0]) * t
            // Maps byte 0..255 to −126..−30 dB, e.g. 255 gives −30, then subtracts 15 when ATT is
            // on.
            rawDbmLine[x] = -126f + (uSample / 255f) * 96f - offset
        }
        hasServerWfFrame = true
        hasWebSdrWfData = true
        wfFramesSinceTune++
        renderRawDbmLineToSpectrumAndWaterfall(scrollWaterfall)
    }

    @Synchronized
    internal fun computeWebSdrLiveSpectrumFromAudio(pcm: ShortArray) {
        // Needs at least 256 samples; only the first 512 are used.
        if (!isWaterfallStreamEnabled.value || isAppInBackground || pcm.size < 256) return

        val n = 512
        val copyN = minOf(pcm.size, n)
        for (i in 0 until n) {
            // Hann window over the copied samples, zero padding beyond
            if (i < copyN) {
                // copyN is at least 256 because of the guard above, so copyN - 1 is never zero.
                val hann = (0.5 - 0.5 * cos(2.0 * PI * i / (copyN - 1))).toFloat()
                webSdrFftReal[i] = (pcm[i] / 32768f) * hann
            } else {
                webSdrFftReal[i] = 0f
            }
            webSdrFftImag[i] = 0f
        }

        // Bit-reversal reordering for the in-place radix-2 FFT; n must be a power of two.
        var j = 0
        for (i in 0 until n - 1) {
            if (i < j) {
                val tr = webSdrFftReal[i]; val ti = webSdrFftImag[i]
                webSdrFftReal[i] = webSdrFftReal[j]; webSdrFftImag[i] = webSdrFftImag[j]
                webSdrFftReal[j] = tr; webSdrFftImag[j] = ti
            }
            var k = n shr 1
            while (k <= j) { j -= k; k = k shr 1 }
            j += k
        }

        // Butterfly stages double len up to n. The twiddle advances by complex multiplication
        // instead of calling cos/sin for every k.
        var len = 2
        while (len <= n) {
            val half = len shr 1
            val ang = (-2.0 * PI / len).toFloat()
            val wlenR = cos(ang.toDouble()).toFloat(); val wlenI = sin(ang.toDouble()).toFloat()
            for (i in 0 until n step len) {
                var wR = 1f; var wI = 0f
                for (k in 0 until half) {
                    val pos = i + k; val match = pos + half
                    val uR = webSdrFftReal[pos]; val uI = webSdrFftImag[pos]
                    val vR = webSdrFftReal[match] * wR - webSdrFftImag[match] * wI
                    val vI = webSdrFftReal[match] * wI + webSdrFftImag[match] * wR
                    webSdrFftReal[pos] = uR + vR; webSdrFftImag[pos] = uI + vI
                    webSdrFftReal[match] = uR - vR; webSdrFftImag[match] = uI - vI
                    val nR = wR * wlenR - wI * wlenI; wI = wR * wlenI + wI * wlenR; wR = nR
                }
            }
            len = len shl 1
        }

        val halfBins = n / 2
        // Audio is treated as 12 kHz sampled: 12000 / 512 = 23.4375 Hz per bin, so the 256 bins
        // reach 6000 Hz.
        val binHz = 12000.0 / n
        val spanKhz = getVisibleSpanKhz(wfZoom.value.coerceIn(0, 10))
        val isLsb = currentMode.equals("lsb", ignoreCase = true)
        val isSymmetric = currentMode.equals("am", ignoreCase = true) || currentMode.equals("fm", ignoreCase = true)
        
        val localRawDbm = FloatArray(halfBins) { b ->
            val mag = sqrt(webSdrFftReal[b] * webSdrFftReal[b] + webSdrFftImag[b] * webSdrFftImag[b])
            // Gives 20·log10(mag·8) − 65 dB, so mag·8 = 1 gives −65. The 1e-5 floor keeps log10
            // finite, and the result is clamped to −122..−20.
            val logVal = 20f * log10((mag * 8f).coerceAtLeast(1e-5f)) + (-120f) + 55f
            logVal.coerceIn(-122f, -20f)
        }

        for (x in 0 until 1024) {
            // 511.5 centres the 1024 columns around zero, and the second term shifts the view when
            // the waterfall centre differs from the dial.
            val fOffset = (x - 511.5) / 1023.0 * spanKhz + (wfCenterKhz.value - currentFreqKhz)
            val hzFromDialVector = fOffset * 1000.0
            val hzFromDial = when {
                // AM/FM mirror both sides of the dial onto the same bins, and LSB reads
                // frequencies below the dial.
                isSymmetric -> kotlin.math.abs(hzFromDialVector)
                isLsb -> -hzFromDialVector
                else -> hzFromDialVector
            }

            // The upper limit is 6000 − 240 = 5760 Hz, which leaves out the topmost bins.
            if (hzFromDial in 0.0..(halfBins * binHz - 240.0)) {
                // Capped at halfBins − 2 so that hi never goes past the last bin.
                val exactIdx = (hzFromDial / binHz).toFloat().coerceIn(0f, (halfBins - 2).toFloat())
                val lo = exactIdx.toInt()
                val hi = lo + 1
                val frac = exactIdx - lo
                lastServerDbm[x] = localRawDbm[lo] * (1f - frac) + localRawDbm[hi] * frac
            } else {
                // Outside the audio range the level sits at −120, −119.75 or −119.5 dB, because
                // (x·7) % 3 cycles through 0, 1, 2.
                lastServerDbm[x] = -120f + ((x * 7) % 3) * 0.25f
            }
        }
        hasServerWfFrame = true
        hasWebSdrWfData = true
        wfFramesSinceTune++
        updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = true)
    }

}
