package com.welmevio.welmevio_sdr

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageDecodersTest {

    private fun near(expected: Int, actual: Int) = assertTrue("$actual not near $expected", kotlin.math.abs(expected - actual) <= 24)

    @Test
    fun sstvVisHeaderSelectsMartin2AndItsLinesFillTheBitmap() {
        val m = SstvModes.M2
        val w = PcmToneWriter().silence(0.1)
            .tone(1900.0, 0.300).tone(1200.0, 0.010).tone(1900.0, 0.300).tone(1200.0, 0.030)
        // VIS 40, least significant bit first (1100 Hz = 1), even parity, stop bit.
        val vis = 40
        for (b in 0 until 7) w.tone(if ((vis shr b) and 1 == 1) 1100.0 else 1300.0, 0.030)
        w.tone(if (Integer.bitCount(vis) % 2 == 1) 1100.0 else 1300.0, 0.030).tone(1200.0, 0.030)
        // Each line: sync, porch, then green, blue and red scans with a separator after each.
        // Green is white on the left half and black on the right, blue is black, red is mid grey.
        repeat(14) {
            w.tone(1200.0, m.syncPulseSec).tone(1500.0, m.syncPorchSec)
            w.tone(2300.0, m.scanTimeSec / 2).tone(1500.0, m.scanTimeSec / 2).tone(1500.0, m.sepPulseSec)
            w.tone(1500.0, m.scanTimeSec).tone(1500.0, m.sepPulseSec)
            w.tone(1900.0, m.scanTimeSec).tone(1500.0, m.sepPulseSec)
        }

        val engine = SstvEngine()
        PcmToneWriter.feedInBlocks(w.pcm()) { engine.feedPcm(it) }

        assertEquals("Martin 2", engine.detectedModeName.value)
        assertEquals(SstvState.DECODING_IMAGE, engine.state.value)
        val bmp = engine.decodedBitmap.value!!
        assertEquals(320, bmp.width)
        assertEquals(256, bmp.height)
        for (y in listOf(2, 10)) {
            val left = bmp.getPixel(60, y)
            near(128, Color.red(left)); near(255, Color.green(left)); near(0, Color.blue(left))
            val right = bmp.getPixel(260, y)
            near(128, Color.red(right)); near(0, Color.green(right)); near(0, Color.blue(right))
        }
        assertEquals(Color.BLACK, bmp.getPixel(160, 200))
    }

    @Test
    fun wefaxStartToneLinesAndStopToneProduceAChart() {
        val w = PcmToneWriter()
        // Start: black/white alternating at 300 Hz for 1 s (IOC 576).
        repeat(300) { w.tone(2300.0, 1.0 / 600).tone(1500.0, 1.0 / 600) }
        // 120 lines per minute: white on the first half of each line, mid grey on the second.
        repeat(54) { w.tone(2300.0, 0.25).tone(1900.0, 0.25) }
        // Stop: alternating at 450 Hz for 1.5 s.
        repeat(675) { w.tone(2300.0, 1.0 / 900).tone(1500.0, 1.0 / 900) }

        val engine = WefaxEngine()
        PcmToneWriter.feedInBlocks(w.pcm()) { engine.feedPcm(it) }

        assertEquals(WefaxState.COMPLETE, engine.state.value)
        val lines = engine.linesReceived.value
        assertTrue("$lines lines", lines in 51..60)
        val chart = engine.bitmapFlow.value!!
        assertEquals(1810, chart.width)
        assertEquals(lines, chart.height)
        for (y in listOf(5, 30)) {
            near(255, Color.red(chart.getPixel(450, y)))
            near(128, Color.red(chart.getPixel(1350, y)))
        }
    }

    @Test
    fun spectralImageDrawsEachToneAtItsOwnRow() {
        // Rows span 200..4200 Hz over 512 lines, low frequencies at the bottom.
        fun rowOf(hz: Double) = 511 - ((hz * 1024 / 12000 - 17) * 512 / 341).toInt()
        val engine = SpectralStegoEngine()
        // 30 columns of 1000 Hz, then 30 of 3000 Hz (256 samples per column).
        PcmToneWriter.feedInBlocks(PcmToneWriter().tone(1000.0, 30 * 256 / 12000.0).tone(3000.0, 30 * 256 / 12000.0).pcm()) { engine.feedPcm(it) }

        val bmp = engine.bitmapFlow.value!!
        assertTrue(Color.blue(bmp.getPixel(15, rowOf(1000.0))) > 200)
        assertTrue(Color.blue(bmp.getPixel(15, rowOf(3000.0))) < 40)
        assertTrue(Color.blue(bmp.getPixel(50, rowOf(3000.0))) > 200)
        assertTrue(Color.blue(bmp.getPixel(50, rowOf(1000.0))) < 40)
    }
}
