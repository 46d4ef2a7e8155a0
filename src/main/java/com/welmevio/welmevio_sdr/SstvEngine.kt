/*
 * Decodes SSTV images from a stream of 16-bit PCM audio and offers cleanup, gallery saving and
 * image analysis through the Groq API. feedPcm turns each sample into a band-limited analytic
 * signal and stores four values per sample in parallel ring buffers addressed by an absolute
 * sample count: raw audio, instantaneous frequency, carrier magnitude and a sync score. It then
 * runs a state machine that looks for a VIS calibration header or, failing that, a sync pulse
 * repeating at some mode's line period. Once a mode is chosen, scanlines are timed by a linear
 * model (line-0 start plus index times period) that detected sync pulses keep refining. Each
 * pixel's value is read back from the frequency buffer, filtered, drawn into a working bitmap and
 * published as copies through StateFlows. feedPcm and the manual-start, mode, realign, reset and
 * local-restoration calls are synchronized on the engine instance.
 */
package com.welmevio.welmevio_sdr

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * sampleRate drives every conversion from seconds to samples. The 12000 default gives 120-sample
 * (10 ms) analysis windows and a 2,160,000-sample history.
 */
class SstvEngine(private val sampleRate: Int = 12000) {

    /**
     * Decoder phase; processStateMachine switches on it after every feedPcm call.
     */
    val state = MutableStateFlow(SstvState.IDLE)
    /**
     * Label for the UI: the detected or forced mode name, or an AUTO label while idle.
     */
    val detectedModeName = MutableStateFlow("AUTO (ALL MODES)")
    val progressPercent = MutableStateFlow(0)
    val decodedBitmap = MutableStateFlow<Bitmap?>(null)
    /**
     * Incremented on each bitmap publish, so collectors get a counter that changes along with
     * decodedBitmap.
     */
    val bitmapTick = MutableStateFlow(0L)

    /**
     * Mode used by forceStartManual when it gets no argument. startImageDecoding also overwrites
     * it with whatever mode it starts, including automatically detected ones.
     */
    val selectedManualMode = MutableStateFlow<SstvMode>(SstvModes.M1)
    /**
     * Read on every line: it enables 18% luma sharpening and the 2D cleanup pass during full
     * redraws.
     */
    val autoCleanEnabled = MutableStateFlow(true)
    /**
     * Clock error of the tracked line period against the nominal period, in parts per million.
     */
    val slantPpmDisplay = MutableStateFlow(0)
    val aiOcrReport = MutableStateFlow("")
    val isAiAnalyzing = MutableStateFlow(false)

    /**
     * Needed only for the automatic gallery save at the end of an image; when it is null the save
     * is skipped.
     */
    var appContext: Context? = null
    /**
     * Vision model ids from the last successful listing. The field is cleared when every model in
     * it fails, which forces a fresh listing. It is volatile because it is written from the IO
     * dispatcher.
     */
    @Volatile private var cachedSstvVisionModels: List<String>? = null

    /**
     * Ring capacity is 180 seconds of audio, so absolute indices older than that have been
     * overwritten.
     */
    private val maxBufferSamples = sampleRate * 180

    /**
     * Parallel arrays of accepted sync measurements: scanline index, measured line-start sample
     * and confidence. No entries are added once all 700 are used.
     */
    private val syncHistoryLines = IntArray(700)
    private val syncHistorySamples = DoubleArray(700)
    private val syncHistoryConf = FloatArray(700)
    private var syncHistoryCount = 0
    /**
     * Timing model: line n starts at baseLine0Sample + n * trackedLinePeriodSamples, both in
     * absolute samples with fractional parts.
     */
    private var baseLine0Sample = 0.0
    /**
     * Predicted start of the scanline being decoded, recomputed from the model after each sync
     * update.
     */
    private var exactLineStartSample = 0.0
    private var trackedLinePeriodSamples = 0.0
    /**
     * Set once six sync measurements exist or realignment fits a line; it narrows the sync search
     * radius and the jitter allowance.
     */
    private var isFlywheelLocked = false
    /**
     * True when decoding began without a VIS header. This changes both the initial alignment and
     * the realignment path.
     */
    private var isManualStart = false
    /**
     * Successive lines with neither a confident sync nor a plausible SSTV signal; four or more
     * widen the sync search.
     */
    private var consecutiveLostLines = 0

    private var currentLine = 0
    /**
     * Mode of the image being decoded. It stays set after completion so realignment and
     * restoration can still run.
     */
    private var activeMode: SstvMode? = null
    /**
     * Absolute sample whose meaning depends on the state: the end of the header (start of the VIS
     * bits), then the image start, then the start of the latest decoded line.
     */
    private var seqStartAbs = 0L

    private var workingBitmap: Bitmap? = null
    /**
     * Decoded channel values 0..255, indexed [row][channel][x]; startImageDecoding reallocates it
     * with the mode's size.
     */
    private var rawImagePixels = Array(256) { Array(3) { IntArray(320) } }

    /**
     * 31 taps give a 15-sample group delay, which is why buffer readers add firHalf to their
     * indices.
     */
    private val firLength = 31
    private val firHalf = firLength / 2
    /**
     * Real and imaginary taps of a complex band-pass filter. Convolving real audio with both
     * yields an analytic signal whose phase advance gives frequency.
     */
    private val bpfRealCoeffs = DoubleArray(firLength)
    private val bpfImagCoeffs = DoubleArray(firLength)
    /**
     * Last 31 input samples, written circularly at firPos.
     */
    private val firRing = DoubleArray(firLength)
    private var firPos = 0

    /**
     * Previous filter output, needed to measure the phase change from one sample to the next.
     */
    private var prevAnalyticI = 0.0
    private var prevAnalyticQ = 0.0

    /**
     * Last five raw frequency estimates for the median filter. They start at 1900 Hz so the median
     * has defined inputs before five samples arrive.
     */
    private val fMedRing = FloatArray(5) { 1900f }
    private var fMedPos = 0

    /**
     * Shared by the model listing and the chat requests. A slow response fails after these
     * timeouts, and the caller moves on to the next model or to the fallback list.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(12L, TimeUnit.SECONDS)
        .readTimeout(25L, TimeUnit.SECONDS)
        .build()

    /**
     * Exponential mean of squared input with weight 0.008 per sample, a memory of about 125
     * samples; it serves as a noise gate for the sync score.
     */
    private var envRms = 0.0

    /**
     * The filter taps depend only on sampleRate, so they are computed once here.
     */
    init {
        buildLinearPhaseHilbertFilter()
    }

    /**
     * Allocates the four ring buffers on first use and again after reset nulls them; each holds
     * maxBufferSamples floats.
     */
    private fun ensureBuffers() {
        if (audioBuffer == null) audioBuffer = FloatArray(maxBufferSamples)
        if (freqBuffer == null) freqBuffer = FloatArray(maxBufferSamples)
        if (syncScoreBuffer == null) syncScoreBuffer = FloatArray(maxBufferSamples)
        if (carrierEnergyBuffer == null) carrierEnergyBuffer = FloatArray(maxBufferSamples)
    }

    /**
     * Parallel rings indexed by the same position: raw audio, median-filtered frequency in Hz,
     * sync score, and filter output magnitude.
     */
    private var audioBuffer: FloatArray? = null
    private var freqBuffer: FloatArray? = null
    private var syncScoreBuffer: FloatArray? = null
    private var carrierEnergyBuffer: FloatArray? = null

    /**
     * Ring index of the next sample. totalSamplesReceived is the matching absolute index and does
     * not wrap.
     */
    private var writePos = 0
    private var totalSamplesReceived = 0L
    /**
     * Absolute sample where the next header search begins, so windows already examined are not
     * scanned again.
     */
    private var lastHeaderCheckAbs = 0L
    /**
     * Sample count at the last mid-stream sync attempt; attempts are spaced half a second apart.
     */
    private var lastMidStreamCheckAbs = 0L
    /**
     * Deviation of the header's first leader tone from 1900 Hz. It shifts the sync target and is
     * subtracted from pixel frequencies.
     */
    private var lastDetectedCarrierOffset = 0f

    /**
     * Builds a windowed-sinc low-pass of half-width halfBw, shifts it to fCenter by complex
     * modulation, and normalizes it. At 12000 Hz, fCenter is 1750 and halfBw is 730, so the
     * passband is 1020-2480 Hz and the centre tap is 2*730/12000 ≈ 0.122 before windowing.
     */
    private fun buildLinearPhaseHilbertFilter() {
        val fLow = 1020.0
        val fHigh = 2480.0
        val fCenter = (fHigh + fLow) / 2.0
        val halfBw = (fHigh - fLow) / 2.0

        var normSum = 0.0
        for (n in 0 until firLength) {
            val k = n - firHalf
            // Four-term Blackman-Harris window across the 31 taps, lowering the sidelobes of the
            // truncated sinc.
            val w = 0.35875 - 0.48829 * cos(2.0 * Math.PI * n / (firLength - 1)) +
                    0.14128 * cos(4.0 * Math.PI * n / (firLength - 1)) -
                    0.01168 * cos(6.0 * Math.PI * n / (firLength - 1))

            // For k = 0 the sinc limit is used, which avoids a division by zero.
            var h = if (k == 0) (2.0 * halfBw / sampleRate)
            else sin(Math.PI * k * (2.0 * halfBw) / sampleRate) / (Math.PI * k)

            h *= w
            // Multiplying by e^(j*2π*fCenter*k/fs) moves the low-pass response up to the SSTV
            // band; the sine part becomes the quadrature output.
            val angle = 2.0 * Math.PI * fCenter * k / sampleRate
            bpfRealCoeffs[n] = h * cos(angle)
            bpfImagCoeffs[n] = h * sin(angle)
            normSum += abs(bpfRealCoeffs[n])
        }

        // Both tap sets are scaled by the sum of the absolute real taps, which keeps the output
        // level near the input level. The step is skipped when that sum is zero.
        if (normSum > 0.0) {
            for (n in 0 until firLength) {
                bpfRealCoeffs[n] /= normSum
                bpfImagCoeffs[n] /= normSum
            }
        }
    }

    /**
     * Median of five values by a fixed compare-and-swap sequence, with no array allocated in the
     * per-sample path. Example: 5, 1, 4, 2, 3 returns 3.
     */
    private fun median5(a: Float, b: Float, c: Float, d: Float, e: Float): Float {
        var v0 = a; var v1 = b; var v2 = c; var v3 = d; var v4 = e
        if (v0 > v1) { val t = v0; v0 = v1; v1 = t }
        if (v2 > v3) { val t = v2; v2 = v3; v3 = t }
        if (v0 > v2) { val t = v0; v0 = v2; v2 = t; val t2 = v1; v1 = v3; v3 = t2 }
        if (v1 > v4) { val t = v1; v1 = v4; v4 = t }
        if (v1 > v2) {
            if (v2 > v4) return v2
            return minOf(v1, v3)
        }
        if (v1 > v3) return v1
        return minOf(v2, v4)
    }

