/*
 * Immutable record of one station: audio and RF frequency, speed, signal figures, three text
 * forms, callsign, report, flag, status, tuned and gate-open flags.
 */
package com.welmevio.welmevio_sdr

data class SkimmerStation(
    val id: Int,
    val audioHz: Int,
    val rfFreqKhz: Double,
    val wpm: Int,
    val snrDb: Int,
    val signalDbm: Int,
    val text: String,
    val finalizedText: String = "",
    val translatedText: String = "",
    val callsign: String,
    val rst: String,
    val countryFlag: String,
    val status: QsoStatus,
    val isTuned: Boolean,
    val isGateOpen: Boolean
)
