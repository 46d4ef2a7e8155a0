/*
 * Turns a growing stream of audio samples into a live text transcript by running an ONNX model
 * over sliding windows. feedAudio3200 appends samples to a buffer and, once at least
 * MIN_PENDING_SAMPLES are held, runs runStep. runStep picks the window the stitcher asks for,
 * skips near-silent windows, and builds a log-scaled spectrogram through computeSpectrogramInPlace
 * and normalizeSpectrogram. It then runs the session and hands the logits to the stitcher, whose
 * committed and pending text make up fullLiveText. The public entry points are @Synchronized, so
 * feeding and reset share one lock, and the work buffers are reused between steps.
 */
package com.welmevio.welmevio_sdr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sqrt

class DeepCwStreamDecoder(
    private val env: OrtEnvironment,
    private val session: OrtSession,
    val metadata: DeepCwMetadata
) {
    /**
     * Absolute sample index stored at audio3200[0]; totalSamples3200 counts every sample fed since
     * reset, so totalSamples3200 - baseSampleOffset is the number held in the buffer.
     */
    private var baseSampleOffset = 0
    private var totalSamples3200 = 0

    private val stitcher = DeepCwPosteriorStitcher(metadata)
    private val committedTranscript = StringBuilder()
    private var _fullLiveText = ""

    var fullLiveText: String
        get() = _fullLiveText
        private set(value) {
            _fullLiveText = value
        }

    /**
     * Starts with room for 20 seconds at metadata.sampleRate and is replaced by a larger copy in
     * feedAudio3200 when compaction cannot free enough space.
     */
    private var audio3200 = FloatArray(metadata.sampleRate * 20)

    private val fftLength = metadata.fftLength
    /**
     * Periodic Hann window: it divides by fftLength rather than fftLength - 1.
     */
    private val hannWindow = FloatArray(fftLength) { i ->
        (0.5 - 0.5 * cos(2.0 * PI * i / fftLength.toDouble())).toFloat()
    }

    private val binHz = metadata.sampleRate.toFloat() / fftLength.toFloat()
    /**
     * Only bins whose centre lies in [minFreqHz, maxFreqHz] are kept, and stopBin is exclusive.
     * For example, binHz 20 with 100 to 1000 Hz gives bins 5 through 50.
     */
    private val startBin = ceil(metadata.minFreqHz / binHz).toInt()
    private val stopBin = floor(metadata.maxFreqHz / binHz).toInt() + 1
    private val dftEngine = FastDftEngine(startBin, stopBin, fftLength)

    // Reusable work buffers
    private var paddedBuf = FloatArray(0)
    private val frameBuf = FloatArray(fftLength)
    private var specBuf = FloatArray(0)
    private var sortBuf = FloatArray(0)

    val inputName: String = session.inputNames.first()
    val outputName: String = session.outputNames.first()

    @Synchronized
    fun reset() {
        stitcher.reset()
        committedTranscript.clear()
        fullLiveText = ""
        totalSamples3200 = 0
        baseSampleOffset = 0
    }

    @Synchronized
    @Throws(OrtException::class)
    fun feedAudio3200(samples: FloatArray): Boolean {
        if (samples.isEmpty()) return false

        // Before growing the buffer, drop the samples that lie before the stitcher's context start
        // frame. For example, with base 0, 64000 held and a context start at sample 16000, the
        // first 16000 are dropped and 48000 are moved to the front.
        if (totalSamples3200 - baseSampleOffset + samples.size > audio3200.size) {
            val keepFromSample = stitcher.getContextStartFrame() * stitcher.hopLength
            val dropSamples = (keepFromSample - baseSampleOffset).coerceAtLeast(0)
            val remainingAudio = (totalSamples3200 - baseSampleOffset - dropSamples).coerceAtLeast(0)

            // Shift the retained audio to the front of the buffer
            if (remainingAudio > 0 && dropSamples > 0) {
                audio3200.copyInto(audio3200, 0, dropSamples, dropSamples + remainingAudio)
                baseSampleOffset += dropSamples
            } else if (remainingAudio == 0) {
                baseSampleOffset = totalSamples3200
            }

            if (totalSamples3200 - baseSampleOffset + samples.size > audio3200.size) {
                // Grows to the larger of double the size or what is needed plus 6400 spare. For
                // example, size 64000 with 64000 held and 320 new gives max(128000, 70720) =
                // 128000.
                audio3200 = audio3200.copyOf(
                    java.lang.Integer.max(
                        audio3200.size * 2,
                        (totalSamples3200 - baseSampleOffset) + samples.size + 6400
                    )
                )
            }
        }

        val targetIdx = totalSamples3200 - baseSampleOffset
        System.arraycopy(samples, 0, audio3200, targetIdx, samples.size)
        totalSamples3200 += samples.size

        // No inference runs until 4800 samples are buffered; after that, every non-empty feed runs
        // a step.
        if ((totalSamples3200 - baseSampleOffset) < MIN_PENDING_SAMPLES) return false

        return runStep()
    }

    @Throws(OrtException::class)
    private fun runStep(): Boolean {
        val endSample = totalSamples3200
        val startFrame = stitcher.getWindowStartFrame(endSample)
        // The stitcher's window may start before the oldest retained sample, so the start is
        // clamped to baseSampleOffset.
        val startSample = java.lang.Integer.max(baseSampleOffset, stitcher.hopLength * startFrame)
        val segmentLen = endSample - startSample

        if (segmentLen < fftLength) return false

        val srcStart = startSample - baseSampleOffset
        val srcEnd = endSample - baseSampleOffset

        // Skip segments whose sampled peak amplitude is below the noise floor
        var peak = 0f
        // Checks every fourth sample, which costs less than a full scan, so a short spike can be
        // missed.
        for (i in srcStart until srcEnd step 4) {
            val a = abs(audio3200[i])
            if (a > peak) peak = a
        }

        if (peak < NOISE_LEVEL_MIN) return false

        val framesCount = computeSpectrogramInPlace(audio3200, srcStart, segmentLen)

        if (framesCount <= 0) return false

        val totalSpecElems = framesCount * metadata.freqBins
        val shape = longArrayOf(1, 1, framesCount.toLong(), metadata.freqBins.toLong())

        var updated = false

        // Input tensor and session results are closed once the step is done
        OnnxTensor.createTensor(env, FloatBuffer.wrap(specBuf, 0, totalSpecElems), shape).use { inputTensor ->
            session.run(mapOf(inputName to inputTensor)).use { outputs ->
                val outputTensor = outputs.get(0) as OnnxTensor
                val outBuffer = outputTensor.floatBuffer
                val outShape = outputTensor.info.shape
                // The second dimension of the output shape gives the per-class frame count, and
                // numClasses times that many floats are read.
                val freqBins = outShape[1].toInt()

                val logitWindow = FloatArray(metadata.numClasses * freqBins)
                outBuffer.get(logitWindow)

                stitcher.addWindow(startFrame, logitWindow, freqBins, isFinal = false)
                val (commitResult, pendingResult) = stitcher.take(isFinal = false)

                if (commitResult != null && commitResult.text.isNotEmpty()) {
                    if (commitResult.prependSpace && committedTranscript.isNotEmpty() && !committedTranscript.endsWith(" ")) {
                        committedTranscript.append(' ')
                    }
                    committedTranscript.append(commitResult.text)

                    // Once the transcript passes 140 characters, only the last 100 are kept. For
                    // example, 150 characters drops the first 50.
                    if (committedTranscript.length > 140) {
                        committedTranscript.delete(0, committedTranscript.length - 100)
                    }
                }

                val live = buildString {
                    append(committedTranscript)
                    if (pendingResult.text.isNotEmpty()) {
                        if (pendingResult.prependSpace && isNotEmpty()) append(' ')
                        append(pendingResult.text)
                    }
                }.trim()

                // The step reports true only when the live text actually changed.
                if (live != fullLiveText) {
                    fullLiveText = live
                    updated = true
                }
            }
        }
        return updated
    }

    private fun computeSpectrogramInPlace(src: FloatArray, srcOffset: Int, len: Int): Int {
        val hop = metadata.hopLength
        val bins = metadata.freqBins
        val pad = fftLength / 2

        val paddedLen = pad * 2 + len

        if (paddedBuf.size < paddedLen) paddedBuf = FloatArray(paddedLen)

        // Reflect-pad both edges of the segment
        for (i in 0 until pad) {
            // Mirrors around the first and last samples without repeating them. For i = 0 the left
            // pad takes src[pad] and the right pad takes src[len - 2]. coerceIn keeps segments
            // shorter than pad inside the segment.
            val lIdx = (pad - i).coerceIn(0, len - 1)
            paddedBuf[i] = src[lIdx + srcOffset]

            val rIdx = (len - 2 - i).coerceIn(0, len - 1)
            paddedBuf[pad + len + i] = src[rIdx + srcOffset]
        }
        src.copyInto(paddedBuf, pad, srcOffset, srcOffset + len)

        // With an even fftLength this equals len / hop + 1. For example, len 4800 and hop 32 give
        // 151 frames, stored frame after frame at f * bins.
        val frames = (paddedLen - fftLength) / hop + 1
        if (frames <= 0) return 0

        val needed = frames * bins
        if (specBuf.size < needed) specBuf = FloatArray(needed)

        for (f in 0 until frames) {
            val start = f * hop
            for (i in 0 until fftLength) {
                frameBuf[i] = paddedBuf[start + i] * hannWindow[i]
            }
            dftEngine.computeMagnitudes(frameBuf, specBuf, f * bins)
        }

        normalizeSpectrogram(specBuf, needed)
        return frames
    }

    private fun normalizeSpectrogram(spectrogram: FloatArray, count: Int) {
        if (count <= 0) return

        // Sort a copy so the spectrogram keeps its order
        if (sortBuf.size < count) sortBuf = FloatArray(count)
        System.arraycopy(spectrogram, 0, sortBuf, 0, count)
        sortBuf.sort(0, count)

        val q = metadata.noiseQuantile
        // For Rayleigh-distributed magnitudes, the q-quantile equals sigma * sqrt(-2 ln(1 - q)),
        // so dividing by this factor estimates sigma. For example, q = 0.5 gives a factor of about
        // 1.177.
        val rayleighFactor = sqrt(-2.0 * ln(1.0 - q)).toFloat()
        val qIdx = floor((count - 1) * q).toInt().coerceIn(0, count - 1)

        // The noise estimate is floored at 0.1% of the largest magnitude and at NOISE_LEVEL_MIN,
        // which keeps invNoise finite.
        val noiseLevel = java.lang.Float.max(
            sortBuf[qIdx] / rayleighFactor,
            java.lang.Float.max(sortBuf[count - 1] * NOISE_LEVEL_MIN_RELATIVE_TO_PEAK, NOISE_LEVEL_MIN)
        )

        val invNoise = 1f / noiseLevel
        for (i in 0 until count) {
            // Maps each magnitude to ln(1 + x / noise), so values near the noise level land near
            // ln 2.
            spectrogram[i] = ln(spectrogram[i] * invNoise + 1f)
        }
    }

    companion object {
        private const val MIN_PENDING_SAMPLES = 4_800
        private const val NOISE_LEVEL_MIN = 1e-5f
        private const val NOISE_LEVEL_MIN_RELATIVE_TO_PEAK = 0.001f
    }
}
