/*
 * Turns 16-bit PCM audio into decoded RTTY (5-bit Baudot FSK) text, either for one tuned signal or
 * for up to six signals found across the audio band. Each feedPcm block is scaled to floats and
 * copied into a 1024-sample ring for spectral scans. It then goes through a single mono
 * ChannelFskDecoder and, in multi mode, through every skimmer decoder. On wall-clock timers, an
 * FFT of that ring either pulls the mono center toward the strongest tone pair (AFC) or creates
 * skimmer decoders at new mark/space peaks. Decoder state is copied into StateFlows for the UI no
 * more than once per 140 ms. feedPcm, setSpeedAndShift and clearAll are synchronized on the
 * engine, so decoder and skimmer-map changes from those calls don't interleave.
 */
package com.welmevio.welmevio_sdr

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Every Hz-to-FFT-bin and Hz-to-oscillator-phase conversion below divides by sampleRate. At the
 * default 12000 Hz, one FFT bin is 12000/1024 ≈ 11.72 Hz.
 */
class RttyEngine(private val sampleRate: Int = 12000) {

    /**
     * Each table is indexed directly by a 0..31 Baudot code, and decodeBaudotCharacter picks a
     * table by the current letters/figures shift.
     */
    companion object {
        // ITA2 by 5-bit code; '\u0000' where nothing prints (NUL, FIGS, LTRS, WRU, BELL, unassigned)
        private val BAUDOT_LETTERS = charArrayOf(
            '\u0000', 'E', '\n', 'A', ' ', 'S', 'I', 'U', '\r', 'D', 'R', 'J', 'N', 'F', 'C', 'K',
            'T', 'Z', 'L', 'W', 'H', 'Y', 'P', 'Q', 'O', 'B', 'G', '\u0000', 'M', 'X', 'V', '\u0000'
        )
        private val BAUDOT_FIGURES = charArrayOf(
            '\u0000', '3', '\n', '-', ' ', '\'', '8', '7', '\r', '\u0000', '4', '\u0000', ',', '\u0000', ':', '(',
            '5', '+', ')', '2', '\u0000', '6', '0', '1', '9', '?', '\u0000', '\u0000', '.', '/', '=', '\u0000'
        )
        /**
         * These three codes are handled before the table lookup: space also unshifts when USOS is
         * on, and FIGS/LTRS only switch tables.
         */
        const val CODE_SPACE = 0x04
        const val CODE_FIGS  = 0x1B   // 27
        const val CODE_LTRS  = 0x1F   // 31
    }

    // ── Public observables ────────────────────────────────────────────────
    val isMultiMode      = MutableStateFlow(false)
    /**
     * Default 45.45 baud gives 12000/45.45 ≈ 264 samples per bit in the decoders.
     */
    val baudRate         = MutableStateFlow(45.45f)
    val shiftHz          = MutableStateFlow(170)
    val isReverse        = MutableStateFlow(false)
    val usosEnabled      = MutableStateFlow(true)
    val afcEnabled       = MutableStateFlow(true)
    val sqlThresholdDb   = MutableStateFlow(5.0f)
    val monoCenterHz     = MutableStateFlow(1500)
    /**
     * Plain field, not a flow; every decoder's feedSample reads it on each transition to decide
     * whether to vote on a new baud rate.
     */
    var autoBaudEnabled  = false
    val activeStations   = MutableStateFlow<List<RttyStation>>(emptyList())
    val monoStation      = MutableStateFlow<RttyStation?>(null)
    val liveDecodedText  = MutableStateFlow("")
    /**
     * Both detected tones are written from setTones and then refreshed from the mono decoder on
     * each UI emit.
     */
    val detectedMarkHz   = MutableStateFlow(1585)
    val detectedSpaceHz  = MutableStateFlow(1415)
    val markLed          = MutableStateFlow(false)
    val spaceLed         = MutableStateFlow(false)
    /**
     * Mirrors the mono decoder's squelch gate, including its hang time, not just the instantaneous
     * SNR test.
     */
    val isGateOpen       = MutableStateFlow(false)

    // ── Single mono decoder ───────────────────────────────────────────────
    private val monoDecoder = ChannelFskDecoder(1500, 170, 45.45f)

    // Skimmer decoders (visual multi-station mode)
    private val skimmerDecoders = mutableMapOf<Int, ChannelFskDecoder>()
    /**
     * The mono decoder's baud is first applied from baudRate on the first non-empty feedPcm, so a
     * value set before audio starts takes effect.
     */
    private var isFirstInit = true
    /**
     * Anchor for mono AFC: the search window and the ±220 Hz acceptance test are taken around this
     * value, while monoCenterHz is free to drift within it.
     */
    private var nominalMonoCenterHz = 1500

    /**
     * fftPos is both the next write slot and the oldest sample, so reading (fftPos + i) % fftSize
     * yields the last 1024 samples in time order.
     */
    private var fftPos = 0
    private val fftSize = 1024
    private val fftRing = FloatArray(fftSize)
    private val fftReal = DoubleArray(fftSize)
    private val fftImag = DoubleArray(fftSize)
    /**
     * Symmetric Hann window, applied before each FFT to reduce leakage between nearby tones.
     */
    private val hannWindow = FloatArray(fftSize) { i ->
        (0.5 - 0.5 * cos(2.0 * Math.PI * i / (fftSize - 1))).toFloat()
    }
    private var lastSkimmerScanMs = 0L
    private var lastMonoAfcMs = 0L
    private var lastUiEmitMs = 0L
    /**
     * Grows to the largest block seen and is reused; only its first pcm.size entries are valid on
     * each call.
     */
    private var pcmFloatBuf = FloatArray(2048)

