package com.welmevio.welmevio_sdr

import android.app.Activity
import android.content.Context
import java.util.concurrent.ArrayBlockingQueue
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.WebSocket

// This excerpt of KiwiClient covers attaching the application context and wiring the
// WebSDR bridge callbacks, mute and squelch gating, DNR, waterfall and FPS control,
// app background and foreground hooks, and spectrum auto-scaling.
// Members used here but declared elsewhere in the class:
//   val sstvEngine: SstvEngine
//   val wfZoom: MutableStateFlow<Int>
//   private fun setupNetworkMonitor(ctx: Context)
//   private fun applySourceFilterAndDspInPlace(pcm: ShortArray)
//   @Synchronized private fun projectWebSdrFullBandToLocalView(scrollWaterfall: Boolean)
//   @Synchronized private fun updateSpectrumAndWaterfallFromServerBins(scrollWaterfall: Boolean)
//   fun sendWaterfallZoomCommand(zoom: Int)
class KiwiClient {

    @Volatile
    private var sqlHangUntilMs: Long = 0L

    @Volatile
    private var isAppInBackground: Boolean = false

    // fino a quando ignorare gli underrun audio (finestra dopo l'un-mute)
    @Volatile
    private var ignoreUnderrunUntilMs: Long = 0L

    @Volatile
    private var forceAudioReprime: Boolean = false

    // bridge per le fonti WebSDR (non Kiwi)
    private var webSdrBridge: WebSdrBridge? = null

    private var contextApp: Context? = null

    val audioPcmQueue = ArrayBlockingQueue<ShortArray>(64)

    // throttle dell'anteprima spettrale calcolata dall'audio WebSDR
    private var lastWebSdrFftMs: Long = 0L

    @Volatile
    private var lastWebSdrFullBandMs: Long = 0L

    @Volatile
    private var isSqlCurrentlyGated: Boolean = false

    @Volatile
    internal var isRunning: Boolean = false

    @Volatile
    private var isAudioStreamActive: Boolean = false

    @Volatile
    private var hasServerWfFrame: Boolean = false

    internal var wfSocket: WebSocket? = null

    lateinit var digitalDecoder: MultiSignalDecoder
        private set
    lateinit var cwSkimmer: CwSkimmerEngine
        private set
    lateinit var voiceSkimmer: SsbVoiceSkimmerEngine
        private set

    // ==============================================================
    // MOTORE DSP: Hub dedicato ai Digital Modes di Sfondo
    // ==============================================================
    lateinit var digiHub: com.welmevio.welmevio_sdr.DigiModesEngine
        private set

    private val clientScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val sMeterDbm = MutableStateFlow(-127.0f)
    val isWaterfallStreamEnabled = MutableStateFlow(false)

    // dBm grezzi dell'ultima linea di spettro (autoscale)
    private val rawDbmLine = FloatArray(1024)

    // limiti e bin dell'ultima linea full-band WebSDR
    private var webSdrBandMinKhz = 0.0
    private var webSdrBandMaxKhz = 0.0
    private var webSdrFullBandBins = IntArray(0)

    val wfMinDb = MutableStateFlow(-95.0f)
    val wfMaxDb = MutableStateFlow(-35.0f)
    val afVolume = MutableStateFlow(1.0f)
    val isMuted = MutableStateFlow(false)
    val sqlThresholdDbm = MutableStateFlow(-127.0f)
    val isSqlOpen = MutableStateFlow(true)
    val dnrLevel = MutableStateFlow(0)

    val isAutoFpsEnabled = MutableStateFlow(true)

    val currentKiwiWfSpeed = MutableStateFlow(4)

    @Volatile
    internal var adaptiveWfSpeed: Int = 4

    @Volatile
    private var lastWfControlChangeMs: Long = 0L

    var activeServer: SdrServer? = null

    internal var currentFreqKhz: Double = 0.0
    internal var currentMode: String = "usb"

