// Part of the KiwiSDR stand-in (see KiwiSdrStandIn.kt): the signals that its antenna "hears" and
// the signal processing that turns them into a receiver's audio, S-meter and waterfall, plus the
// IMA ADPCM encoder that a KiwiSDR uses for compressed audio.
package kiwisdr

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Audio sample rate of the receiver (samples per second). */
const val KIWI_FS = 12000.0

/** Half-length of the complex band-pass filters (taps = 2 * FIR_HALF + 1). */
private const val FIR_HALF = 127

/** Widest audio offset from the dial that a 12 kHz channel can carry without aliasing. */
private const val NYQUIST_GUARD_HZ = 5800.0

/**
 * One transmitter on the air: a carrier ([Tone]), keyed Morse ([Cw]) or recorded audio sent in
 * USB, LSB or AM ([Wav]), at [freqKhz] with a received power of [dbm] (carrier or key-down power,
 * or the mean power of the recording). [delayMs] delays it at this receiver (TDoA tests; a
 * recording to a fraction of a sample, as a receiver's band-limited audio carries it). Time is
 * the sample index n at 12 kHz since the Unix epoch, so that several stand-ins hear the same signal
 * at the same instant.
 */
sealed class KiwiSignal(val freqKhz: Double, val dbm: Double, val delayMs: Double) {
    protected val powerMw get() = Math.pow(10.0, dbm / 10.0)
    protected fun delayed(n: Long) = n - Math.round(delayMs * KIWI_FS / 1000.0)

    /** Adds this signal, as heard at [dialKhz] through the passband [lo]..[hi] Hz, to re/im (complex baseband, sqrt(mW)). */
    internal abstract fun mix(re: DoubleArray, im: DoubleArray, n0: Long, dialKhz: Double, lo: Double, hi: Double)

    /** Adds this signal's power (mW) at time [n] to the waterfall bins starting at [startKhz], [binKhz] wide. */
    internal abstract fun spectrum(p: DoubleArray, n: Long, startKhz: Double, binKhz: Double)

    /**
     * Adds a line of [mw] at [fKhz] as a receiver's Hann-windowed FFT shows it: over the main lobe,
     * the bins within two bins of the line, at the window's response (full power at the line, a
     * quarter one bin away), so that a carrier spans two or three bins as on a real waterfall.
     */
    protected fun addToBin(p: DoubleArray, fKhz: Double, startKhz: Double, binKhz: Double, mw: Double) {
        val pos = (fKhz - startKhz) / binKhz - 0.5
        for (bin in ceil(pos - 2).toInt()..floor(pos + 2).toInt()) {
            if (bin !in p.indices) continue
            val d = abs(bin - pos)
            val w = when { d < 1e-6 -> 1.0; abs(d - 1) < 1e-6 -> 0.5; else -> sin(PI * d) / (PI * d) / (1 - d * d) }
            p[bin] += mw * w * w
        }
    }

    /** Adds amp(n) * e^(j 2 pi offsetHz t) for the samples of the frame, amp from [envelope]. */
    protected fun addCarrier(re: DoubleArray, im: DoubleArray, n0: Long, offsetHz: Double, envelope: (Long) -> Double) {
        for (i in re.indices) {
            val n = n0 + i
            val a = envelope(delayed(n))
            if (a == 0.0) continue
            val ph = 2 * PI * offsetHz * ((n % 12_000_000L) / KIWI_FS)
            re[i] += a * cos(ph); im[i] += a * sin(ph)
        }
    }

    /** An unmodulated carrier. */
    class Tone(freqKhz: Double, dbm: Double, delayMs: Double = 0.0) : KiwiSignal(freqKhz, dbm, delayMs) {
        override fun mix(re: DoubleArray, im: DoubleArray, n0: Long, dialKhz: Double, lo: Double, hi: Double) {
            val offset = (freqKhz - dialKhz) * 1000.0
            if (offset in lo..hi) { val a = sqrt(powerMw); addCarrier(re, im, n0, offset) { a } }
        }
        override fun spectrum(p: DoubleArray, n: Long, startKhz: Double, binKhz: Double) = addToBin(p, freqKhz, startKhz, binKhz, powerMw)
    }

