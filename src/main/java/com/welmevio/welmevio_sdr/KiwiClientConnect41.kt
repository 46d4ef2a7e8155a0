package com.welmevio.welmevio_sdr

internal class KiwiClientConnect41(private val bridge: WebSdrBridge, private val client: KiwiClient) {
    suspend operator fun invoke() {
        // Suspends until the connection flow completes or this coroutine is cancelled.
        bridge.isConnected.collect(KiwiClientConnect4111(this.client))
    }
}