    fun attachContext(context: Context) {
        val appCtx = context.applicationContext
        this.contextApp = appCtx

        // Inietta il contesto negli engine client-side
        digitalDecoder.attachContext(appCtx)
        cwSkimmer.attachContext(appCtx)
        voiceSkimmer.attachContext(appCtx)
        digiHub.attachContext(appCtx)
        sstvEngine.setAppContext(appCtx)

        // anche il motore SSTV in background dell'hub riceve il contesto
        digiHub.sstvEngine.setAppContext(appCtx)

        setupNetworkMonitor(appCtx)

        // ==============================================================
        // BRIDGE WEB-SDR: creato una sola volta, poi si aggiorna solo l'Activity ospite
        // ==============================================================
        if (webSdrBridge == null) {
            // The bridge gets the context as passed, so an Activity can be set as host. The
            // engines above get only the application context.
            val bridge = WebSdrBridge(context)
            (context as? Activity)?.let { activity ->
                bridge.setHostActivity(activity)
            }

            // limiti di banda della linea full-band WebSDR
            bridge.setOnSpectrumBoundsReceived { min, max, _ ->
                if (isRunning && activeServer?.type != SdrType.KIWI && max > min) {
                    webSdrBandMinKhz = min
                    webSdrBandMaxKhz = max
                }
            }
            bridge.setOnWaterfallLineReceived { fullBandBins ->
                if (isRunning && !isAppInBackground && activeServer?.type != SdrType.KIWI) {
                    // Empty lines are dropped, so the last valid bins and their timestamp survive.
                    // That timestamp drives the 800 ms fallback check.
                    if (fullBandBins.isNotEmpty()) {
                        webSdrFullBandBins = fullBandBins
                        lastWebSdrFullBandMs = System.currentTimeMillis()
                        projectWebSdrFullBandToLocalView(scrollWaterfall = true)
                    }
                }
            }

            bridge.setOnAudioPcmReceived { shortArrayPcm ->
                if (!isRunning || activeServer?.type == SdrType.KIWI) return@setOnAudioPcmReceived

                // --- Anteprima spettrale calcolata dall'audio quando la linea full-band WebSDR
                // manca da oltre 800ms (al massimo una ogni 120ms)
                val nowMs = System.currentTimeMillis()
                // The audio-derived spectrum is a fallback only. It runs when no full-band line
                // has arrived for more than 800 ms, at most once every 120 ms, and never in
                // background.
                if (nowMs - lastWebSdrFullBandMs > 800L && nowMs - lastWebSdrFftMs > 120L && !isAppInBackground) {
                    // throttle FFT
                    lastWebSdrFftMs = nowMs
                    clientScope.launch(Dispatchers.Default) {
                        runWebSdrFft(shortArrayPcm)
                    }
                }

                // --- 1. FILTRO SORGENTE + DSP AUDIO (in place) ---
                applySourceFilterAndDspInPlace(shortArrayPcm)

                // ==========================================================
                // 🔥 TEE 1: INGRESSO VOICE SKIMMER (SSB / AM FONIA)
                // ==========================================================
                if (voiceSkimmer.isEnabled.value && currentMode != "cw") {
                    voiceSkimmer.feedAudioPcm(
                        sampleAudio= shortArrayPcm,
                        targetFreqKhz = currentFreqKhz,
                        mode = currentMode,
                        signalPowerDbm = sMeterDbm.value
                    )
                }

                // ==========================================================
                // 🔥 TEE 2: INGRESSO CW CLIENT-SIDE SKIMMER
                // ==========================================================
                if (currentMode == "cw") {
                    cwSkimmer.processAudioBlock(shortArrayPcm, currentFreqKhz, voiceSkimmer.groqApiKey)
                }

                // ==========================================================
                // 🔥 TEE 3: INGRESSO DECODER DIGITALI
                // ==========================================================

                // solo se un decoder digitale e' attivo
                if (digitalDecoder.activeMode.value != DecoderMode.OFF) {
                    digitalDecoder.processAudioPcm(shortArrayPcm, currentFreqKhz)
                }

                // Tee feed al demodulatore in background (solo con una modalita' attiva dell'hub)
                if (BackgroundSdrHub.foregroundMode != null) {
                    digiHub.feedPcm(shortArrayPcm)
                }

                // ---- 4. INSTRADAMENTO ALLA CODA DI RIPRODUZIONE AUDIO ----
                if (!isMuted.value) {
                    // coda troppo piena: si scartano i blocchi piu' vecchi per contenere la latenza
                    if (audioPcmQueue.size >= 12) {
                        while (audioPcmQueue.size > 5) {
                            audioPcmQueue.poll()
                        }
                    }
                    // A copy is queued, so the playback block does not share its array with the
                    // consumers fed above.
                    audioPcmQueue.offer(shortArrayPcm.copyOf())
                    isAudioStreamActive = true
                } else {
                    // The stream is still marked active while muted. Only the enqueueing is
                    // skipped.
                    isAudioStreamActive = true
                }
            }
            webSdrBridge = bridge
        } else {
            (context as? Activity)?.let { activity ->
                webSdrBridge?.setHostActivity(activity)
            }
        }
    }