    /**
     * Updated by every feedPcm call and used to turn audio Hz into RF kHz.
     */
    @Volatile var currentDialKhz = 14080.0

    /**
     * Derives center, shift and polarity from two tone frequencies. Example: mark 1585, space 1415
     * gives center 1500, shift 170, not reversed; mark 1415, space 1585 gives the same center and
     * shift but reversed.
     */
    fun setTones(mark: Double, space: Double) {
        val center = ((mark + space) * 0.5).roundToInt()
        val shift  = abs(space - mark).roundToInt()
        val rev    = mark < space   // mark < space  ⟹  reverse
        nominalMonoCenterHz = center
        monoCenterHz.value = center
        shiftHz.value      = shift
        isReverse.value    = rev
        detectedMarkHz.value  = mark.roundToInt()
        detectedSpaceHz.value = space.roundToInt()
        monoDecoder.updateParams(center, shift, rev, usosEnabled.value, sqlThresholdDb.value)
    }

    /**
     * Clamps the requested pitch to 600..2400 Hz and resets both the AFC anchor and the live
     * center to it.
     */
    fun setCenterPitch(centerHz: Int) {
        val c = centerHz.coerceIn(600, 2400)
        nominalMonoCenterHz = c
        monoCenterHz.value = c
        monoDecoder.updateParams(c, shiftHz.value, isReverse.value, usosEnabled.value, sqlThresholdDb.value)
    }

    /**
     * Processing order per block: conversion into the ring, optional mono AFC, mono decode,
     * throttled UI emit, then skimmer scan and decode. An empty block only records the dial
     * frequency.
     */
    @Synchronized fun feedPcm(pcm: ShortArray, dialKhz: Double = currentDialKhz) {
        currentDialKhz = dialKhz
        if (pcm.isEmpty()) return
        if (isFirstInit) { isFirstInit = false; monoDecoder.applyNewBaudRate(baudRate.value) }

        val n = pcm.size
        // Dividing by 32768 maps samples to [-1, 1); the same floats feed the FFT ring and every
        // decoder.
        if (pcmFloatBuf.size < n) pcmFloatBuf = FloatArray(n)
        for (i in 0 until n) {
            val f = pcm[i] / 32768f; pcmFloatBuf[i] = f
            fftRing[fftPos] = f; fftPos = (fftPos + 1) % fftSize
        }

        val multi    = isMultiMode.value
        val shift    = shiftHz.value
        val rev      = isReverse.value
        val usos     = usosEnabled.value
        val sql      = sqlThresholdDb.value
        val now      = System.currentTimeMillis()

        // AFC runs at most every 260 ms, only in mono mode, and before this block is decoded, so
        // the decoder below already uses the corrected center.
        if (!multi && afcEnabled.value && now - lastMonoAfcMs >= 260L) {
            lastMonoAfcMs = now
            runMonoFskAfc(shift)
        }

        val monoCenter = monoCenterHz.value
        val emitUi     = now - lastUiEmitMs >= 140L
        // Parameters are pushed into the mono decoder every block, so changes to reverse, USOS or
        // squelch flows apply within one block without a separate setter.
        monoDecoder.updateParams(monoCenter, shift, rev, usos, sql)
        for (i in 0 until n) monoDecoder.feedSample(pcmFloatBuf[i])

        // UI values are sampled from the decoder at most every 140 ms, which keeps flow emissions
        // independent of the PCM block size.
        if (emitUi) {
            lastUiEmitMs = now
            markLed.value     = monoDecoder.isMarkActive
            spaceLed.value    = monoDecoder.isSpaceActive
            isGateOpen.value  = monoDecoder.isGateOpen
            detectedMarkHz.value  = monoDecoder.markHz
            detectedSpaceHz.value = monoDecoder.spaceHz
            if (autoBaudEnabled) baudRate.value = monoDecoder.baudRate
            val liveText = monoDecoder.accumulatedText
            liveDecodedText.value = liveText
            // RF frequency is dial plus audio offset: dial 14080.0 kHz with a 1500 Hz center gives
            // 14081.5 kHz.
            monoStation.value = RttyStation(
                id = "mono", audioHz = monoCenter,
                rfFreqKhz = currentDialKhz + monoCenter / 1000.0,
                baudRate = monoDecoder.baudRate, shiftHz = shift,
                signalDbm = monoDecoder.measuredDbm, snrDb = monoDecoder.measuredSnrDb,
                text = liveText,
                callsign = extractCallsign(liveText),
                isGateOpen = monoDecoder.isGateOpen
            )
        }

        if (multi) {
            // Peak scanning for new skimmer channels runs at most every 350 ms, while existing
            // channels decode every block.
            if (now - lastSkimmerScanMs >= 350L) {
                lastSkimmerScanMs = now
                scanSkimmerFskPeaksFast(shift)
            }
            // The list is only built on UI-emit blocks; on other blocks the decoders still run but
            // nothing is published.
            val skimmerList = if (emitUi) ArrayList<RttyStation>() else null
            val it = skimmerDecoders.iterator()
            while (it.hasNext()) {
                val e = it.next(); val d = e.value
                d.updateParams(e.key, shift, rev, usos, sql)
                for (i in 0 until n) d.feedSample(pcmFloatBuf[i])
                // A channel is dropped once its gate has not opened for more than 20 s and its
                // smoothed SNR is below 3 dB; a new decoder starts its activity time at
                // construction, so it gets that full grace period.
                if (now - d.lastActivityMs > 20_000L && d.measuredSnrDb < 3) { it.remove(); continue }
                skimmerList?.add(RttyStation(
                    id = "rtty_${e.key}", audioHz = e.key,
                    rfFreqKhz = currentDialKhz + e.key.toDouble() / 1000.0,
                    baudRate = d.baudRate, shiftHz = shift,
                    signalDbm = d.measuredDbm, snrDb = d.measuredSnrDb,
                    text = d.accumulatedText,
                    callsign = extractCallsign(d.accumulatedText),
                    isGateOpen = d.isGateOpen, lastSeenMs = d.lastActivityMs
                ))
            }
            // Published stations are ordered by audio frequency, not by signal strength.
            skimmerList?.let { activeStations.value = it.sortedBy { s -> s.audioHz } }
        }
    }

