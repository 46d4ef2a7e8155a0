/*
 * Sends a waterfall zoom command with the centre formatted to three decimals in US locale, and
 * swallows any failure.
 */
package com.welmevio.welmevio_sdr

import java.util.Locale

internal suspend fun KiwiClient.sendWaterfallZoomCommand(center: Double, serverZ: Int) {
    try {
        val cfStr = String.format(Locale.US, "%.3f", center)
        val cmd = "SET zoom=$serverZ cf=$cfStr"
        wfSocket?.send(cmd)
    } catch (_: Throwable) {}
}
