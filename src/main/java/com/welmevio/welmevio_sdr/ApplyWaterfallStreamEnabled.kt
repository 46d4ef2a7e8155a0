/*
 * Turns the waterfall feed on at speed 4 and resends the current zoom, or off by clearing the
 * buffer and sending speed 1.
 */
package com.welmevio.welmevio_sdr

internal fun applyWaterfallStreamEnabled(client: KiwiClient, enabled: Boolean) {
    if (enabled) {
        client.adaptiveWfSpeed = 4
        client.currentKiwiWfSpeed.value = 4
        runCatching { client.wfSocket?.send("SET wf_speed=${client.adaptiveWfSpeed}") }
        client.sendWaterfallZoomCommand(client.wfZoom.value.toInt())
    } else {
        client.clearWaterfallBuffer()
        runCatching { client.wfSocket?.send("SET wf_speed=1") }
    }
}
