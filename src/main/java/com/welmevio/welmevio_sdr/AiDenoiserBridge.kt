/*
 * Reduces noise in 16-bit mono PCM buffers in place, assuming 12 kHz audio, and keeps filter
 * memory between calls so consecutive buffers form one continuous stream. processMasterSourceDsp
 * picks one path per buffer. CW mode uses either a narrow peak filter at the tone pitch or a
 * wideband adaptive line enhancer. Digital mode uses an impulse clipper followed by the same
 * adaptive line enhancer. Voice goes through native RNNoise, whose output is mixed with the raw
 * signal delayed by one frame, or through a two-pole low-pass with adaptive gain when native code
 * is unavailable or has thrown. Call reset when the stream is discontinuous, and call release to
 * free the native instance.
 */
package com.welmevio.welmevio_sdr

import android.util.Log
import kotlin.math.cos
import kotlin.math.sin

/**
 * AiDenoiserBridge - Débruitage audio (RNNoise natif, modes CW et numériques).
 * Mix Wet/Dry "Sample-Accurate" : le signal brut est retardé d'une trame (Delay Line)
 * pour s'aligner sur la sortie de RNNoise.
 */
class AiDenoiserBridge {

    /**
     * The library load runs once, when the class is first used, and its outcome is exposed
     * read-only to the rest of the app.
     */
    companion object {
        private const val TAG = "AiDenoiser"
        /**
         * One native call consumes exactly 120 samples, which is 10 ms at 12 kHz.
         */
        private const val FRAME_12K = 120
        /**
         * Only the CW peak filter reads this; the bandpass coefficient code uses its own literal
         * 12000.
         */
        private const val SAMPLE_RATE = 12000f

        // Délai initial de la FIFO de sortie (360 échantillons, soit 30 ms à 12 kHz)
        private const val INITIAL_DELAY = 360

        var isNativeRnNoiseLoaded = false
            private set

        init {
            try {
                // A missing or incompatible .so throws UnsatisfiedLinkError. Catching Throwable
                // keeps the class usable and routes voice processing to the spectral fallback.
                System.loadLibrary("welmevio_rnnoise")
                isNativeRnNoiseLoaded = true
                Log.i(TAG, "✅ [RNNOISE NATIVE] libwelmevio_rnnoise.so chargée avec succès")
            } catch (t: Throwable) {
                isNativeRnNoiseLoaded = false
                Log.w(TAG, "⚠️ [RNNOISE NATIVE] Non disponible: ${t.message}")
            }
        }
    }

    // ================================================================
    // NATIVE JNI (RNNoise)
    // ================================================================
    private var nativePtr: Long = 0L

    /**
     * A returned handle of 0 is treated everywhere as "no native instance".
     */
    private external fun nativeCreate(): Long
    private external fun nativeDestroy(ptr: Long)
    /**
     * The code reads the denoised result back from the same array after this call, so the native
     * side must write its output in place.
     */
    private external fun nativeProcessFrame120(ptr: Long, pcm120: ShortArray)

    // ================================================================
    // 🚀 BUFFERS DE SYNCHRONISATION (Wet/Dry Delay Aligner)
    // ================================================================
    private val inFifo = ShortArray(4096)
    /**
     * Count of raw samples waiting to form a full frame; after each processInPlace call it is
     * below 120.
     */
    private var inFifoCount = 0

    /**
     * Holds processed samples not yet handed back to the caller, including the initial block of
     * silence added on the first call.
     */
    private val outFifo = ShortArray(8192)
    private var outFifoCount = 0

    /**
     * Scratch frame passed to native code and then overwritten with the wet/dry mix.
     */
    private val frame120 = ShortArray(120)

    // 🎛️ ALIGNEUR D'ÉCHANTILLONS (Ring Buffer du signal brut sec)
    private val currentRawFrame120 = ShortArray(120)
    /**
     * Each frame is mixed with the raw samples of the previous frame, so the dry part lags the raw
     * input by 120 samples.
     */
    private val dryHistory120 = ShortArray(120) // Conserve les 10ms du signal brut pour les coller à la décision de l'IA
    /**
     * False until the first native-path call fills the output FIFO with INITIAL_DELAY zeros.
     */
    private var isPrimed = false

