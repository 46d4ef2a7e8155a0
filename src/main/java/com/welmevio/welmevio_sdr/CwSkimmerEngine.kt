/*
 * Turns a stream of 16-bit audio at 12 kHz into a list of decoded CW stations. It has a
 * single-station mode fixed at 800 Hz and a multi-station skimmer mode. Each block fills a ring
 * buffer, and every hop a windowed FFT refreshes a smoothed dBm spectrum and the shared noise
 * floor. The mode-specific path reads that spectrum to gate tones and track peaks. Gated audio is
 * filtered, resampled to 3200 Hz and queued to decoders, which all run on one single-threaded
 * dispatcher. emitStations then merges live, finalized and translated text into activeStations;
 * these per-station maps are keyed by 800 in mono mode or by a track's frequency in multi mode.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.util.Log

import java.util.concurrent.ConcurrentHashMap

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CwSkimmerEngine {

    /**
     * Holds the last non-blank key passed to processAudioBlock; that key is what the mono and
     * skimmer paths use to choose between finalizing and translating.
     */
    var groqApiKey: String = ""
    val groqCwEnabled = MutableStateFlow<Boolean>(false)
    val rawTreeModeEnabled = MutableStateFlow<Boolean>(false)
    val postProcessingEnabled = MutableStateFlow<Boolean>(false)
    val postProcessWindowSec = MutableStateFlow<Int>(0)
    val isMultiMode = MutableStateFlow<Boolean>(false)
    val skimmerMaxHz = MutableStateFlow<Int>(3000)
    val autoGate = MutableStateFlow<Boolean>(true)
    /**
     * Gate margin in dB above measuredNoiseDbm. A tone counts as present when its level reaches
     * noise plus this value; for example, -110 + 12 gives a -98 dBm threshold.
     */
    val gateSnrTargetDb = MutableStateFlow<Float>(12.0f)
    /**
     * Shared noise floor in dBm. runSpectrumAnalysis and, in mono mode, processMonoAudio both
     * blend into it with exponential averages.
     */
    val measuredNoiseDbm = MutableStateFlow<Float>(-120f)
    val activeStations = MutableStateFlow<List<SkimmerStation>>(emptyList())
    val tunedStationHz = MutableStateFlow<Int>(800)
    val isCarrierDetected = MutableStateFlow<Boolean>(false)
    val wordSegmentation = MutableStateFlow<Boolean>(true)
    val isAutoAiActive = MutableStateFlow<Boolean>(false)
    val isNeophyteTranslationEnabled = MutableStateFlow(true)
    /**
     * Non-null while a finalization coroutine runs. compareAndSet makes it a single-flight lock
     * across all stations, so a second request made meanwhile is dropped rather than queued.
     */
    val finalizingStationId: MutableStateFlow<Int?> = MutableStateFlow<Int?>(null)

    /**
     * The four maps that follow are keyed by station id and cleared together by clearAll and
     * removeStation.
     */
    private val finalizedTexts = ConcurrentHashMap<Int, String>()
    private val translatedTexts = ConcurrentHashMap<Int, String>()
    private val lastTranslatedSource = ConcurrentHashMap<Int, String>()
    private val qsoMemories = ConcurrentHashMap<Int, StationQsoMemory>()
    private val lastReportedCalls = ConcurrentHashMap<Int, String>()

    /**
     * SupervisorJob keeps a failed child coroutine, such as one network finalization, from
     * cancelling the decoder workers that share this scope.
     */
    private val skimmerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * At most one coroutine runs on this dispatcher at a time, so every decoder, mono or
     * per-track, is fed serially on one worker.
     */
    private val onnxDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Symmetric Hann window (n over N-1), applied to each FFT frame to reduce leakage between the
     * bins around a CW tone.
     */
    private val hannWindow = FloatArray(FFT_SIZE) { n ->
        (0.5 - 0.5 * cos(2.0 * PI * n / (FFT_SIZE - 1))).toFloat()
    }

    /**
     * Twice FFT_SIZE, so the newest FFT_SIZE samples can always be read back while writing
     * continues; ringPos is the next write index.
     */
    private val audioRing = FloatArray(FFT_SIZE * 2)
    private var ringPos = 0
    /**
     * Counts samples since the last analysis; each time it reaches HOP_SIZE it triggers one FFT,
     * giving frames that overlap by 75%.
     */
    private var samplesAcc = 0

    private val fftReal = FloatArray(FFT_SIZE)
    private val fftImag = FloatArray(FFT_SIZE)

    private val powerSpectrum = FloatArray(FFT_SIZE / 2)
    /**
     * Starts at -125 dBm so the exponential smoothing begins from a quiet floor rather than zero.
     */
    private val smoothedSpectrum = FloatArray(FFT_SIZE / 2) { -125.0f }
    private val sortBuf = FloatArray(FFT_SIZE / 2)

    private var lastEmitMs = 0L
    private var lastDialKhz = 7025.0

    /**
     * Fractional read position carried from block to block so the 12000-to-3200 resampling stays
     * continuous across block boundaries.
     */
    private var monoResamplePhase = 0.0
    private var monoChunkPos = 0
    /**
     * Last filtered sample of the previous block; it is the left interpolation point whenever the
     * read position falls before index 0 of the new block.
     */
    private var monoLastSample = 0f
    private var monoLastActiveMs = 0L
    private var monoLastAiTriggeredText = ""

    /**
     * Direct-form-I state of the anti-alias filter: the previous two inputs and the previous two
     * outputs.
     */
    private var antiAliasX1 = 0.0f
    private var antiAliasX2 = 0.0f
    private var antiAliasY1 = 0.0f
    private var antiAliasY2 = 0.0f

    // Second-order IIR low-pass applied before decimating 12 kHz audio to 3200 Hz.
    private fun filterAntiAliasing(x0: Float): Float {
        val b0 = 0.097631f
        val b1 = 0.195262f
        val b2 = 0.097631f
        val a1 = -0.942809f
        val a2 = 0.333333f

        // Difference equation with the feedback terms subtracted. The DC gain is
        // (0.097631+0.195262+0.097631)/(1-0.942809+0.333333) = 0.390524/0.390524 = 1, so a
        // constant input passes unchanged.
        val y0 = b0 * x0 + b1 * antiAliasX1 + b2 * antiAliasX2 - a1 * antiAliasY1 - a2 * antiAliasY2

        antiAliasX2 = antiAliasX1
        antiAliasX1 = x0
        antiAliasY2 = antiAliasY1
        antiAliasY1 = y0

        return y0
    }

    /**
     * Holds up to 16 chunks. trySend drops a chunk when the buffer is full instead of blocking the
     * audio path.
     */
    private val monoAudioChannel = Channel<FloatArray>(16)

    /**
     * 960 samples at 3200 Hz is 0.3 s of audio per chunk sent to the mono decoder.
     */
    private val monoChunk3200 = FloatArray(960)
    private var monoPeakDbm = -125.0f
    private var monoNoiseDbm = -125.0f
    private val monoSpeedEstimator = CwSpeedEstimator()

    private var monoOnnxDecoder: DeepCwStreamDecoder? = null

    init {
        // Mono decoder worker. It creates the wide decoder lazily on the first chunk if
        // attachContext has not already done so, and it logs each chunk's failure so the loop
        // keeps running.
        skimmerScope.launch(onnxDispatcher) {
            for (chunk in monoAudioChannel) {
                try {
                    if (monoOnnxDecoder == null) {
                        monoOnnxDecoder = DeepCwOnnxManager.createWideDecoder()
                    }
                    monoOnnxDecoder?.feedAudio3200(chunk)
                } catch (e: Throwable) {
                    Log.w("CW_SKIMMER", "Erreur ONNX mono: ${e.message}")
                }
            }
        }
    }

    private var isMonoToneActive = false
    private var monoToneStopMs = 0L

    /**
     * Initialises the lexicon and ONNX managers off the caller's thread with the application
     * context. It creates the mono decoder only if the ONNX manager reports success and none
     * exists yet.
     */
    fun attachContext(context: Context) {
        skimmerScope.launch {
            CwLexiconManager.init(context.applicationContext)
            DeepCwOnnxManager.init(context.applicationContext)
            if (DeepCwOnnxManager.isInitialized && monoOnnxDecoder == null) {
                monoOnnxDecoder = DeepCwOnnxManager.createWideDecoder()
            }
        }
    }

    /**
     * Flips auto-AI. When it is switched on in mono mode, text already decoded (4 characters or
     * more) is sent at once for finalization under station id 800; multi mode waits for the next
     * silence trigger.
     */
    fun toggleAutoAi(apiKey: String) {
        isAutoAiActive.value = !isAutoAiActive.value
        if (isAutoAiActive.value) {
            val currentText = if (!isMultiMode.value) {
                monoOnnxDecoder?.fullLiveText ?: ""
            } else ""
            if (currentText.length >= 4) {
                finalizeStationWithGroq(800, currentText, apiKey)
            }
        }
    }

    fun setManualGateDb(db: Float) {
        // Clamps the gate margin to 2..65 dB; for example, 80 becomes 65.
        gateSnrTargetDb.value = db.coerceIn(2.0f, 65.0f)
    }

    /**
     * Resets the mono speed estimate and republishes at once so listeners see the 800 Hz focus
     * without waiting for the 160 ms emit throttle.
     */
    fun focusStationTo800Hz(sourceAudioHz: Int = -1) {
        tunedStationHz.value = 800
        monoSpeedEstimator.reset()
        emitStations()
    }

    /**
     * Resets the mono path and the per-station state. It also clears the finalizer cache, then
     * publishes an empty list directly instead of calling emitStations.
     */
    fun clearAll() {
        monoOnnxDecoder?.reset()
        monoSpeedEstimator.reset()
        monoChunkPos = 0
        monoLastActiveMs = 0L
        monoLastAiTriggeredText = ""

        // The tracks are copied and the map emptied before they are closed, so loops over
        // skimmerTracks no longer find closed tracks.
        val oldTracks = skimmerTracks.values.toList()
        skimmerTracks.clear()
        oldTracks.forEach { it.close() }

        finalizedTexts.clear()
        translatedTexts.clear()
        lastTranslatedSource.clear()
        qsoMemories.clear()
        lastReportedCalls.clear()
        CwGroqFinalizer.clearCache()

        activeStations.value = emptyList()
    }

    fun removeStation(id: Int) {
        skimmerTracks.remove(id)?.close()
        finalizedTexts.remove(id)
        translatedTexts.remove(id)
        lastTranslatedSource.remove(id)
        qsoMemories.remove(id)
        lastReportedCalls.remove(id)
        emitStations()
    }

    /**
     * Finalizes one station's text in the background. If the trimmed key starts with "gsk_", the
     * text goes through CwGroqFinalizer with that station's QSO memory; otherwise the raw text
     * stands in as the finalized source. Either way the result is translated, and both results are
     * cached under the station id.
     */
    fun finalizeStationWithGroq(stationId: Int, rawText: String, apiKey: String) {
        if (rawText.isBlank() || !finalizingStationId.compareAndSet(null, stationId)) return

        skimmerScope.launch {
            try {
                val memory = qsoMemories.getOrPut(stationId) { StationQsoMemory(stationId) }

                val cleanCw = if (apiKey.trim().startsWith("gsk_")) {
                    CwGroqFinalizer.finalizeText(rawText, apiKey, memory)
                } else {
                    rawText
                }
                // A blank result leaves any earlier finalized text in place.
                if (cleanCw.isNotBlank()) {
                    finalizedTexts[stationId] = cleanCw
                }

                // Translates the finalized text, or the raw text if finalization returned blank,
                // and records that source so the background path will not translate the same text
                // again.
                val sourceForTrans = if (cleanCw.isBlank()) rawText else cleanCw
                val localTrans = CwGroqFinalizer.translateCwToPhoneLanguage(sourceForTrans, apiKey)
                if (localTrans.isNotBlank()) {
                    translatedTexts[stationId] = localTrans
                    lastTranslatedSource[stationId] = sourceForTrans
                }
            } finally {
                finalizingStationId.value = null
                emitStations()
            }
        }
    }

    /**
     * Fire-and-forget translation used when auto-AI is off. It skips text shorter than 4
     * characters after trimming, and text equal to the last source for that station.
     */
    private fun triggerBackgroundLocalTranslation(stationId: Int, sourceCw: String, apiKey: String) {
        val clean = sourceCw.trim()
        if (clean.length < 4) return
        if (lastTranslatedSource[stationId] == clean) return

        // The source is recorded before the launch, so repeat triggers with the same text while a
        // request is in flight return early.
        lastTranslatedSource[stationId] = clean
        skimmerScope.launch {
            val trans = CwGroqFinalizer.translateCwToPhoneLanguage(clean, apiKey)
            if (trans.isNotBlank()) {
                translatedTexts[stationId] = trans
                emitStations()
            }
        }
    }

    /**
     * Delegates with an empty key, so the stored groqApiKey stays in effect.
     */
    fun processAudioBlock(pcm: ShortArray, dialKhz: Double, sampleRateHz: Int) {
        processAudioBlock(pcm, dialKhz, "")
    }

    /**
     * Main entry for each audio block. It fills the ring and runs an FFT every HOP_SIZE samples,
     * then runs the mode's gating and decoding path, then publishes stations at most every 160 ms.
     * The dial frequency is stored even for an empty block.
     */
    fun processAudioBlock(pcm: ShortArray, dialKhz: Double, apiKey: String = "") {
        lastDialKhz = dialKhz
        if (apiKey.isNotBlank()) groqApiKey = apiKey
        if (pcm.isEmpty()) return
        val now = System.currentTimeMillis()

        for (s in pcm) {
            // Scales 16-bit samples into [-1, 1); for example, -32768 becomes -1.0.
            val norm = s / 32768.0f
            audioRing[ringPos] = norm
            ringPos = (ringPos + 1) % audioRing.size

            samplesAcc++
            if (samplesAcc >= HOP_SIZE) {
                samplesAcc = 0
                // Runs inside the sample loop, so one large block can trigger several analyses; a
                // 1024-sample block triggers 4.
                runSpectrumAnalysis()
            }
        }

        if (!isMultiMode.value) {
            processMonoAudio(pcm, now, groqApiKey)
        } else {
            processSkimmerAudio(pcm, now, groqApiKey)
        }

        if (now - lastEmitMs >= 160L) {
            lastEmitMs = now
            emitStations()
        }
    }

    private fun runSpectrumAnalysis() {
        // Start of the newest FFT_SIZE samples, with the ring size added so the value stays
        // non-negative. For example, ringPos 100 gives (100-1024+2048)%2048 = 1124.
        val startIdx = (ringPos - FFT_SIZE + audioRing.size) % audioRing.size

        for (i in 0 until FFT_SIZE) {
            val idx = (startIdx + i) % audioRing.size
            fftReal[i] = audioRing[idx] * hannWindow[i]
            fftImag[i] = 0.0f
        }
        computeInPlaceFft(fftReal, fftImag, FFT_SIZE)

        // Bins 12..507 at about 11.72 Hz per bin cover roughly 141 Hz to 5941 Hz. Bins outside
        // this range are never written and stay at their initial values.
        val minBinFloor = 12.coerceAtLeast(1)
        val maxBinFloor = 507.coerceAtMost((FFT_SIZE / 2) - 2)

        for (bin in minBinFloor..maxBinFloor) {
            val re = fftReal[bin]
            val im = fftImag[bin]

            // Magnitude scaled by 1/256, with a floor that keeps log10 finite for silent bins.
            val pwr = (sqrt(re * re + im * im) / 256.0f).coerceAtLeast(0.0000001f)

            // Maps magnitude to a dBm-like scale and clamps it to -135..-10. A scaled magnitude of
            // 1.0 gives -70 dBm, and 0.1 gives -90 dBm.
            val instantDbm = (-70.0 + 20.0 * log10(pwr.toDouble())).toFloat().coerceIn(-135.0f, -10.0f)

            // Exponential smoothing with 25% weight on the new frame, so a step change reaches
            // about 68% after four hops.
            smoothedSpectrum[bin] = (0.75f * smoothedSpectrum[bin]) + (0.25f * instantDbm)
            powerSpectrum[bin] = smoothedSpectrum[bin]
        }

        val activeMaxHz = if (isMultiMode.value) {
            skimmerMaxHz.value.toFloat().coerceIn(1000f, 6000f)
        } else {
            1200f
        }
        // The upper bin for the noise estimate: 1200 Hz in mono mode gives bin 102, and 3000 Hz in
        // multi mode gives bin 256. It is kept at least 10 bins above the floor.
        val activeMaxBin = (activeMaxHz / BIN_HZ).toInt().coerceIn(minBinFloor + 10, maxBinFloor)

        var sortCount = 0
        for (b in minBinFloor..activeMaxBin) {
            sortBuf[sortCount++] = smoothedSpectrum[b]
        }
        // Sorts only the filled prefix of the buffer. In mono mode that is bins 12..102, which is
        // 91 values.
        sortBuf.sort(0, sortCount)

        // Noise floor taken as the 20th percentile of the active band.
        val percentileIndex = (sortCount * 0.20f).toInt()
        // With 91 values the percentile index is 18. Taking a low percentile keeps a few strong
        // carriers from raising the floor, and the result is clamped to -135..-60 dBm.
        val globalEstimatedFloor = sortBuf[percentileIndex].coerceIn(-135.0f, -60.0f)

        // Slow blend with 8% weight per hop, so a single loud frame moves the shared floor only a
        // little.
        measuredNoiseDbm.value = (measuredNoiseDbm.value * 0.92f) + (globalEstimatedFloor * 0.08f)
    }

    /**
     * Mono path. It gates on the strongest smoothed bin between 400 and 1200 Hz, tracks its own
     * noise floor, and fires finalization or translation after silence. While recent activity
     * exists it low-passes, resamples and chunks the block for the mono decoder.
     */
    private fun processMonoAudio(pcm: ShortArray, now: Long, apiKey: String) {
        // 400/11.72 truncates to bin 34 and 1200/11.72 to bin 102; both bounds are included.
        val bMin = (400f / BIN_HZ).toInt()
        val bMax = (1200f / BIN_HZ).toInt()

        var maxPwr = -140f
        for (b in bMin..bMax) {
            if (powerSpectrum[b] > maxPwr) maxPwr = powerSpectrum[b]
        }
        monoPeakDbm = maxPwr
        // The floor follows dips quickly (10% per block) but rises only slowly (1%) and only while
        // no tone is gated, so keying does not lift it.
        if (monoPeakDbm < monoNoiseDbm) {
            monoNoiseDbm = (monoNoiseDbm * 0.9f) + (monoPeakDbm * 0.1f)
        } else if (!isMonoToneActive) {
            monoNoiseDbm = (monoNoiseDbm * 0.99f) + (monoPeakDbm * 0.01f)
        }

        if (!isMultiMode.value) {
            // Only plausible floors between -135 and -40 dBm feed the shared estimate; 12% weight
            // per block.
            if (monoNoiseDbm in -135.0f..-40.0f) {
                measuredNoiseDbm.value = (measuredNoiseDbm.value * 0.88f) + (monoNoiseDbm * 0.12f)
            }
        }

        val killThreshold = measuredNoiseDbm.value + gateSnrTargetDb.value
        val wasActive = isMonoToneActive
        // Gated on the peak against the shared floor plus the margin, not against the local
        // monoNoiseDbm.
        isMonoToneActive = monoPeakDbm >= killThreshold
        isCarrierDetected.value = isMonoToneActive
        if (isMonoToneActive) {
            monoLastActiveMs = now
        }
        monoSpeedEstimator.onEnvelopeState(isMonoToneActive, now)

        // A falling edge of the gate starts the silence timer used for auto-AI.
        if (wasActive && !isMonoToneActive) {
            monoToneStopMs = now
        }

        val liveText = monoOnnxDecoder?.fullLiveText?.trim() ?: ""
        // Fires once the gate has been closed for at least 1.8 s. The text must be at least 5
        // characters and differ from the text sent last time; clearing monoToneStopMs limits this
        // to one trigger per falling edge.
        if (!isMonoToneActive && monoToneStopMs > 0L && (now - monoToneStopMs) >= AUTO_AI_SILENCE_DELAY_MS) {
            if (liveText.length >= 5 && liveText != monoLastAiTriggeredText) {
                monoLastAiTriggeredText = liveText
                monoToneStopMs = 0L

                // Finalization runs only when auto-AI is on and the key starts with "gsk_";
                // otherwise the text is only translated, and only if that option is enabled.
                if (isAutoAiActive.value && apiKey.startsWith("gsk_")) {
                    finalizeStationWithGroq(800, liveText, apiKey)
                } else if (isNeophyteTranslationEnabled.value) {
                    triggerBackgroundLocalTranslation(800, liveText, apiKey)
                }
            }
        }

        // With no activity yet, or none in the last 3.5 s, the decoder gets no audio and any
        // partly filled chunk is discarded.
        if (monoLastActiveMs == 0L || (now - monoLastActiveMs) > ONNX_IDLE_HOLD_MS) {
            monoChunkPos = 0
            return
        }

        // 12000/3200 = 3.75 input samples per output sample.
        val ratio = 12000.0 / TARGET_RATE
        var phase = monoResamplePhase
        // Filters the whole block first, so the filter state advances once per input sample before
        // linear interpolation.
        val filteredMono = FloatArray(pcm.size) { idx -> filterAntiAliasing(pcm[idx] / 32768.0f) }

        while (phase < pcm.size) {
            val i0 = phase.toInt()
            val i = phase - i0

            // The read position lies between input i0-1 and i0. At i0 = 0 the left sample comes
            // from the previous block, which keeps the interpolation continuous across blocks.
            val s0 = if (i0 == 0) {
                monoLastSample
            } else {
                filteredMono[i0 - 1]
            }

            val s1Filtered = filteredMono[i0]
            val sample = s0 + (s1Filtered - s0) * i.toFloat()

            monoChunk3200[monoChunkPos++] = sample

            if (monoChunkPos >= monoChunk3200.size) {
                // A copy is sent so that refilling the shared buffer cannot change a chunk the
                // decoder has not read yet.
                val finalChunk = monoChunk3200.copyOf()
                monoChunkPos = 0
                monoAudioChannel.trySend(finalChunk)
            }
            phase += ratio
        }
        // Carries the overshoot into the next block. For a 1024-sample block starting at phase 0,
        // outputs fall at 0, 3.75 … 1023.75 (274 samples), and the loop stops at 1027.5, leaving
        // 3.5.
        monoResamplePhase = phase - pcm.size
        monoLastSample = filteredMono.last()
    }

    /**
     * Live skimmer tracks, keyed by the rounded peak frequency in Hz at which each was created;
     * that key is also the station id.
     */
    private val skimmerTracks = ConcurrentHashMap<Int, SkimmerTrack>()

    /**
     * One decoded signal. Each 12 kHz sample passes through a band-pass at the track's tone, is
     * mixed down so that tone lands at 800 Hz, and is band-passed again at 800 Hz. The result is
     * resampled into 0.6 s chunks for the track's own decoder worker.
     */
    internal class SkimmerTrack(
        val peakHz: Int,
        scope: CoroutineScope,
        onnxDispatcher: CoroutineDispatcher
    ) {
        var decoder: DeepCwStreamDecoder? = null
        val speedEstimator = CwSpeedEstimator()
        var currentDbm = -125.0f
        var peakDbm = -125.0f
        var snrDb = 0f
        var isToneActive = false
        var lastActiveMs = System.currentTimeMillis()
        var toneStopMs = 0L

        var lastAiTriggeredText = ""

        var phase = 0.0
        // Per-sample phase step of a local oscillator at peakHz minus 800 Hz; it is negative for
        // tones below 800 Hz.
        val omega = 2.0 * PI * (peakHz - 800) / 12000.0
        // 1920 samples at 3200 Hz is 0.6 s per chunk.
        val chunk3200 = FloatArray(1920)
        var chunkPos = 0
        // Holds up to 8 chunks; trySend drops a chunk when the buffer is full.
        val audioChannel = Channel<FloatArray>(8)
        var resamplePhase = 0.0
        var lastSample12k = 0f

        private var preX1 = 0f; private var preX2 = 0f; private var preY1 = 0f; private var preY2 = 0f
        private var postX1 = 0f; private var postX2 = 0f; private var postY1 = 0f; private var postY2 = 0f

        private val preB0: Float
        private val preA1: Float
        private val preA2: Float

        // Band-pass centred on the track's tone.
        init {
            // Centre kept within 250..5850 Hz. Q = f/160 fixes the bandwidth at about 160 Hz, with
            // Q at least 1.5. For example, 1200 Hz gives Q 7.5.
            val w0Pre = 2.0 * PI * peakHz.coerceIn(250, 5850) / 12000.0
            val qPre = (peakHz.coerceIn(250, 5850) / 160.0).coerceAtLeast(1.5)
            val alphaPre = sin(w0Pre) / (2.0 * qPre)
            val a0Pre = 1.0 + alphaPre
            // Band-pass biquad with b1 = 0 and b2 = -b0, so processSample12k computes b0 times (x
            // - x2) for the feed-forward part.
            preB0 = (alphaPre / a0Pre).toFloat()
            preA1 = (-2.0 * cos(w0Pre) / a0Pre).toFloat()
            preA2 = ((1.0 - alphaPre) / a0Pre).toFloat()
        }

        private val postB0: Float
        private val postA1: Float
        private val postA2: Float

        // Band-pass at 800 Hz applied after mixing the tone down.
        init {
            val w0Post = 2.0 * PI * 800.0 / 12000.0
            // Q 5 at 800 Hz gives about 160 Hz of bandwidth around the mixed-down tone.
            val qPost = 5.0
            val alphaPost = sin(w0Post) / (2.0 * qPost)
            val a0Post = 1.0 + alphaPost
            postB0 = (alphaPost / a0Post).toFloat()
            postA1 = (-2.0 * cos(w0Post) / a0Post).toFloat()
            postA2 = ((1.0 - alphaPost) / a0Post).toFloat()
        }

        init {
            // Per-track worker on the shared single-thread dispatcher. It ends once close() closes
            // the channel and the buffered chunks are drained, and it skips chunks while decoder
            // is null.
            scope.launch(onnxDispatcher) {
                for (ch in audioChannel) {
                    try {
                        decoder?.feedAudio3200(ch)
                    } catch (e: Throwable) {
                        Log.w("CW_SKIMMER", "Erreur ONNX track ${peakHz}: ${e.message}")
                    }
                }
            }
        }

        fun processSample12k(raw: Float): Float {
            val yPre = preB0 * (raw - preX2) - preA1 * preY1 - preA2 * preY2
            preX2 = preX1; preX1 = raw
            preY2 = preY1; preY1 = yPre

            // Multiplying by 2cos shifts the tone to both peakHz-(peakHz-800) = 800 Hz and
            // 2*peakHz-800. For example, a 1200 Hz tone yields 800 and 1600 Hz, and the post
            // filter keeps only the 800 Hz part.
            val mixed = yPre * (2.0f * cos(phase).toFloat())
            phase += omega
            // Keeps the phase within ±2π so that precision does not degrade as it keeps
            // accumulating.
            if (phase > 2.0 * PI) phase -= 2.0 * PI
            else if (phase < -2.0 * PI) phase += 2.0 * PI

            val yPost = postB0 * (mixed - postX2) - postA1 * postY1 - postA2 * postY2
            postX2 = postX1; postX1 = mixed
            postY2 = postY1; postY1 = yPost

            // Fixed output gain applied after both band-pass stages.
            return 2.2f * yPost
        }

        // Returns the track to its initial levels and filter state without changing its frequency;
        // the resample phase and the last sample are left as they are.
        fun reset() {
            decoder?.reset()
            speedEstimator.reset()
            currentDbm = -125.0f
            peakDbm = -125.0f
            snrDb = 0f
            chunkPos = 0
            isToneActive = false
            toneStopMs = 0L
            lastAiTriggeredText = ""
            preX1 = 0f; preX2 = 0f; preY1 = 0f; preY2 = 0f
            postX1 = 0f; postX2 = 0f; postY1 = 0f; postY2 = 0f
        }

        fun close() {
            // Closing the channel ends the worker loop; reset then clears the decoder and filter
            // state.
            audioChannel.close()
            reset()
        }
    }

    private data class RawPeak(val hz: Int, val dbm: Float)

    /**
     * Skimmer path. It finds up to four separated spectral peaks and matches each to an existing
     * track within 180 Hz or creates a new track. It then drops duplicate and stale tracks, and
     * feeds each remaining active or recently active track's filtered, mixed-down audio to its
     * decoder.
     */
    private fun processSkimmerAudio(pcm: ShortArray, now: Long, apiKey: String) {
        /**
         * 250 Hz maps to bin 21, and the scan below starts 3 bins later so that b-3 stays inside
         * this range.
         */
        val minBinSkimmer = (250f / BIN_HZ).toInt().coerceAtLeast(2)
        val maxSkimmerHz = skimmerMaxHz.value.toFloat().coerceIn(1000f, 6000f)
        val maxBinSkimmer = (maxSkimmerHz / BIN_HZ).toInt().coerceAtMost(powerSpectrum.size - 2)

        val killThreshold = measuredNoiseDbm.value + gateSnrTargetDb.value

        val rawCandidates = mutableListOf<RawPeak>()

        for (b in minBinSkimmer + 3..maxBinSkimmer - 3) {
            val p = smoothedSpectrum[b]
            // A peak must be 2 dB above the gate threshold and 3 dB above the bins 3 places away
            // on each side, which is about 35 Hz at 11.72 Hz per bin.
            if (p >= killThreshold + 2.0f && p > smoothedSpectrum[b - 3] + 3.0f && p > smoothedSpectrum[b + 3] + 3.0f) {
                val hz = (b * BIN_HZ).roundToInt()
                rawCandidates.add(RawPeak(hz, p))
            }
        }

        val sortedCandidates = rawCandidates.sortedByDescending { it.dbm }
        val filteredPeaks = mutableListOf<RawPeak>()

        /**
         * Greedy selection, strongest first. A candidate within 180 Hz of an already kept peak is
         * skipped, and selection stops after four.
         */
        for (cand in sortedCandidates) {
            val isTooClose = filteredPeaks.any { abs(it.hz - cand.hz) < CHANNEL_EXCLUSION_HZ }
            if (!isTooClose) {
                filteredPeaks.add(cand)
                if (filteredPeaks.size >= MAX_SKIMMER_TRACKS) break
            }
        }

        for (peak in filteredPeaks) {
            val matchingExistingKey = skimmerTracks.keys.find { abs(it - peak.hz) < CHANNEL_EXCLUSION_HZ }
            val targetKey = matchingExistingKey ?: peak.hz

            // A new track is created only when there is room. If all four tracks are gated on, the
            // peak is ignored for this block.
            if (matchingExistingKey == null && skimmerTracks.size >= MAX_SKIMMER_TRACKS) {
                // Evict the silent track that has been quiet the longest.
                val silent = skimmerTracks.entries
                    .filter { !it.value.isToneActive }
                    .minByOrNull { it.value.lastActiveMs }

                if (silent != null) {
                    val id = silent.key
                    skimmerTracks.remove(id)?.close()
                    finalizedTexts.remove(id)
                    translatedTexts.remove(id)
                    qsoMemories.remove(id)
                    lastReportedCalls.remove(id)
                } else {
                    continue
                }
            }

            // A new track takes the narrow decoder, or the wide decoder if the narrow one cannot
            // be created.
            val track = skimmerTracks.getOrPut(targetKey) {
                SkimmerTrack(targetKey, skimmerScope, onnxDispatcher).apply {
                    decoder = DeepCwOnnxManager.createNarrowDecoder() ?: DeepCwOnnxManager.createWideDecoder()
                }
            }

            // The level is read from the unsmoothed copy at the track's own key, not at the peak's
            // current frequency.
            val b = (targetKey / BIN_HZ).toInt().coerceIn(minBinSkimmer, maxBinSkimmer)
            track.currentDbm = powerSpectrum[b]
            if (track.currentDbm > track.peakDbm) track.peakDbm = track.currentDbm
            track.snrDb = (track.currentDbm - measuredNoiseDbm.value).coerceAtLeast(0f)

            track.isToneActive = track.currentDbm >= killThreshold
            if (track.isToneActive) track.lastActiveMs = now
        }

        /**
         * Strongest first, so when two tracks drift within 180 Hz of each other the weaker one is
         * removed.
         */
        val trackList = skimmerTracks.values.sortedByDescending { it.currentDbm }
        val toRemove = mutableSetOf<Int>()

        for (i in trackList.indices) {
            val tA = trackList[i]
            if (toRemove.contains(tA.peakHz)) continue
            for (j in i + 1 until trackList.size) {
                val tB = trackList[j]
                if (abs(tA.peakHz - tB.peakHz) < CHANNEL_EXCLUSION_HZ) {
                    toRemove.add(tB.peakHz)
                }
            }
        }

        for (tr in trackList) {
            // A track is dropped after 20 s without a gated tone, provided its SNR is also below 4
            // dB.
            if (!tr.isToneActive && (now - tr.lastActiveMs) > TRACK_STALE_TIMEOUT_MS && tr.snrDb < 4.0f) {
                toRemove.add(tr.peakHz)
            }
        }

        for (key in toRemove) {
            skimmerTracks.remove(key)?.close()
            finalizedTexts.remove(key)
            translatedTexts.remove(key)
            qsoMemories.remove(key)
            lastReportedCalls.remove(key)
        }

        /**
         * One scratch buffer is reused for every track and overwritten by each one.
         */
        val filtered12k = FloatArray(pcm.size)

        for (track in skimmerTracks.values) {
            val b = (track.peakHz / BIN_HZ).toInt().coerceIn(minBinSkimmer, maxBinSkimmer)
            track.currentDbm = powerSpectrum[b]
            track.snrDb = (track.currentDbm - measuredNoiseDbm.value).coerceAtLeast(0f)

            val wasActive = track.isToneActive
            track.isToneActive = track.currentDbm >= killThreshold
            if (track.isToneActive) track.lastActiveMs = now
            track.speedEstimator.onEnvelopeState(track.isToneActive, now)

            if (wasActive && !track.isToneActive) {
                track.toneStopMs = now
            }

            val liveText = track.decoder?.fullLiveText?.trim() ?: ""
            // Same silence rule as the mono path: 1.8 s after a falling edge, with at least 5
            // characters of new text.
            if (!track.isToneActive && track.toneStopMs > 0L && (now - track.toneStopMs) >= AUTO_AI_SILENCE_DELAY_MS) {
                if (liveText.length >= 5 && liveText != track.lastAiTriggeredText) {
                    track.lastAiTriggeredText = liveText
                    track.toneStopMs = 0L

                    if (isAutoAiActive.value && apiKey.startsWith("gsk_")) {
                        finalizeStationWithGroq(track.peakHz, liveText, apiKey)
                    } else if (isNeophyteTranslationEnabled.value) {
                        triggerBackgroundLocalTranslation(track.peakHz, liveText, apiKey)
                    }
                }
            }

            // Audio keeps flowing for 3.5 s after the last gated tone so the decoder can finish
            // the last characters; past that, the partly filled chunk is discarded.
            val shouldFeedAi = track.isToneActive || (now - track.lastActiveMs <= ONNX_IDLE_HOLD_MS)
            if (!shouldFeedAi) {
                track.chunkPos = 0
                continue
            }

            for (i in pcm.indices) {
                filtered12k[i] = track.processSample12k(pcm[i] / 32768.0f)
            }

            val ratio = 12000.0 / TARGET_RATE
            var p = track.resamplePhase

            // Same resampling as the mono path, with the fractional phase and the boundary sample
            // stored per track.
            while (p < filtered12k.size) {
                val i0 = p.toInt()
                val frac = (p - i0).toFloat()
                val s0 = if (i0 == 0) track.lastSample12k else filtered12k[i0 - 1]
                val s1 = filtered12k[i0]
                val s = s0 + (s1 - s0) * frac

                track.chunk3200[track.chunkPos++] = s

                if (track.chunkPos >= track.chunk3200.size) {
                    val out = track.chunk3200.copyOf()
                    track.chunkPos = 0
                    track.audioChannel.trySend(out)
                }
                p += ratio
            }
            track.resamplePhase = p - filtered12k.size
            track.lastSample12k = filtered12k.last()
        }
    }

    /**
     * Iterative radix-2 forward FFT computed in place. It reorders the data by bit reversal, then
     * runs butterfly passes of size 2, 4 … n; n must be a power of two.
     */
    private fun computeInPlaceFft(real: FloatArray, imag: FloatArray, n: Int) {
        var j = 0
        for (i in 0 until n - 1) {
            if (i < j) {
                val tempR = real[i]; val tempI = imag[i]
                real[i] = real[j]; imag[i] = imag[j]
                real[j] = tempR; imag[j] = tempI
            }
            var k = n shr 1
            // Reverse-carry increment that advances j through the bit-reversed order of i.
            // Swapping only when i < j exchanges each pair once.
            while (k <= j) {
                j -= k
                k = k shr 1
            }
            j += k
        }

        var len = 2
        while (len <= n) {
            val halfLen = len shr 1
            val theta = (-2.0 * PI / len).toFloat()
            val wlenR = cos(theta)
            val wlenI = sin(theta)

            var startIdx = 0
            while (startIdx < n) {
                var wR = 1.0f
                var wI = 0.0f
                for (k in 0 until halfLen) {
                    val u_idx = startIdx + k
                    val v_idx = startIdx + k + halfLen

                    val uR = real[u_idx]; val uI = imag[u_idx]
                    val vR = real[v_idx] * wR - imag[v_idx] * wI
                    val vI = real[v_idx] * wI + imag[v_idx] * wR

                    real[u_idx] = uR + vR; imag[u_idx] = uI + vI
                    real[v_idx] = uR - vR; imag[v_idx] = uI - vI

                    // The twiddle factor is advanced by complex multiplication rather than by
                    // calling cos and sin each time, so float rounding builds up along each pass.
                    val nextWR = wR * wlenR - wI * wlenI
                    val nextWI = wR * wlenI + wI * wlenR
                    wR = nextWR; wI = nextWI
                }
                startIdx += len
            }
            len = len shl 1
        }
    }

    companion object {
        /**
         * 1024 samples at 12 kHz is about 85 ms per frame. A hop of 256 samples gives a new frame
         * every 21.3 ms.
         */
        private const val FFT_SIZE = 1024
        private const val HOP_SIZE = 256
        private const val SAMPLE_RATE = 12000
        /**
         * 12000/1024 = 11.71875 Hz per bin.
         */
        private const val BIN_HZ = SAMPLE_RATE.toFloat() / FFT_SIZE
        private const val TARGET_RATE = 3200
        private const val MAX_SKIMMER_TRACKS = 4
        private const val CHANNEL_EXCLUSION_HZ = 180
        private const val ONNX_IDLE_HOLD_MS = 3500L
        private const val TRACK_STALE_TIMEOUT_MS = 20000L
        private const val AUTO_AI_SILENCE_DELAY_MS = 1800L
    }

    /**
     * Publishes the current stations and sends each station to PskReporterEngine whenever its
     * callsign changes. The callsign comes from QSO memory first, then from the finalized text,
     * then from the raw text.
     */
    internal fun emitStations() {
        if (!isMultiMode.value) {
            val text = monoOnnxDecoder?.fullLiveText ?: ""
            val finalized = finalizedTexts[800] ?: ""
            val translated = translatedTexts[800] ?: ""
            val memory = qsoMemories[800]

            val detectedFromFinalized = CwHamTextNormalizer.extractBestCallsign(finalized)
            val detectedFromRaw = CwHamTextNormalizer.extractBestCallsign(text)
            val preferred = if (detectedFromFinalized.isNotEmpty()) detectedFromFinalized else detectedFromRaw
            val callerId = memory?.callsign.takeIf { !it.isNullOrEmpty() } ?: preferred
            // A detected callsign is written back only when a memory already exists and has no
            // callsign; this call never creates a memory.
            if (callerId.isNotEmpty() && memory != null && memory.callsign.isNullOrEmpty()) {
                memory.callsign = callerId
            }

            // Mono station fixed at id 800. RF frequency is dial plus audio offset, so 7025.0 kHz
            // with 800 Hz gives 7025.8 kHz. SNR is peak minus the local floor, clamped to 0..60.
            val st = SkimmerStation(
                id = 800,
                audioHz = tunedStationHz.value,
                rfFreqKhz = lastDialKhz + (tunedStationHz.value / 1000.0),
                wpm = monoSpeedEstimator.currentWpm,
                snrDb = (monoPeakDbm - monoNoiseDbm).roundToInt().coerceIn(0, 60),
                signalDbm = monoPeakDbm.roundToInt(),
                text = text,
                finalizedText = finalized,
                translatedText = translated,
                callsign = callerId,
                rst = "599",
                countryFlag = CallsignResolver.resolveFlag(callerId),
                status = if (text.contains("CQ")) QsoStatus.CQ else QsoStatus.IDLE,
                isTuned = true,
                isGateOpen = isMonoToneActive
            )

            // Reports only when the callsign differs from the last one reported for this id.
            if (callerId.isNotEmpty() && lastReportedCalls[800] != callerId) {
                lastReportedCalls[800] = callerId
                PskReporterEngine.ingestLocalCwDecode(st)
            }
            activeStations.value = listOf(st)
        } else {
            // One entry per track, built the same way as the mono station. A track counts as tuned
            // when it lies within 30 Hz of tunedStationHz, and the list is ordered by RF
            // frequency.
            val stations = skimmerTracks.values.map { tr ->
                val raw = tr.decoder?.fullLiveText ?: ""
                val fin = finalizedTexts[tr.peakHz] ?: ""
                val tr_text = translatedTexts[tr.peakHz] ?: ""
                val memory = qsoMemories[tr.peakHz]

                val detectedFin = CwHamTextNormalizer.extractBestCallsign(fin)
                val detectedRaw = CwHamTextNormalizer.extractBestCallsign(raw)
                val preferred = if (detectedFin.isNotEmpty()) detectedFin else detectedRaw
                val callerId = memory?.callsign.takeIf { !it.isNullOrEmpty() } ?: preferred
                if (callerId.isNotEmpty() && memory != null && memory.callsign.isNullOrEmpty()) {
                    memory.callsign = callerId
                }

                val st = SkimmerStation(
                    id = tr.peakHz,
                    audioHz = tr.peakHz,
                    rfFreqKhz = lastDialKhz + (tr.peakHz / 1000.0),
                    wpm = tr.speedEstimator.currentWpm,
                    snrDb = tr.snrDb.roundToInt().coerceIn(0, 60),
                    signalDbm = tr.currentDbm.roundToInt(),
                    text = raw,
                    finalizedText = fin,
                    translatedText = tr_text,
                    callsign = callerId,
                    rst = "599",
                    countryFlag = CallsignResolver.resolveFlag(callerId),
                    status = if (raw.contains("CQ")) QsoStatus.CQ else QsoStatus.IDLE,
                    isTuned = abs(tr.peakHz - tunedStationHz.value) < 30,
                    isGateOpen = tr.isToneActive
                )

                if (callerId.isNotEmpty() && lastReportedCalls[tr.peakHz] != callerId) {
                    lastReportedCalls[tr.peakHz] = callerId
                    PskReporterEngine.ingestLocalCwDecode(st)
                }
                st
            }.sortedBy { it.rfFreqKhz }

            activeStations.value = stations
        }
    }
}
