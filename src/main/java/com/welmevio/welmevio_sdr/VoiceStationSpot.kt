/*
 * Immutable record of one voice signal at a frequency, with callsigns, latest transcript,
 * translation and SNR.
 */
package com.welmevio.welmevio_sdr

/**
 * Only frequency, mode and primary callsign and flag are required; updatedAtMs defaults to
 * construction time.
 */
data class VoiceStationSpot(
        val freqKhz: Double,
        val mode: String,
        // Identification par indicatifs radio
        val primaryCallsign: String,
        val primaryFlag: String,
        val partnerCallsign: String = "",
        val partnerFlag: String = "",
        // Copie de la dernière transcription
        val lastTranscript: String = "",
        val translation: String = "",
        val detectedLang: String = "",
        val langFlag: String = "\uD83C\uDF10",
        val snrDb: Int = 0,
        val updatedAtMs: Long = System.currentTimeMillis(),
        val timeLabel: String = ""
)