    // ================================================================
    // ÉTATS DES FILTRES EN TEMPS RÉEL (SPECTRAL ET CW)
    // ================================================================
    private var noiseFloorEnv = 180f
    /**
     * Envelopes used only by the spectral fallback. The noise floor follows quiet frames and the
     * signal envelope follows loud ones, and their ratio sets the gain.
     */
    private var signalEnv = 450f

    /**
     * States of the two cascaded one-pole low-pass stages in the spectral fallback.
     */
    private var lpState1 = 0f
    private var lpState2 = 0f
    /**
     * Gain applied by the fallback; it moves slowly toward each frame's target so gain steps do
     * not click.
     */
    private var smoothedGain = 1.0f

    // Bloc CW normal (biquads)
    private var bq1Z1 = 0f
    /**
     * Transposed direct form II memories of the two identical CW peak-filter stages.
     */
    private var bq1Z2 = 0f
    private var bq2Z1 = 0f
    private var bq2Z2 = 0f

    // Bloc LMS Wideband (avec extraction de la tonalité pure Delay)
    private val aleTaps = 24
    /**
     * The predictor only sees samples at least 4 steps old. Periodic tones stay predictable across
     * that gap, while broadband noise is largely uncorrelated.
     */
    private val aleDelay = 4
    /**
     * Circular buffer of 28 past samples, so 24 taps plus the 4-sample gap fit exactly.
     */
    private val aleHistory = FloatArray(aleTaps + aleDelay)
    private val aleWeights = FloatArray(aleTaps)
    private var aleHistIdx = 0
    /**
     * Smoothed tap-window energy used to normalise the LMS step size.
     */
    private var alePowerEst = 1000.0f

    /**
     * If the native instance cannot be created, nativePtr stays 0 and processInPlace uses the
     * spectral fallback.
     */
    init {
        if (isNativeRnNoiseLoaded) {
            try {
                nativePtr = nativeCreate()
            } catch (_: Throwable) {
                nativePtr = 0L
            }
        }
        reset()
    }

    /**
     * Resets the DSP state held in this class. It keeps the cached bandpass coefficients, the
     * nativeCrashed flag and the native instance, so RNNoise's internal state is not touched.
     */
    fun reset() {
        inFifoCount = 0
        outFifoCount = 0
        isPrimed = false
        // Clearing these avoids mixing stale audio into the first frame after priming.
        dryHistory120.fill(0)
        currentRawFrame120.fill(0)
        noiseFloorEnv = 180f
        signalEnv = 450f
        lpState1 = 0f
        lpState2 = 0f
        smoothedGain = 1.0f
        bq1Z1 = 0f; bq1Z2 = 0f; bq2Z1 = 0f; bq2Z2 = 0f
        aleHistory.fill(0f)
        aleWeights.fill(0f)
        aleHistIdx = 0
        alePowerEst = 1000.0f
        hpX1 = 0f; hpX2 = 0f; hpY1 = 0f; hpY2 = 0f
        lpX1 = 0f; lpX2 = 0f; lpY1 = 0f; lpY2 = 0f
        // Back to the starting level of the digital-mode amplitude envelope.
        digiRmsEnv = 1200.0f
    }

    // ================================================================
    // 🎛️ BANDPASS IIR BIQUAD OPTIMISÉ GC-FREE
    // ================================================================
    private var hpX1 = 0f; private var hpX2 = 0f; private var hpY1 = 0f; private var hpY2 = 0f
    private var lpX1 = 0f; private var lpX2 = 0f; private var lpY1 = 0f; private var lpY2 = 0f
    /**
     * -1 never matches a clamped cutoff, so the first call always computes coefficients.
     */
    private var lastLowCutHz = -1; private var lastHighCutHz = -1
    private var hpB0 = 1f; private var hpB1 = 0f; private var hpB2 = 0f; private var hpA1 = 0f; private var hpA2 = 0f
    private var lpB0 = 1f; private var lpB1 = 0f; private var lpB2 = 0f; private var lpA1 = 0f; private var lpA2 = 0f

