/*
 * Wraps a PCM buffer so that invoking it runs the client's WebSDR spectrum computation.
 */
package com.welmevio.welmevio_sdr

internal class WebSdrAudioSpectrumAction(private val client: KiwiClient, private val pcm: ShortArray) {
    operator fun invoke() {
        this.client.computeWebSdrLiveSpectrumFromAudio(this.pcm)
    }
}
