package com.welmevio.welmevio_sdr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CwDecodingTest {

    @Test
    fun speedEstimatorGivesTheWpmOfEvenKeyingAndIgnoresGlitches() {
        // 20 WPM: a dit lasts 1200 / 20 = 60 ms, a dah three dits.
        val est = CwSpeedEstimator()
        var t = 0L
        fun mark(ms: Long) { est.onEnvelopeState(true, t); t += ms; est.onEnvelopeState(false, t); t += 60 }
        repeat(20) { mark(60); mark(180) }
        // The integer estimate is smoothed 65/35, so it settles within 1 WPM.
        assertEquals(20.0, est.currentWpm.toDouble(), 1.0)
        val settled = est.currentWpm
        // Marks under 18 ms (noise) do not count.
        repeat(10) { mark(5) }
        assertEquals(settled, est.currentWpm)
    }

    private val meta = DeepCwOnnxManager.WIDE_METADATA

    /** One logit row per frame: the given class scores 10, every other class 0. */
    private fun logitsFor(frames: List<Int>): FloatArray {
        val out = FloatArray(frames.size * meta.numClasses)
        frames.forEachIndexed { f, cls -> out[f * meta.numClasses + cls] = 10f }
        return out
    }

    /** Two frames per character and three blank frames after it; 80 blank frames for a space. */
    private fun framesFor(text: String): List<Int> {
        val frames = mutableListOf(meta.blankIndex, meta.blankIndex, meta.blankIndex)
        for (c in text) {
            if (c == ' ') repeat(80) { frames.add(meta.blankIndex) }
            else { val idx = meta.chars.indexOf(c.toString()); frames += listOf(idx, idx); repeat(3) { frames.add(meta.blankIndex) } }
        }
        return frames
    }

    @Test
    fun greedyCtcOnPosteriorsGivesTheTextWithWordSpacesFromLongBlanks() {
        val frames = framesFor("CQ DE F5ABC")
        val stitcher = DeepCwPosteriorStitcher(meta)
        stitcher.addWindow(0, logitsFor(frames), frames.size, isFinal = true)
        val (confirmed, pending) = stitcher.take(isFinal = true)
        assertEquals("CQ DE F5ABC", confirmed?.text)
        assertEquals("", pending.text)
    }

    @Test
    fun textInsideTheLastTwoSecondsStaysPendingUntilALaterWindowFreezesIt() {
        val frames = framesFor("EE")
        val stitcher = DeepCwPosteriorStitcher(meta)
        stitcher.addWindow(0, logitsFor(frames), frames.size, isFinal = false)
        val (confirmed, pending) = stitcher.take(isFinal = false)
        assertNull(confirmed)
        assertEquals("EE", pending.text)

        // Three more seconds of blank push the characters behind the freeze guard.
        val more = List(100) { meta.blankIndex }
        stitcher.addWindow(frames.size, logitsFor(more), more.size, isFinal = false)
        val (later, _) = stitcher.take(isFinal = false)
        assertEquals("EE", later?.text)
    }
}