    /**
     * Standalone high-pass plus low-pass biquad pair, separate from the router. Coefficients are
     * recomputed only when the clamped cutoffs change, and filter memory carries over between
     * calls.
     */
    fun applyBandpassFilterInPlace(pcm: ShortArray, lowCutHz: Int, highCutHz: Int) {
        if (pcm.isEmpty()) return
        // Cutoffs are clamped and forced at least 80 Hz apart. For example, 10 and 50 become 20
        // and 100.
        val lo = lowCutHz.coerceIn(20, 4500); val hi = highCutHz.coerceIn(lo + 80, 5800)

        if (lo != lastLowCutHz || hi != lastHighCutHz) {
            // A Q of 0.7071 gives a Butterworth response; d is the 12 kHz sample rate.
            lastLowCutHz = lo; lastHighCutHz = hi; val q = 0.7071068f; val d = 12000f
            val w0Hp = (2f * Math.PI * lo / d).toFloat(); val cosHp = Math.cos(w0Hp.toDouble()).toFloat(); val sinHp = Math.sin(w0Hp.toDouble()).toFloat()
            val alphaHp = sinHp / (2f * q); val a0Hp = 1f + alphaHp
            hpB0 = ((1f + cosHp) / 2f) / a0Hp; hpB1 = -(1f + cosHp) / a0Hp; hpB2 = ((1f + cosHp) / 2f) / a0Hp
            hpA1 = (-2f * cosHp) / a0Hp; hpA2 = (1f - alphaHp) / a0Hp; val w0Lp = (2f * Math.PI * hi / d).toFloat()
            val cosLp = Math.cos(w0Lp.toDouble()).toFloat(); val sinLp = Math.sin(w0Lp.toDouble()).toFloat(); val alphaLp = sinLp / (2f * q)
            val a0Lp = 1f + alphaLp; lpB0 = ((1f - cosLp) / 2f) / a0Lp; lpB1 = (1f - cosLp) / a0Lp; lpB2 = ((1f - cosLp) / 2f) / a0Lp
            lpA1 = (-2f * cosLp) / a0Lp; lpA2 = (1f - alphaLp) / a0Lp
        }

        // Low cuts of 20 to 39 Hz skip the high-pass and high cuts above 5500 Hz skip the
        // low-pass. For example, 20/5800 leaves the signal unfiltered apart from truncation and
        // clamping.
        val applyHp = lo >= 40; val applyLp = hi <= 5500; val length = pcm.size

        for (i in 0 until length) {
            var x = pcm[i].toFloat()
            if (applyHp) {
                // Direct form I: two past inputs and two past outputs are kept for each stage.
                val yHp = (hpB0 * x) + (hpB1 * hpX1) + (hpB2 * hpX2) - (hpA1 * hpY1) - (hpA2 * hpY2)
                hpX2 = hpX1; hpX1 = x; hpY2 = hpY1; hpY1 = yHp; x = yHp
            }
            if (applyLp) {
                val yLp = (lpB0 * x) + (lpB1 * lpX1) + (lpB2 * lpX2) - (lpA1 * lpY1) - (lpA2 * lpY2)
                lpX2 = lpX1; lpX1 = x; lpY2 = lpY1; lpY1 = yLp; x = yLp
            }
            // Truncates toward zero and clamps symmetrically to ±32767.
            pcm[i] = x.toInt().coerceIn(-32767, 32767).toShort()
        }
    }

    // ================================================================
    // 🧬 ROUTEUR DE L'ARCHITECTURE AUDIO DSP MASTER
    // ================================================================
    fun processMasterSourceDsp(
        pcm: ShortArray, dnrLevel: Int, isCwMode: Boolean, isCwMulti: Boolean, isDigitalMode: Boolean, cwPitchHz: Float = 800f
    ) {
        // A level of 0 or less, or an empty buffer, leaves the audio untouched.
        if (dnrLevel <= 0 || pcm.isEmpty()) return
        // If CW and digital flags are both set, CW wins.
        if (isCwMode) {
            processCwInPlace(pcm, dnrLevel, isCwMulti, cwPitchHz)
        } else if (isDigitalMode) {
            applyDigitalModeQrnAndCoherenceFilter(pcm, dnrLevel)
        } else {
            processInPlace(pcm, dnrLevel)
        }
    }