    /**
     * Entry point for audio. Each sample is turned into the four buffered signals, then the
     * decoder advances once per call. The lock is shared with the other synchronized methods, so
     * each block is processed whole.
     */
    @Synchronized
    fun feedPcm(pcm: ShortArray) {
        if (pcm.isEmpty()) return
        ensureBuffers()
        val aBuf = audioBuffer ?: return
        val fBuf = freqBuffer ?: return
        val sBuf = syncScoreBuffer ?: return
        val cBuf = carrierEnergyBuffer ?: return

        for (s in pcm) {
            // Scales 16-bit PCM to [-1, 1).
            val x = s / 32768.0
            val idx = writePos

            aBuf[idx] = x.toFloat()
            // Example: a steady full-scale sine (mean square 0.5) draws envRms toward 0.5, while
            // silence decays it by 0.8% per sample.
            envRms = (envRms * 0.992) + (x * x * 0.008)

            firRing[firPos] = x
            var iVal = 0.0
            var qVal = 0.0

            // Walks backward from the newest sample, so tap i multiplies the input delayed by i
            // samples.
            var rIdx = firPos
            for (i in 0 until firLength) {
                val sample = firRing[rIdx]
                iVal += bpfRealCoeffs[i] * sample
                qVal += bpfImagCoeffs[i] * sample
                rIdx--
                if (rIdx < 0) rIdx = firLength - 1
            }
            firPos = (firPos + 1) % firLength

            // Envelope of the band-passed signal. It is gated against 1.5e-3 below and averaged in
            // hasValidSstvLineSignal.
            val instMag = sqrt(iVal * iVal + qVal * qVal).toFloat()
            cBuf[idx] = instMag

            // Product of the current output with the conjugate of the previous one; its angle is
            // the phase advance over one sample.
            val dR = prevAnalyticI * iVal + prevAnalyticQ * qVal
            val dI = prevAnalyticI * qVal - prevAnalyticQ * iVal
            prevAnalyticI = iVal
            prevAnalyticQ = qVal

            val phaseDiff = atan2(dI, dR)
            // Converts the phase step to Hz: at 12000 Hz a step of π/4 is 1500 Hz. Clamping to
            // 950-2550 Hz keeps noisy estimates near the tone range.
            var rawHz = (phaseDiff * sampleRate / (2.0 * Math.PI)).toFloat()
            rawHz = rawHz.coerceIn(950f, 2550f)

            // The five-sample median removes spikes up to two samples long while keeping the step
            // edges between pixels.
            fMedRing[fMedPos] = rawHz
            fMedPos = (fMedPos + 1) % 5
            val cleanHz = median5(fMedRing[0], fMedRing[1], fMedRing[2], fMedRing[3], fMedRing[4])

            fBuf[idx] = cleanHz

            // The sync target is 1200 Hz shifted by the offset measured on the last header.
            val syncTarget = lastDetectedCarrierOffset + 1200f
            val distFrom1200 = kotlin.math.abs(cleanHz - syncTarget)
            // Gate: a very low mean power or a weak filter envelope marks the sample as noise,
            // which scores 0.
            val isNoise = (envRms < 3.0e-6) || (instMag < 1.5e-3f)

            // The score ramps linearly from 1 at the sync target down to 0 at 75 Hz away. Tones
            // above 1420 Hz score -0.55, so windows that overlap them score lower. Example: 1230
            // Hz with zero offset gives 1 - 30/75 = 0.6.
            sBuf[idx] = if (isNoise) 0f else {
                if (distFrom1200 < 75f) 1f - (distFrom1200 / 75f)
                else if (cleanHz > 1420f) -0.55f else 0f
            }

            // The ring wraps here, while absolute positions keep growing in totalSamplesReceived.
            writePos = (writePos + 1) % maxBufferSamples
            totalSamplesReceived++
        }

        // Runs once per block, after all its samples are stored.
        processStateMachine()
    }

    /**
     * Maps an absolute sample index into the ring. Negative indices and an unallocated buffer read
     * as silence. The three getters below follow the same rule, with 1500 Hz (black) as the
     * frequency default.
     */
    private fun getSample(absIdx: Long): Float {
        if (absIdx < 0) return 0f
        val buf = audioBuffer ?: return 0f
        val rIdx = (absIdx % maxBufferSamples).toInt()
        return buf[if (rIdx < 0) maxBufferSamples + rIdx else rIdx]
    }

    private fun getInstFreq(absIdx: Long): Float {
        if (absIdx < 0) return 1500f
        val buf = freqBuffer ?: return 1500f
        val rIdx = (absIdx % maxBufferSamples).toInt()
        return buf[if (rIdx < 0) maxBufferSamples + rIdx else rIdx]
    }

    private fun getSyncScore(absIdx: Long): Float {
        if (absIdx < 0) return 0f
        val buf = syncScoreBuffer ?: return 0f
        val rIdx = (absIdx % maxBufferSamples).toInt()
        return buf[if (rIdx < 0) maxBufferSamples + rIdx else rIdx]
    }

    private fun getCarrierMag(absIdx: Long): Float {
        if (absIdx < 0) return 0f
        val buf = carrierEnergyBuffer ?: return 0f
        val rIdx = (absIdx % maxBufferSamples).toInt()
        return buf[if (rIdx < 0) maxBufferSamples + rIdx else rIdx]
    }

    /**
     * Tests whether the RMS of the raw samples over the window exceeds 0.002 of full scale, about
     * -54 dBFS. It skips silent header windows cheaply.
     */
    private fun hasAudioSignal(startAbs: Long, length: Int): Boolean {
        var sum = 0.0
        for (i in 0 until length) {
            val s = getSample(startAbs + i)
            sum += s * s
        }
        return sqrt(sum / maxOf(length, 1)) > 0.002
    }

    /**
     * Heuristic SSTV test over a span, sampled at every 6th point. It needs a mean envelope above
     * 0.002, more than 48% of frequencies within 1450-2350 Hz, and a mean change below 185 Hz
     * between sampled points. Example: a 1 s span at 12000 Hz tests 2000 points, of which at least
     * 961 must lie in range.
     */
    private fun hasValidSstvLineSignal(lineStartAbs: Long, lineLengthSamples: Int): Boolean {
        var sumCarrierMag = 0f
        var validCount = 0
        var totalCount = 0
        var freqSlewRateSum = 0f
        // Offset by firHalf so the frequencies line up with the audio position despite the filter
        // delay.
        var prevFreqWindow = getInstFreq(lineStartAbs + firHalf)

        val sampleWindowSkip = 6
        for (i in 0 until lineLengthSamples step sampleWindowSkip) {
            val currentAbs = lineStartAbs + i + firHalf
            val freqHz = getInstFreq(currentAbs)
            val mag = getCarrierMag(currentAbs)

            sumCarrierMag += mag
            if (freqHz in 1450f..2350f) validCount++
            freqSlewRateSum += kotlin.math.abs(freqHz - prevFreqWindow)
            prevFreqWindow = freqHz
            totalCount++
        }

        // A zero-length span has no samples and reports no signal.
        if (totalCount <= 0) return false
        val avgCarrierMag = sumCarrierMag / totalCount
        val validRatio = validCount.toFloat() / totalCount
        val avgSlewRate = freqSlewRateSum / totalCount

        return avgCarrierMag > 0.002f && validRatio > 0.48f && avgSlewRate < 185f
    }

    /**
     * Refines a spectral peak from its two neighbours by adding (right - left) / (left + centre +
     * right). Example: magnitudes 2, 10, 6 give x + 0.222. At either end the missing neighbour is
     * replaced by the centre, and an all-zero triple returns x.
     */
    private fun barycentricPeakInterp(bins: FloatArray, x: Int): Float {
        val ym1 = if (x <= 0) bins[x] else bins[x - 1]
        val y0 = bins[x]
        val yp1 = if (x + 1 >= bins.size) bins[x] else bins[x + 1]
        val denom = y0 + yp1 + ym1
        return if (denom == 0f) x.toFloat() else {
            val offset = (yp1 - ym1) / denom
            x + offset
        }
    }

    /**
     * Hann-windowed DFT evaluated only at the bins covering 950-2550 Hz; returns the strongest bin
     * refined to a fractional frequency. Example: 120 samples at 12000 Hz give 100 Hz bins
     * searched from bin 9 to 25, and a clean 1900 Hz tone peaks at bin 19. Lengths below 8 are
     * raised to 8 samples.
     */
    private fun peakFftFreq(startAbs: Long, length: Int): Float {
        val n = maxOf(length, 8)
        val binCount = n / 2 + 1

        val startHz = 950.0
        val endHz = 2550.0

        // The bin bounds are clamped so the interpolation neighbours stay inside the magnitude
        // array.
        val minBin = ((startHz * n) / sampleRate).toInt().coerceIn(1, binCount - 2)
        val maxBin = ((endHz * n) / sampleRate).toInt().coerceIn(minBin + 1, binCount - 1)

        val magnitudes = FloatArray(binCount)
        val windowed = FloatArray(n)

        for (i in 0 until n) {
            val window = (0.5 - 0.5 * cos(2.0 * Math.PI * i / (n - 1))).toFloat()
            windowed[i] = getSample(startAbs + i) * window
        }

        var bestMag = -1f
        var bestBin = minBin

        for (k in minBin..maxBin) {
            var re = 0.0
            var im = 0.0
            val omega = (2.0 * Math.PI * k) / n
            for (i in 0 until n) {
                val angle = omega * i
                re += windowed[i] * cos(angle)
                im -= windowed[i] * sin(angle)
            }
            val mag = sqrt(re * re + im * im).toFloat()
            magnitudes[k] = mag
            if (mag > bestMag) {
                bestMag = mag
                bestBin = k
            }
        }

        // Bins outside the searched range stay 0 in magnitudes, which matters only when the best
        // bin sits at minBin or maxBin.
        val interpBin = barycentricPeakInterp(magnitudes, bestBin)
        return (interpBin * sampleRate / n).toFloat()
    }

    /**
     * Averages instantaneous frequency over a pixel span given in fractional sample positions,
     * then subtracts the carrier offset. Spans of 3.2 samples or less are interpolated at their
     * centre. Longer spans weight the partial end samples by coverage. With at least five samples
     * and a total weight over 2.5, half of the minimum and maximum are removed to damp outliers.
     */
    private fun readSubSamplePixelFreq(startSample: Double, endSample: Double): Float {
        // Adds the filter delay so the pixel span refers to the same audio as sample positions
        // elsewhere.
        val s0 = startSample + firHalf
        val s1 = endSample + firHalf

        // Very short pixels: interpolate the frequency at the pixel centre
        if ((s1 - s0).coerceAtLeast(0.5) <= 3.2) {
            val mid = (s0 + s1) * 0.5
            val idx0 = floor(mid).toLong()
            val frac = (mid - idx0).toFloat()
            val f0 = getInstFreq(idx0)
            val f1 = getInstFreq(idx0 + 1L)
            return f0 + (f1 - f0) * frac - lastDetectedCarrierOffset
        }

        val intStart = floor(s0).toLong()
        val intEnd = floor(s1).toLong()

        // Coverage of the partial first and last samples. Example: the span 100.3-104.8 covers
        // samples 100-104 with weights 0.7, 1, 1, 1, 0.8, a total of 4.5.
        val fracStart = 1.0 - (s0 - intStart)
        val fracEnd = s1 - intEnd

        var weightedSum = 0f
        var weightTotal = 0f
        var minF = Float.MAX_VALUE
        var maxF = Float.MIN_VALUE
        var count = 0

        for (idx in intStart..intEnd) {
            val w = when (idx) {
                intStart -> fracStart.toFloat()
                intEnd -> fracEnd.toFloat()
                else -> 1.0f
            }
            // Near-zero coverage, such as a span ending exactly on an integer, is skipped rather
            // than counted.
            if (w <= 0.01f) continue
            val f = getInstFreq(idx)
            weightedSum += f * w
            weightTotal += w
            if (f < minF) minF = f
            if (f > maxF) maxF = f
            count++
        }

        // Half of each extreme and one unit of weight are removed together. Continuing the example
        // with frequencies 1600, 1610, 1620, 1630, 2000, this gives (7580 - 800 - 1000) / 3.5 ≈
        // 1651 Hz instead of 7580 / 4.5 ≈ 1684 Hz.
        val rawAvg = if (count >= 5 && weightTotal > 2.5f) {
            (weightedSum - minF * 0.5f - maxF * 0.5f) / (weightTotal - 1f)
        } else {
            weightedSum / maxOf(weightTotal, 0.0001f)
        }

        return rawAvg - lastDetectedCarrierOffset
    }