    /** AFC cho mode mono: tìm cặp tần (low, low+shift) có năng lượng lớn nhất và kéo center. */
    private fun runMonoFskAfc(shift: Int) {
        // Copies the ring oldest-first through the Hann window into the FFT buffers, with the
        // imaginary parts cleared.
        for (i in 0 until fftSize) {
            val v = fftRing[(fftPos + i) % fftSize]
            fftReal[i] = (hannWindow[i] * v).toDouble(); fftImag[i] = 0.0
        }
        computeRadix2Fft(fftReal, fftImag, fftSize)
        val hzPerBin = sampleRate.toDouble() / fftSize.toDouble()
        // The low-tone search spans the nominal center ±220 Hz shifted down by half the shift. For
        // center 1500 and shift 170 that is 1195..1635 Hz, about bins 101..139.
        val minLowHz = (nominalMonoCenterHz - 220.0 - shift / 2.0).coerceAtLeast(250.0)
        val maxLowHz = (nominalMonoCenterHz + 220.0 - shift / 2.0).coerceAtMost(2900.0 - shift)
        val minLowBin = (minLowHz / hzPerBin).toInt().coerceAtLeast(4)
        val maxLowBin = (maxLowHz / hzPerBin).toInt().coerceAtMost(fftSize / 2 - 4)
        val mags = DoubleArray(fftSize / 2)
        val sampleForNoise = ArrayList<Double>(maxLowBin - minLowBin + 1)
        // Magnitudes run past the last low bin by one shift so the high tone of every candidate
        // pair is available; with the numbers above this ends near bin 154.
        val maxCheckBin = ((shift + maxLowHz) / hzPerBin).toInt().coerceAtMost(fftSize / 2 - 2)
        for (k in minLowBin..maxCheckBin) {
            val m = sqrt(fftReal[k] * fftReal[k] + fftImag[k] * fftImag[k])
            mags[k] = m
            sampleForNoise.add(m)
        }
        if (sampleForNoise.size < 8) return
        sampleForNoise.sort()
        // The noise estimate is the 25th-percentile magnitude in the searched span, floored at
        // 1e-5 so the 2.2× test below still works on silence.
        val noise = sampleForNoise[(sampleForNoise.size * 0.25).toInt()].coerceAtLeast(1e-5)

        var bestLowBin = -1
        var bestScore = 0.0
        // The shift is rarely a whole number of bins (170 Hz ≈ 14.51 bins), so the high tone is
        // read by linear interpolation between bins 14 and 15 above the low bin.
        val shiftBinExact = shift / hzPerBin
        val shiftBinFloor = floor(shiftBinExact).toInt()
        val fracShift = shiftBinExact - shiftBinFloor
        for (k in minLowBin..maxLowBin) {
            if (k + shiftBinFloor + 1 >= mags.size) break
            val low = mags[k]
            val high = mags[k + shiftBinFloor] * (1.0 - fracShift) + mags[k + shiftBinFloor + 1] * fracShift
            // Adding min(low, high) favours pairs where both tones are present over a single
            // strong carrier; the 0.35 × sum term breaks ties toward stronger pairs.
            val score = min(low, high) + (low + high) * 0.35
            if (score > bestScore && max(low, high) > noise * 2.2) {
                bestScore = score; bestLowBin = k
            }
        }
        // No pair beat the noise test, or the best bin has no left neighbour for interpolation, so
        // the center is left unchanged.
        if (bestLowBin <= 0) return

        // Sub-bin parabolic interpolation quanh peak để tracking mượt hơn
        val y1 = mags[bestLowBin - 1]; val y2 = mags[bestLowBin]; val y3 = mags[bestLowBin + 1]
        // Fits a parabola through the peak and its two neighbours and clamps the vertex offset to
        // ±0.5 bin, giving a low-tone estimate finer than the 11.7 Hz bin spacing.
        val den = 2.0 * (2.0 * y2 - y1 - y3)
        val delta = if (abs(den) > 1e-9) ((y3 - y1) / den).coerceIn(-0.5, 0.5) else 0.0
        val refinedLowHz = (bestLowBin + delta) * hzPerBin
        val estimatedCenter = (refinedLowHz + shift / 2.0).roundToInt()
        // Estimates more than 220 Hz from the nominal center are ignored. Accepted ones move the
        // center 35% of the way: current 1500, estimate 1520 gives 1507.
        if (abs(estimatedCenter - nominalMonoCenterHz) <= 220) {
            val current = monoCenterHz.value
            monoCenterHz.value = (current * 0.65 + estimatedCenter * 0.35).roundToInt()
        }
    }

