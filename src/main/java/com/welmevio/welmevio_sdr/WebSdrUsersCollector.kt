/*
 * Copies each emitted user list into activeWebSdrUsers, but only while the client is running on a
 * non-Kiwi server.
 */
package com.welmevio.welmevio_sdr

import kotlinx.coroutines.flow.FlowCollector

internal class WebSdrUsersCollector(private val client: KiwiClient) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        if (this.client.isRunning && this.client.activeServer?.type != SdrType.KIWI) {
            // The whole list is replaced each time, and an empty list clears it.
            this.client.activeWebSdrUsers.value = value
        }
    }
}
