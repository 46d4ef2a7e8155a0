/*
 * Feeds each reading into the client's current level, its decaying peak hold and its squelch gate.
 */
package com.welmevio.welmevio_sdr

import kotlin.math.max
import kotlinx.coroutines.flow.FlowCollector

internal class WebSdrSMeterCollector(private val client: KiwiClient) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        if (this.client.isRunning && this.client.activeServer?.type != SdrType.KIWI) {
            this.client.sMeterDbm.value = value
            // A higher reading sets the peak at once, while an equal or lower one lowers it by
            // 0.25, so a peak of -60 with a reading of -80 becomes -60.25.
            if (value > this.client.sMeterPeakDbm.value) {
                this.client.sMeterPeakDbm.value = value
            } else {
                // Let the peak hold decay slowly, never below the meter floor
                this.client.sMeterPeakDbm.value = max(-121.0f, this.client.sMeterPeakDbm.value - 0.25f)
            }
            // Runs for every accepted reading, whether or not it set a new peak.
            this.client.evaluateSquelchGate(value)
        }
    }
}
