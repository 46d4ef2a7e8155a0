package com.welmevio.welmevio_sdr

internal class KiwiClientConnect44(private val bridge: WebSdrBridge, private val client: KiwiClient) {
    suspend operator fun invoke() {
        // Updates are forwarded only while running on a non-Kiwi server.
        bridge.activeWebSdrUsers.collect(KiwiClientConnect441(this.client))
    }
}
