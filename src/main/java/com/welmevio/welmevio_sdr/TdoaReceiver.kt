/*
 * One receiver's identity, host and port, coordinates, plus mutable GPS-fix rate and round-trip
 * time.
 */
package com.welmevio.welmevio_sdr

data class TdoaReceiver(
    val id: String, val name: String, val countryFlag: String, val regionRegionId: Int,
    val host: String, val port: Int, val lat: Double, val lon: Double,
    var gpsFixesPerMin: Int = 0, var rttMs: Double = 0.0
)