    /** Skimmer: chỉ lấy top peaks để tạo decoder mới */
    private fun scanSkimmerFskPeaksFast(shift: Int) {
        // Same time-ordered, windowed FFT input as the mono AFC, taken from the same ring.
        for (i in 0 until fftSize) {
            val v = fftRing[(fftPos + i) % fftSize]
            fftReal[i] = (hannWindow[i] * v).toDouble(); fftImag[i] = 0.0
        }
        computeRadix2Fft(fftReal, fftImag, fftSize)
        val hzPerBin = sampleRate.toFloat() / fftSize
        // Candidate low tones lie between 300 and 2900 Hz, about bins 25..247 at 12 kHz.
        val lowBinMin = (300f / hzPerBin).toInt().coerceAtLeast(5)
        val lowBinMax = (2900f / hzPerBin).toInt().coerceAtMost(fftSize / 2 - 20)
        val mags = FloatArray(fftSize / 2)
        val vals = ArrayList<Float>()
        for (k in lowBinMin..lowBinMax) {
            val m = sqrt(fftReal[k] * fftReal[k] + fftImag[k] * fftImag[k]).toFloat()
            mags[k] = m
            vals.add(m)
        }
        if (vals.isEmpty()) return
        vals.sort()
        // Noise here is the 35th-percentile magnitude. A low tone must exceed 2.8× this noise and
        // its partner 1.6×.
        val noise = vals[(vals.size * 0.35f).toInt()].coerceAtLeast(1e-4f)
        val threshold = noise * 2.8f
        // The shift is rounded to whole bins, at least 2; 170 Hz gives 15. The high tone takes the
        // largest of three bins around that offset to tolerate the rounding.
        val shiftBins = (shift / hzPerBin).roundToInt().coerceAtLeast(2)
        val selected = ArrayList<Pair<Int, Float>>()
        for (k in lowBinMin..(lowBinMax - shiftBins)) {
            val low = mags[k]
            val high = max(mags[k + shiftBins], max(mags[k + shiftBins - 1], mags[k + shiftBins + 1]))
            if (low <= threshold || high <= noise * 1.6f) continue
            // Requiring the low bin to be a local maximum keeps one candidate per peak instead of
            // its whole skirt.
            if (low < mags[k - 1] || low < mags[k + 1]) continue
            // The station frequency is the midpoint of the pair. Low bin 120 with a 15-bin shift
            // gives 127.5 × 11.72 ≈ 1494 Hz.
            val f = ((k + shiftBins * 0.5f) * hzPerBin).roundToInt()
            selected.add(f to (low + high))
        }
        val picked = ArrayList<Int>()
        selected.sortedByDescending { it.second }.forEach { (f, _) ->
            if (picked.none { abs(it - f) < 180 }) picked.add(f)
        }
        // Strongest candidates are taken first and kept at least 180 Hz apart. A decoder is only
        // added if none exists within 45 Hz and fewer than 6 are running.
        picked.take(6).forEach { hz ->
            if (skimmerDecoders.keys.none { abs(it - hz) <= 45 } && skimmerDecoders.size < 6) {
                skimmerDecoders[hz] = ChannelFskDecoder(hz, shift, baudRate.value)
            }
        }
    }
    /**
     * In-place iterative radix-2 FFT; n must be a power of two and match both array lengths. It
     * does a bit-reversal reorder, then butterfly passes of doubling size.
     */
    private fun computeRadix2Fft(real: DoubleArray, imag: DoubleArray, n: Int) {
        var j = 0
        // j tracks the bit-reversed index of i by adding with a carry that runs from the top bit
        // down; swapping only when i < j moves each pair once.
        for (i in 0 until n - 1) {
            if (i < j) {
                val tr = real[i]; val ti = imag[i]
                real[i] = real[j]; imag[i] = imag[j]; real[j] = tr; imag[j] = ti
            }
            var k = n shr 1
            while (k <= j) { j -= k; k = k shr 1 }
            j += k
        }
        // Each pass combines pairs of half-length transforms. The twiddle factor is advanced by
        // complex multiplication per butterfly instead of calling cos/sin each time.
        var step = 2
        while (step <= n) {
            val half = step shr 1
            val angle = -2.0 * Math.PI / step
            val wStepReal = cos(angle)
            val wStepImag = sin(angle)
            var i = 0
            while (i < n) {
                var wReal = 1.0
                var wImag = 0.0
                for (k in 0 until half) {
                    val idx1 = i + k; val idx2 = idx1 + half
                    val eReal = real[idx1]; val eImag = imag[idx1]
                    val oReal = real[idx2] * wReal - imag[idx2] * wImag
                    val oImag = real[idx2] * wImag + imag[idx2] * wReal
                    real[idx1] = eReal + oReal; imag[idx1] = eImag + oImag
                    real[idx2] = eReal - oReal; imag[idx2] = eImag - oImag
                    val nextWReal = wReal * wStepReal - wImag * wStepImag
                    wImag = wReal * wStepImag + wImag * wStepReal
                    wReal = nextWReal
                }
                i += step
            }
            step = step shl 1
        }
    }
    /**
     * Returns the last whitespace-separated word that looks like a callsign, or an empty string if
     * none does.
     */
    private fun extractCallsign(text: String): String {
        val words = text.uppercase(Locale.ROOT).split(Regex("\\s+"))
        // Shape: 1–3 letters or digits, one digit, up to 3 more, ending in a letter. W1AW, for
        // example, matches as W, 1, A, W.
        val callRegex = Regex("^[A-Z0-9]{1,3}[0-9][A-Z0-9]{0,3}[A-Z]$")
        // Last word that passes the callsign checks
        for (word in words.asReversed()) {
            // Scanning from the end means the most recently decoded matching word wins.
            if (callRegex.matches(word)
                && word.length in 3..10
                && !word.startsWith("0")
                && word != "TEST") return word
        }
        return ""
    }

