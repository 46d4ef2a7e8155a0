/*
 * Estimates Morse speed from carrier on/off transitions fed in time order: each mark lasting
 * 18–650 ms goes into a 16-slot ring buffer. From three marks on, the shorter half are averaged as
 * the dot length, converted with 1200 / dot ms and blended 35% into the running WPM.
 */
package com.welmevio.welmevio_sdr

import kotlin.math.max
import kotlin.math.roundToInt

class CwSpeedEstimator {

    private var isMarkActive = false
    private var activeStartMs = 0L

    private val pulseHistory = FloatArray(16)
    private var writeIdx = 0
    private var count = 0

    var currentWpm: Int = 25
        private set

    fun onEnvelopeState(isCarrierPresent: Boolean, nowMs: Long) {
        if (isCarrierPresent) {
            if (!isMarkActive) { isMarkActive = true; activeStartMs = nowMs }
        } else {
            if (isMarkActive) {
                isMarkActive = false
                val dur = (nowMs - activeStartMs).toFloat()
                // Marks outside this range are dropped, leaving history and WPM unchanged.
                if (dur in 18f..650f) {
                    pulseHistory[writeIdx] = dur
                    writeIdx = (writeIdx + 1) % pulseHistory.size
                    if (count < pulseHistory.size) count++
                    calculateWpm()
                }
            }
        }
    }

    private fun calculateWpm() {
        if (count < 3) return
        // count never exceeds 16, so this copies every stored mark; ring order is irrelevant after
        // sorting.
        val valid = pulseHistory.copyOfRange(0, count)
        valid.sort()
        val ditCutoff = max(1, count / 2)
        var sumDit = 0f
        for (i in 0 until ditCutoff) sumDit += valid[i]
        val avgDot = sumDit / ditCutoff
        if (avgDot in 20f..140f) {
            // Example: avgDot 60 ms gives 20 WPM, blended from 25 as 25·0.65 + 20·0.35 = 23.25,
            // rounded to 23.
            val est = (1200f / avgDot).roundToInt().coerceIn(10, 55)
            currentWpm = (currentWpm * 0.65f + est * 0.35f).roundToInt()
        }
    }

    /**
     * Old buffer values stay, but count = 0 hides them.
     */
    fun reset() { count = 0; writeIdx = 0; isMarkActive = false; currentWpm = 25 }
}
