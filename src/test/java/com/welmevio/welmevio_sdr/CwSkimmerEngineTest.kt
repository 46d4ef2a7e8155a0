package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CwSkimmerEngineTest {

    /** [ms] of 12 kHz audio, an 800 Hz tone when [keyed], silence otherwise; the phase runs on. */
    private var n = 0
    private fun block(ms: Int, keyed: Boolean) = ShortArray(12 * ms) {
        val s = if (keyed) (16000 * sin(2 * PI * 800 * n / 12000.0)).toInt().toShort() else 0
        n++; s
    }

    @Test
    fun keyedToneOpensTheGateOfThe800HzStationAndFeedsTheDecoderPathWithoutAModel() {
        val engine = CwSkimmerEngine()
        engine.attachContext(ApplicationProvider.getApplicationContext<Context>())
        // Keyed at 20 WPM (60 ms dits), 1.2 s in all: four 300 ms chunks go toward the decoder.
        repeat(10) { engine.processAudioBlock(block(60, true), 7025.0); engine.processAudioBlock(block(60, false), 7025.0) }
        engine.processAudioBlock(block(200, true), 7025.0)
        engine.emitStations()
        val keyed = engine.activeStations.value.single()
        assertEquals(800, keyed.audioHz)
        assertEquals(7025.8, keyed.rfFreqKhz, 1e-9)
        assertTrue(keyed.isGateOpen)
        assertTrue(keyed.signalDbm > -100)

        engine.processAudioBlock(block(300, false), 7025.0)
        Thread.sleep(300)
        engine.emitStations()
        val after = engine.activeStations.value.single()
        assertFalse(after.isGateOpen)
        // No ONNX model is shipped, so no decoder exists and nothing is decoded.
        assertFalse(DeepCwOnnxManager.isInitialized)
        assertEquals("", after.text)
    }
}