    /**
     * Only flips the flow; decoders pick up the new polarity on their next updateParams in
     * feedPcm.
     */
    fun toggleReverse() { isReverse.value = !isReverse.value }

    /**
     * Applies baud and shift to the mono decoder and to every skimmer decoder. Each skimmer keeps
     * its own center.
     */
    @Synchronized fun setSpeedAndShift(baud: Float, shift: Int) {
        baudRate.value = baud; shiftHz.value = shift
        monoDecoder.applyNewBaudRate(baud)
        monoDecoder.updateParams(monoCenterHz.value, shift, isReverse.value, usosEnabled.value, sqlThresholdDb.value)
        skimmerDecoders.values.forEach { dec ->
            dec.applyNewBaudRate(baud)
            dec.updateParams(dec.centerHz, shift, isReverse.value, usosEnabled.value, sqlThresholdDb.value)
        }
    }

    /**
     * Resets and discards all skimmer decoders; the mono decoder is reset but kept.
     */
    @Synchronized fun clearAll() {
        monoDecoder.reset(); skimmerDecoders.values.forEach { it.reset() }
        skimmerDecoders.clear(); activeStations.value = emptyList(); liveDecodedText.value = ""
    }

    // ── Per-channel FSK decoder ───────────────────────────────────────────
    private inner class ChannelFskDecoder(
        var centerHz: Int,
        var shiftHz: Int,
        var baudRate: Float
    ) {
        /**
         * The LED states and gate are outputs refreshed every 4 samples in feedSample; the engine
         * reads them only on UI emits.
         */
        var isMarkActive  = false
        var isSpaceActive = false
        var isGateOpen    = false
        private var isReverse     = false   // set by updateParams
        var markHz  = 0
        var spaceHz = 0

        private var usos   = true
        private var sqlDb  = 5.0f
        var measuredDbm = -120
        var measuredSnrDb = 0
        /**
         * Refreshed whenever the raw squelch condition holds; the engine's 20 s expiry test is
         * measured from it.
         */
        var lastActivityMs = System.currentTimeMillis()
        private val textBuilder = StringBuilder()

        // ── Mark/space I/Q mixers with boxcar integrators ──────────────────
        private var spb = 0
        /**
         * Ring capacity must stay above the largest samples-per-bit (419 in applyNewBaudRate), so
         * the sample leaving the window is still stored.
         */
        private val maxBoxLen = 420
        private val ringMI = FloatArray(maxBoxLen); private val ringMQ = FloatArray(maxBoxLen)
        private val ringSI = FloatArray(maxBoxLen); private val ringSQ = FloatArray(maxBoxLen)
        private var ringIdx = 0
        /**
         * Running sums of the mixed I/Q samples over the last spb samples. Their magnitude is each
         * tone's energy over one bit length.
         */
        private var sumMI = 0.0; private var sumMQ = 0.0; private var sumSI = 0.0; private var sumSQ = 0.0
        private var prevBit = 1
        private var samplesSinceTransition = 0; private var baudVoteCount = 0
        /**
         * Counts samples up to 4. Levels, gate, bit slicing and the UART all advance once per
         * 4-sample tick.
         */
        private var sampleDiv = 0
        
        private var phaseStepMark = 0.0; private var phaseStepSpace = 0.0
        /**
         * Mark and space oscillators are kept as cos/sin pairs that are rotated each sample rather
         * than recomputed from a phase.
         */
        private var mCos = 1.0; private var mSin = 0.0; private var sCos = 1.0; private var sSin = 0.0
        private var mStepCos = 0.0; private var mStepSin = 0.0; private var sStepCos = 0.0; private var sStepSin = 0.0
        private var normCtr = 0
        private var markSlowAvg = 0f
        private var spaceSlowAvg = 0f
        private var smoothedSnrDb = 0f
        private var gateHangTicks = 0
        /**
         * Tracks the weaker tone's quiet level and is the reference for SNR.
         */
        private var quietToneFloor = 0.0001f

        // ── USOS / Baudot ─────────────────────────────────────────────────
        private var isFigures = false

        // Giải mã RTTY theo khung 4 mẫu; mỗi bit/start/stop bit được lấy giữa bit.
        private var rxState = 0
        /**
         * bitTimer counts ticks, is fractional, and keeps its remainder between bits so
         * non-integer ticks-per-bit do not accumulate timing error.
         */
        private var bitTimer = 0.0; private var rxByte = 0; private var bitIdx = 0

        init {
            // Explicitly initialize decoder state so skimmer instances are clean.
            markHz = centerHz + shiftHz / 2
            spaceHz = centerHz - shiftHz / 2
            // 12000/45.45 ≈ 264 samples per bit; 50 baud gives 240 and 75 baud gives 160.
            val newSpb = (sampleRate / baudRate).roundToInt().coerceIn(80, 400)
            spb = newSpb
            usos = true
            sqlDb = 5.0f
            measuredDbm = -120
            lastActivityMs = System.currentTimeMillis()
            phaseStepMark = 2.0 * Math.PI * markHz / sampleRate
            phaseStepSpace = 2.0 * Math.PI * spaceHz / sampleRate
            mCos = 1.0; mSin = 0.0; sCos = 1.0; sSin = 0.0
            mStepCos = cos(phaseStepMark); mStepSin = sin(phaseStepMark)
            sStepCos = cos(phaseStepSpace); sStepSin = sin(phaseStepSpace)
            normCtr = 0
            markSlowAvg = 0f
            spaceSlowAvg = 0f
            smoothedSnrDb = 0f
            gateHangTicks = 0
            quietToneFloor = 0.0001f
            prevBit = 1
            samplesSinceTransition = 0
            baudVoteCount = 0
            sumMI = 0.0; sumMQ = 0.0; sumSI = 0.0; sumSQ = 0.0
            sampleDiv = 0
            bitTimer = 0.0; rxByte = 0; bitIdx = 0
        }

        /**
         * Changes the bit length while decoding continues. Samples per bit is clamped to 80..419.
         */
        fun applyNewBaudRate(newBaud: Float) {
            val newSpb = (sampleRate / newBaud).roundToInt().coerceIn(80, maxBoxLen - 1)
            if (newSpb != spb) {
                sumMI = 0.0; sumMQ = 0.0; sumSI = 0.0; sumSQ = 0.0
                // The running sums are rebuilt from the newSpb most recent ring entries, so the
                // sliding window is immediately consistent with its new length.
                for (i in 1..newSpb) {
                    val idx = (ringIdx - i + maxBoxLen) % maxBoxLen
                    sumMI += ringMI[idx]; sumMQ += ringMQ[idx]
                    sumSI += ringSI[idx]; sumSQ += ringSQ[idx]
                }
                spb = newSpb
            }
            baudRate = newBaud
        }

        // Called on every feedSample block to keep params in sync
        fun updateParams(center: Int, shift: Int, rev: Boolean, u: Boolean, sql: Float) {
            // Non-reverse puts mark on the upper tone. Center 1500 and shift 170 give mark 1585
            // and space 1415, swapped when reversed.
            centerHz   = center
            shiftHz    = shift
            isReverse  = rev
            usos       = u
            sqlDb      = sql
            // Mark/Space mapping: always from centerHz
            val newMarkHz  = if (!isReverse) centerHz + shiftHz / 2 else centerHz - shiftHz / 2
            val newSpaceHz = if (!isReverse) centerHz - shiftHz / 2 else centerHz + shiftHz / 2
            // Oscillator steps are recomputed only when a tone actually moves; the oscillator
            // phase itself is kept, so calling this every block is cheap and click-free.
            if (newMarkHz != markHz || newSpaceHz != spaceHz) {
                markHz  = newMarkHz
                spaceHz = newSpaceHz
                phaseStepMark  = 2.0 * Math.PI * markHz  / sampleRate
                phaseStepSpace = 2.0 * Math.PI * spaceHz / sampleRate
                mStepCos = cos(phaseStepMark); mStepSin = sin(phaseStepMark)
                sStepCos = cos(phaseStepSpace); sStepSin = sin(phaseStepSpace)
            }
        }

        /**
         * Per sample: mix with both oscillators, update the boxcar sums, and every fourth sample
         * slice a bit and step the UART.
         */
        fun feedSample(sample: Float) {
            // Mix the input with the mark and space local oscillators (I/Q)
            val smI = (sample * mCos).toFloat(); val smQ = (sample * mSin).toFloat()
            val ssI = (sample * sCos).toFloat(); val ssQ = (sample * sSin).toFloat()

            // Advance local oscillators per sample; periodic normalization keeps
            // rounding drift in check.
            val nextMCos = mCos * mStepCos - mSin * mStepSin
            val nextMSin = mCos * mStepSin + mSin * mStepCos
            mCos = nextMCos; mSin = nextMSin
            
            val nextSCos = sCos * sStepCos - sSin * sStepSin
            val nextSSin = sCos * sStepSin + sSin * sStepCos
            sCos = nextSCos; sSin = nextSSin
            normCtr++
            if (normCtr >= 512) {
                normCtr = 0
                val mM = 1.0 / sqrt(mCos * mCos + mSin * mSin); mCos *= mM; mSin *= mM
                val mS = 1.0 / sqrt(sCos * sCos + sSin * sSin); sCos *= mS; sSin *= mS
            }

            // Subtracts the sample falling out of the spb-long window before the new one
            // overwrites the slot, turning the sums into a moving average over one bit.
            val oldIdx = (ringIdx - spb + maxBoxLen) % maxBoxLen
            sumMI += smI - ringMI[oldIdx]; sumMQ += smQ - ringMQ[oldIdx]
            sumSI += ssI - ringSI[oldIdx]; sumSQ += ssQ - ringSQ[oldIdx]

            ringMI[ringIdx] = smI; ringMQ[ringIdx] = smQ
            ringSI[ringIdx] = ssI; ringSQ[ringIdx] = ssQ
            ringIdx = (ringIdx + 1) % maxBoxLen
            // Mức, gate và bit được đánh giá mỗi 4 mẫu.
            sampleDiv++
            if (sampleDiv < 4) return
            sampleDiv = 0
            
            // Dividing by spb normalizes the sums, so energies compare across baud rates.
            val invSpb = 1f / spb
            val energyMark  = (sqrt(sumMI * sumMI + sumMQ * sumMQ) * invSpb).toFloat()
            val energySpace = (sqrt(sumSI * sumSI + sumSQ * sumSQ) * invSpb).toFloat()

            val rawPeak = max(energyMark, energySpace)
            val rawValley = min(energyMark, energySpace).coerceAtLeast(1e-6f)

            // Absolute tone floor: follows the true quiet level while ignoring
            // transient pops instead of adapting to them.
            quietToneFloor = if (rawValley < quietToneFloor) {
                // The floor falls quickly (10% per tick) toward a quieter valley but rises only
                // 0.4% per tick, so short bursts barely lift it.
                quietToneFloor * 0.90f + rawValley * 0.10f
            } else {
                quietToneFloor * 0.996f + rawValley * 0.004f
            }.coerceAtLeast(1e-6f)

            // SNR is peak tone over the quiet floor, clamped at 0 dB, then smoothed with a
            // 0.88/0.12 average per tick. Reported SNR is 0..45 dB, and the dBm value is 2 × SNR −
            // 125 (10 dB gives −105).
            val instantSnr = 20f * log10((rawPeak / quietToneFloor).coerceAtLeast(1f))
            smoothedSnrDb = smoothedSnrDb * 0.88f + instantSnr * 0.12f
            measuredSnrDb = smoothedSnrDb.roundToInt().coerceIn(0, 45)
            // dBm được ước lượng từ SNR, không phải mức tuyệt đối.
            measuredDbm = (measuredSnrDb * 2 - 125).coerceIn(-127, -25)

            // The gate needs both enough SNR and a minimum absolute tone level.
            val hasRealTone = rawPeak > 0.00003f
            // A squelch of 1 dB or less opens the gate unconditionally. Otherwise it needs both
            // the smoothed SNR and a minimum absolute peak.
            val rawGate = sqlDb <= 1.0f || (smoothedSnrDb >= sqlDb && hasRealTone)
            if (rawGate) {
                // 450 ticks of hang is 1800 samples, 150 ms at 12 kHz, so brief fades inside a
                // transmission do not close the gate.
                gateHangTicks = 450
                lastActivityMs = System.currentTimeMillis()
            } else if (gateHangTicks > 0) {
                gateHangTicks--
            }
            isGateOpen = rawGate || gateHangTicks > 0

            // ATC chỉ nên kéo threshold khi Mark/Space thật sự lệch rõ rệt.
            if (rawGate) {
                // Each slow average updates only on ticks where its tone leads the other by 15%,
                // so it learns that tone's level while it is keyed. With the gate closed, both
                // decay.
                if (energyMark > energySpace * 1.15f) {
                    markSlowAvg = markSlowAvg * 0.992f + energyMark * 0.008f
                } else if (energySpace > energyMark * 1.15f) {
                    spaceSlowAvg = spaceSlowAvg * 0.992f + energySpace * 0.008f
                }
            } else {
                markSlowAvg *= 0.998f
                spaceSlowAvg *= 0.998f
            }
            // Each base is floored at 55% of the larger average, so a tone with a faded slow
            // average does not drag the slicing threshold too far. Example: mark 0.1, space 0.04
            // gives space base 0.055 and threshold 0.35 × 0.045 ≈ 0.0158.
            val baseline = max(markSlowAvg, max(spaceSlowAvg, 1e-5f))
            val markBase = markSlowAvg.coerceAtLeast(baseline * 0.55f)
            val spaceBase = spaceSlowAvg.coerceAtLeast(baseline * 0.55f)
            val atcThreshold = 0.35f * (markBase - spaceBase)
            // Chuẩn RTTY (NON-reverse): Mark=1/LED sáng/băng tần trên.
            val bitValue = if ((energyMark - energySpace) >= atcThreshold) 1 else 0
            isMarkActive  = bitValue == 1
            isSpaceActive = bitValue == 0

            // Auto-Baud detection: đo bề rộng xung thật giữa các lần đổi mức.
            samplesSinceTransition++
            if (bitValue != prevBit) {
                if (autoBaudEnabled && isGateOpen) {
                    // samplesSinceTransition counts 4-sample ticks, hence the factor 4000. A
                    // 45.45-baud bit is 66 ticks, about 22 ms.
                    val measuredMs = samplesSinceTransition * 4000.0 / sampleRate
                    if (measuredMs in 11.0..25.0) {
                        val measuredBaud = 1000.0 / measuredMs
                        // Pulse widths of 11..25 ms (about 40..91 baud) are snapped to 45.45, 50
                        // or 75 baud.
                        val targetBaud = when {
                            measuredBaud < 47.5 -> 45.45f
                            measuredBaud < 62.0 -> 50f
                            else -> 75f
                        }
                        // A rate change needs more than 6 pulses that disagree with the current
                        // rate. Any pulse that matches it clears the count.
                        if (targetBaud != baudRate) {
                            baudVoteCount++
                            if (baudVoteCount > 6) {
                                applyNewBaudRate(targetBaud)
                                baudVoteCount = 0
                            }
                        } else baudVoteCount = 0
                    }
                }
                samplesSinceTransition = 0
            }
            processUartStep(bitValue)
            prevBit = bitValue
        }

        /**
         * Asynchronous receiver in ticks: 0 idle, 1 start-bit check, 2 five data bits, 3 stop bit.
         * prevBit is still the previous tick's bit here because feedSample updates it after this
         * call.
         */
        private fun processUartStep(bit: Int) {
            val ticksPerBit = spb / 4.0
            when (rxState) {
                0 -> {
                    // A frame starts only on a mark-to-space edge while the gate is open, so noise
                    // with the gate closed never produces characters.
                    if (prevBit == 1 && bit == 0 && isGateOpen) {
                        rxState = 1
                        bitTimer = 0.0
                    }
                }
                // The start bit is confirmed half a bit after the edge: 33 ticks at 45.45 baud.
                1 -> {
                    bitTimer += 1.0
                    // Chỉ nhận start-bit nếu mức 0 vẫn còn ở giữa bit. Các xung
                    // ngắn kết thúc trước điểm lấy mẫu giữa bit bị hủy.
                    if (bitTimer >= ticksPerBit * 0.5) {
                        if (bit == 0) {
                            rxState = 2
                            // Keeping the remainder places later samples at bit centers, one full
                            // bit apart.
                            bitTimer -= ticksPerBit * 0.5
                            bitIdx = 0
                            rxByte = 0
                        } else rxState = 0
                    }
                }
                2 -> {
                    bitTimer += 1.0
                    if (bitTimer >= ticksPerBit) {
                        bitTimer -= ticksPerBit
                        // The first data bit received becomes bit 0 of the code.
                        if (bit == 1) rxByte = rxByte or (1 shl bitIdx)
                        bitIdx++
                        if (bitIdx >= 5) rxState = 3
                    }
                }
                3 -> {
                    bitTimer += 1.0
                    if (bitTimer >= ticksPerBit) {
                        // Stop bit phải là Mark; khung mất stop bit bị bỏ.
                        if (bit == 1) decodeBaudotCharacter(rxByte and 0x1F)
                        // With or without a valid stop bit, the receiver returns to idle and waits
                        // for the next edge.
                        rxState = 0
                    }
                }
            }
        }

        /**
         * Control codes only change the shift. Codes that map to the NUL placeholder in the
         * current table append nothing.
         */
        private fun decodeBaudotCharacter(code: Int) {
            when (code) {
                // With USOS on, a space also returns to letters, so digits that are not re-shifted
                // still decode as letters.
                CODE_SPACE -> { textBuilder.append(' '); if (usos) isFigures = false; trimHistory() }
                CODE_FIGS  -> isFigures = true
                CODE_LTRS  -> isFigures = false
                else -> { val c = if (isFigures) BAUDOT_FIGURES[code] else BAUDOT_LETTERS[code]; if (c != '\u0000') { textBuilder.append(c); trimHistory() } }
            }
        }

        // Keep only last ~3000 chars to limit memory
        private fun trimHistory() {
            // Past 3000 characters the oldest 1000 are dropped, so the text is kept at about 2000
            // to 3000 characters.
            if (textBuilder.length > 3000) textBuilder.delete(0, 1000)
        }

        /**
         * Builds a new String on each read; the engine reads it once per UI emit for each decoder.
         */
        val accumulatedText: String get() = textBuilder.toString()

        /**
         * Clears text, receiver, sliding windows, oscillator phase and level trackers. Baud rate,
         * tone frequencies and the quiet floor are left as they are.
         */
        fun reset() {
            textBuilder.clear(); rxState = 0; bitTimer = 0.0; bitIdx = 0; rxByte = 0
            isFigures = false; samplesSinceTransition = 0; baudVoteCount = 0
            sumMI = 0.0; sumMQ = 0.0; sumSI = 0.0; sumSQ = 0.0
            ringMI.fill(0f); ringMQ.fill(0f); ringSI.fill(0f); ringSQ.fill(0f)
            mCos = 1.0; mSin = 0.0; sCos = 1.0; sSin = 0.0; normCtr = 0
            markSlowAvg = 0f
            spaceSlowAvg = 0f
            smoothedSnrDb = 0f
            gateHangTicks = 0
        }
    }
}
