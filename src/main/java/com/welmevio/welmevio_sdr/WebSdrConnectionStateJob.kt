/*
 * Passes the bridge's isConnected values to a collector built on the client, for as long as invoke
 * runs.
 */
package com.welmevio.welmevio_sdr

internal class WebSdrConnectionStateJob(private val bridge: WebSdrBridge, private val client: KiwiClient) {
    suspend operator fun invoke() {
        bridge.isConnected.collect(WebSdrConnectionStateCollector(this.client))
    }
}