    /** A carrier keyed in Morse with [text] at [wpm] words per minute, repeated after a word space. */
    class Cw(freqKhz: Double, dbm: Double, val wpm: Int, val text: String, delayMs: Double = 0.0) : KiwiSignal(freqKhz, dbm, delayMs) {
        private val envelope: DoubleArray = keyEnvelope(text, wpm)
        private fun amp(n: Long) = sqrt(powerMw) * envelope[Math.floorMod(n, envelope.size.toLong()).toInt()]

        override fun mix(re: DoubleArray, im: DoubleArray, n0: Long, dialKhz: Double, lo: Double, hi: Double) {
            val offset = (freqKhz - dialKhz) * 1000.0
            if (offset in lo..hi) addCarrier(re, im, n0, offset, ::amp)
        }
        override fun spectrum(p: DoubleArray, n: Long, startKhz: Double, binKhz: Double) {
            var sum = 0.0
            for (k in 1..512) { val a = amp(delayed(n - k)); sum += a * a }
            addToBin(p, freqKhz, startKhz, binKhz, sum / 512)
        }
    }

    /**
     * Recorded audio [samples] (12 kHz, any scale, looped) sent in [sideband] "usb", "lsb" or "am"
     * on a carrier at [freqKhz]. For AM, [dbm] is the carrier power and the audio modulates it to 80 %.
     */
    class Wav(freqKhz: Double, dbm: Double, val sideband: String, val samples: FloatArray, delayMs: Double = 0.0) : KiwiSignal(freqKhz, dbm, delayMs) {
        private val isAm = sideband == "am"
        private val lateSamples = delayMs * KIWI_FS / 1000.0
        private val wholeLate = floor(lateSamples).toLong()
        private val scale: Double
        init {
            require(samples.isNotEmpty()) { "empty recording" }
            val ms = samples.fold(0.0) { acc, v -> acc + v.toDouble() * v } / samples.size
            val peak = samples.maxOf { kotlin.math.abs(it) }.toDouble()
            // One sideband of a real signal carries half its power: USB/LSB scale so that it is P.
            scale = if (isAm) 0.8 / max(peak, 1e-12) else sqrt(2 * powerMw / max(ms, 1e-30))
        }

        /** The real transmitted baseband at sample n: the audio, or carrier plus audio for AM. */
        private fun x(n: Long): Double {
            val s = samples[Math.floorMod(n - wholeLate, samples.size.toLong()).toInt()] * scale
            return if (isAm) sqrt(powerMw) * (1 + s) else s
        }

        /** The part of the transmitted spectrum that the signal holds, in Hz from its carrier. */
        private fun sidebandRange() = when (sideband) { "usb" -> 0.0..NYQUIST_GUARD_HZ; "lsb" -> -NYQUIST_GUARD_HZ..0.0; else -> -NYQUIST_GUARD_HZ..NYQUIST_GUARD_HZ }

        override fun mix(re: DoubleArray, im: DoubleArray, n0: Long, dialKhz: Double, lo: Double, hi: Double) {
            val offset = (freqKhz - dialKhz) * 1000.0
            val band = sidebandRange()
            val fa = max(lo - offset, band.start); val fb = min(hi - offset, band.endInclusive)
            if (fb <= fa) return
            val (hr, hi2) = bandPassTaps(fa, fb, lateSamples - wholeLate)
            for (i in re.indices) {
                val n = n0 + i
                var yr = 0.0; var yi = 0.0
                for (k in -FIR_HALF..FIR_HALF) { val v = x(n - k); yr += hr[k + FIR_HALF] * v; yi += hi2[k + FIR_HALF] * v }
                val ph = 2 * PI * offset * ((n % 12_000_000L) / KIWI_FS)
                val c = cos(ph); val s = sin(ph)
                re[i] += yr * c - yi * s; im[i] += yr * s + yi * c
            }
        }

        override fun spectrum(p: DoubleArray, n: Long, startKhz: Double, binKhz: Double) {
            val size = 1024
            val wr = DoubleArray(size); val wi = DoubleArray(size)
            var wSum = 0.0
            for (i in 0 until size) { val w = 0.5 - 0.5 * cos(2 * PI * i / size); wr[i] = x(n - size + i) * w; wSum += w * w }
            fft(wr, wi)
            val band = sidebandRange()
            for (k in 0 until size) {
                val hz = (if (k < size / 2) k else k - size) * KIWI_FS / size
                if (hz < band.start || hz > band.endInclusive) continue
                addToBin(p, freqKhz + hz / 1000.0, startKhz, binKhz, (wr[k] * wr[k] + wi[k] * wi[k]) / (size * wSum))
            }
        }

