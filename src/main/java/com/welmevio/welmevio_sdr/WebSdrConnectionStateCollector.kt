/*
 * Maps each Boolean emission onto the client's connectionState: true gives ONLINE and false gives
 * CONNECTING.
 */
package com.welmevio.welmevio_sdr

import kotlinx.coroutines.flow.FlowCollector

internal class WebSdrConnectionStateCollector(private val client: KiwiClient) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Skipped while the client is stopped or a Kiwi server is active, but a null activeServer
        // still passes because null != KIWI.
        if (this.client.isRunning && this.client.activeServer?.type != SdrType.KIWI) {
            this.client.connectionState.value = if (value) ConnectionState.ONLINE else ConnectionState.CONNECTING
        }
    }
}