    // ================================================================
    // 🎙️ MOTEUR RNNOISE (MIX WET/DRY ALIGNÉ)
    // ================================================================
    fun processInPlace(pcm: ShortArray, level: Int) {
        if (level <= 0 || pcm.isEmpty()) return

        // Once native processing has thrown, nativeCrashed stays true; reset does not clear it, so
        // later calls use the spectral fallback.
        if (isNativeRnNoiseLoaded && nativePtr != 0L && !nativeCrashed) {
            try {
                val n = pcm.size
                // Starting with 360 silent samples in the output FIFO lets each call return a full
                // buffer while input accumulates into 120-sample frames. This adds 30 ms of fixed
                // latency.
                if (!isPrimed) {
                    isPrimed = true
                    outFifoCount = INITIAL_DELAY
                    outFifo.fill(0, 0, INITIAL_DELAY)
                    dryHistory120.fill(0)
                }

                // If the incoming buffer would overflow, only the newest samples are kept. A
                // buffer larger than 4096 samples makes the copy below throw, which lands in the
                // catch block.
                if (inFifoCount + n > inFifo.size) {
                    val keep = (inFifo.size - n).coerceAtLeast(0)
                    System.arraycopy(inFifo, inFifoCount - keep, inFifo, 0, keep)
                    inFifoCount = keep
                }
                System.arraycopy(pcm, 0, inFifo, inFifoCount, n)
                inFifoCount += n

                // 🚀 On définit la proportion de certitude octroyée au signal nettoyé par l'IA (wet)
                // et de signal pur (dry) selon le niveau demandé
                val (wet, makeupGain) = when (level) {
                    1 -> Pair(0.30f, 1.15f)   // Très doux : 30% IA / 70% Micro brut
                    2 -> Pair(0.70f, 1.30f)   // Equilibré : 70% IA / 30% Micro brut
                    else -> Pair(0.93f, 1.48f) // Maximal : 93% IA / 7% Micro brut
                }
                val dry = 1.0f - wet

                var readIdx = 0
                // Consumes every complete frame; a partial frame stays for the next call.
                while (inFifoCount - readIdx >= FRAME_12K) {
                    System.arraycopy(inFifo, readIdx, frame120, 0, FRAME_12K)
                    readIdx += FRAME_12K

                    // On conserve les échantillons bruts précis sous le capot !
                    System.arraycopy(frame120, 0, currentRawFrame120, 0, FRAME_12K)

                    // Envoie source native C++ de RNNoise
                    nativeProcessFrame120(nativePtr, frame120)

                    // ECHANTILLONNAGE SYMÈTRIQUE (SAMPLE-ACCURATE SYNCHRONIZATION)
                    for (k in 0 until FRAME_12K) {
                        val cleanSample = frame120[k].toFloat()
                        val alignedDrySample = dryHistory120[k].toFloat() // On retrouve le micro d'il y a 10ms !

                        // Worked example at level 2: clean 1000 and dry 2000 give 2000·0.3 +
                        // 1000·0.7 = 1300, and 1300·1.3 = 1690.
                        val mixed = (alignedDrySample * dry) + (cleanSample * wet)
                        frame120[k] = (mixed * makeupGain).toInt().coerceIn(-32768, 32767).toShort()
                    }

                    // Mise à jour de l'historique Dry pour la trame suivante
                    System.arraycopy(currentRawFrame120, 0, dryHistory120, 0, FRAME_12K)

                    // When the output FIFO is full, the processed frame is discarded.
                    if (outFifoCount + FRAME_12K <= outFifo.size) {
                        System.arraycopy(frame120, 0, outFifo, outFifoCount, FRAME_12K)
                        outFifoCount += FRAME_12K
                    }
                }

                // Moves the unconsumed tail (fewer than 120 samples) to the front of the input
                // FIFO.
                if (readIdx > 0) {
                    val rem = inFifoCount - readIdx
                    if (rem > 0) System.arraycopy(inFifo, readIdx, inFifo, 0, rem)
                    inFifoCount = rem
                }

                // Returns exactly n samples when enough are queued, and shifts the remainder
                // forward.
                if (outFifoCount >= n) {
                    System.arraycopy(outFifo, 0, pcm, 0, n)
                    val remOut = outFifoCount - n
                    if (remOut > 0) System.arraycopy(outFifo, n, outFifo, 0, remOut)
                    outFifoCount = remOut
                } else {
                    // On underrun, the queued samples fill the front of pcm. The rest keeps the
                    // caller's raw input scaled by 0.8.
                    val avail = outFifoCount
                    if (avail > 0) {
                        System.arraycopy(outFifo, 0, pcm, 0, avail)
                        outFifoCount = 0
                    }
                    for (k in avail until n) {
                        pcm[k] = (pcm[k] * 0.8f).toInt().toShort()
                    }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Erreur RNNoise: ${t.message}")
                // This switches the instance to the fallback for the rest of its life, and the
                // same buffer is then processed by the fallback.
                nativeCrashed = true
                applySpectralDenoise(pcm, level)
            }
        } else {
            applySpectralDenoise(pcm, level)
        }
    }
    /**
     * Set only in the catch block of processInPlace.
     */
    private var nativeCrashed = false

    // ================================================================
    // 🛰️ MODE JS8 / FT8 : ÉCRÊTEUR QRN + FILTRE ALE DISCRET (Extraction Comblée)
    // ================================================================
    private var digiRmsEnv = 1200f

    /**
     * Per sample, spikes above a multiple of the running average magnitude are clipped. Then a
     * normalised LMS predictor estimates the sample from delayed history, and the prediction is
     * blended with the clipped input.
     */
    private fun applyDigitalModeQrnAndCoherenceFilter(pcm: ShortArray, level: Int) {
        val qrnThresholdMult = when (level) {
            1 -> 3.2f
            2 -> 2.5f
            else -> 2.0f
        }

        val aleWet = when (level) {
            1 -> 0.25f
            2 -> 0.45f
            else -> 0.65f
        }
        val mu = 0.025f
        val leakage = 0.9995f

        val bufLen = aleHistory.size
        val length = pcm.size

        for (i in 0 until length) {
            var x = pcm[i].toFloat()
            val absX = Math.abs(x)

            // Smoothing at 0.005 per sample follows the average magnitude over a few hundred
            // samples. Example: an envelope of 1200 at level 2 allows 3000, so a 5000 spike
            // becomes 3000.
            digiRmsEnv = ((digiRmsEnv * 0.995f) + (absX * 0.005f)).coerceIn(100f, 16000f)
            val maxAllowed = digiRmsEnv * qrnThresholdMult

            if (absX > maxAllowed) {
                x = if (x > 0f) maxAllowed else -maxAllowed
            }

            var yHat = 0f
            // Starting at 50 keeps the power estimate above zero with empty history.
            var tapPower = 50f

            for (k in 0 until aleTaps) {
                // Adding 2·bufLen keeps the modulo non-negative. With index 0 and k = 23, 0 − 4 −
                // 23 = −27, then +56 = 29, and 29 % 28 = 1.
                val delayedIdx = (aleHistIdx - aleDelay - k + bufLen * 2) % bufLen
                val u = aleHistory[delayedIdx]
                yHat += aleWeights[k] * u
                tapPower += u * u
            }

            val err = x - yHat
            alePowerEst = (alePowerEst * 0.96f) + (0.04f * tapPower)
            // Normalised step: with a power estimate of 1000 it is 0.025/11000 ≈ 2.3e-6. The
            // +10000 term limits the step when the signal is quiet.
            val normStep = mu / (alePowerEst + 10000f)

            for (k in 0 until aleTaps) {
                val delayedIdx = (aleHistIdx - aleDelay - k + bufLen * 2) % bufLen
                val u = aleHistory[delayedIdx]
                // Leakage makes weights decay toward zero when no tone keeps reinforcing them.
                aleWeights[k] = (aleWeights[k] * leakage) + (normStep * err * u)
            }

            // The clipped sample enters history only after prediction, so it never predicts
            // itself.
            aleHistory[aleHistIdx] = x
            aleHistIdx = (aleHistIdx + 1) % bufLen

            // The dry part uses the clipped sample, so spike clipping survives at every level.
            val out = (yHat * aleWet) + ((1f - aleWet) * x)
            pcm[i] = out.toInt().coerceIn(-32767, 32767).toShort()
        }
    }

    // ================================================================
    // 🟢 MOTEURS IN-PLACE SAMPLE-BY-SAMPLE (CW)
    // ================================================================
    fun processCwInPlace(pcm: ShortArray, level: Int, isMultiMode: Boolean = false, pitchHz: Float = 800f) {
        // The multi flag selects the wideband adaptive enhancer, which can follow several tones;
        // otherwise a narrow filter at pitchHz is used.
        if (level <= 0 || pcm.isEmpty()) return
        if (isMultiMode) {
            applyCwWidebandAleDenoise(pcm, level)
        } else {
            applyCwApf800Denoise(pcm, level, pitchHz)
        }
    }

    /**
     * Constant-peak bandpass biquad at pitchHz, with coefficients recomputed each call. Levels 2
     * and up run a second identical stage in cascade. Example: 800 Hz at level 2 gives w0 ≈ 0.419
     * rad and about 94 Hz bandwidth per stage.
     */
    private fun applyCwApf800Denoise(pcm: ShortArray, level: Int, pitchHz: Float) {
        val qFactor = when (level) { 1 -> 4.0f; 2 -> 8.5f; else -> 16.0f }
        val makeupGain = when (level) { 1 -> 1.15f; 2 -> 1.30f; else -> 1.50f }

        val w0 = (pitchHz * 2.0 * Math.PI / SAMPLE_RATE).toFloat()
        val cosW0 = cos(w0); val sinW0 = sin(w0); val alpha = sinW0 / (2.0f * qFactor)
        // For this bandpass form b1 is 0 and b2 is −b0, so only b0 is stored.
        val norm = 1.0f / (1.0f + alpha); val b0 = alpha * norm; val a1 = -2.0f * cosW0 * norm; val a2 = (1.0f - alpha) * norm

        val length = pcm.size
        for (i in 0 until length) {
            val x = pcm[i].toFloat()
            val y1 = (b0 * x) + bq1Z1
            bq1Z1 = (-a1 * y1) + bq1Z2; bq1Z2 = (-b0 * x) - (a2 * y1)

            var filtered = y1
            // At level 1 the second stage's memories are not updated, and they resume from their
            // old values if the level rises again.
            if (level >= 2) {
                val y2 = (b0 * y1) + bq2Z1
                bq2Z1 = (-a1 * y2) + bq2Z2; bq2Z2 = (-b0 * y1) - (a2 * y2)
                filtered = y2
            }
            val outSample = filtered * makeupGain
            pcm[i] = outSample.toInt().coerceIn(-32767, 32767).toShort()
        }
    }

    /**
     * Same predictor as the digital path without clipping, with a level-dependent step and a
     * smaller regulariser. It shares history, weights and power estimate with that path, so
     * adapted weights carry across mode switches until reset.
     */
    private fun applyCwWidebandAleDenoise(pcm: ShortArray, level: Int) {
        val mu = when (level) { 1 -> 0.015f; 2 -> 0.035f; else -> 0.060f }
        val wetMix = when (level) { 1 -> 0.50f; 2 -> 0.70f; else -> 0.85f }
        val leakage = 0.9995f
        val bufLen = aleHistory.size
        val length = pcm.size

        for (i in 0 until length) {
            val x = pcm[i].toFloat()
            var yHat = 0f
            var tapPower = 50f

            for (k in 0 until aleTaps) {
                val delayedIdx = (aleHistIdx - aleDelay - k + bufLen * 2) % bufLen
                val u = aleHistory[delayedIdx]
                yHat += aleWeights[k] * u
                tapPower += u * u
            }

            val err = x - yHat
            alePowerEst = (alePowerEst * 0.96f) + (0.04f * tapPower)
            val normStep = mu / (alePowerEst + 8000f)

            for (k in 0 until aleTaps) {
                val u = aleHistory[(aleHistIdx - aleDelay - k + bufLen * 2) % bufLen]
                aleWeights[k] = (aleWeights[k] * leakage) + (normStep * err * u)
            }

            aleHistory[aleHistIdx] = x; aleHistIdx = (aleHistIdx + 1) % bufLen
            // The share of the prediction rises from 50% to 85% with the level.
            val mixed = (yHat * wetMix) + ((1f - wetMix) * x)
            pcm[i] = mixed.toInt().coerceIn(-32767, 32767).toShort()
        }
    }

    // ================================================================
    // 🔵 FAILOVER SPECTRAL LPF IN-PLACE
    // ================================================================
    private fun applySpectralDenoise(pcm: ShortArray, level: Int) {
        // Computes the frame RMS, updates the envelopes, derives a target gain, then applies a
        // two-pole low-pass blended with the raw signal. Callers guarantee a non-empty buffer.
        var sumSq = 0.0
        for (s in pcm) { sumSq += (s * s).toDouble() }
        val frameRms = Math.sqrt(sumSq / pcm.size).toFloat()

        // The floor drops quickly on quieter frames (15% per frame) but rises slowly (0.4%), so
        // speech bursts barely lift it.
        noiseFloorEnv = (if (frameRms < noiseFloorEnv) { (noiseFloorEnv * 0.85f) + (frameRms * 0.15f) }
        else { (noiseFloorEnv * 0.996f) + (frameRms * 0.004f) }).coerceIn(30f, 6000f)

        // The signal envelope jumps up fast (65%), decays at 8%, and never falls below the noise
        // floor.
        signalEnv = (if (frameRms > signalEnv) { (signalEnv * 0.35f) + (frameRms * 0.65f) }
        else { (signalEnv * 0.92f) + (frameRms * 0.08f) }).coerceAtLeast(noiseFloorEnv)

        val factor = when (level) { 1 -> 1.2f; 2 -> 1.6f; else -> 2.1f }
        val floorGain = when (level) { 1 -> 0.35f; 2 -> 0.20f; else -> 0.10f }
        // Example at level 2: floor 200 and signal 800 give 200·1.6/800 = 0.4, so the target is
        // 0.6. With signal equal to the floor the ratio is 1.6, so the target clamps to 0.20.
        val snr = (noiseFloorEnv * factor) / signalEnv.coerceAtLeast(1f)
        val targetGain = (1.0f - snr).coerceIn(floorGain, 1.0f)
        val alpha = when (level) { 1 -> 0.70f; 2 -> 0.55f; else -> 0.45f }

        val length = pcm.size
        for (i in 0 until length) {
            // The gain moves 0.5% of the remaining distance per sample, which is smooth across
            // frame boundaries.
            smoothedGain += (targetGain - smoothedGain) * 0.005f
            val raw = pcm[i].toFloat()
            lpState1 += (raw - lpState1) * alpha
            lpState2 += (lpState1 - lpState2) * alpha
            // With gain 1 the output is 60% low-passed plus 40% raw, all scaled by 1.2. Lower gain
            // shifts the mix toward the low-passed signal and lowers the level.
            val mixed = (lpState2 * (1.0f - (smoothedGain * 0.4f))) + ((smoothedGain * 0.4f) * raw)
            pcm[i] = (mixed * smoothedGain * 1.2f).toInt().coerceIn(-32767, 32767).toShort()
        }
    }

    /**
     * After release nativePtr is 0, so processInPlace uses the fallback; a second call does
     * nothing.
     */
    fun release() {
        if (isNativeRnNoiseLoaded && nativePtr != 0L) {
            try { nativeDestroy(nativePtr) } catch (_: Throwable) {}
            nativePtr = 0L
        }
    }
}
