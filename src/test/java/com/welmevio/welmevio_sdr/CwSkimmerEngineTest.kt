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
    fun keyedToneOpensTheGateOfThe800HzStationAndTheStandInModelDecodesEachMarkAsE() {
        val engine = CwSkimmerEngine()
        engine.attachContext(ApplicationProvider.getApplicationContext<Context>())
        val loaded = System.currentTimeMillis() + 10_000
        while (!DeepCwOnnxManager.isInitialized && System.currentTimeMillis() < loaded) Thread.sleep(20)
        // Keyed at 12 WPM (100 ms dits), seven marks in 1.4 s, once the models are loaded.
        repeat(6) { engine.processAudioBlock(block(100, true), 7025.0); engine.processAudioBlock(block(100, false), 7025.0) }
        engine.processAudioBlock(block(200, true), 7025.0)
        engine.emitStations()
        val keyed = engine.activeStations.value.single()
        assertEquals(800, keyed.audioHz)
        assertEquals(7025.8, keyed.rfFreqKhz, 1e-9)
        assertTrue(keyed.isGateOpen)
        assertTrue(keyed.signalDbm > -100)

        // Once 1.5 s of audio is in, the stand-in model of stubs/deepcw (loaded from the assets by
        // ONNX Runtime) reads every key-down as E.
        engine.processAudioBlock(block(900, false), 7025.0)
        val deadline = System.currentTimeMillis() + 10_000
        var after = engine.activeStations.value.single()
        while (after.text.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            engine.emitStations()
            after = engine.activeStations.value.single()
        }
        assertTrue(DeepCwOnnxManager.isInitialized)
        assertFalse(after.isGateOpen)
        assertEquals("EEEEEEE", after.text)
    }
}
