/*
 * Feeds a synthetic pulse train to OthrRadarAnalyzer in 512-sample blocks, then checks the lock
 * flag, the measured pulse rate and the single detection it names.
 */
package com.welmevio.welmevio_sdr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OthrRadarAnalyzerTest {

    @Test
    fun pulseTrainAt40HzIsClassifiedAsTheRadarWithThatRate() {
        // 2 ms bursts of a 1500 Hz carrier every 25 ms, for one second.
        val w = PcmToneWriter()
        // Each pass writes 2 + 23 = 25 ms, so 40 passes fill one second at 1 / 0.025 = 40 pulses
        // per second.
        repeat(40) { w.tone(1500.0, 0.002).silence(0.023) }
        val analyzer = OthrRadarAnalyzer()
        PcmToneWriter.feedInBlocks(w.pcm()) { analyzer.feedPcm(it) }

        assertTrue(analyzer.radarLocked.value)
        assertEquals(40.0, analyzer.measuredPrf.value, 0.5)
        val detection = analyzer.liveDetections.value.single()
        assertEquals("29B6 'Kontayner' 40Hz", detection.radarName)
        assertEquals(3747, detection.maxRangeKm)
    }
}
