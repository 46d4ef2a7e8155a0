package com.welmevio.welmevio_sdr

/**
 * [L] Visual profile of a station: operator details, location, flag and photo.
 */
data class StationProfile(
    val callsign: String,
    val name: String = "",
    val city: String = "",
    val country: String = "",
    val locator: String = "",
    val photoUrl: String = "",
    val flag: String = "🌍",
    val localTimeInfo: String = "",
    val isLoading: Boolean = false
)
