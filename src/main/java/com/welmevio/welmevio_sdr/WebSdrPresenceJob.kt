package com.welmevio.welmevio_sdr

internal class WebSdrPresenceJob(private val bridge: WebSdrBridge, private val client: KiwiClient) {
    suspend operator fun invoke() {
        // Collects the same connection flow as WebSdrConnectionStateJob, but this collector also
        // announces presence.
        bridge.isConnected.collect(WebSdrPresenceCollector(this.client))
    }
}