        companion object {
            /** Reads a PCM WAV file (8 or 16 bit, any channels and rate; channels are averaged, the rate brought to 12 kHz). */
            fun read(file: File): FloatArray {
                val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
                require(b.getInt(0) == 0x46464952 && b.getInt(8) == 0x45564157) { "$file is not a RIFF WAVE file" }
                var pos = 12; var channels = 1; var rate = 12000; var bits = 16
                while (pos + 8 <= b.limit()) {
                    val id = b.getInt(pos); val len = b.getInt(pos + 4)
                    if (id == 0x20746d66) { channels = b.getShort(pos + 10).toInt(); rate = b.getInt(pos + 12); bits = b.getShort(pos + 22).toInt() }
                    if (id == 0x61746164) {
                        val bytesPer = bits / 8
                        val frames = min(len, b.limit() - pos - 8) / (bytesPer * channels)
                        val raw = FloatArray(frames) { f ->
                            var sum = 0f
                            for (c in 0 until channels) {
                                val at = pos + 8 + (f * channels + c) * bytesPer
                                sum += if (bits == 8) ((b.get(at).toInt() and 0xFF) - 128) / 128f else b.getShort(at) / 32768f
                            }
                            sum / channels
                        }
                        val out = FloatArray((frames.toLong() * 12000 / rate).toInt())
                        for (i in out.indices) {
                            val t = i.toLong() * rate / 12000.0; val j = t.toInt(); val fr = (t - j).toFloat()
                            out[i] = raw[j] * (1 - fr) + raw[min(j + 1, frames - 1)] * fr
                        }
                        return out
                    }
                    pos += 8 + len + (len and 1)
                }
                error("$file has no data chunk")
            }
        }
    }

    companion object {
        /**
         * Parses a signal given on the command line:
         * `tone:<kHz>:<dBm>`, `cw:<kHz>:<dBm>:<wpm>:<text, _ for a space>` or `wav:<kHz>:<dBm>:<usb|lsb|am>:<file.wav>`.
         */
        fun parse(spec: String): KiwiSignal {
            val f = spec.split(":", limit = 5)
            require(f.size >= 3) { "signal '$spec': kind:kHz:dBm[:...]" }
            val khz = f[1].toDouble(); val dbm = f[2].toDouble()
            return when (f[0]) {
                "tone" -> Tone(khz, dbm)
                "cw" -> Cw(khz, dbm, f[3].toInt(), f[4].replace('_', ' '))
                "wav" -> Wav(khz, dbm, f[3], Wav.read(File(f[4])))
                else -> throw IllegalArgumentException("signal '$spec': kind is tone, cw or wav")
            }
        }
    }
}

/**
 * Complex band-pass FIR passing [fa]..[fb] Hz (negative frequencies allowed), Hann-windowed,
 * 2 * FIR_HALF + 1 taps centred on index FIR_HALF, or [late] (0..1) samples after it, which delays
 * the output by that fraction of a sample; returns the real and imaginary taps.
 */
internal fun bandPassTaps(fa: Double, fb: Double, late: Double = 0.0): Pair<DoubleArray, DoubleArray> {
    val centre = (fa + fb) / 2 / KIWI_FS; val half = (fb - fa) / 2 / KIWI_FS
    val lp = DoubleArray(2 * FIR_HALF + 1) { i ->
        val k = i - FIR_HALF - late
        val sinc = if (abs(k) < 1e-9) 2 * half else sin(2 * PI * half * k) / (PI * k)
        sinc * (0.5 + 0.5 * cos(PI * k / (FIR_HALF + 1)))
    }
    val gain = lp.sum()
    val re = DoubleArray(lp.size) { lp[it] / gain * cos(2 * PI * centre * (it - FIR_HALF - late)) }
    val im = DoubleArray(lp.size) { lp[it] / gain * sin(2 * PI * centre * (it - FIR_HALF - late)) }
    return re to im
}

