/*
 * Applies the same ONLINE or CONNECTING mapping as WebSdrConnectionStateCollector, and also
 * reports receive presence to the MQTT dashboard.
 */
package com.welmevio.welmevio_sdr

import kotlinx.coroutines.flow.FlowCollector

internal class WebSdrPresenceCollector(private val client: KiwiClient) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (this.client.isRunning && this.client.activeServer?.type != SdrType.KIWI) {
            this.client.connectionState.value = if (value) ConnectionState.ONLINE else ConnectionState.CONNECTING
            // Every true emission sends a notice, while false emissions only update the state.
            if (value) {
                this.client.notifyMqttDashboardPresence("rx")
            }
        }
    }
}