    fun setMuteState(muted: Boolean) {
        val wasMuted = isMuted.value
        isMuted.value = muted

        // All'UN-MUTE: per 800ms si ignorano gli underrun e si forza il re-priming dell'audio.
        if (!muted && wasMuted) {
            ignoreUnderrunUntilMs = System.currentTimeMillis() + 800L
            forceAudioReprime = true
        }

        // On non-Kiwi sources muting goes through the bridge squelch. On Kiwi it uses mute plus a
        // zero volume, and unmuting restores afVolume.
        if (activeServer?.type != SdrType.KIWI) {
            // Sulle fonti non Kiwi il mute passa dallo squelch del bridge
            webSdrBridge?.toggleSquelchAsMute(muted)
        } else {
            webSdrBridge?.setMute(muted)
            webSdrBridge?.setVolume(if (muted) 0f else afVolume.value)
        }
    }


    fun setSqlThreshold(dbm: Float) {
        // Values outside -127..-35 dBm are clamped rather than rejected.
        val clampedDbm = dbm.coerceIn(-127.0f, -35.0f)
        sqlThresholdDbm.value = clampedDbm

        if (clampedDbm <= -126.0f) {
            // Squelch completamente aperto
            isSqlCurrentlyGated = false
            isSqlOpen.value = true
            if (activeServer?.type != SdrType.KIWI) {
                webSdrBridge?.setSqlGated(false)
                webSdrBridge?.setSquelch(false)
            }
        } else {
            // Verifichiamo la soglia con isteresi (3dB totali) sul livello attuale
            evaluateSquelchGate(sMeterDbm.value)
        }
    }

    // 🔥 CIRCUITO COMPARATORE: Isteresi 3dB + Hang Time 450ms
    internal fun evaluateSquelchGate(curDbm: Float) {
        val thresh = sqlThresholdDbm.value

        // The clamp floor is -127, so any threshold from -127 to -126 counts as squelch off.
        if (thresh <= -126.0f) {
            // squelch disattivato: l'audio remoto deve sentirsi ininterrottamente.
            if (isSqlCurrentlyGated) {
                isSqlCurrentlyGated = false
                isSqlOpen.value = true
                if (activeServer?.type != SdrType.KIWI) {
                    webSdrBridge?.setSqlGated(false)
                }
            }
            return
        }

        val now     = System.currentTimeMillis()
        // The thresholds sit 1.5 dB either side of the threshold. At -100 the gate reopens at
        // -98.5 or above and starts releasing below -101.5.
        val openTh  = thresh + 1.5f   // Soglia di apertura
        val closeTh = thresh - 1.5f   // Soglia di rilascio

        if (!isSqlCurrentlyGated) {
            // ----------------------------------------------------------------
            // STATO APERTO: l'hang time si rinnova finche' il segnale resta sopra la soglia di rilascio
            // ----------------------------------------------------------------
            if (curDbm >= closeTh) {
                // Il segnale è sopra la soglia: rinnoviamo l'hang timeout
                sqlHangUntilMs = now + 450L
                isSqlOpen.value = true
            } else {
                // Il segnale è caduto: controlliamo se l'Hang Time di 450ms è scaduto
                if (now > sqlHangUntilMs) {
                    isSqlCurrentlyGated = true
                    isSqlOpen.value = false
                    if (activeServer?.type != SdrType.KIWI) {
                        webSdrBridge?.setSqlGated(true)
                    }
                }
            }
        } else {
            // ----------------------------------------------------------------
            // STATO GATED: si riapre solo sopra la soglia di apertura
            // ----------------------------------------------------------------
            if (curDbm >= openTh) {
                // La portante è salita decisamente: riapriamo il gate remoto!
                sqlHangUntilMs = now + 450L
                isSqlCurrentlyGated = false
                isSqlOpen.value = true
                if (activeServer?.type != SdrType.KIWI) {
                    webSdrBridge?.setSqlGated(false)
                }
            }
        }
    }

    fun setDnrLevel(level: Int) {
        val clamped = level.coerceIn(0, 3)
        dnrLevel.value = clamped
        // The requested level is still stored, but non-Kiwi sources always receive 0 for remote
        // DNR.
        if (activeServer?.type != SdrType.KIWI) {
            // sulle fonti non Kiwi la DNR remota resta a 0
            webSdrBridge?.applyRemoteDnr(0)
        }
    }

    // ============================================================
    // GESTIONE CARICA CPU & TRAFFICO WATERFALL (WF)
    // ============================================================

    fun setWaterfallStreamEnabled(enabled: Boolean) {
        // Repeated calls with the same value are no-ops. The flag is stored even while stopped and
        // only sent to a running Kiwi.
        if (isWaterfallStreamEnabled.value == enabled) return
        isWaterfallStreamEnabled.value = enabled
        if (!isRunning) return
        if (activeServer?.type == SdrType.KIWI) {
            lastWfControlChangeMs = System.currentTimeMillis()
            clientScope.launch { sendWaterfallStreamEnabled(enabled) }
        }
    }

