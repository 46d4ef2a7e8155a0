package com.welmevio.welmevio_sdr

/**
 * Acts only for the still-selected callsign with an empty image URL, reassigning a copy.
 */
fun scrapeQrzClearImage(callsign: String, imgUrl: String) { if (StationLookupManager.selectedStation.value?.callsign == callsign && imgUrl.isEmpty()) { StationLookupManager.selectedStation.value = StationLookupManager.selectedStation.value?.copy() } }
