/*
 * Immutable station record: callsign, operator, locator, latitude/longitude, frequency in kHz and
 * last-heard date, with a pass-success count starting at zero.
 */
package com.welmevio.welmevio_sdr

data class QrzCalibrationAnchor(
    val callsign: String,
    val opName: String,
    val flag: String,
    val country: String,
    val locator: String,
    val lat: Double,
    val lon: Double,
    val freqKhz: Double,
    val lastHeardDate: String,
    val passesSuccessCount: Int = 0
)
