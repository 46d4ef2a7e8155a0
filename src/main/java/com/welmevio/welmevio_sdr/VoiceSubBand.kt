/*
 * Frequency range in kHz tagged with the voice mode used there.
 */
package com.welmevio.welmevio_sdr

data class VoiceSubBand(
        val startKhz: Double,
        val endKhz: Double,
        val mode: String
)
