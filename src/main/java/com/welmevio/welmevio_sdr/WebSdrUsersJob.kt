/*
 * Passes the bridge's activeWebSdrUsers values to a collector built on the client, while invoke
 * runs.
 */
package com.welmevio.welmevio_sdr

internal class WebSdrUsersJob(private val bridge: WebSdrBridge, private val client: KiwiClient) {
    suspend operator fun invoke() {
        bridge.activeWebSdrUsers.collect(WebSdrUsersCollector(this.client))
    }
}
