package com.welmevio.welmevio_sdr

/**
 * [L] Remembered QSO details for a station.
 */
data class StationQsoMemory(
    val stationId: Int,
    var callsign: String = "",
    var opName: String = "",
    var qth: String = "",
    val previousExchanges: MutableList<String> = mutableListOf()
)
