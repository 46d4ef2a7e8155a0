/*
 * Starts four coroutines in the given scope, each running one job that collects a WebSdrBridge
 * flow into the client's state.
 */
package com.welmevio.welmevio_sdr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WebSdrBridgeCollectors(private val bridge: WebSdrBridge, private val client: KiwiClient) {
    /**
     * Returns as soon as the jobs are launched, without waiting for any of them.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.launch { WebSdrConnectionStateJob(bridge, client)() }
        scope.launch { WebSdrPresenceJob(bridge, client)() }
        scope.launch { WebSdrSMeterJob(bridge, client)() }
        scope.launch { WebSdrUsersJob(bridge, client)() }
    }
}
