/*
 * After two seconds, reopens the waterfall socket only if the same Kiwi session is still running
 * with a sound socket.
 */
package com.welmevio.welmevio_sdr

import kotlinx.coroutines.delay

internal suspend fun KiwiClient.retryOpenKiwiWaterfallSocket(sessionTs: Long) {
    delay(2000)
    if (!isRunning || sessionTs != currentSessionTimestamp || sndSocket == null) return
    if (activeServer?.type != SdrType.KIWI) return
    openKiwiWaterfallSocket(sessionTs)
}