    /**
     * Linear map from 1500 Hz (0) to 2300 Hz (255), at 800/255 ≈ 3.137 Hz per step. Example: 1900
     * Hz gives 127.5, rounded to 128; values outside the band are clamped.
     */
    private fun calcLum(freq: Float): Int {
        val v = (freq - 1500f) / 3.137255f
        return v.roundToInt().coerceIn(0, 255)
    }

    /**
     * Called after each PCM block. The idle, waiting and complete states hunt for a new
     * transmission, and DECODING_VIS waits for the VIS bits and then picks a mode. DECODING_IMAGE
     * consumes whatever lines are fully buffered.
     */
    private fun processStateMachine() {
        when (state.value) {
            SstvState.IDLE, SstvState.WAITING_HEADER, SstvState.COMPLETE -> {
                // A header search runs on every block. The mid-stream sync search below runs only
                // when no header is found and half a second has passed since its last attempt.
                val hdrEnd = searchHeaderSliding(strictTolerance = false)
                if (hdrEnd != -1L) {
                    state.value = SstvState.DECODING_VIS
                    seqStartAbs = hdrEnd
                } else {
                    if (totalSamplesReceived - lastMidStreamCheckAbs >= sampleRate / 2) {
                        lastMidStreamCheckAbs = totalSamplesReceived
                        val livemode = detectMidStreamSyncMode()
                        if (livemode != null) {
                            startImageDecoding(livemode.first, livemode.second, true)
                        }
                    }
                }
            }
            SstvState.DECODING_VIS -> {
                // 0.27 s covers eight 30 ms bits plus the 30 ms stop-bit window read by decodeVis.
                val visTotalSamples = (0.27 * sampleRate).roundToInt()
                if (totalSamplesReceived >= seqStartAbs + visTotalSamples) {
                    val modeFound = decodeVis(seqStartAbs)
                    if (modeFound != null) {
                        startImageDecoding(modeFound, seqStartAbs + visTotalSamples, false)
                    } else {
                        // If the VIS decode fails, a partly decoded image of the active mode is
                        // resumed rather than dropped.
                        val alCur = activeMode
                        if (alCur != null && currentLine in 1 until alCur.height - 2) {
                            state.value = SstvState.DECODING_IMAGE
                        } else {
                            // Backdating the last attempt by a quarter second makes the next
                            // mid-stream search run 0.25 s later instead of 0.5 s.
                            lastMidStreamCheckAbs = totalSamplesReceived - (sampleRate / 4)
                            state.value = SstvState.WAITING_HEADER
                        }
                    }
                }
            }
            SstvState.DECODING_IMAGE -> {
                decodeAvailableLines()
            }
        }
    }

    /**
     * Finds a mode without a header by checking the most recent audio for sync pulses repeating at
     * each candidate's line period. For each mode, every 12-sample phase across one line is tried.
     * Each of 3 or 4 consecutive lines must score at least 0.40, and the best mean must reach
     * 0.50. A tie between modes keeps the earlier one in the list. Returns the mode and a refined
     * absolute sync position.
     */
    private fun detectMidStreamSyncMode(): Pair<SstvMode, Long>? {
        val modesToTest = listOf(SstvModes.M1, SstvModes.S1, SstvModes.M2, SstvModes.S2, SstvModes.R36, SstvModes.R72, SstvModes.PD120, SstvModes.PD90, SstvModes.PD180, SstvModes.PD50, SstvModes.PD240, SstvModes.SC2_180, SstvModes.SC2_120, SstvModes.P3, SstvModes.R24)
        val period = (2.4 * sampleRate).toLong()

        // At least 2.4 s plus 1000 samples of history must exist before a search.
        if (totalSamplesReceived < period + 1000L) return null
        val searchAbs = totalSamplesReceived - 100L

        // The last second must look like SSTV before the costly per-mode scan runs.
        if (!hasValidSstvLineSignal(searchAbs - sampleRate, sampleRate)) return null

        var bestMode: SstvMode? = null
        var bestSyncOffsetAbs = -1L
        var maxCombinedScore = 0f

        for (mode in modesToTest) {
            val lineSamplesInt = (mode.lineTimeSec * sampleRate).roundToInt()
            val syncDur = mode.syncPulseSec
            // Pulses shorter than 36 samples (3 ms at 12000 Hz) are scored over 36 samples.
            val syncSamplesMin = (syncDur * sampleRate).roundToInt().coerceAtLeast(36)

            // Longer lines need fewer repeats to span a similar time.
            val numLinesToMatch = if (mode.lineTimeSec > 0.48) 3 else 4
            val requiredBufferSpan = lineSamplesInt * numLinesToMatch + syncSamplesMin * 2

            if (totalSamplesReceived < requiredBufferSpan + 200L) continue

            // Candidate lines are laid back to back so they end near the newest sample, with room
            // left for two pulse lengths.
            val localSearchStart = totalSamplesReceived - requiredBufferSpan
            var modeBestOffset = 0
            var maxGroupScore = 0f

            val skip = 12
            for (offset in 0 until lineSamplesInt step skip) {
                var currentGroupScore = 0f
                var isPhaseCoherent = true

                for (lIdx in 0 until numLinesToMatch) {
                    val lineStartAbs = localSearchStart + offset + lIdx * lineSamplesInt
                    val score = evaluateSyncPulseQuality(lineStartAbs, syncSamplesMin)
                    // One weak line discards this phase, so a match needs consistent pulses on
                    // every tested line.
                    if (score < 0.40f) {
                        isPhaseCoherent = false
                        break
                    }
                    currentGroupScore += score
                }

                if (isPhaseCoherent) {
                    val normScore = currentGroupScore / numLinesToMatch
                    if (normScore > maxGroupScore) {
                        maxGroupScore = normScore
                        modeBestOffset = offset
                    }
                }
            }

            if (maxGroupScore > maxCombinedScore) {
                if (maxGroupScore >= 0.50f) {
                    maxCombinedScore = maxGroupScore
                    bestMode = mode
                    bestSyncOffsetAbs = localSearchStart + modeBestOffset
                }
            }
        }

        if (bestMode != null && bestSyncOffsetAbs > 0) {
            val syncLen = (bestMode.syncPulseSec * sampleRate).roundToInt()
            // Refines within 1.5 pulse lengths of the coarse hit, because the coarse phase was
            // only tested on a 12-sample grid.
            val exactTson = findBestSyncPulseSubSample(bestSyncOffsetAbs.toDouble(), syncLen, (syncLen * 1.5).roundToInt())
            return Pair(bestMode, exactTson.first.roundToLong())
        }
        return null
    }

    /**
     * Scores a candidate sync pulse that starts at pulseStartAbs. It takes the mean sync score
     * over the pulse, at every 2nd sample, and scales it by how many points around the pulse lie
     * above 1420 Hz. A mean below 0.35 returns 0. Example: a mean of 0.8 with 12 of 16 border
     * points high gives 0.8 * (0.35 + 0.65 * 0.75) ≈ 0.67.
     */
    private fun evaluateSyncPulseQuality(pulseStartAbs: Long, pulseSamples: Int): Float {
        var centralSyncScoreSum = 0f
        val step = 2
        var count = 0
        for (i in 0 until pulseSamples step step) {
            centralSyncScoreSum += getSyncScore(pulseStartAbs + i + firHalf)
            count++
        }
        val centralAvg = centralSyncScoreSum / maxOf(count, 1)
        if (centralAvg < 0.35f) return 0f

        // Border probes are eight points 3 samples apart on each side. Before the pulse they cover
        // 24 to 3 samples ahead of its start; after it they cover 10 to 31 samples past its end.
        // Tones there are expected to be above 1420 Hz.
        val edgeBefore = pulseStartAbs - 24
        val edgeAfter = pulseStartAbs + pulseSamples + 10

        var bordersHitCount = 0
        val borderTestSamples = 8

        for (i in 0 until borderTestSamples) {
            val fBorderBefore = getInstFreq(edgeBefore + i * 3 + firHalf)
            if (fBorderBefore > 1420f) bordersHitCount++

            val fBorderAfter = getInstFreq(edgeAfter + i * 3 + firHalf)
            if (fBorderAfter > 1420f) bordersHitCount++
        }

        val borderScore = bordersHitCount.toFloat() / (borderTestSamples * 2).toFloat()
        // Even with no border hits, a strong pulse keeps 35% of its score.
        return centralAvg * (0.65f * borderScore + 0.35f)
    }

    /**
     * Locates a sync pulse to sub-sample precision near expectedSyncStart. For every start within
     * the radius it takes a sliding sum of sync scores over the pulse length. A bonus is added
     * when the tones just outside lie above 1430 Hz, and a penalty grows with distance from the
     * expected start. The best position is refined by a parabola. Returns that position and a
     * confidence equal to the best score per pulse sample, clamped to 0..1.5.
     */
    private fun findBestSyncPulseSubSample(
        expectedSyncStart: Double,
        pulseSamples: Int,
        searchRadiusSamples: Int
    ): Pair<Double, Float> {
        // The pulse length is clamped to 32..300 samples whatever the mode's nominal length.
        val pLen = pulseSamples.coerceIn(32, 300)
        val centerLong = expectedSyncStart.roundToLong()

        val searchStart = maxOf(centerLong - searchRadiusSamples, 10L)
        // The window must end at least 30 samples before the newest sample so that every score
        // read exists; the start stays at or above 10.
        val searchEnd = minOf(centerLong + searchRadiusSamples, totalSamplesReceived - pLen - 30L)

        // When the range is too small to search, the prediction is returned unchanged with
        // confidence 0, which callers treat as no sync.
        if (searchEnd <= searchStart + 2) return Pair(expectedSyncStart, 0f)

        val windowCount = (searchEnd - searchStart + 1).toInt()
        val scores = FloatArray(windowCount)

        // Initial window sum; later windows update it with one entering and one leaving sample.
        var currentWindowSum = 0f
        for (i in 0 until pLen) {
            currentWindowSum += getSyncScore(searchStart + i + firHalf)
        }

        var bestScore = -1e9f
        var bestIdx = 0

        for (i in 0 until windowCount) {
            val currentPos = searchStart + i
            if (i > 0) {
                val entering = getSyncScore(currentPos + pLen - 1 + firHalf)
                val exiting = getSyncScore(currentPos - 1 + firHalf)
                currentWindowSum += (entering - exiting)
            }

            var edgeDiscriminationFactor = 0f
            // Edge bonuses apply only when the window holds at least 28% of its maximum possible
            // score, and the trailing edge counts more (22%) than the leading one (16%). Example:
            // pLen 60 with a full sum of 60 and both edges high scores 60 * 1.38 = 82.8 before the
            // distance penalty.
            if (currentWindowSum > pLen * 0.28f) {
                val distBuf = 6L
                val freqBefore = getInstFreq(currentPos - distBuf + firHalf)
                val freqAfter = getInstFreq(currentPos + pLen + distBuf + firHalf)

                if (freqBefore > 1430f) edgeDiscriminationFactor += 0.16f * currentWindowSum
                if (freqAfter > 1430f) edgeDiscriminationFactor += 0.22f * currentWindowSum
            }

            val distTheoretical = kotlin.math.abs(currentPos - expectedSyncStart).toFloat()
            val normDist = distTheoretical / maxOf(searchRadiusSamples, 1).toFloat()
            // At the search radius the penalty equals 8% of the pulse length, so a nearer
            // candidate wins unless the farther one is clearly stronger.
            val distPenalty = -0.08f * normDist * pLen

            val score = currentWindowSum + edgeDiscriminationFactor + distPenalty
            scores[i] = score
            if (score > bestScore) {
                bestScore = score
                bestIdx = i
            }
        }

        var delta = 0.0
        // Parabolic vertex through the best score and its two neighbours, limited to half a
        // sample. Example: scores 10, 12, 11 give (11 - 10) / (2 * (24 - 21)) ≈ +0.17 sample. A
        // best score at either end of the range gets no refinement.
        if (bestIdx > 0 && bestIdx < windowCount - 1) {
            val d1 = scores[bestIdx - 1]
            val d2 = scores[bestIdx]
            val d3 = scores[bestIdx + 1]
            val denominator = 2f * (2.0f * d2 - d1 - d3)
            if (kotlin.math.abs(denominator) > 0.00001f) {
                delta = ((d3 - d1) / denominator).toDouble().coerceIn(-0.5, 0.5)
            }
        }

        val remap = (bestIdx.toDouble() + searchStart.toDouble() + delta)
        // Confidence example: 82.8 / 60 = 1.38. Callers compare it with thresholds such as 0.25,
        // 0.55 and 0.68.
        return Pair(remap, (bestScore / pLen).coerceIn(0f, 1.5f))
    }

