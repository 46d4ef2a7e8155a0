/*
 * Pairs a station's listed position and locator with a TDOA-derived position, plus error in km,
 * bearing in degrees, ionospheric height, GDOP label and per-receiver details.
 */
package com.welmevio.welmevio_sdr

data class QrzTdoaDiscrepancyReport(
    val callsign: String,
    val qrzLat: Double,
    val qrzLon: Double,
    val qrzLocator: String,
    val tdoaLat: Double,
    val tdoaLon: Double,
    val totalErrorKm: Double,
    val bearingDeg: Double,
    val estimatedIonoHeightKm: Double,
    val gdopQuality: String,
    val receiverDetails: List<ReceiverDiscrepancyDetail>
)
