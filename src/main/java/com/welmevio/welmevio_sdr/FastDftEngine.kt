package com.welmevio.welmevio_sdr

import kotlin.math.PI
import kotlin.math.sqrt

/**
 * Reusable magnitude engine for a contiguous range of frequency bins.
 * Uses a radix-2 FFT when possible, otherwise a direct DFT over the selected bins only.
 */
class FastDftEngine(
    val startBin: Int,
    val stopBin: Int,
    val fftLength: Int = 256
) {
    /**
     * stopBin is exclusive: startBin 10, stopBin 30 tracks 20 bins. The FFT path reads up to index
     * stopBin - 1, so stopBin must not exceed fftLength.
     */
    val numBins = stopBin - startBin

    // Choose radix-2 FFT when more than 16 bins are tracked and the FFT length is a power of two.
    private val useRadix2Fft =
        numBins > 16 &&
        (fftLength and (fftLength - 1)) == 0

    // DFT cosine/sine twiddle tables; used only when radix-2 FFT is not applicable.
    private val cosTable: Array<FloatArray> = if (!useRadix2Fft) {
        // The negative exponent gives the same forward transform as the FFT path, so both paths
        // produce matching magnitudes. Each table holds numBins × fftLength floats.
        Array(numBins) { it.let { i -> val bin = startBin + i; FloatArray(fftLength) { n -> 
            kotlin.math.cos(-2.0 * PI * bin * n / fftLength).toFloat()
        }}}
    } else emptyArray()
    private val sinTable: Array<FloatArray> = if (!useRadix2Fft) {
        Array(numBins) { it.let { i -> val bin = startBin + i; FloatArray(fftLength) { n -> 
            kotlin.math.sin(-2.0 * PI * bin * n / fftLength).toFloat()
        }}}
    } else emptyArray()

    /**
     * These scratch buffers are shared across calls, so one instance must not run
     * computeMagnitudes concurrently.
     */
    private val fftReal: FloatArray = if (useRadix2Fft) FloatArray(fftLength) else FloatArray(0)
    private val fftImag: FloatArray = if (useRadix2Fft) FloatArray(fftLength) else FloatArray(0)

    /**
     * Compute magnitudes for the tracked bins.
     * @param frame real samples, at least fftLength long
     * @param out   output array to receive magnitudes (size >= outOffset + numBins)
     * @param outOffset starting index in out
     */
    fun computeMagnitudes(frame: FloatArray, out: FloatArray, outOffset: Int) {
        if (useRadix2Fft) {
            // The FFT works in place, so frame is copied and left untouched. fftImag still holds
            // the previous call's results and must be cleared.
            System.arraycopy(frame, 0, fftReal, 0, fftLength)
            fftImag.fill(0f)
            computeFftInPlace(fftReal, fftImag, fftLength)
            for (i in 0 until numBins) {
                val bin = startBin + i
                val re = fftReal[bin]
                val im = fftImag[bin]
                // Magnitudes are not normalized: a unit-amplitude sine centred on a bin gives
                // about fftLength / 2, e.g. 128 for 256.
                out[outOffset + i] = sqrt(re * re + im * im)
            }
            return
        }
        for (i in 0 until numBins) {
            val ctRow = cosTable[i]
            val stRow = sinTable[i]
            var re = 0f
            var im = 0f
            for (n in 0 until fftLength) {
                val s = frame[n]
                re += ctRow[n] * s
                im += stRow[n] * s
            }
            out[outOffset + i] = sqrt(re * re + im * im)
        }
    }

    private fun computeFftInPlace(real: FloatArray, imag: FloatArray, n: Int) {
        // Iterative Cooley-Tukey radix-2 FFT: bit-reversal permutation, then butterflies.
        var j = 0
        // j holds the bit-reversed i. Swapping only when i < j exchanges each pair once, e.g. for
        // n = 8, 1↔4 and 3↔6.
        for (i in 0 until n - 1) {
            if (i < j) {
                val tr = real[i]
                val ti = imag[i]
                real[i] = real[j]
                imag[i] = imag[j]
                real[j] = tr
                imag[j] = ti
            }
            var m = n shr 1
            while (m <= j) {
                j -= m
                m = m shr 1
            }
            j += m
        }
        var len = 2
        while (len <= n) {
            val half = len shr 1
            val ang = -2.0 * PI / len
            val wlenR = kotlin.math.cos(ang).toFloat()
            val wlenI = kotlin.math.sin(ang).toFloat()
            var base = 0
            while (base < n) {
                var wr = 1f
                var wi = 0f
                for (k in 0 until half) {
                    val i0 = base + k
                    val i1 = i0 + half
                    val ur = real[i0]
                    val ui = imag[i0]
                    val vr = real[i1] * wr - imag[i1] * wi
                    val vi = real[i1] * wi + imag[i1] * wr
                    real[i0] = ur + vr
                    imag[i0] = ui + vi
                    real[i1] = ur - vr
                    imag[i1] = ui - vi
                    // The twiddle advances by complex multiplication instead of calling cos and
                    // sin for each k. nextWr is needed because wi must use the old wr.
                    val nextWr = wr * wlenR - wi * wlenI
                    wi = wr * wlenI + wi * wlenR
                    wr = nextWr
                }
                base += len
            }
            len = len shl 1
        }
    }
}