    /**
     * Aligns a line-start estimate by summing pulse quality at the same offset across several
     * consecutive lines, searching ±maxSearchFraction of a line in 4-sample steps. The winner is
     * then refined by a sub-sample search one pulse wide. With fewer than two complete lines
     * buffered, it falls back to a single wide sub-sample search.
     */
    private fun findMultiLineCombSyncStart(
        approxStartAbs: Long,
        mode: SstvMode,
        numLinesToComb: Int = 3,
        maxSearchFraction: Double = 0.5
    ): Double {
        val lineSamples = (mode.lineTimeSec * sampleRate).roundToInt()
        val syncSamplesMin = (mode.syncPulseSec * sampleRate).roundToInt().coerceAtLeast(36)

        // Counts the lines whose sync can be evaluated in the buffered audio; zero or negative
        // counts are raised to 1 below.
        val availableLines = ((totalSamplesReceived - approxStartAbs - syncSamplesMin * 2) / lineSamples).toInt()
        val actualLinesToTest = availableLines.coerceIn(1, numLinesToComb)

        // The search radius is never smaller than two pulse lengths. Example: 0.5 of a 6000-sample
        // line gives ±3000 samples.
        val maxSearchR = (lineSamples * maxSearchFraction).roundToInt()
            .coerceAtLeast(syncSamplesMin * 2)

        if (actualLinesToTest <= 1) {
            return findBestSyncPulseSubSample(approxStartAbs.toDouble(), syncSamplesMin, maxSearchR).first
        }

        var bestGlobalScore = -1e9f
        var bestGlobalOffset = 0
        val step = 4

        for (offset in -maxSearchR..maxSearchR step step) {
            var combSum = 0f
            for (i in 0 until actualLinesToTest) {
                val lineStart = approxStartAbs + offset + i * lineSamples
                combSum += evaluateSyncPulseQuality(lineStart, syncSamplesMin)
            }

            if (combSum > bestGlobalScore) {
                bestGlobalScore = combSum
                bestGlobalOffset = offset
            }
        }

        // A summed quality above 0.25 moves the estimate; otherwise the original guess is refined
        // as it is.
        val betterGuess = if (bestGlobalScore > 0.25f) {
            approxStartAbs + bestGlobalOffset
        } else approxStartAbs

        return findBestSyncPulseSubSample(betterGuess.toDouble(), syncSamplesMin, syncSamplesMin).first
    }

    /**
     * Scans recent audio for the VIS calibration header, checking each tone with a 10 ms spectral
     * peak. It expects a 1900 Hz leader, a 1200 Hz break at 300 ms, a second leader from 310 ms
     * and a 1200 Hz start bit at 610 ms. The first leader sets the carrier offset used for the
     * later tones. Returns the absolute sample just after the start bit, 0.64 s from the header
     * start, or -1.
     */
    private fun searchHeaderSliding(strictTolerance: Boolean = false): Long {
        val totalHeaderSamples = (0.64 * sampleRate).roundToInt()
        val windowSamples = (0.01 * sampleRate).roundToInt()

        val windowSkip = (0.002 * sampleRate).roundToInt().coerceAtLeast(1)
        if (totalSamplesReceived < totalHeaderSamples + windowSamples) return -1L

        // Each search resumes where the last one stopped, but never reaches more than 3 s back.
        val searchStartAbs = maxOf(lastHeaderCheckAbs, totalSamplesReceived - (sampleRate * 3L))
        val searchEndAbs = totalSamplesReceived - totalHeaderSamples

        val lead1 = 0L
        val lead1Mid = (0.150 * sampleRate).roundToInt()
        val brk = (0.300 * sampleRate).roundToInt()
        val lead2 = (0.310 * sampleRate).roundToInt()
        val lead2Mid = ((0.310 + 0.150) * sampleRate).roundToInt()
        val vis = (0.610 * sampleRate).roundToInt()

        // Tolerances for the later tones. The first leader allows 140 Hz (75 Hz strict) because it
        // defines the offset.
        val freqTol = if (strictTolerance) 45f else 90f

        var searchAbs = searchStartAbs
        while (searchAbs <= searchEndAbs) {
            // Quiet windows are skipped without running any DFT.
            if (!hasAudioSignal(searchAbs, windowSamples)) {
                searchAbs += windowSkip
                continue
            }

            val fL1 = peakFftFreq(searchAbs + lead1, windowSamples)
            val l1DevAbs = kotlin.math.abs(fL1 - 1900f)
            // Example: a leader read at 1930 Hz gives an offset of +30, so the break must fall
            // within 90 Hz of 1230 Hz.
            val headerFreqOffset = fL1 - 1900f

            // The checks run in nested order and stop at the first failure. The two mid-leader
            // checks come last and require each leader to hold 1900 Hz in its middle as well.
            if (l1DevAbs < (if (strictTolerance) 75f else 140f)) {
                val fBrk = peakFftFreq(searchAbs + brk, windowSamples)
                if (kotlin.math.abs(fBrk - (1200f + headerFreqOffset)) < freqTol) {
                    val fL2 = peakFftFreq(searchAbs + lead2, windowSamples)
                    if (kotlin.math.abs(fL2 - (1900f + headerFreqOffset)) < freqTol) {
                        val fV = peakFftFreq(searchAbs + vis, windowSamples)
                        if (kotlin.math.abs(fV - (1200f + headerFreqOffset)) < freqTol) {
                            val fL1Mid = peakFftFreq(searchAbs + lead1Mid, windowSamples)
                            val fL2Mid = peakFftFreq(searchAbs + lead2Mid, windowSamples)
                            if (kotlin.math.abs(fL1Mid - (1900f + headerFreqOffset)) < freqTol &&
                                kotlin.math.abs(fL2Mid - (1900f + headerFreqOffset)) < freqTol) {
                                lastDetectedCarrierOffset = headerFreqOffset
                                // The next search starts after this header, so the header is not
                                // found twice.
                                lastHeaderCheckAbs = searchAbs + totalHeaderSamples
                                return searchAbs + totalHeaderSamples
                            }
                        }
                    }
                }
            }
            searchAbs += windowSkip
        }
        // Everything up to searchEndAbs has been examined, so the next call starts there.
        lastHeaderCheckAbs = maxOf(searchEndAbs, 0L)
        return -1L
    }

    /**
     * Reads seven data bits (LSB first) and a parity bit from 30 ms windows. A stop window must
     * then lie within 160 Hz of 1200 Hz plus offset. A bit is 1 when its peak is at or below that
     * threshold. With even parity and a known code the mode is returned; otherwise a known raw
     * code is accepted. Failing that, the bit nearest the threshold is flipped and the code looked
     * up again.
     */
    private fun decodeVis(visStartAbs: Long): SstvMode? {
        val bitLen = (0.03 * sampleRate).roundToInt()
        val bitBits = IntArray(8)
        val bitFreqs = FloatArray(8)
        val expectedFreq = lastDetectedCarrierOffset + 1200f

        for (b in 0 until 8) {
            val freq = peakFftFreq(visStartAbs + b * bitLen, bitLen)
            bitFreqs[b] = freq
            bitBits[b] = if (freq <= expectedFreq) 1 else 0
        }

        val stopFreq = peakFftFreq(visStartAbs + bitLen * 8, bitLen)
        if (kotlin.math.abs(stopFreq - expectedFreq) > 160f) return null

        var code = 0
        var parity = 0
        // Builds the code LSB first. Example: bits 1,0,0,0,1,0,0 give 1 + 16 = 17, with two ones
        // counted.
        for (i in 6 downTo 0) {
            code = (code shl 1) or bitBits[i]
            if (bitBits[i] == 1) parity++
        }

        // Equals 1 when the count of ones is even and the parity bit is 0, or odd and it is 1.
        val parityBitExpected = if (parity % 2 == bitBits[7]) 1 else 0
        if (parityBitExpected == 1 && SstvModes.VIS_MAP.containsKey(code)) {
            return SstvModes.VIS_MAP[code]
        }

        if (state.value == SstvState.DECODING_IMAGE && currentLine > 3) {
            return null
        }

        val match = SstvModes.VIS_MAP[code]
        if (match != null) return match

        // The data bit whose frequency lies closest to the threshold is the least certain one, so
        // it is the bit that gets flipped.
        var weakBitIdx = 0
        var minDeviation = Float.MAX_VALUE
        for (i in 0 until 7) {
            val dev = kotlin.math.abs(bitFreqs[i] - expectedFreq)
            if (dev < minDeviation) {
                minDeviation = dev
                weakBitIdx = i
            }
        }
        val correctedCode = code xor (1 shl weakBitIdx)
        return SstvModes.VIS_MAP[correctedCode]
    }

