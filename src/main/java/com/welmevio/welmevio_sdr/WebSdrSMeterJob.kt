/*
 * Passes the bridge's sMeterDbm values to a collector built on the client, while invoke runs.
 */
package com.welmevio.welmevio_sdr

internal class WebSdrSMeterJob(private val bridge: WebSdrBridge, private val client: KiwiClient) {
    suspend operator fun invoke() {
        bridge.sMeterDbm.collect(WebSdrSMeterCollector(this.client))
    }
}