    fun setAutoFpsEnabled(enabled: Boolean) {
        isAutoFpsEnabled.value = enabled
        // auto-FPS disattivato: reset immediato dello speed WF a 4
        if (!enabled && isRunning) {
            // The speed is reset only for a running Kiwi with the waterfall on and the app in
            // foreground.
            if (activeServer?.type == SdrType.KIWI && isWaterfallStreamEnabled.value && !isAppInBackground) {
                adaptiveWfSpeed = 4
                currentKiwiWfSpeed.value = 4
                lastWfControlChangeMs = System.currentTimeMillis()
                clientScope.launch {
                    // Send failures are swallowed, so a closed socket does not cancel the scope.
                    try { wfSocket?.send("SET wf_speed=4") } catch (_: Throwable) {}
                }
            }
        }
    }

    // ============================================================
    // BACKGROUND LIFECYCLE
    // ============================================================

    /**
     * L'applicazione passa in background.
     * Con un Kiwi attivo invia wf_speed=0 per fermare il waterfall remoto.
     */
    fun onAppBackgrounded() {
        isAppInBackground = true
        webSdrBridge?.onAppBackgrounded()
        webSdrBridge?.keepAwakeInBackground()
        if (!isRunning) return
        if (activeServer?.type == SdrType.KIWI) {
            clientScope.launch {
                try {
                    // The remote waterfall is paused with speed 0. isAppInBackground also stops
                    // local WebSDR waterfall and fallback updates.
                    wfSocket?.send("SET wf_speed=0")
                } catch (_: Throwable) {}
            }
        }
    }

    /** Ritorno in primo piano. */
    fun onAppForegrounded() {
        isAppInBackground = false
        webSdrBridge?.onAppForegrounded()
        if (!isRunning) return

        // The speed is restored only if the waterfall stream is enabled; otherwise the remote
        // waterfall stays paused.
        if (activeServer?.type == SdrType.KIWI && isWaterfallStreamEnabled.value) {
            lastWfControlChangeMs = System.currentTimeMillis()
            clientScope.launch {
                try {
                    // all'uscita dal background ripristiniamo lo speed adattivo
                    wfSocket?.send("SET wf_speed=$adaptiveWfSpeed")
                    // assicura insieme lo zoom aggiornato
                    sendWaterfallZoomCommand(wfZoom.value)
                } catch (_: Throwable) {}
            }
        }
    }

    // ---- Spectrum Auto-Scaling ----
    /**
     * Calcola automaticamente l'escursione ottimale della linea spettrale in dBm
     * basandosi sulla distribuzione dei bin dell'ultima linea grezza.
     */
    fun autoScaleSpectrum() {
        // copia ordinata dell'ultima linea dBm grezza
        val values = rawDbmLine.copyOf().apply { sort() }

        // Both percentile indices stay inside the array. With 1024 bins, 0.20 × 1024 = 204.8
        // selects index 204 and 0.98 × 1024 = 1003.52 selects index 1003.
        val noiseFloor = values[(values.size * 0.20f).toInt()].coerceIn(-135.0f, -65.0f)
        // noiseFloor is at most -65, so the lower bound noiseFloor + 15 is at most -50, which
        // stays below -10. The coerceIn range is therefore never inverted.
        val peakFloor  = values[(values.size * 0.98f).toInt()].coerceIn(noiseFloor + 15.0f, -10.0f)

        val targetMin = (noiseFloor - 6.0f).coerceIn(-140.0f, -75.0f)
        // Example: noiseFloor -110 and peakFloor -80 give targetMin -116 and targetMax = max(-86,
        // -70) = -70.
        val targetMax = max(targetMin + 30.0f, peakFloor + 10.0f).coerceIn(-95.0f, -15.0f)

        // This keeps at least a 20 dB span even when both targets sit at their clamp edges. For
        // example, targetMin -75 and targetMax -95 yield a minimum of -115.
        wfMinDb.value = targetMin.coerceAtMost(targetMax - 20.0f)
        wfMaxDb.value = targetMax
    }

    /** Ridisegna spettro e waterfall dall'ultimo frame disponibile, senza scorrere il waterfall. */
    fun refreshSpectrumDisplay() {
        if (!isRunning) return
        if (activeServer?.type != SdrType.KIWI) {
            // Full-band WebSDR bins take priority over the last server frame. Passing false
            // redraws without adding a waterfall row.
            if (webSdrFullBandBins.isNotEmpty()) {
                projectWebSdrFullBandToLocalView(scrollWaterfall = false)
            } else if (hasServerWfFrame) {
                updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = false)
            }
        } else {
            if (hasServerWfFrame) updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = false)
        }
    }

}
