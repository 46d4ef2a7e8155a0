/*
 * Checks HfBandPlan.findSegment in two cases. For listed frequencies from HF up to 10489550 kHz,
 * it must return the named segment with its mode and amateur flag. For unlisted ones, it must
 * return a zero-width segment at the requested frequency with a mode of its own.
 */
package com.welmevio.welmevio_sdr

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HfBandPlanTest {

    @Test
    fun listedSegmentGivesItsModeAndASharedEdgeGoesToTheEarlierEntry() {
        val seg = HfBandPlan.findSegment(14030.0)
        assertEquals("20m CW", seg.name)
        assertEquals("CW", seg.mode)
        assertEquals(true, seg.isAmateur)
        assertEquals("2m CW/SSB", HfBandPlan.findSegment(144400.0).name)
        assertEquals("QO-100 Balise CW", HfBandPlan.findSegment(10489550.0).name)
    }

    @Test
    fun unlistedFrequenciesFallBackToAZeroWidthSegment() {
        // 9000 kHz falls back to LSB, 30000 kHz to USB and 441000 kHz to FM. Even NaN still gets a
        // segment, in USB.
        val below10 = HfBandPlan.findSegment(9000.0)
        assertEquals("LSB", below10.mode)
        assertEquals(9000.0, below10.startKhz, 0.0)
        assertEquals(9000.0, below10.endKhz, 0.0)
        assertEquals("USB", HfBandPlan.findSegment(30000.0).mode)
        assertEquals("FM", HfBandPlan.findSegment(441000.0).mode)
        assertEquals("USB", HfBandPlan.findSegment(Double.NaN).mode)
    }
}
