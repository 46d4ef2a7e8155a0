package com.welmevio.welmevio_sdr

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.WebSocket

/**
 * Sends a keepalive frame to the WebSocket every 2 seconds while the coroutine is active and the node is open.
 */
internal suspend fun TdoaEngine.keepAlive(node: TdoaEngine.SensorNode, webSocket: WebSocket) {
    while (coroutineContext.isActive && !node.isClosed) {
        delay(2000)
        // Send failures are ignored; the loop ends only on cancellation or when the node closes.
        try { webSocket.send("SET keepalive") } catch (e: Throwable) { }
    }
}
