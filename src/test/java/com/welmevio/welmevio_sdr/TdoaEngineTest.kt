/*
 * Tests two TDOA steps. measureLinkLag uses GCC-PHAT to estimate the delay between two captured
 * receiver streams, and solveHyperbolicPosition searches a grid for the point that fits exact
 * range differences. speechLike is internal so other tests can reuse its seeded signal.
 */
package com.welmevio.welmevio_sdr

import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Noise with a syllable-like loudness envelope (bursts of 80..330 ms), 12 kHz. */
internal fun speechLike(seconds: Int, seed: Long): FloatArray {
    // Seeded, so the signal and the results repeat from run to run.
    val rnd = Random(seed)
    val out = FloatArray(12000 * seconds)
    var i = 0
    while (i < out.size) {
        // Bursts are 960 to 3959 samples long, about 80 to 330 ms at 12 kHz.
        val len = 960 + rnd.nextInt(3000)
        // One burst in three is near-silent at 0.05; the others draw a level from 0.3 to 1.3.
        val level = if (rnd.nextInt(3) == 0) 0.05f else 0.3f + rnd.nextFloat()
        for (k in i until minOf(out.size, i + len)) out[k] = level * rnd.nextGaussian().toFloat()
        i += len
    }
    return out
}

@RunWith(RobolectricTestRunner::class)
class TdoaEngineTest {

    private fun stream(i: Int, samples: FloatArray) =
        TdoaEngine.CapturedStream(i, TdoaEngine.BASE_RECEIVERS[i], samples, 0.0, false)

    @Test
    fun gccPhatFindsTheDelayOfTheSecondChannel() {
        val a = speechLike(3, 1)
        // b is a delayed by 17 samples, with zeros filling its first 17.
        val b = FloatArray(a.size) { if (it >= 17) a[it - 17] else 0f }
        val (lag, quality) = measureLinkLag(stream(0, a), stream(1, b), 300)
        assertEquals(17.0, lag, 0.3)
        assertTrue("quality $quality", quality > 2.2)
    }

    @Test
    fun gridSolverFindsThePointThatFitsExactRangeDifferences() {
        val tx = 46.3 to 2.7
        val rx = TdoaEngine.BASE_RECEIVERS.filter { it.id in setOf("rx_a", "cornwall", "rx_r", "oe1", "rf_fryslan") }
        // The first receiver serves as reference for the other four, giving four constraints; each
        // range difference is the exact km difference from the transmitter.
        val constraints = rx.drop(1).map { b ->
            val dA = TdoaEngine.haversineKm(tx.first, tx.second, rx[0].lat, rx[0].lon)
            val dB = TdoaEngine.haversineKm(tx.first, tx.second, b.lat, b.lon)
            TdoaEngine.QuadConstraint(rx[0], b, dB - dA, 3.0)
        }
        val (lat, lon, rmsKm) = solveHyperbolicPosition(constraints, TdoaTargetRegion.ALL_EUROPE)
        assertTrue("off by ${TdoaEngine.haversineKm(lat, lon, tx.first, tx.second)} km",
            TdoaEngine.haversineKm(lat, lon, tx.first, tx.second) < 3.0)
        assertTrue("rms $rmsKm", rmsKm < 3.0)
    }
}