    /**
     * Switches to image decoding of mode from near startSampleAbs. It resets line tracking, sync
     * history and slant, allocates a pixel store of the mode's size and a black bitmap, and
     * publishes the bitmap. decodeAvailableLines does the exact alignment on its first call,
     * because initialAlignDone is cleared here.
     */
    private fun startImageDecoding(mode: SstvMode, startSampleAbs: Long, manual: Boolean = false) {
        activeMode = mode
        selectedManualMode.value = mode
        detectedModeName.value = mode.name
        state.value = SstvState.DECODING_IMAGE
        seqStartAbs = startSampleAbs
        baseLine0Sample = startSampleAbs.toDouble()
        exactLineStartSample = startSampleAbs.toDouble()
        trackedLinePeriodSamples = mode.lineTimeSec * sampleRate
        isFlywheelLocked = false
        slantPpmDisplay.value = 0
        aiOcrReport.value = ""

        currentLine = 0
        consecutiveLostLines = 0
        syncHistoryCount = 0
        initialAlignDone = false
        isManualStart = manual

        progressPercent.value = 0
        decodedBitmap.value = null

        val height = mode.height
        // The channel count per row comes from the mode; PD images keep four channels on their
        // even rows, which the renderer reads.
        rawImagePixels = Array(height) { Array(mode.chanCount) { IntArray(mode.width) } }

        workingBitmap = Bitmap.createBitmap(mode.width, mode.height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLACK)
        }
        emitBitmapUpdate()
        // Header search resumes one line after the start, past the header that triggered this
        // decode.
        lastHeaderCheckAbs = startSampleAbs + (mode.lineTimeSec * sampleRate).roundToLong()
    }

    /**
     * Starts decoding at once in the chosen mode without a header. It rewinds 2.2 line periods so
     * the lines already buffered can be aligned. decodeAvailableLines then waits for 2.3 lines
     * from that point, about a tenth of a line of new audio. The carrier offset is zeroed because
     * no header measured it.
     */
    @Synchronized
    fun forceStartManual(mode: SstvMode = selectedManualMode.value) {
        ensureBuffers()
        selectedManualMode.value = mode
        lastDetectedCarrierOffset = 0f
        val rewindSamples = (mode.lineTimeSec * 2.2 * sampleRate).roundToLong()
        val startAbs = (totalSamplesReceived - rewindSamples).coerceAtLeast(0L)
        startImageDecoding(mode, startAbs, manual = true)
    }

    /**
     * Records the preferred mode; the label only changes while no image is being decoded.
     */
    @Synchronized
    fun selectMode(mode: SstvMode) {
        selectedManualMode.value = mode
        if (state.value == SstvState.IDLE || state.value == SstvState.WAITING_HEADER) {
            detectedModeName.value = "AUTO (${mode.name})"
        }
    }

    /**
     * Re-times the current image and redraws every decoded row from the buffered audio. After a
     * manual start, or with fewer than four sync measurements, it brute-force searches for a
     * line-start offset. Otherwise it fits a robust weighted line to the stored sync positions and
     * adopts that line's period and intercept.
     */
    @Synchronized
    fun realignAndReprocessCurrentImage() {
        val mode = activeMode ?: return
        val linesToDecode = currentLine.coerceIn(2, mode.height)

        val lineSamples = mode.lineTimeSec * sampleRate
        val syncSamplesMin = (mode.syncPulseSec * sampleRate).roundToInt().coerceAtLeast(36)

        // In modes whose sync follows a channel, the pulse lies this many samples after the line
        // start: that channel's offset plus scanTimeSec.
        val syncTimeOffset = if (mode.chanSync > 0) {
            (mode.chanOffsetsSec[mode.chanSync] + mode.scanTimeSec) * sampleRate
        } else 0.0

        // PD modes carry two image rows per scanline, so the row count is halved.
        val scanlinesDecoded = ((linesToDecode / if (mode.isPd && mode.colorFormat == SstvColorFormat.PD) 2 else 1)).coerceAtLeast(2)

        if (isManualStart || syncHistoryCount < 4) {
            val step = 6
            val window = lineSamples.roundToInt()
            val scanCheckWindow = minOf(scanlinesDecoded, 20)

            var bestOffset = 0
            var maxCombScore = -1e9f

            // Tries offsets across ±half a line in 6-sample steps, checking up to 20 scanlines for
            // each.
            for (offset in -window / 2 until window / 2 step step) {
                var combSum = 0f
                var successfulChecks = 0

                for (L in 0 until scanCheckWindow) {
                    val candAbs = (baseLine0Sample + offset + trackedLinePeriodSamples * L + syncTimeOffset).roundToLong()
                    val score = evaluateSyncPulseQuality(candAbs, syncSamplesMin)
                    if (score >= 0.42f) successfulChecks++
                    combSum += score
                }

                // An offset qualifies only when at least half of the checked lines, and no fewer
                // than two, have a pulse scoring 0.42 or more.
                if (successfulChecks >= maxOf(2, (scanCheckWindow * 0.5f).toInt()) && combSum > maxCombScore) {
                    maxCombScore = combSum
                    bestOffset = offset
                }
            }

            // A positive best sum replaces the model start and collapses the history to this
            // single anchor.
            if (maxCombScore > 0f) {
                val exactSync0Tson = baseLine0Sample + bestOffset + syncTimeOffset
                val exactT = findBestSyncPulseSubSample(exactSync0Tson, syncSamplesMin, syncSamplesMin).first

                baseLine0Sample = exactT - syncTimeOffset

                syncHistoryLines[0] = 0
                syncHistorySamples[0] = baseLine0Sample
                syncHistoryConf[0] = 1.0f
                syncHistoryCount = 1
            }
        } else {
            // Robust weighted line fit over the recorded sync positions
            val count = syncHistoryCount
            val initialAnchor0 = syncHistorySamples[0]
            // Residuals of each stored sync against the current model. Inliers lie within 14
            // samples of the median residual, which excludes lines with false syncs.
            val residuals = DoubleArray(count) { k ->
                syncHistorySamples[k] - (baseLine0Sample + syncHistoryLines[k] * trackedLinePeriodSamples)
            }
            val sortedRes = residuals.copyOf().apply { sort() }
            val medianRes = sortedRes[count / 2]
            val tightTolerance = 14.0

            var sumX = 0.0; var sumY = 0.0; var sumW = 0.0; var inliers = 0
            for (k in 0 until count) {
                if (kotlin.math.abs(residuals[k] - medianRes) <= tightTolerance) {
                    // The weight is the confidence squared, so strong pulses dominate the fit.
                    val w = (syncHistoryConf[k] * syncHistoryConf[k]).toDouble()
                    sumW += w
                    sumX += w * syncHistoryLines[k].toDouble()
                    sumY += w * syncHistorySamples[k]
                    inliers++
                }
            }

            if (inliers >= 4 && sumW > 0.0) {
                val meanX = sumX / sumW
                val meanY = sumY / sumW
                var numer = 0.0; var denom = 0.0
                for (k in 0 until count) {
                    if (kotlin.math.abs(residuals[k] - medianRes) <= tightTolerance) {
                        val w = (syncHistoryConf[k] * syncHistoryConf[k]).toDouble()
                        val dx = syncHistoryLines[k].toDouble() - meanX
                        numer += w * dx * (syncHistorySamples[k] - meanY)
                        denom += w * dx * dx
                    }
                }

                if (denom > 1.0) {
                    // The period is limited to ±250 ppm of nominal. Example: a 6000-sample nominal
                    // line allows 5998.5 to 6001.5, and a fitted 6000.6 shows as 100 ppm.
                    val safePeriod = (numer / denom).coerceIn(lineSamples * 0.99975, lineSamples * 1.00025)
                    // The intercept may move at most 240 samples from the first recorded anchor.
                    val candidateBase0 = (meanY - safePeriod * meanX).coerceIn(initialAnchor0 - 240.0, initialAnchor0 + 240.0)

                    trackedLinePeriodSamples = safePeriod
                    baseLine0Sample = candidateBase0
                    isFlywheelLocked = true
                    slantPpmDisplay.value = (((trackedLinePeriodSamples - lineSamples) / lineSamples) * 1_000_000.0).roundToInt()
                }
            }
        }

        // Re-reads all rows through the updated model, applying the 2D pass when auto-clean is on.
        regenerateAllDecodedLines(0, linesToDecode, autoCleanEnabled.value)
        emitBitmapUpdate()
    }

    /**
     * Rebuilds rows startY until endY from the frequency buffer with the current timing model,
     * filters each channel line, optionally runs the 2D pass, then renders. A row is skipped and
     * keeps its earlier values when its audio begins before the oldest retained sample plus 200.
     */
    private fun regenerateAllDecodedLines(startY: Int, endY: Int, apply2dDenoise: Boolean) {
        val mode = activeMode ?: return
        val nominalLineSamples = mode.lineTimeSec * sampleRate
        // Ratio of tracked to nominal period. Pixel times and channel offsets are stretched by it,
        // so slant is corrected across the whole line and not only at the line start.
        val slantScale = trackedLinePeriodSamples / nominalLineSamples

        val linesStep = if (mode.isPd && mode.colorFormat == SstvColorFormat.PD) 2 else 1

        val bufferHealthLowerBound = (totalSamplesReceived - maxBufferSamples + 200L).coerceAtLeast(0L)

        var y = startY
        while (y < endY && y < mode.height) {
            val scanlineIndex = y / linesStep
            val lineStartSampleAbs = baseLine0Sample + scanlineIndex * trackedLinePeriodSamples

            if (lineStartSampleAbs < bufferHealthLowerBound) {
                y += linesStep
                continue
            }

            for (chan in 0 until mode.chanCount) {
                val pxSec = if (mode.hasHalfScan && chan > 0) mode.halfPixelTimeSec else mode.pixelTimeSec
                val adjustedPxSec = pxSec * slantScale
                val adjustedChanOffset = mode.chanOffsetsSec[chan] * slantScale

                for (px in 0 until mode.width) {
                    // Example: a slantScale of 1.0001 moves a channel starting 0.1 s into the line
                    // by 0.00001 s, which is 0.12 samples at 12000 Hz.
                    val sampleStartAbs = lineStartSampleAbs + (adjustedChanOffset + px * adjustedPxSec) * sampleRate
                    val sampleEndAbs = sampleStartAbs + adjustedPxSec * sampleRate
                    val freq = readSubSamplePixelFreq(sampleStartAbs, sampleEndAbs)
                    rawImagePixels[y][chan][px] = calcLum(freq)
                }

                val isChroma = (mode.colorFormat == SstvColorFormat.YUV || mode.colorFormat == SstvColorFormat.PD) &&
                        (chan == 1 || chan == 2)
                cleanAndSharpenChannelLine(rawImagePixels[y][chan], mode.width, isChroma)
            }
            y += linesStep
        }

        // With fewer than four rows the 3-row neighbourhood has too little to work with, so the 2D
        // pass is skipped.
        if (apply2dDenoise && endY - startY >= 4) {
            apply2dFidelityRestoration(startY, endY, mode)
        }

        y = startY
        while (y < endY && y < mode.height) {
            // PD rows are rendered in pairs from the even row's data.
            if (mode.isPd && mode.colorFormat == SstvColorFormat.PD) {
                renderPdDualLinesToBitmap(y, mode)
                y += 2
            } else {
                renderLineToBitmap(y, mode)
                y++
            }
        }
    }

    /**
     * Runs two passes per channel over rows startY+rowStep to endY-rowStep, skipping the outer
     * columns; PD modes are left untouched. The first pass replaces isolated vertical spikes in
     * place, so later rows see already corrected rows above them. The second pass smooths from a
     * snapshot, so each output uses unmodified neighbours.
     */
    private fun apply2dFidelityRestoration(startY: Int, endY: Int, mode: SstvMode) {
        if (mode.isPd) return

        val safeEndY = minOf(endY, mode.height)
        val wTot = mode.width

        for (chanIdx in 0 until mode.chanCount) {
            // Alternating chroma rows are compared only with rows carrying the same component.
            val rowStep = if (mode.chanCount == 2 && mode.hasAltScan && chanIdx == 1) 2 else 1
            // Suppress isolated spikes between vertically consistent neighbours
            for (y in startY + rowStep until safeEndY - rowStep) {
                val ra = rawImagePixels[y-rowStep][chanIdx]
                val rb = rawImagePixels[y][chanIdx]
                val rc = rawImagePixels[y+rowStep][chanIdx]
                for (x in 1 until wTot - 1) {
                    val tUp = ra[x]; val tDown = rc[x]; val val_b = rb[x]
                    val vertContrast = kotlin.math.abs(tUp - tDown)
                    val vertAvg = (tUp + tDown) shr 1
                    // A pixel is replaced when its vertical neighbours agree within 26 and it lies
                    // more than 50 away, and it is blended 3:1 toward their mean. Example: 100
                    // above, 110 below, centre 200 gives mean 105 and result (315 + 200) >> 2 =
                    // 128.
                    if (vertContrast < 26 && kotlin.math.abs(val_b - vertAvg) > 50) {
                        rb[x] = (vertAvg * 3 + val_b) shr 2
                    }
                }
            }

            // Edge-preserving smoothing using only neighbours close to the centre value
            val prev = Array(safeEndY - startY) { y -> rawImagePixels[startY + y][chanIdx].copyOf() }
            // Chroma of YUV modes tolerates larger differences (34) than luma and RGB channels
            // (22).
            val toleranceThreshold = if (mode.colorFormat == SstvColorFormat.YUV && chanIdx > 0) 34 else 22

            for (y in startY + rowStep until safeEndY - rowStep) {
                val sY = y - startY
                val target = rawImagePixels[y][chanIdx]
                val pUp = prev[sY - rowStep]; val p_c = prev[sY]; val pDown = prev[sY + rowStep]
                for (x in 1 until wTot - 1) {
                    val cVal = p_c[x]
                    // The centre has weight 4 and each agreeing neighbour weight 2, giving a
                    // rounded integer mean. Example: centre 100 with only the upper neighbour 110
                    // in tolerance gives (400 + 220 + 3) / 6 = 103.
                    var sum = cVal * 4; var count = 4
                    val valUp = pUp[x]
                    if (kotlin.math.abs(valUp - cVal) <= toleranceThreshold) { sum += valUp * 2; count += 2 }
                    val valDown = pDown[x]
                    if (kotlin.math.abs(valDown - cVal) <= toleranceThreshold) { sum += valDown * 2; count += 2 }
                    val valLeft = p_c[x - 1]
                    if (kotlin.math.abs(valLeft - cVal) <= toleranceThreshold) { sum += valLeft * 2; count += 2 }
                    val valRight = p_c[x + 1]
                    if (kotlin.math.abs(valRight - cVal) <= toleranceThreshold) { sum += valRight * 2; count += 2 }
                    target[x] = (sum + (count shr 1)) / count
                }
            }
        }
    }

    /**
     * Cleared by startImageDecoding and reset; while it is false, decodeAvailableLines performs
     * the one-time start alignment.
     */
    private var initialAlignDone = false

    /**
     * Decodes every scanline whose audio is fully buffered. On the first call with enough audio it
     * aligns the image start. For each line it then searches for the sync near the model's
     * prediction and folds accepted measurements into the timing model. It samples, filters and
     * renders the pixels and publishes progress. Finishing the last row hands over to
     * finishImageAndPrepareForNext.
     */
    private fun decodeAvailableLines() {
        val mode = activeMode ?: return
        val nominalLineSamples = mode.lineTimeSec * sampleRate
        val syncSamplesMin = (mode.syncPulseSec * sampleRate).roundToInt().coerceAtLeast(36)
        // A line is decoded only once 1.35 line periods of audio exist past its predicted start,
        // leaving margin for late syncs and the filter delay. Example: a 6000-sample line waits
        // for 8100 samples.
        val minSamplesRequired = (nominalLineSamples * 1.35).roundToInt()

        if (!initialAlignDone) {
            // Alignment waits for 2.3 lines so the comb searches have two complete lines to work
            // on.
            val requiredStartup = (nominalLineSamples * 2.3).roundToInt()
            if (totalSamplesReceived < seqStartAbs + requiredStartup) return

            if (isManualStart) {
                // A manual start searches ±half a line over two lines. In modes with a mid-line
                // sync, the found sync is converted back to the line start.
                var tson0 = findMultiLineCombSyncStart(seqStartAbs, mode, 2, 0.5)
                if (mode.chanSync > 0) {
                    tson0 -= (mode.chanOffsetsSec[mode.chanSync] + mode.scanTimeSec) * sampleRate
                }
                exactLineStartSample = tson0
            } else {
                // After a VIS header the start is known closely. Modes with a leading sync
                // therefore search only ±8% of a line, and the others comb two lines within ±6%.
                if (mode.hasStartSync) {
                    val windowSearch = (0.08 * nominalLineSamples).roundToInt()
                    var exactSx = findBestSyncPulseSubSample(seqStartAbs.toDouble(), syncSamplesMin, windowSearch).first
                    if (mode.chanSync > 0) {
                        // In mid-line-sync modes, the end of the start pulse is taken as the
                        // channel sync position, and the line start is derived from it.
                        val endOfStartSync = exactSx + syncSamplesMin
                        exactSx = endOfStartSync - (mode.chanOffsetsSec[mode.chanSync] + mode.scanTimeSec) * sampleRate
                    }
                    exactLineStartSample = exactSx
                } else {
                    exactLineStartSample = findMultiLineCombSyncStart(seqStartAbs, mode, 2, 0.06)
                }
            }
            baseLine0Sample = exactLineStartSample
            trackedLinePeriodSamples = nominalLineSamples

            syncHistoryLines[0] = 0
            syncHistorySamples[0] = exactLineStartSample
            syncHistoryConf[0] = 1.0f
            syncHistoryCount = 1
            seqStartAbs = exactLineStartSample.roundToLong()
            initialAlignDone = true
        }

        val linesPerScan = if (mode.isPd && mode.colorFormat == SstvColorFormat.PD) 2 else 1

        // The wait is counted from the predicted start of the line about to be decoded.
        while (currentLine < mode.height && totalSamplesReceived >= (baseLine0Sample + (currentLine / linesPerScan) * trackedLinePeriodSamples).roundToLong() + minSamplesRequired) {
            val scanlineIndex = currentLine / linesPerScan

            var actSync = 1f
            if (scanlineIndex > 0) {
                val isRecovering = consecutiveLostLines >= 4
                // Search radius and allowed jitter, in samples. Both are widest while recovering
                // from four or more lost lines and narrowest once locked, and recovery also
                // demands higher confidence.
                val dynRadius = if (isRecovering) 64 else if (isFlywheelLocked) 24 else 48
                val maxExpectedJitter = if (isRecovering) 42.0 else if (isFlywheelLocked) 12.0 else 28.0
                val confBar = if (isRecovering) 0.68f else 0.55f

                val expectedLine0Start = baseLine0Sample + scanlineIndex * trackedLinePeriodSamples
                val channelSyncOffset = if (mode.chanSync > 0) {
                    (mode.chanOffsetsSec[mode.chanSync] + mode.scanTimeSec) * sampleRate
                } else 0.0

                val expectedSyncTson = expectedLine0Start + channelSyncOffset
                val pulseRet = findBestSyncPulseSubSample(expectedSyncTson, syncSamplesMin, dynRadius)
                val exactSync = pulseRet.first
                actSync = pulseRet.second

                // Measured start of this scanline and its deviation from the prediction.
                val candLine0Start = exactSync - channelSyncOffset
                val jitter = candLine0Start - expectedLine0Start

                // A rejected measurement leaves the model unchanged, and the line is then decoded
                // at the predicted position.
                if (actSync >= confBar && kotlin.math.abs(jitter) <= maxExpectedJitter) {
                    // The history stops growing after 700 entries, while later lines are still
                    // tracked by the model.
                    if (syncHistoryCount < syncHistoryLines.size) {
                        syncHistoryLines[syncHistoryCount] = scanlineIndex
                        syncHistorySamples[syncHistoryCount] = candLine0Start
                        syncHistoryConf[syncHistoryCount] = actSync
                        syncHistoryCount++
                    }

                    // With six or more points, the newest 48 entries are fitted. Inliers lie
                    // within 10 samples of the median model error and are weighted by confidence,
                    // not by its square as in realignment.
                    if (syncHistoryCount >= 6) {
                        isFlywheelLocked = true
                        val wSize = minOf(syncHistoryCount, 48)
                        val checkStart = syncHistoryCount - wSize

                        val errs = DoubleArray(wSize) { k ->
                            val idx = checkStart + k
                            syncHistorySamples[idx] - (baseLine0Sample + trackedLinePeriodSamples * syncHistoryLines[idx])
                        }
                        val erSorted = errs.copyOf().apply { sort() }
                        val med = erSorted[wSize / 2]

                        val threshJitter = 10.0
                        var sumW = 0.0; var sumX = 0.0; var sumY = 0.0; var inliers = 0
                        for (k in 0 until wSize) {
                            if (kotlin.math.abs(errs[k] - med) <= threshJitter) {
                                val idx = checkStart + k
                                val w = syncHistoryConf[idx].toDouble()
                                sumW += w
                                sumX += syncHistoryLines[idx].toDouble() * w
                                sumY += syncHistorySamples[idx] * w
                                inliers++
                            }
                        }

                        if (inliers >= 4 && sumW > 0.0) {
                            val wMeanX = sumX / sumW
                            val wMeanY = sumY / sumW
                            var num = 0.0; var den = 0.0
                            for (k in 0 until wSize) {
                                if (kotlin.math.abs(errs[k] - med) <= threshJitter) {
                                    val idx = checkStart + k
                                    val w = syncHistoryConf[idx].toDouble()
                                    val dX = syncHistoryLines[idx].toDouble() - wMeanX
                                    num += w * dX * (syncHistorySamples[idx] - wMeanY)
                                    den += w * dX * dX
                                }
                            }

                            if (den > 1.0) {
                                // Same ±250 ppm period limit as realignment; the intercept may
                                // stray at most 180 samples from the first entry.
                                val fittedSlope = (num / den).coerceIn(nominalLineSamples * 0.99975, nominalLineSamples * 1.00025)
                                val fitInter0 = (wMeanY - fittedSlope * wMeanX).coerceIn(syncHistorySamples[0] - 180.0, syncHistorySamples[0] + 180.0)

                                // Only 15% of the fit is blended in per line, so one bad fit
                                // shifts the timing little. Example: a period of 6000 and a fit of
                                // 6001 give 6000.15.
                                trackedLinePeriodSamples = (0.85 * trackedLinePeriodSamples) + (0.15 * fittedSlope)
                                baseLine0Sample = (0.85 * baseLine0Sample) + (0.15 * fitInter0)

                                slantPpmDisplay.value = (((trackedLinePeriodSamples - nominalLineSamples) / nominalLineSamples) * 1_000_000.0).roundToInt()
                            }
                        }
                    } else {
                        // Before six points exist, the start is nudged by 15% of the measured
                        // jitter. Example: a jitter of +10 samples moves baseLine0Sample by 1.5.
                        baseLine0Sample += jitter * 0.15
                    }
                }
                // The line is read at the model's prediction and not at the raw sync, so per-line
                // jitter does not shake the picture.
                exactLineStartSample = baseLine0Sample + scanlineIndex * trackedLinePeriodSamples
            }

            // A line counts as lost only when the sync is weak and the signal test also fails.
            val isLineLost = actSync < 0.25f && !hasValidSstvLineSignal(exactLineStartSample.roundToLong(), nominalLineSamples.roundToInt())
            if (isLineLost) {
                consecutiveLostLines++
            } else {
                consecutiveLostLines = 0
            }

            val currentLineStartAbs = exactLineStartSample
            val slantScale = trackedLinePeriodSamples / nominalLineSamples

            for (chan in 0 until mode.chanCount) {
                val pxSec = if (mode.hasHalfScan && chan > 0) mode.halfPixelTimeSec else mode.pixelTimeSec
                val adjustedPxSec = pxSec * slantScale
                val adjustedChanOffset = mode.chanOffsetsSec[chan] * slantScale

                for (px in 0 until mode.width) {
                    val sampleStartAbs = currentLineStartAbs + (adjustedChanOffset + px * adjustedPxSec) * sampleRate
                    val sampleEndAbs = sampleStartAbs + adjustedPxSec * sampleRate

                    val freq = readSubSamplePixelFreq(sampleStartAbs, sampleEndAbs)
                    rawImagePixels[currentLine][chan][px] = calcLum(freq)
                }

                val isChroma = (mode.colorFormat == SstvColorFormat.YUV || mode.colorFormat == SstvColorFormat.PD) &&
                        (chan == 1 || chan == 2)
                cleanAndSharpenChannelLine(rawImagePixels[currentLine][chan], mode.width, isChroma)
            }

            // Keeps seqStartAbs at the latest line start.
            seqStartAbs = exactLineStartSample.roundToLong()

            if (mode.isPd && mode.colorFormat == SstvColorFormat.PD) {
                renderPdDualLinesToBitmap(currentLine, mode)
                currentLine += 2
            } else {
                renderLineToBitmap(currentLine, mode)
                currentLine++
            }

            // At these row counts, all rows so far are re-read with the refined model and cleaned
            // in 2D. PD images advance two rows per line, and these even counts are reachable for
            // them too.
            val doRedraw = listOf(16, 40, 90, 160).contains(currentLine)
            if (doRedraw) {
                regenerateAllDecodedLines(0, currentLine, autoCleanEnabled.value)
            }

            progressPercent.value = ((currentLine.toFloat() / mode.height) * 100).roundToInt().coerceIn(0, 100)
            emitBitmapUpdate()
        }

        if (currentLine >= mode.height) {
            finishImageAndPrepareForNext()
        }
    }

    /**
     * Closes the image. With at least 12 rows it re-times and redraws the image, then marks it
     * COMPLETE and points the header search one line past the last line, capped at the current
     * sample. It restarts the mid-stream timer and saves to the gallery when at least 24 rows
     * exist and a context is set. It runs inside feedPcm, so the save happens on the caller's
     * thread.
     */
    private fun finishImageAndPrepareForNext() {
        val mode = activeMode ?: return
        val nominalLineSamples = mode.lineTimeSec * sampleRate

        if (currentLine >= 12) {
            realignAndReprocessCurrentImage()
        }

        state.value = SstvState.COMPLETE
        progressPercent.value = 100
        val approxNextHeaderStart = exactLineStartSample.roundToLong() + nominalLineSamples.roundToLong()
        lastHeaderCheckAbs = minOf(totalSamplesReceived, approxNextHeaderStart)
        lastMidStreamCheckAbs = totalSamplesReceived

        if (currentLine >= 24) {
            appContext?.let { saveToGallery(it) }
        }
    }

    /**
     * Filters one channel row in place, working from a copy; rows under 5 pixels and both end
     * pixels are left unchanged. Chroma gets a 3-point median and then a 1-2-1 blur with rounding.
     * A luma pixel whose neighbours agree within 30 and differ from it by more than 48 takes their
     * mean. Otherwise, with auto-clean on, it is pushed 18% further from that mean.
     */
    private fun cleanAndSharpenChannelLine(line: IntArray, width: Int, isChroma: Boolean) {
        if (width < 5) return
        val cLeft = line.copyOf()

        if (isChroma) {
            val tmp = IntArray(width)
            tmp[0] = cLeft[0]
            tmp[width - 1] = cLeft[width - 1]

            for (x in 1 until width - 1) {
                val v1 = cLeft[x - 1]; val v2 = cLeft[x]; val v3 = cLeft[x + 1]
                val mMin = minOf(v1, v2); val mMax = maxOf(v1, v2)
                // Median of three: the right value is clamped between the smaller and larger of
                // the other two.
                tmp[x] = maxOf(mMin, minOf(mMax, v3))
            }

            for (x in 1 until width - 1) {
                // Example: 100, 120, 110 gives (100 + 240 + 110 + 2) >> 2 = 113.
                val vNeighborWeighted = (tmp[x - 1] + (tmp[x] shl 1) + tmp[x + 1] + 2) shr 2
                line[x] = vNeighborWeighted
            }
        } else {
            for (x in 1 until width - 1) {
                val left = cLeft[x - 1]
                val cen = cLeft[x]
                val right = cLeft[x + 1]
                val gradAvg = (left + right) shr 1
                val edgeDev = kotlin.math.abs(left - right)

                if (edgeDev < 30 && kotlin.math.abs(cen - gradAvg) > 48) {
                    line[x] = gradAvg
                } else {
                    if (autoCleanEnabled.value) {
                        val sharpDev = cen - gradAvg
                        // Example: neighbours 100 and 110 with centre 120 give mean 105 and result
                        // 120 + 270 / 100 = 122, by integer division.
                        val sharpVal = cen + ((sharpDev * 18) / 100)
                        line[x] = sharpVal.coerceIn(0, 255)
                    }
                }
            }
        }
    }

    /**
     * Draws a PD scanline as two bitmap rows: channels 0 and 3 are the two luma rows, and channels
     * 1 and 2 are the shared V and U. The second row is skipped at the bottom of the image.
     */
    internal fun renderPdDualLinesToBitmap(y: Int, mode: SstvMode) {
        val b = workingBitmap ?: return
        val row1 = IntArray(mode.width)
        val row2 = IntArray(mode.width)

        for (x in 0 until mode.width) {
            val yA = rawImagePixels[y][0][x]; val rV = rawImagePixels[y][1][x]
            val bU = rawImagePixels[y][2][x]; val yB = rawImagePixels[y][3][x]

            row1[x] = yuvToRgbColor(yA, bU, rV)
            row2[x] = yuvToRgbColor(yB, bU, rV)
        }
        b.setPixels(row1, 0, mode.width, 0, y, mode.width, 1)
        if (y + 1 < mode.height) {
            b.setPixels(row2, 0, mode.width, 0, y + 1, mode.width, 1)
        }
    }

    /**
     * Converts one stored row to ARGB according to the mode's channel layout and writes it to the
     * working bitmap. In two-channel alternating YUV, channel 1 holds U on odd rows and V on even
     * rows. An odd row therefore also redraws the even row above it, whose U was not yet decoded
     * when that row was first drawn.
     */
    internal fun renderLineToBitmap(y: Int, mode: SstvMode) {
        val b = workingBitmap ?: return
        val row = IntArray(mode.width)
        val line = y % 2

        for (x in 0 until mode.width) {
            val rgb: Int
            if (mode.chanCount == 2 && mode.hasAltScan && mode.colorFormat == SstvColorFormat.YUV) {
                val vAssign = rawImagePixels[y][0][x]
                val uLine = (y - (line - 1)).coerceIn(0, mode.height - 1)
                val vLine = (y - line).coerceIn(0, mode.height - 1)
                val uVal = rawImagePixels[uLine][1][x]
                val vVal = rawImagePixels[vLine][1][x]
                rgb = yuvToRgbColor(vAssign, uVal, vVal)
            } else if (mode.chanCount == 3 && mode.colorFormat == SstvColorFormat.GBR) {
                // GBR layout: channel 0 is green, 1 is blue and 2 is red.
                val red = rawImagePixels[y][2][x]; val grn = rawImagePixels[y][0][x]; val blu = rawImagePixels[y][1][x]
                rgb = Color.rgb(red, grn, blu)
            } else if (mode.chanCount == 3 && mode.colorFormat == SstvColorFormat.YUV) {
                // Three-channel YUV stores V in channel 1 and U in channel 2.
                val yVal = rawImagePixels[y][0][x]; val uVal = rawImagePixels[y][2][x]; val vVal = rawImagePixels[y][1][x]
                rgb = yuvToRgbColor(yVal, uVal, vVal)
            } else {
                // In other layouts, missing channels reuse channel 0, which gives grey for
                // single-channel modes.
                val red = rawImagePixels[y][0][x]
                val grn = rawImagePixels[y].getOrNull(1)?.get(x) ?: red
                val blu = rawImagePixels[y].getOrNull(2)?.get(x) ?: red
                rgb = Color.rgb(red, grn, blu)
            }
            row[x] = rgb
        }
        b.setPixels(row, 0, mode.width, 0, y, mode.width, 1)

        if (mode.chanCount == 2 && mode.hasAltScan && line == 1 && y > 0) {
            val prevY = y - 1
            val prevRow = IntArray(mode.width)
            for (x in 0 until mode.width) {
                val yA = rawImagePixels[prevY][0][x]
                val uP = rawImagePixels[y][1][x]
                val vP = rawImagePixels[prevY][1][x]
                prevRow[x] = yuvToRgbColor(yA, uP, vP)
            }
            b.setPixels(prevRow, 0, mode.width, 0, prevY, mode.width, 1)
        }
    }

    /**
     * Returns the chat model ids to try for image analysis. A cached list is returned if present.
     * Otherwise the service's model listing is fetched and kept to active ids without the excluded
     * words whose names match the vision keywords. Those are ranked by name and followed by the
     * built-in fallback without duplicates. A failed request or any exception returns the fallback
     * without caching it.
     */
    private fun getActiveVisionModels(apiKey: String): List<String> {
        val cached = cachedSstvVisionModels
        if (cached != null && cached.isNotEmpty()) return cached

        val fallback = listOf("qwen/qwen3.8-27b", "meta-llama/llama-4-scout-17b-16e-instruct", "meta-llama/llama-4-maverick-17b-128e-instruct")

        return try {
            val req = Request.Builder().url("https://api.groq.com/openai/v1/models").header("Authorization", "Bearer ${apiKey.trim()}").get().build()
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return fallback
                val list = ArrayList<String>()
                val root = JSONObject(resp.body?.string() ?: "{}")
                val dataArr = root.optJSONArray("data") ?: JSONArray()
                for (i in 0 until dataArr.length()) {
                    val obj = dataArr.getJSONObject(i)
                    val id = obj.optString("id", "").trim()
                    // An entry with no active flag counts as active.
                    val active = obj.optBoolean("active", true)
                    val isNonChat = id.contains("whisper", ignoreCase=true) || id.contains("guard", ignoreCase=true) ||
                            id.contains("safeguard", ignoreCase=true) || id.contains("tts", ignoreCase=true) ||
                            id.contains("embed", ignoreCase=true) || id.contains("orpheus", ignoreCase=true)
                    if (id.isNotEmpty() && active && !isNonChat) list.add(id)
                }
                val survivors = list.filter { m ->
                    val low = m.lowercase()
                    low.contains("qwen3.8") || low.contains("scout") || low.contains("maverick") ||
                            low.contains("llama-4") || low.contains("vision") || low.contains("pixtral") ||
                            low.contains("llava") || low.contains("vl")
                }
                val ranked = survivors.sortedBy { m ->
                    val low = m.lowercase()
                    when {
                        low.contains("qwen3.8") -> 0
                        low.contains("scout") -> 1
                        low.contains("maverick") -> 2
                        else -> 3
                    }
                }
                // The merged list is cached for later calls.
                val merged = (ranked + fallback).distinct()
                if (merged.isNotEmpty()) { cachedSstvVisionModels = merged; merged } else fallback
            }
        } catch (_: Throwable) {
            fallback
        }
    }

    /**
     * Sends a JPEG of the latest published bitmap, with a fixed extraction prompt, to each
     * candidate model in turn. The first non-blank reply, with reasoning blocks removed and lines
     * joined by bullets, goes into aiOcrReport. A failure with one model is recorded and the next
     * model tried; if none succeeds, the model cache is cleared and the last error reported. It
     * runs on the IO dispatcher because both HTTP calls block.
     */
    suspend fun analyzeSstvWithGroqVision(apiKey: String) {
        withContext(Dispatchers.IO) {
            val bmp = decodedBitmap.value
            // decodedBitmap holds an immutable copy, so it can be compressed here while decoding
            // goes on.
            if (bmp == null) { aiOcrReport.value = "\u26a0\ufe0f Decode an SSTV image first before running AI OCR!"; return@withContext }
            val cleanKey = apiKey.trim()
            if (!cleanKey.startsWith("gsk_")) { aiOcrReport.value = "❌ Enter your Groq API Key (gsk_...) in ⚙️ SETTINGS"; return@withContext }

            isAiAnalyzing.value = true
            aiOcrReport.value = "⏳ Analyzing SSTV image with Groq Vision..."

            val base64Img: String; val prompt: String; val candidateModels: List<String>
            try {
                val baos = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 88, baos)
                base64Img = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                prompt = "Analyze this amateur radio SSTV image.\n" +
                        "1. Extract all visible Amateur Radio Callsigns (e.g. N0CALL, DL1XYZ, EA4ABC), operator names, QTH/Grid, and RSV/RST signal reports (e.g. 595, 599).\n" +
                        "2. Briefly describe the visual subject of the QSL card or picture in 1 short sentence.\n" +
                        "Reply ONLY with a single concise line: \"\uD83E\uDEAA CALLSIGNS: ... | \uD83D\uDCCA REPORT: ... | \uD83D\uDDBC️ IMAGE: ...\""
                // An error during preparation clears the busy flag before it propagates.
                candidateModels = getActiveVisionModels(cleanKey)
            } catch (t: Throwable) { isAiAnalyzing.value = false; throw t }

            var lastError = ""
            for (modelId in candidateModels) {
                try {
                    val payload = JSONObject().apply {
                        put("model", modelId); put("temperature", 0.1); put("max_tokens", 1024)
                        val messages = JSONArray()
                        val userMsg = JSONObject().apply {
                            put("role", "user")
                            val contentArr = JSONArray()
                            contentArr.put(JSONObject().apply { put("type", "text"); put("text", prompt) })
                            contentArr.put(JSONObject().apply { put("type", "image_url"); put("image_url", JSONObject().apply { put("url", "data:image/jpeg;base64,$base64Img") }) })
                            put("content", contentArr)
                        }
                        messages.put(userMsg); put("messages", messages)
                    }
                    val req = Request.Builder().url("https://api.groq.com/openai/v1/chat/completions").header("Authorization", "Bearer $cleanKey").post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
                    val (code, raw) = httpClient.newCall(req).execute().use { it.code to (it.body?.string() ?: "{}") }
                    // A non-2xx response records up to 35 characters of the service's error
                    // message, then the next model is tried.
                    if (code !in 200..299) { val errB = try { JSONObject(raw).optJSONObject("error")?.optString("message", "") ?: "" } catch(_: Throwable){""}; lastError = "HTTP $code ($modelId: ${errB.take(35)})"; continue }
                    // Removes complete reasoning blocks; the next line handles an unclosed opening
                    // tag or a stray closing tag.
                    var content = JSONObject(raw).optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content", "")?.replace("<think>[\\s\\S]*?</think>".toRegex(RegexOption.IGNORE_CASE), "")?.trim() ?: ""
                    if (content.contains("</think>", true)) content = content.substringAfterLast("</think>").trim() else if (content.startsWith("<think>", true)) content = content.removePrefix("<think>").trim()
                    val clean = content.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" • ")
                    if (clean.isNotBlank()) { aiOcrReport.value = clean; isAiAnalyzing.value = false; return@withContext }
                } catch (t: Throwable) { lastError = t.message.toString() }
            }
            // Clearing the cache forces a fresh model listing on the next attempt.
            cachedSstvVisionModels = null
            aiOcrReport.value = "⚠️ Groq Vision error: $lastError"; isAiAnalyzing.value = false
        }
    }

    /**
     * Writes the latest published bitmap as a PNG, named by local time, to a subfolder of
     * Pictures. API 29 and later go through MediaStore; older versions write directly to the
     * public directory. Toasts are posted to the main looper, since this is also called from
     * inside feedPcm. When MediaStore returns no stream, nothing is written and no toast appears.
     */
    fun saveToGallery(context: Context) {
        val bmp = decodedBitmap.value ?: return
        val filename = "SSTV_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.png"
        try {
            val fos: OutputStream? = if (Build.VERSION.SDK_INT >= 29) {
                val resolver = context.contentResolver
                val cv = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, filename); put(MediaStore.MediaColumns.MIME_TYPE, "image/png"); put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/WelmeVio_SSTV") }
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)?.let { resolver.openOutputStream(it) }
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/WelmeVio_SSTV"); if (!dir.exists()) dir.mkdirs()
                FileOutputStream(File(dir, filename))
            }
            fos?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it); Handler(Looper.getMainLooper()).post { Toast.makeText(context, "\uD83D\uDCBE SSTV Image saved to Gallery!", Toast.LENGTH_LONG).show() } }
        } catch (e: Exception) { Handler(Looper.getMainLooper()).post { Toast.makeText(context, "Save error: ${e.message}", Toast.LENGTH_SHORT).show() } }
    }

    /**
     * Full-range BT.601 YCbCr to RGB conversion, with 128 as zero chroma. Example: Y 100, Cb 128,
     * Cr 200 gives R = 100 + 1.402 * 72 ≈ 201, G ≈ 49 and B = 100.
     */
    private fun yuvToRgbColor(y: Int, cb: Int, cr: Int): Int {
        val r = (y + 1.402 * (cr - 128)).roundToInt().coerceIn(0, 255)
        val g = (y - 0.344136 * (cb - 128) - 0.714136 * (cr - 128)).roundToInt().coerceIn(0, 255)
        val b = (y + 1.772 * (cb - 128)).roundToInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }

    /**
     * Publishes an immutable copy of the working bitmap, so observers never see rows mid-write,
     * and bumps the tick.
     */
    internal fun emitBitmapUpdate() {
        val src = workingBitmap ?: return
        decodedBitmap.value = src.copy(Bitmap.Config.ARGB_8888, false)
        bitmapTick.value += 1L
    }

    /**
     * Returns to the initial idle state, clearing timing, filter history and published values, and
     * drops the ring buffers. ensureBuffers reallocates them on the next feed or manual start. The
     * pixel store and the cached model list are kept.
     */
    @Synchronized fun reset() {
        state.value = SstvState.IDLE; detectedModeName.value = "AUTO (ALL MODES)"; progressPercent.value = 0; slantPpmDisplay.value = 0; aiOcrReport.value = ""; decodedBitmap.value = null; workingBitmap = null
        writePos = 0; totalSamplesReceived = 0L; lastHeaderCheckAbs = 0L; lastMidStreamCheckAbs = 0L; lastDetectedCarrierOffset = 0f; currentLine = 0; consecutiveLostLines = 0; syncHistoryCount = 0; activeMode = null; initialAlignDone = false; isManualStart = false; isFlywheelLocked = false; baseLine0Sample = 0.0; exactLineStartSample = 0.0; trackedLinePeriodSamples = 0.0; envRms = 0.0; prevAnalyticI = 0.0; prevAnalyticQ = 0.0; fMedRing.fill(1900f); fMedPos = 0; firRing.fill(0.0)
        audioBuffer = null; freqBuffer = null; syncScoreBuffer = null; carrierEnergyBuffer = null
    }

    /**
     * Runs the restoration engine without a diagnosis over the decoded rows of rawImagePixels, at
     * least 4 of them. It then redraws those rows from the array and publishes the result. Returns
     * the engine's report, or a message when no mode is active.
     */
    @Synchronized
    fun executeLocalDeepRestoration(): String {
        val mode = activeMode ?: return "Aucune image active"
        val linesDecoded = currentLine.coerceIn(4, mode.height)

        val reportLines = SstvImageRestorationEngine.executeDeepRestoration(
            rawImagePixels,
            mode.width,
            linesDecoded,
            mode.chanCount,
            null
        )

        var curY = 0
        while (curY < linesDecoded && curY < mode.height) {
            if (mode.isPd && mode.colorFormat == SstvColorFormat.PD) {
                renderPdDualLinesToBitmap(curY, mode)
                curY += 2
            } else {
                renderLineToBitmap(curY, mode)
                curY++
            }
        }
        emitBitmapUpdate()
        return reportLines
    }

    /**
     * Asks the restoration engine to diagnose the current bitmap, then runs the restoration with
     * that diagnosis under the engine lock, so feedPcm cannot change the pixel store meanwhile.
     * Rows are redrawn on the main dispatcher under the same lock, and callsign, RSV and summary
     * are reported. At least 10 decoded rows are required, and the busy flag is cleared in every
     * outcome.
     */
    suspend fun executeGroqGuidedRestoration(apiKey: String) {
        withContext(Dispatchers.IO) {
            val bmp = decodedBitmap.value
            val mode = activeMode
            if (bmp == null || mode == null || currentLine < 10) {
                aiOcrReport.value = "⚠️ Décodez d'abord au moins 10 lignes SSTV !"
                return@withContext
            }
            isAiAnalyzing.value = true
            aiOcrReport.value = "⏳ Inspection experte Groq de l'image en cours..."

            try {
                val diagnosis = SstvImageRestorationEngine.inspectImageWithGroq(bmp, apiKey)
                // The row count is fixed here, so rows decoded while the diagnosis runs are not
                // restored.
                val linesDone = currentLine.coerceIn(4, mode.height)
                val actionLog = synchronized(this@SstvEngine) {
                    SstvImageRestorationEngine.executeDeepRestoration(
                        rawImagePixels,
                        mode.width,
                        linesDone,
                        mode.chanCount,
                        diagnosis
                    )
                }

                withContext(Dispatchers.Main) {
                    synchronized(this@SstvEngine) {
                        var y = 0
                        while (y < linesDone && y < mode.height) {
                            if (mode.isPd && mode.colorFormat == SstvColorFormat.PD) {
                                renderPdDualLinesToBitmap(y, mode)
                                y += 2
                            } else {
                                renderLineToBitmap(y, mode)
                                y++
                            }
                        }
                        emitBitmapUpdate()
                    }
                }

                val callsignInfo = if (diagnosis.callsign.isNotBlank()) "🪪 ${diagnosis.callsign}" else "🪪 Ind. non détecté"
                val rstInfo = if (diagnosis.reportRsv.isNotBlank()) "RSV: ${diagnosis.reportRsv}" else ""

                aiOcrReport.value = "$callsignInfo $rstInfo • ${diagnosis.subjectSummary} ${if(actionLog.isNotBlank()) "[$actionLog]" else ""}".trim()
            } catch (e: Throwable) {
                aiOcrReport.value = "❌ Erreur analyse : ${e.message}"
            } finally {
                isAiAnalyzing.value = false
            }
        }
    }
}
