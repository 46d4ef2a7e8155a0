package com.welmevio.welmevio_sdr

internal class KiwiClientConnect43(private val bridge: WebSdrBridge, private val client: KiwiClient) {
    suspend operator fun invoke() {
        // Runs until the S-meter flow completes or this coroutine is cancelled.
        bridge.sMeterDbm.collect(KiwiClientConnect431(this.client))
    }
}
