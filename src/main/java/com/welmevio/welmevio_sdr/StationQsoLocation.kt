package com.welmevio.welmevio_sdr

/**
 * [L] Represents a single mapped contact with its position and where that position came from.
 */
data class StationQsoLocation(
    val callsign: String,
    val countryFlag: String,
    val countryName: String,
    val lat: Double,
    val lon: Double,
    val locator: String,
    val source: String
)
