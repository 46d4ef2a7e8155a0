/*
 * Immutable beacon record holding identity, display flag, frequency in kHz, position and band
 * label.
 */
package com.welmevio.welmevio_sdr

data class CalibrationBeacon(
    val id: String,
    val name: String,
    val flag: String,
    val freqKhz: Double,
    val lat: Double,
    val lon: Double,
    val bandLabel: String
)
