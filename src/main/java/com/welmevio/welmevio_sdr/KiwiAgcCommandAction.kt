/*
 * Sends one AGC settings command with the given threshold and decay.
 */
package com.welmevio.welmevio_sdr

internal class KiwiAgcCommandAction(
    private val thresh: Int,
    private val decay: Int,
    private val client: KiwiClient
) {
    operator fun invoke() {
        try {
            val cmd = "SET agc=1 hang=1 thresh=$thresh slope=6 decay=$decay manGain=0"
            // Does nothing when sndSocket is null, and any thrown error is swallowed.
            this.client.sndSocket?.send(cmd)
        } catch (e: Throwable) {
        }
    }
}