/** In-place radix-2 FFT (size a power of two). */
internal fun fft(re: DoubleArray, im: DoubleArray) {
    val n = re.size
    var j = 0
    for (i in 1 until n) {
        var bit = n shr 1
        while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
        j = j xor bit
        if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
    }
    var len = 2
    while (len <= n) {
        val ang = -2 * PI / len
        for (start in 0 until n step len) for (k in 0 until len / 2) {
            val c = cos(ang * k); val s = sin(ang * k)
            val a = start + k; val b = a + len / 2
            val tr = re[b] * c - im[b] * s; val ti = re[b] * s + im[b] * c
            re[b] = re[a] - tr; im[b] = im[a] - ti; re[a] += tr; im[a] += ti
        }
        len = len shl 1
    }
}

/** International Morse code for the letters, digits and the usual punctuation. */
private val MORSE = mapOf(
    'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.", 'G' to "--.", 'H' to "....",
    'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..", 'M' to "--", 'N' to "-.", 'O' to "---", 'P' to ".--.",
    'Q' to "--.-", 'R' to ".-.", 'S' to "...", 'T' to "-", 'U' to "..-", 'V' to "...-", 'W' to ".--", 'X' to "-..-",
    'Y' to "-.--", 'Z' to "--..", '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--", '4' to "....-",
    '5' to ".....", '6' to "-....", '7' to "--...", '8' to "---..", '9' to "----.", '/' to "-..-.", '?' to "..--..",
    '.' to ".-.-.-", ',' to "--..--", '=' to "-...-", '+' to ".-.-."
)

/** Key-down envelope (0..1, 12 kHz, 5 ms raised-cosine edges) of [text] at [wpm], ending in a word space. */
private fun keyEnvelope(text: String, wpm: Int): DoubleArray {
    val units = ArrayList<Boolean>()
    for (word in text.uppercase().split(' ').filter { it.isNotEmpty() }) {
        for (ch in word) {
            for (el in MORSE[ch] ?: continue) { repeat(if (el == '-') 3 else 1) { units.add(true) }; units.add(false) }
            repeat(2) { units.add(false) }
        }
        repeat(4) { units.add(false) }
    }
    require(units.any { it }) { "cw text '$text' has no Morse characters" }
    val unit = KIWI_FS * 1.2 / wpm
    val key = DoubleArray((units.size * unit).toInt()) { if (units[min((it / unit).toInt(), units.size - 1)]) 1.0 else 0.0 }
    val edge = (0.005 * KIWI_FS).toInt()
    val shaped = DoubleArray(key.size)
    for (i in key.indices) {
        var s = 0.0
        for (k in -edge..edge) s += key[Math.floorMod(i + k, key.size)] * (0.5 + 0.5 * cos(PI * k / (edge + 1)))
        shaped[i] = s / (edge + 1)
    }
    return shaped
}

/** IMA ADPCM encoder, two samples per byte, low nibble first; its state runs on across frames. */
class ImaAdpcmEncoder {
    private var predictor = 0
    private var index = 0

    fun encode(pcm: ShortArray): ByteArray {
        val out = ByteArray((pcm.size + 1) / 2)
        for (i in pcm.indices) {
            val nibble = encodeSample(pcm[i].toInt())
            out[i / 2] = (out[i / 2].toInt() or (if (i % 2 == 0) nibble else nibble shl 4)).toByte()
        }
        return out
    }

    private fun encodeSample(sample: Int): Int {
        var step = STEPS[index]
        var diff = sample - predictor
        var nibble = 0
        if (diff < 0) { nibble = 8; diff = -diff }
        var delta = step shr 3
        if (diff >= step) { nibble = nibble or 4; diff -= step; delta += step }
        step = step shr 1
        if (diff >= step) { nibble = nibble or 2; diff -= step; delta += step }
        step = step shr 1
        if (diff >= step) { nibble = nibble or 1; delta += step }
        predictor = (if (nibble and 8 != 0) predictor - delta else predictor + delta).coerceIn(-32768, 32767)
        index = (index + INDEX_STEPS[nibble and 7]).coerceIn(0, STEPS.size - 1)
        return nibble
    }

    private companion object {
        val INDEX_STEPS = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)
        val STEPS = intArrayOf(
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
            107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871,
            5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
            27086, 29794, 32767
        )
    }
}
