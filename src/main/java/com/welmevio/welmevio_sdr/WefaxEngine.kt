/*
 * Demodulates WEFAX audio into a weather-chart bitmap. feedPcm turns each 16-bit PCM sample into a
 * frequency deviation around 1900 Hz using a complex band-pass FIR, a phase-difference
 * discriminator, a 3-point median and a video low-pass, and stores the result in an
 * absolute-indexed history ring. It also checks quarter-second blocks for start and stop tones
 * that move the engine between IDLE, RECEIVING_IMAGE and COMPLETE. While receiving, lines are
 * resampled from the ring into a luminance matrix and rendered into a working bitmap through the
 * chosen palette and inversion. Because the deviations stay in the ring, phase and slant
 * corrections re-decode every line rather than shift pixels. feedPcm and the public controls that
 * change decoder state are synchronized on the engine, and results go out through StateFlows.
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
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow

// -------------------------------------------------------------------------
// WEFAX ENGINE CORE (ANTI-STATIC + AUTO-CONTRAST + SCHEDULE + AUTO-SAVE)
// -------------------------------------------------------------------------
class WefaxEngine(private val sampleRate: Int = 12000) {
    /**
     * Decoder phase: start tones move it to RECEIVING_IMAGE; stop tones, a full chart or
     * forceStart move it to COMPLETE; clear returns it to IDLE.
     */
    val state = MutableStateFlow(WefaxState.IDLE)
    /**
     * Mirrors curLine after each decoded line; startNewChart and clear reset it to 0.
     */
    val linesReceived = MutableStateFlow(0)
    /**
     * Latest cropped snapshot from emitBitmap, or null after clear when no working bitmap exists
     * yet.
     */
    val bitmapFlow = MutableStateFlow<Bitmap?>(null)
    /**
     * Incremented on every emitBitmap call, so each refresh is a new value even when observers
     * compare bitmaps.
     */
    val bitmapTick = MutableStateFlow(0L)

    /**
     * Used only by auto-save; when null, finalizeAndAutoSave skips saving.
     */
    var appContext: Context? = null

    // User modifiable properties
    val selectedStation = MutableStateFlow("DWD")
    /**
     * Set to 288 or 576 by the start-tone detector in evaluateAptToneBlock, depending on which
     * start tone scored higher.
     */
    val ioc = MutableStateFlow(576)
    /**
     * Lines per minute; at 12000 Hz and 120, one line spans 6000 samples (see
     * getExactSamplesPerLine).
     */
    val lpmSpeed = MutableStateFlow(120)

    /**
     * autoPhasing and autoSlant gate the margin and slant corrections made while lines are
     * decoded. autoContrast enables the center tracking and the 8%/92% stretch in
     * decodeSingleLinePixels.
     */
    val autoPhasing = MutableStateFlow(true)
    val autoSlant = MutableStateFlow(true)
    val autoContrast = MutableStateFlow(true)
    val autoSchedule = MutableStateFlow(false)

    /**
     * Applied at render time only, so toggling it re-renders from the stored luminance. It also
     * picks the black or white background used when the bitmap is erased.
     */
    val isInverted = MutableStateFlow(false)
    /**
     * Clock correction in parts per million, applied to the samples-per-line value. Both
     * auto-slant paths write it.
     */
    val slantPpm = MutableStateFlow(0)
    /**
     * Refreshed from WefaxScheduleDatabase at construction, every 16 tone blocks (about 4 s at
     * 12000 Hz) and on clear.
     */
    val scheduleBanner = MutableStateFlow("Checking UTC schedule...")

    // Display options
    val colorPalette = MutableStateFlow(WefaxPalette.BW)
    /**
     * When on, realignAndReprocessChart runs apply2dWeatherChartRestoration once at least 5 lines
     * exist.
     */
    val denoiseEnabled = MutableStateFlow(true)

    /**
     * Pixel columns per line; one line of samples is spread evenly across them.
     */
    val imgWidth = 1810
    /**
     * Line capacity; reaching it finalizes the chart. At 120 lines per minute, 1350 lines take 675
     * s, which fits in the 680 s history ring, so a full chart can still be re-decoded.
     */
    val maxLines = 1350

    // Rolling history of demodulated frequency deviation
    private val maxFreqHistorySamples = sampleRate * 680 // 680 seconds history ring
    /**
     * Allocated lazily by ensureBuffers. Holds the cleaned deviation in Hz for each sample,
     * indexed by absolute sample number modulo the ring size (8,160,000 entries at 12000 Hz).
     */
    private var freqHistoryRing: FloatArray? = null
    /**
     * Absolute count of samples ever fed. Nothing resets it, not even clear, so chart and line
     * positions stay valid absolute indices into the ring.
     */
    private var totalSamplesWritten = 0L
    private var chartStartSampleAbs = 0L

    /**
     * Per-line luminance from 0 (dark) to 255 (bright), stored as signed bytes and read back with
     * and 0xFF. Rows not yet decoded hold -1, which reads as 255 (white).
     */
    private var rawChartLum: Array<ByteArray>? = null
    /**
     * Full-size ARGB canvas; rows are written one at a time and cropped bitmaps are published from
     * it.
     */
    private var workingBitmap: Bitmap? = null

    /**
     * Index of the next line to decode, which is also the number of lines decoded so far.
     */
    private var curLine = 0
    /**
     * Line index and unwrapped in-line sample position of each phasing pulse found by
     * detectHeaderPhasingPulse. Capacity is 200; later pulses are ignored.
     */
    private val pulseLines = IntArray(200)
    private val pulsePositions = DoubleArray(200)
    private var pulseCount = 0
    private var phasingLocked = false

    /**
     * Counts of consecutive tone blocks that meet the start or stop threshold; a chart starts or
     * ends only after several such blocks in a row.
     */
    private var startRun = 0
    private var stopRun = 0
    /**
     * Time of the last bitmap emission, used by the 350 ms throttle in decodeAvailableChartLines.
     */
    private var lastEmitMs = 0L
    private var blockCounter = 0

    /**
     * 63 taps give the complex band-pass a group delay of 31 samples (firHalf).
     */
    private val firLength = 63
    private val firHalf = firLength / 2
    /**
     * Real and imaginary taps of the complex band-pass. Convolving real input with both gives the
     * in-phase and quadrature parts of an analytic signal.
     */
    private val bpfRealCoeffs = DoubleArray(firLength)
    private val bpfImagCoeffs = DoubleArray(firLength)
    /**
     * Circular input history for the band-pass; firPos is the next slot to write.
     */
    private val firRing = DoubleArray(firLength)
    private var firPos = 0
    /**
     * Previous analytic sample, used by the phase-difference frequency discriminator in feedPcm.
     */
    private var prevAnalyticI = 0.0
    private var prevAnalyticQ = 0.0
    /**
     * Slow average of the analytic magnitude, with a time constant of about 1000 samples. Samples
     * below 8% of it repeat lastValidDev instead of producing a new angle.
     */
    private var envAvg = 0.01
    private var lastValidDev = 0f

    /**
     * Last three raw deviations for the median filter; fMedPos is the next write slot.
     */
    private val fMedRing = FloatArray(3)
    private var fMedPos = 0

    /**
     * 15-tap low-pass applied after the median, with a delay of 7 samples.
     */
    private val videoLpfLength = 15
    private val videoLpfHalf = videoLpfLength / 2
    private val videoLpfCoeffs = FloatArray(videoLpfLength)
    private val videoLpfRing = FloatArray(videoLpfLength)
    private var videoLpfPos = 0

    /**
     * Combined group delay of the two linear-phase FIRs: 31 + 7 = 38 samples. Ring readers add it
     * to line positions so pixels line up with the input timing.
     */
    private val totalFilterDelay = firHalf + videoLpfHalf

    /**
     * Offset in samples from the nominal line start to where pixel 0 is read; the code that sets
     * it reduces it modulo the line length.
     */
    private var phaseOffsetSamples = 0.0
    /**
     * One tone-detection block is 0.25 s: 3000 samples at 12000 Hz.
     */
    private val blockLen = (sampleRate * 0.25).roundToInt()
    private val blockFr = FloatArray(blockLen)
    private var blockPos = 0

    /**
     * Scratch row holding the averaged deviation of each pixel before it is converted to
     * luminance.
     */
    private val lineTempFr = FloatArray(imgWidth)
    /**
     * Smoothed midpoint in Hz between the black and white deviations; auto-contrast centers its
     * 800 Hz span on it.
     */
    private var trackedCenterOffsetHz = 0f
    private var marginFallbackTried = false

    /**
     * Reused ARGB row for setPixels, so rendering a line allocates no array.
     */
    private val rowPixelsScratch = IntArray(imgWidth)
    /**
     * Allows at most one auto-save per chart; cleared when a new chart starts and on clear.
     */
    private var hasAutoSavedCurrentChart = false

    /**
     * Filter coefficients depend only on sampleRate, so they are built once here.
     */
    init {
        buildLinearPhaseWefaxHilbertFilter()
        buildVideoLowPassFilter()
        refreshScheduleBanner()
    }

    /**
     * Allocates the large buffers on first use. At 12000 Hz the ring is 8,160,000 floats (about
     * 32.6 MB), the luminance matrix is 1350×1810 bytes (about 2.4 MB), and the bitmap is
     * 1810×1350 ARGB pixels (about 9.8 MB). Each buffer is created only if null, so repeated calls
     * cost nothing.
     */
    private fun ensureBuffers() {
        if (freqHistoryRing == null) {
            freqHistoryRing = FloatArray(maxFreqHistorySamples)
        }
        if (rawChartLum == null) {
            rawChartLum = Array(maxLines) { ByteArray(imgWidth) { (-1).toByte() } }
        }
        if (workingBitmap == null) {
            val bmp = Bitmap.createBitmap(imgWidth, maxLines, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(if (isInverted.value) Color.BLACK else Color.WHITE)
            workingBitmap = bmp
        }
    }

    /**
     * Builds a 63-tap low-pass with a 580 Hz cutoff (half the 1320–2480 Hz band), shaped by a
     * 4-term Blackman-Harris window and scaled to unity DC gain. Modulating it by cos and sin at
     * 1900 Hz gives a complex band-pass that passes positive frequencies from 1320 to 2480 Hz with
     * unity gain at 1900 Hz. Filtering real audio with it therefore yields an analytic signal
     * whose phase advances at the tone frequency.
     */
    private fun buildLinearPhaseWefaxHilbertFilter() {
        val fLow = 1320.0
        val fHigh = 2480.0
        val fCenter = 1900.0
        val halfBw = (fHigh - fLow) / 2.0

        var lpSum = 0.0
        val rawTaps = DoubleArray(firLength)
        for (n in 0 until firLength) {
            val k = n - firHalf
            val w = 0.35875 - 0.48829 * cos(2.0 * PI * n / (firLength - 1)) +
                    0.14128 * cos(4.0 * PI * n / (firLength - 1)) -
                    0.01168 * cos(6.0 * PI * n / (firLength - 1))
            // The k = 0 tap uses the sinc limit 2·fc/fs, here 2·580/12000 ≈ 0.0967, which avoids
            // dividing by zero.
            val lp = if (k == 0) {
                2.0 * halfBw / sampleRate
            } else {
                sin(2.0 * PI * halfBw * k / sampleRate) / (PI * k)
            }
            val tap = lp * w
            rawTaps[n] = tap
            lpSum += tap
        }
        // Dividing by the tap sum gives 0 dB at DC before modulation; a near-zero sum leaves the
        // taps unscaled.
        val norm = if (lpSum > 1e-6) lpSum else 1.0
        for (n in 0 until firLength) {
            val k = n - firHalf
            val tap = rawTaps[n] / norm
            val angle = 2.0 * PI * fCenter * k / sampleRate
            bpfRealCoeffs[n] = tap * cos(angle)
            bpfImagCoeffs[n] = tap * sin(angle)
        }
    }

    /**
     * Builds a 15-tap Blackman-windowed sinc low-pass at 1150 Hz for the median-filtered
     * deviation. Normalizing to unity DC gain keeps a steady deviation unchanged in Hz; a
     * near-zero sum skips the scaling.
     */
    private fun buildVideoLowPassFilter() {
        val fc = 1150.0
        var sum = 0.0
        for (n in 0 until videoLpfLength) {
            val k = n - videoLpfHalf
            val w = 0.42 - 0.5 * cos(2.0 * PI * n / (videoLpfLength - 1)) +
                    0.08 * cos(4.0 * PI * n / (videoLpfLength - 1))
            val sinc = if (k == 0) {
                2.0 * fc / sampleRate
            } else {
                sin(2.0 * PI * fc * k / sampleRate) / (PI * k)
            }
            val tap = sinc * w
            videoLpfCoeffs[n] = tap.toFloat()
            sum += tap
        }
        if (sum > 1e-6) {
            for (n in 0 until videoLpfLength) videoLpfCoeffs[n] = (videoLpfCoeffs[n] / sum).toFloat()
        }
    }

    /**
     * Asks the schedule database for the selected station's current or next slot and shows only
     * its message; the first value of the returned pair is ignored.
     */
    fun refreshScheduleBanner() {
        val (_, msg) = WefaxScheduleDatabase.getCurrentOrNextStatus(selectedStation.value)
        scheduleBanner.value = msg
    }

    /**
     * Returns the cleaned deviation stored for an absolute sample index. Negative indices, or a
     * missing ring, read as 400 Hz, which maps to white or near white. Indices are reduced modulo
     * the ring size, so a read is meaningful only within the last 680 s of written samples.
     */
    private fun getFreqDeviationAt(absSample: Long): Float {
        if (absSample < 0) return 400f
        val ring = freqHistoryRing ?: return 400f
        val idx = ((absSample % maxFreqHistorySamples) + maxFreqHistorySamples) % maxFreqHistorySamples
        return ring[idx.toInt()]
    }

    @Synchronized
    fun feedPcm(pcm: ShortArray) {
        if (pcm.isEmpty()) return
        ensureBuffers()
        val ring = freqHistoryRing ?: return

        for (s in pcm) {
            // Scales 16-bit PCM to about [-1, 1) before filtering.
            val x = s / 32768.0
            firRing[firPos] = x
            var iVal = 0.0
            var qVal = 0.0
            var rIdx = firPos
            // Walks the ring backwards from the newest sample, so coefficient k multiplies the
            // input from k samples earlier.
            for (k in 0 until firLength) {
                val sample = firRing[rIdx]
                iVal += bpfRealCoeffs[k] * sample
                qVal += bpfImagCoeffs[k] * sample
                rIdx--
                if (rIdx < 0) rIdx = firLength - 1
            }
            firPos = (firPos + 1) % firLength

            // Envelope of the band-passed signal; envAvg follows it slowly and serves as the
            // weak-signal reference.
            val mag = sqrt(iVal * iVal + qVal * qVal)
            envAvg = envAvg * 0.999 + 0.001 * mag

            // The current sample times the conjugate of the previous one has an angle equal to the
            // phase advance per sample. Example: at 12000 Hz a 2300 Hz tone advances 2π·2300/12000
            // rad per sample, which converts back to 2300 Hz, a deviation of +400.
            val dR = prevAnalyticI * iVal + prevAnalyticQ * qVal
            val dI = prevAnalyticI * qVal - prevAnalyticQ * iVal
            prevAnalyticI = iVal
            prevAnalyticQ = qVal

            // Standard dynamic range: max 1100Hz, which means range limits of -550 to +550Hz
            val rawDev = if (mag > envAvg * 0.08 && (dR != 0.0 || dI != 0.0)) {
                val devHz = (atan2(dI, dR) * sampleRate / (2.0 * PI)).toFloat() - 1900f
                devHz.coerceIn(-550f, 550f).also { lastValidDev = it }
            } else {
                lastValidDev
            }

            // A three-sample median removes single-sample spikes; for example, inputs 10, 500 and
            // 12 give 12.
            fMedRing[fMedPos] = rawDev
            fMedPos = (fMedPos + 1) % 3
            val a = fMedRing[0]; val b = fMedRing[1]; val c = fMedRing[2]
            // The nested comparisons pick the middle value of a, b and c without sorting.
            val medDev = if (a > b) { if (b > c) b else if (a > c) c else a } else { if (a > c) a else if (b > c) c else b }

            // The low-pass runs on the median output, walking its ring backwards from the newest
            // entry like the band-pass.
            videoLpfRing[videoLpfPos] = medDev
            var lpfSum = 0f
            var vIdx = videoLpfPos
            for (k in 0 until videoLpfLength) {
                lpfSum += videoLpfCoeffs[k] * videoLpfRing[vIdx]
                vIdx--
                if (vIdx < 0) vIdx = videoLpfLength - 1
            }
            videoLpfPos = (videoLpfPos + 1) % videoLpfLength
            val cleanDev = lpfSum.coerceIn(-520f, 520f)

            // Writes at the absolute sample index modulo the ring, overwriting data from 680 s
            // earlier at 12000 Hz.
            val writeIdx = (totalSamplesWritten % maxFreqHistorySamples).toInt()
            ring[writeIdx] = cleanDev
            totalSamplesWritten++

            blockFr[blockPos++] = rawDev
            // Tone detection uses the raw deviation (before median and low-pass), collected in
            // blocks of blockLen samples.
            if (blockPos >= blockLen) {
                blockPos = 0
                blockCounter++
                if (blockCounter % 16 == 0) {
                    // Every 16th block of 0.25 s refreshes the banner, about every 4 s at 12000
                    // Hz.
                    refreshScheduleBanner()
                }
                evaluateAptToneBlock()
            }
        }

        // Lines are decoded once per call, after all samples of the array are stored. Line timing
        // therefore depends only on totalSamplesWritten, not on how the audio is chunked.
        if (state.value == WefaxState.RECEIVING_IMAGE) {
            decodeAvailableChartLines()
        }
    }

    /**
     * Classifies a 0.25 s block by how much of its varying deviation energy lies at the WEFAX
     * start tones (300 and 675 Hz) and the stop tone (450 Hz). It starts a chart from IDLE or
     * COMPLETE, restarts one while receiving, or finalizes it on a sustained stop tone.
     */
    private fun evaluateAptToneBlock() {
        var mean = 0f
        for (v in blockFr) mean += v
        mean /= blockLen.toFloat()
        // Starting at 1e-9 keeps toneFraction from dividing by zero.
        var energy = 1e-9
        for (v in blockFr) {
            val d = (v - mean).toDouble()
            energy += d * d
        }
        val energyRms = sqrt(energy / blockLen)
        // Blocks whose RMS swing is under 95 Hz, such as a steady tone or silence, cannot carry a
        // start or stop tone and reset both run counters.
        if (energyRms < 95.0) {
            startRun = 0; stopRun = 0; return
        }

        val f300 = toneFraction(blockFr, mean, energy, 300.0)
        val f675 = toneFraction(blockFr, mean, energy, 675.0)
        val f450 = toneFraction(blockFr, mean, energy, 450.0)

        when (state.value) {
            // From idle, four blocks in a row (1 s) with either start tone above 34% begin a
            // chart.
            WefaxState.IDLE, WefaxState.COMPLETE -> {
                if (f300 > 0.34 || f675 > 0.34) {
                    startRun++
                    if (startRun >= 4) {
                        startRun = 0
                        // A stronger 675 Hz tone selects IOC 288; otherwise 576 is chosen.
                        ioc.value = if (f675 > f300) 288 else 576
                        startNewChart()
                    }
                } else {
                    startRun = 0
                }
            }
            WefaxState.RECEIVING_IMAGE -> {
                // While receiving, a restart needs a stricter 45%, six blocks in a row (1.5 s) and
                // more than 35 decoded lines. With 35 or fewer lines decoded, start tones never
                // restart the chart.
                if ((f300 > 0.45 || f675 > 0.45) && curLine > 35) {
                    startRun++
                    if (startRun >= 6) {
                        startRun = 0
                        ioc.value = if (f675 > f300) 288 else 576
                        startNewChart()
                        // Returning here keeps the stop check from running on the block that just
                        // started a new chart.
                        return
                    }
                } else {
                    startRun = 0
                }
                // A stop needs the 450 Hz tone above 38% once more than 50 lines exist; four
                // qualifying counts finalize the chart.
                if (f450 > 0.38 && linesReceived.value > 50) {
                    stopRun++
                    if (stopRun >= 4) { stopRun = 0; finalizeAndAutoSave() }
                } else {
                    // A miss lowers the stop count by one instead of resetting it. The sequence
                    // hit, hit, miss, hit, hit, hit gives counts 1, 2, 1, 2, 3, 4 and stops on the
                    // sixth block.
                    stopRun = max(0, stopRun - 1)
                }
            }
        }
    }

    /**
     * Correlates the mean-removed block with a complex exponential at targetHz (one DFT bin) and
     * returns its power as a share of the block's total variance energy. A pure sinusoid of
     * amplitude A over N samples gives |X|² ≈ (A·N/2)² and energy ≈ N·A²/2, so 2·|X|²/(N·energy) ≈
     * 1. Unrelated content gives values near 0.
     */
    private fun toneFraction(fr: FloatArray, mean: Float, totalEnergy: Double, targetHz: Double): Double {
        val omega = 2.0 * PI * targetHz / sampleRate
        var re = 0.0; var im = 0.0
        for (i in fr.indices) {
            val v = fr[i] - mean
            re += v * cos(i * omega)
            im -= v * sin(i * omega)
        }
        val magSq = re * re + im * im
        return 2.0 * magSq / (fr.size * totalEnergy)
    }

    /**
     * Nominal samples per line scaled by slant: 12000·60/120 = 6000 samples, and slantPpm = 100
     * gives 6000.6.
     */
    private fun getExactSamplesPerLine(): Double {
        val lpm = lpmSpeed.value.toDouble()
        val slant = slantPpm.value
        return (sampleRate * 60.0 / lpm) * (1.0 + slant * 1e-6)
    }

    /**
     * Estimates slant and phase from the dark margin bar in the decoded luminance. Each line's
     * darkest circular window marks a margin candidate; candidates are unwrapped across the line
     * wrap, a RANSAC line fit picks the dominant trend, and a least-squares refit on its inliers
     * refines it. If the slope or margin position needs correcting and the matching auto flag is
     * on, slant and phase are updated and every line is re-decoded. Returns true only in that
     * case.
     */
    private fun runAutonomousSlantAndPhaseLock(linesDone: Int): Boolean {
        val lumMatrix = rawChartLum ?: return false
        if (linesDone < 16) return false

        val w = imgWidth
        // 4.5% of 1810 is 81, clamped to 80 pixels, so boxHalf is 40.
        val boxW = (w * 0.045).roundToInt().coerceIn(24, 80)
        val boxHalf = boxW / 2

        val marginX = IntArray(linesDone)
        val isLineValid = BooleanArray(linesDone)

        for (y in 0 until linesDone) {
            val row = lumMatrix[y]
            var minSum = Int.MAX_VALUE
            var bestX = -1
            var curSum = 0

            // Preloads the window over columns 0 until boxW. The loop then slides it one column at
            // a time, wrapping past the right edge so a bar that straddles the line end still
            // counts as one window.
            for (k in 0 until boxW) {
                curSum += (row[k].toInt() and 0xFF)
            }

            for (x in 0 until w) {
                if (curSum < minSum) {
                    minSum = curSum
                    // bestX is the window center, wrapped into [0, w).
                    bestX = (x + boxHalf) % w
                }
                val subV = row[x].toInt() and 0xFF
                val addV = row[(x + boxW) % w].toInt() and 0xFF
                curSum += (addV - subV)
            }

            val avgDarkness = minSum / boxW
            // Lines whose darkest window averages 90 or more have no usable dark bar and are
            // skipped; undecoded rows (255) never qualify.
            if (avgDarkness < 90 && bestX >= 0) {
                marginX[y] = bestX
                isLineValid[y] = true
            }
        }

        val validY = ArrayList<Int>()
        val unwrappedX = ArrayList<Double>()

        for (y in 0 until linesDone) {
            if (isLineValid[y]) {
                var xVal = marginX[y].toDouble()
                if (unwrappedX.isNotEmpty()) {
                    val prev = unwrappedX.last()
                    // Unwrapping keeps each x within half a line of the previous one; for example,
                    // 1805 after 3 becomes -5, so a bar crossing the edge looks like a small step.
                    while (xVal - prev > w / 2.0) xVal -= w
                    while (xVal - prev < -w / 2.0) xVal += w
                }
                validY.add(y)
                unwrappedX.add(xVal)
            }
        }

        val count = unwrappedX.size
        if (count < 10) return false

        var bestInliers = 0
        var bestSlope = 0.0
        var bestIntercept = 0.0

        // At most 60 random pair trials, fewer when few lines qualify; Math.random means the
        // chosen fit can differ between calls.
        val iterations = min(60, count * 2)
        for (iter in 0 until iterations) {
            val idx1 = (Math.random() * count).toInt()
            val idx2 = (Math.random() * count).toInt()
            // Pairs less than 12 lines apart are skipped, and candidate slopes over 0.8 pixels per
            // line are rejected.
            if (abs(validY[idx1] - validY[idx2]) < 12) continue

            val sCand = (unwrappedX[idx2] - unwrappedX[idx1]) / (validY[idx2] - validY[idx1]).toDouble()
            if (abs(sCand) > 0.8) continue

            val interceptCand = unwrappedX[idx1] - sCand * validY[idx1]
            var inliers = 0
            for (i in 0 until count) {
                val expectedX = interceptCand + sCand * validY[i]
                // A point counts as an inlier when it lies within 12 pixels of the candidate line.
                if (abs(unwrappedX[i] - expectedX) <= 12.0) {
                    inliers++
                }
            }

            if (inliers > bestInliers) {
                bestInliers = inliers
                bestSlope = sCand
                bestIntercept = interceptCand
            }
        }

        // The best trial must explain at least 8 points and 40% of them (for example, 20 of 50),
        // or nothing changes.
        if (bestInliers < max(8, (count * 0.4).toInt())) {
            return false
        }

        var sumY = 0.0; var sumX = 0.0
        var inlierCount = 0
        for (i in 0 until count) {
            val expX = bestIntercept + bestSlope * validY[i]
            if (abs(unwrappedX[i] - expX) <= 12.0) {
                sumY += validY[i]
                sumX += unwrappedX[i]
                inlierCount++
            }
        }

        // The least-squares refit on the RANSAC inliers replaces the two-point estimate. It is
        // skipped with fewer than 8 inliers or when the inliers share nearly one y.
        if (inlierCount >= 8) {
            val meanY = sumY / inlierCount
            val meanX = sumX / inlierCount
            var num = 0.0; var den = 0.0
            for (i in 0 until count) {
                val expX = bestIntercept + bestSlope * validY[i]
                if (abs(unwrappedX[i] - expX) <= 12.0) {
                    num += (validY[i] - meanY) * (unwrappedX[i] - meanX)
                    den += (validY[i] - meanY) * (validY[i] - meanY)
                }
            }
            if (den > 0.0001) {
                bestSlope = num / den
                bestIntercept = meanX - bestSlope * meanY
            }
        }

        // Converts the slope in pixels per line to a relative clock error: 0.1 pixels per line
        // over 1810 pixels is about 55 ppm. Each call is clamped to ±400.
        val deltaPpm = (bestSlope / w.toDouble() * 1e6).roundToInt().coerceIn(-400, 400)
        val currentMarginX = (bestIntercept % w + w) % w

        val needSlantCorrection = abs(deltaPpm) >= 2
        // A margin within 15 pixels of either edge already counts as aligned.
        val needPhaseCorrection = currentMarginX > 15.0 && currentMarginX < (w - 15)

        // When autoSlant is on, deltaPpm is added even if only the phase check triggered. The
        // phase shift maps the margin x to samples; for example, a margin at 905 of 1810 pixels
        // moves the offset by 3000 of 6000 samples.
        if ((needSlantCorrection && autoSlant.value) || (needPhaseCorrection && autoPhasing.value)) {
            if (autoSlant.value) slantPpm.value = (slantPpm.value + deltaPpm).coerceIn(-1200, 1200)
            val spLine = getExactSamplesPerLine()
            val phaseShiftSamples = (currentMarginX / w.toDouble()) * spLine
            if (autoPhasing.value) phaseOffsetSamples = ((phaseOffsetSamples + phaseShiftSamples) % spLine + spLine) % spLine
            // Re-decoding every line applies both corrections to the whole chart, and the new
            // slant also changes where later lines start.
            realignAndReprocessChart(autoFindMargin = false)
            return true
        }

        return false
    }

    /**
     * Decodes and renders every line whose samples are already in the ring, and at set line counts
     * runs the margin-based correction, which may re-decode all lines. Bitmap publishing is
     * throttled to once per 350 ms, except while at most 4 lines are decoded. Reaching maxLines
     * finalizes the chart.
     */
    private fun decodeAvailableChartLines() {
        val spLine = getExactSamplesPerLine()
        // A line is decoded once 1.15 lines of samples exist past its nominal start, e.g. 6900 at
        // 6000 per line. A line also waits until its phase-shifted, filter-delayed end is in history.
        val marginSamples = (1.15 * spLine).roundToLong()
        var decodedAny = false

        while (curLine < maxLines) {
            // Line starts are rounded from the index times the fractional line length, so rounding
            // errors do not add up across lines.
            val lineStartAbs = chartStartSampleAbs + (curLine * spLine).roundToLong()
            val neededSamples = max(marginSamples, (spLine + phaseOffsetSamples + totalFilterDelay).roundToLong() + 2)
            if (totalSamplesWritten < lineStartAbs + neededSamples) break

            decodeSingleLinePixels(curLine, spLine, true)
            renderSingleLineToBitmap(curLine)

            curLine++
            linesReceived.value = curLine
            decodedAny = true

            if (autoPhasing.value || autoSlant.value) {
                if (curLine in listOf(18, 36, 75, 140, 260) || (curLine > 260 && curLine % 100 == 0)) {
                    runAutonomousSlantAndPhaseLock(curLine)
                }
            }
        }

        if (decodedAny) {
            val nowMs = System.currentTimeMillis()
            if (nowMs - lastEmitMs >= 350L || curLine <= 4) {
                lastEmitMs = nowMs
                emitBitmap()
            }
        }

        // Finalizing sets COMPLETE, so feedPcm stops calling this method until a new chart starts.
        if (curLine >= maxLines) {
            finalizeAndAutoSave()
        }
    }

    /**
     * Looks for one narrow phasing pulse in a line that is at least 65% one color, judged on every
     * second sample beyond ±100 Hz. The pulse is the pulseWidth window whose summed deviation most
     * opposes the background, found with a circular sliding sum, and it is accepted if its mean
     * exceeds 130 Hz in the pulse direction. Pulse positions feed a median phase estimate after 4
     * pulses and a regression slant estimate after 8.
     */
    private fun detectHeaderPhasingPulse(lineStartAbs: Long, samplesInLine: Int, lineIdx: Int) {
        // The pulse window is 5% of a line (300 samples at 6000) but never fewer than 16 samples.
        val pulseWidth = max(16, (samplesInLine * 0.05).roundToInt())
        var blackCount = 0; var whiteCount = 0
        val totalChecked = samplesInLine / 2

        for (i in 0 until samplesInLine step 2) {
            val dev = getFreqDeviationAt(lineStartAbs + totalFilterDelay + i)
            if (dev < -100f) blackCount++ else if (dev > 100f) whiteCount++
        }

        val blackRatio = blackCount.toFloat() / totalChecked
        val whiteRatio = whiteCount.toFloat() / totalChecked
        // For example, 2000 of 3000 checked samples below -100 Hz give 0.67, meaning a black
        // background with a white pulse.
        val isBlackBgPulseWhite = blackRatio >= 0.65f
        val isWhiteBgPulseBlack = whiteRatio >= 0.65f

        if (!isBlackBgPulseWhite && !isWhiteBgPulseBlack) return

        var bestPos = -1; var bestScore = -1e9f
        var windowSum = 0f
        for (k in 0 until pulseWidth) {
            windowSum += getFreqDeviationAt(lineStartAbs + totalFilterDelay + k)
        }

        for (i in 0 until samplesInLine) {
            // Negating the sum on a white background makes the most negative (black) window score
            // highest.
            val score = if (isBlackBgPulseWhite) windowSum else -windowSum
            if (score > bestScore) { bestScore = score; bestPos = (i + pulseWidth / 2) % samplesInLine }
            // The window slides by adding the sample that enters and subtracting the one that
            // leaves; the entering index wraps within the line.
            windowSum += (getFreqDeviationAt(lineStartAbs + totalFilterDelay + (i + pulseWidth) % samplesInLine) -
                    getFreqDeviationAt(lineStartAbs + totalFilterDelay + i))
        }

        // bestScore / pulseWidth is the window's mean deviation in the pulse direction; only 200
        // pulses can be stored.
        if (bestPos >= 0 && (bestScore / pulseWidth) > 130f && pulseCount < pulseLines.size) {
            var unwrappedPos = bestPos.toDouble()
            if (pulseCount > 0) {
                val prev = pulsePositions[pulseCount - 1]
                while (unwrappedPos - prev > samplesInLine / 2.0) unwrappedPos -= samplesInLine
                while (unwrappedPos - prev < -samplesInLine / 2.0) unwrappedPos += samplesInLine
            }
            pulseLines[pulseCount] = lineIdx
            pulsePositions[pulseCount] = unwrappedPos
            pulseCount++

            if (autoPhasing.value && pulseCount >= 4) {
                // The median of the unwrapped pulse positions, reduced to [0, samplesInLine),
                // becomes the phase offset; 14 or more pulses set phasingLocked.
                val sorted = pulsePositions.copyOfRange(0, pulseCount).sortedArray()
                val medianPhase = sorted[pulseCount / 2]
                phaseOffsetSamples = ((medianPhase % samplesInLine) + samplesInLine) % samplesInLine
                if (pulseCount >= 14) phasingLocked = true
            }

            // A regression of pulse position on line index gives the drift in samples per line.
            // For example, 1.2 samples per line at 6000 gives 200 ppm, which is blended 40% into
            // slantPpm. Drifts of 18 samples per line or more are ignored.
            if (autoSlant.value && pulseCount >= 8) {
                var sumX = 0.0; var sumY = 0.0
                for (k in 0 until pulseCount) {
                    sumX += pulseLines[k].toDouble()
                    sumY += pulsePositions[k]
                }
                val meanX = sumX / pulseCount; val meanY = sumY / pulseCount
                var num = 0.0; var den = 0.0
                for (k in 0 until pulseCount) {
                    num += (pulseLines[k] - meanX) * (pulsePositions[k] - meanY)
                    den += (pulseLines[k] - meanX) * (pulseLines[k] - meanX)
                }
                if (den > 1.0) {
                    val driftPerLine = num / den
                    if (abs(driftPerLine) < 18.0) {
                        val estPpm = (driftPerLine / samplesInLine.toDouble() * 1e6).roundToInt().coerceIn(-300, 300)
                        slantPpm.value = (slantPpm.value * 0.6 + estPpm * 0.4).roundToInt()
                    }
                }
            }
        }
    }

    /**
     * Locates the left border bar in the averaged profile of the last lines and sets the phase offset to it.
     */
    @Synchronized
    fun autoAlignChartMarginFromContent() {
        ensureBuffers()
        // At least 8 lines are read even before 8 are decoded, and at most the last 80 are
        // averaged.
        val linesDone = curLine.coerceIn(8, maxLines)
        val spLine = getExactSamplesPerLine()

        // Each line is sampled at 300 evenly spaced offsets, with the line length floored at 1000
        // samples.
        val samplesInt = spLine.roundToInt().coerceAtLeast(1000)
        val bins = 300
        val profileMean = FloatArray(bins)
        val profileVariance = FloatArray(bins)

        val startL = max(0, linesDone - 80)
        val countL = (linesDone - startL).coerceAtLeast(1)

        for (b in 0 until bins) {
            val sampleOffsetInLine = b * samplesInt / bins
            var sum = 0f; var sumSq = 0f
            for (l in startL until linesDone) {
                // Offsets are measured from each line's nominal start without phaseOffsetSamples,
                // so the result is an absolute phase that replaces the old offset rather than
                // adding to it.
                val absPos = (chartStartSampleAbs + (l * spLine) + sampleOffsetInLine).roundToLong()
                val fr = getFreqDeviationAt(absPos + totalFilterDelay)
                sum += fr
                sumSq += (fr * fr)
            }
            val mean = sum / countL
            profileMean[b] = mean
            // Variance across lines per bin; a bar present in every line has low variance there.
            profileVariance[b] = (sumSq / countL) - (mean * mean)
        }

        val marginBins = 12
        var bestBin = 0; var bestEdgeScore = -1e9f

        // Each candidate is a 12-bin bar (1/25 of a line, 240 samples at 6000). It is scored by
        // how far its bins differ from one bin 6 to its left and one bin 6 past its right end,
        // minus 0.35 times each bin's standard deviation. Indices wrap around the line.
        for (b in 0 until bins) {
            var barContrast = 0f
            for (k in 0 until marginBins) {
                val idx = (b + k) % bins
                val leftIdx = (b - 6 + bins) % bins
                val rightIdx = (b + marginBins + 6) % bins
                barContrast += abs(profileMean[idx] - profileMean[leftIdx]) + abs(profileMean[idx] - profileMean[rightIdx]) -
                        sqrt(profileVariance[idx].coerceAtLeast(0f)) * 0.35f
            }

            if (barContrast > bestEdgeScore) {
                bestEdgeScore = barContrast
                bestBin = (b + marginBins / 2) % bins
            }
        }

        // The bar center maps back to samples: bin 150 of 300 at 6000 samples per line gives 3000.
        val bestLeftDarkX = bestBin.toDouble() / bins * spLine
        phaseOffsetSamples = bestLeftDarkX % spLine
    }

    /**
     * Re-decodes all received lines with the current phase and slant, optionally finding the margin first,
     * applies the denoise pass and re-renders the bitmap.
     */
    @Synchronized
    fun realignAndReprocessChart(autoFindMargin: Boolean = false) {
        ensureBuffers()
        // At least one line is processed even when none has been decoded.
        val linesDone = curLine.coerceIn(1, maxLines)
        // The margin search runs only once 10 lines exist.
        if (autoFindMargin && linesDone >= 10) {
            autoAlignChartMarginFromContent()
        }

        val spLine = getExactSamplesPerLine()
        for (y in 0 until linesDone) {
            // Re-decoding passes updateCenterTrack = false, so every line uses the current tracked
            // center and repeated passes over the same lines leave the tracker unchanged.
            decodeSingleLinePixels(y, spLine, false)
        }

        // The denoise pass always works on freshly re-decoded rows, so its in-place edits do not
        // build up over repeated realignments. Lines decoded live between realignments stay
        // unfiltered.
        if (denoiseEnabled.value && linesDone >= 5) {
            apply2dWeatherChartRestoration(linesDone)
        }

        for (y in 0 until linesDone) {
            renderSingleLineToBitmap(y)
        }
        emitBitmap()
    }

    /**
     * Resamples one line's span of the ring into imgWidth pixels by box-averaging, then maps
     * deviation to luminance. Each pixel covers spLine / 1810 samples (about 3.315 at 6000), with
     * fractional weights on the partial first and last samples.
     */
    private fun decodeSingleLinePixels(y: Int, spLine: Double, updateCenterTrack: Boolean) {
        val lumMatrix = rawChartLum ?: return
        val lineBaseSample = chartStartSampleAbs + (y * spLine) + phaseOffsetSamples + totalFilterDelay
        val spPx = spLine / imgWidth

        for (px in 0 until imgWidth) {
            val s0 = px * spPx + lineBaseSample
            val s1 = s0 + spPx
            val i0 = floor(s0).toLong()
            val i1 = floor(s1).toLong()

            var sumFr = 0f
            var weightSum = 0f
            for (idx in i0..i1) {
                val w = when {
                    i0 == i1 -> 1.0f
                    // Edge weights are the covered fraction of the boundary sample, floored at
                    // 0.05 so every touched sample contributes; for example, s0 = 10.3 gives
                    // sample 10 a weight of 0.7.
                    idx == i0 -> (1.0 - (s0 - i0)).toFloat().coerceIn(0.05f, 1.0f)
                    idx == i1 -> (s1 - i1).toFloat().coerceIn(0.05f, 1.0f)
                    else -> 1.0f
                }
                sumFr += getFreqDeviationAt(idx) * w
                weightSum += w
            }
            lineTempFr[px] = sumFr / weightSum.coerceAtLeast(0.0001f)
        }

        // Takes the 3rd and 85th percentiles of the line (sorted indices 54 and 1538 of 1810). A
        // line with a wide black-to-white spread inside the expected ranges nudges the center by
        // 4%; for example, pBlack -350 and pWhite 410 estimate +30 and move the center by 1.2 Hz.
        if (autoContrast.value && updateCenterTrack) {
            val sorted = lineTempFr.copyOf()
            sorted.sort()
            val pBlack = sorted[(imgWidth * 0.03f).toInt()]
            val pWhite = sorted[(imgWidth * 0.85f).toInt()]
            val contrastSpread = pWhite - pBlack
            if (contrastSpread > 450f && pBlack in -500f..-180f && pWhite in 180f..500f) {
                val estCenter = ((pBlack + pWhite) * 0.5f).coerceIn(-160f, 160f)
                trackedCenterOffsetHz = trackedCenterOffsetHz * 0.96f + 0.04f * estCenter
            }
        }

        // Without auto-contrast, -400 Hz maps to black and +400 Hz to white.
        val centerHz = if (autoContrast.value) trackedCenterOffsetHz else 0f
        val blackRef = centerHz - 400f
        val spanFr = 800f

        val rowDest = lumMatrix[y]
        for (px in 0 until imgWidth) {
            // Auto-contrast then clips 8% at each end of the span: with center 0, -336 Hz and
            // below become 0, and +336 Hz and above become 255.
            val rawV = ((lineTempFr[px] - blackRef) / spanFr).coerceIn(0f, 1f)
            val cleanV = if (autoContrast.value) {
                val stretch = ((rawV - 0.08f) / 0.84f).coerceIn(0f, 1f)
                stretch
            } else {
                rawV
            }
            // Adding 0.5 rounds to the nearest luminance value.
            rowDest[px] = (255f * cleanV + 0.5f).toInt().coerceIn(0, 255).toByte()
        }
    }

    /**
     * Replaces an isolated outlier pixel with the mean of its four neighbors when those neighbors
     * agree within 40 both vertically and horizontally and the pixel differs from the mean by more
     * than 85. For example, neighbors all at 200 turn a center of 20 into 200. Border pixels are
     * untouched, and because the pass runs in place from top-left, the up and left neighbors may
     * already be corrected.
     */
    private fun apply2dWeatherChartRestoration(linesDone: Int) {
        val lumMatrix = rawChartLum ?: return
        val h = linesDone.coerceAtMost(maxLines)
        if (h < 4) return
        for (y in 1 until h - 1) {
            val upRow = lumMatrix[y - 1]
            val curRow = lumMatrix[y]
            val downRow = lumMatrix[y + 1]
            for (x in 1 until imgWidth - 1) {
                val u = upRow[x].toInt() and 0xFF
                val d = downRow[x].toInt() and 0xFF
                val l = curRow[x - 1].toInt() and 0xFF
                val r = curRow[x + 1].toInt() and 0xFF
                val c = curRow[x].toInt() and 0xFF
                val avgNeighbors = (u + d + l + r) shr 2
                if (abs(u - d) < 40 && abs(l - r) < 40) {
                    if (abs(c - avgNeighbors) > 85) {
                        curRow[x] = avgNeighbors.toByte()
                    }
                }
            }
        }
    }

    /**
     * Converts one luminance row to ARGB through inversion and the palette, then writes it as
     * bitmap row y; y outside 0 until maxLines is ignored.
     */
    private fun renderSingleLineToBitmap(y: Int) {
        if (y !in 0 until maxLines) return
        val bmp = workingBitmap ?: return
        val lumMatrix = rawChartLum ?: return
        val inverted = isInverted.value
        val palette = colorPalette.value

        val srcRow = lumMatrix[y]
        for (px in 0 until imgWidth) {
            var lum = srcRow[px].toInt() and 0xFF
            if (inverted) lum = 255 - lum
            // t runs from 0 for the darkest pixel to 1 for the brightest, after inversion.
            val t = lum / 255f

            val rgb = when (palette) {
                WefaxPalette.BW -> Color.rgb(lum, lum, lum)
                // MARINE blends from dark navy (10, 28, 75) to off-white (244, 239, 224).
                WefaxPalette.MARINE -> {
                    val r = (10 * (1f - t) + 244 * t).toInt().coerceIn(0, 255)
                    val g = (28 * (1f - t) + 239 * t).toInt().coerceIn(0, 255)
                    val b = (75 * (1f - t) + 224 * t).toInt().coerceIn(0, 255)
                    Color.rgb(r, g, b)
                }
                // BLUEPRINT reverses brightness: dark pixels become pale blue (225, 245, 255) and
                // bright ones deep navy (8, 22, 55).
                WefaxPalette.BLUEPRINT -> {
                    val r = (8 * t + 225 * (1f - t)).toInt().coerceIn(0, 255)
                    val g = (22 * t + 245 * (1f - t)).toInt().coerceIn(0, 255)
                    val b = (55 * t + 255 * (1f - t)).toInt().coerceIn(0, 255)
                    Color.rgb(r, g, b)
                }
                // SATELLITE: red peaks at mid-gray through sin(πt), green falls from 180 to 40,
                // and blue falls from 255 to 0.
                WefaxPalette.SATELLITE -> {
                    val r = (sin(t * PI) * 255).toInt().coerceIn(0, 255)
                    val g = (180 * (1f - t) + 40 * t).toInt().coerceIn(0, 255)
                    val b = (255 * (1f - t)).toInt().coerceIn(0, 255)
                    Color.rgb(r, g, b)
                }
                // RADAR: red falls from 255 to 0, green rises from 50 to 200, and blue rises from
                // 0 to 50.
                WefaxPalette.RADAR -> {
                    val r = (255 * (1f - t)).toInt().coerceIn(0, 255)
                    val g = (200 * t + 50 * (1f - t)).toInt().coerceIn(0, 255)
                    val b = (50 * t).toInt().coerceIn(0, 255)
                    Color.rgb(r, g, b)
                }
            }
            rowPixelsScratch[px] = rgb
        }
        bmp.setPixels(rowPixelsScratch, 0, imgWidth, 0, y, imgWidth, 1)
    }

    /**
     * Acts as a toggle: it finalizes a chart in progress, otherwise it starts one at once without
     * waiting for tones.
     */
    @Synchronized
    fun forceStart() {
        ensureBuffers()
        if (state.value == WefaxState.RECEIVING_IMAGE) finalizeAndAutoSave()
        else startNewChart()
    }

    @Synchronized
    fun shiftPhaseQuarterLine() {
        ensureBuffers()
        val spLine = getExactSamplesPerLine()
        // Adds a quarter line (1500 samples at 6000), so four presses return to the starting
        // phase.
        phaseOffsetSamples = (phaseOffsetSamples + 0.25 * spLine) % spLine
        realignAndReprocessChart(false)
    }

    @Synchronized
    fun toggleInvert() {
        ensureBuffers()
        isInverted.value = !isInverted.value
        // Re-running the full realignment re-renders every decoded line with the new inversion.
        realignAndReprocessChart(false)
    }

    /**
     * Resets per-chart state and restarts line counting; the history ring and the filter states
     * carry on unchanged.
     */
    private fun startNewChart() {
        ensureBuffers()
        curLine = 0
        linesReceived.value = 0
        pulseCount = 0
        phasingLocked = false
        marginFallbackTried = false
        hasAutoSavedCurrentChart = false
        trackedCenterOffsetHz = 0f
        phaseOffsetSamples = 0.0
        chartStartSampleAbs = totalSamplesWritten

        // -1 reads back as 255, so cleared rows decode to white until overwritten.
        rawChartLum?.let { matrix -> for (d in matrix) d.fill((-1).toByte()) }
        workingBitmap?.eraseColor(if (isInverted.value) Color.BLACK else Color.WHITE)

        state.value = WefaxState.RECEIVING_IMAGE
        // Publishes the blank chart; emitBitmap makes it at least 16 rows tall.
        emitBitmap()
    }

    /**
     * A chart with 12 or more lines is re-decoded once (including denoise) before being marked
     * COMPLETE.
     */
    private fun finalizeAndAutoSave() {
        if (curLine >= 12) realignAndReprocessChart(false)
        state.value = WefaxState.COMPLETE

        // Auto-save each chart with more than 60 lines once
        if (!hasAutoSavedCurrentChart && curLine > 60) {
            hasAutoSavedCurrentChart = true
            // Saving runs on the calling thread, inside the engine lock when reached from feedPcm;
            // only the toast is posted to the main thread.
            appContext?.let { ctx ->
                saveToGallery(ctx, isAuto = true)
            }
        }
    }

    private fun emitBitmap() {
        val bmp = workingBitmap ?: return
        // At least 16 rows are published, even for an empty chart.
        val visibleLines = curLine.coerceIn(16, maxLines)
        val cropped = Bitmap.createBitmap(bmp, 0, 0, imgWidth, visibleLines)
        bitmapFlow.value = cropped
        bitmapTick.value += 1L
    }

    /**
     * Crops the bitmap under the engine lock, then encodes the PNG outside it. If cropping throws,
     * the full-height working bitmap is saved instead. A null output stream skips both the write
     * and the toast, and exceptions are only logged.
     */
    fun saveToGallery(context: Context, isAuto: Boolean = false) {
        var bitmapToSave: Bitmap
        synchronized(this) {
            bitmapToSave = workingBitmap ?: return
            val validLines = curLine.coerceIn(1, maxLines)
            try {
                // The crop keeps rows 0 until curLine, and at least one row.
                bitmapToSave = Bitmap.createBitmap(bitmapToSave, 0, 0, imgWidth, validLines)
            } catch (_: Throwable) { }
        }

        val station = selectedStation.value
        // The name combines the station with the local time in yyyyMMdd_HHmmss format.
        val timestampStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val filename = "WEFAX_${station}_$timestampStr.png"

        try {
            val fos: OutputStream?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android Q and later the image is inserted through MediaStore under
                // Pictures/WelmeVio_WEFAX.
                val resolver = context.contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/WelmeVio_WEFAX")
                }
                val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                fos = if (imageUri != null) resolver.openOutputStream(imageUri) else null
            } else {
                // Older versions write straight into the public Pictures directory, creating the
                // subfolder if needed.
                val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/WelmeVio_WEFAX"
                val dirFile = File(imagesDir)
                if (!dirFile.exists()) dirFile.mkdirs()
                fos = FileOutputStream(File(imagesDir, filename))
            }

            fos?.use {
                bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, it)
                val successMsg = if (isAuto) "💾 [AUTO-SAVE] Weather chart saved" else "💾 Weather chart saved"
                // Posting to the main Looper lets the toast show when this method runs off the
                // main thread.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "$successMsg : $filename", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            Log.e("WEFAX", "Save error: ${e.message}")
        }
    }

    /**
     * Returns to IDLE: resets the chart, the tone counters and the filter histories, and sets a
     * fresh chart origin at the current sample. The history ring, totalSamplesWritten, envAvg,
     * lastValidDev and the partly filled tone block are kept.
     */
    @Synchronized
    fun clear() {
        curLine = 0
        linesReceived.value = 0
        startRun = 0; stopRun = 0
        pulseCount = 0
        phasingLocked = false
        marginFallbackTried = false
        hasAutoSavedCurrentChart = false
        trackedCenterOffsetHz = 0f
        phaseOffsetSamples = 0.0
        chartStartSampleAbs = totalSamplesWritten
        state.value = WefaxState.IDLE

        rawChartLum?.let { matrix -> for (d in matrix) d.fill((-1).toByte()) }
        workingBitmap?.eraseColor(if (isInverted.value) Color.BLACK else Color.WHITE)

        // Zeroing the filter rings and the previous analytic sample restarts demodulation from
        // silence.
        firRing.fill(0.0)
        fMedRing.fill(0f)
        videoLpfRing.fill(0f)
        prevAnalyticI = 0.0
        prevAnalyticQ = 0.0

        refreshScheduleBanner()
        // With no working bitmap yet, observers receive null.
        if (workingBitmap != null) emitBitmap() else bitmapFlow.value = null
    }
}
