package com.welmevio.welmevio_sdr

/**
 * The profile is applied only while that callsign is still the selected one.
 */
fun scrapeQrzSetProfile(callsign: String, profile: StationProfile) { if (StationLookupManager.selectedStation.value?.callsign == callsign) { StationLookupManager.selectedStation.value = profile } }
