/*
 * One receiver's clock offset and its uncertainty, both in microseconds, with sample count, last
 * beacon used and calibration date.
 */
package com.welmevio.welmevio_sdr

data class ReceiverClockBias(
    val rxId: String,
    val rxName: String,
    val flag: String,
    val biasMicroseconds: Double,
    val uncertaintyUs: Double,
    val samplesCount: Int,
    val lastBeaconUsed: String,
    val calibratedDate: String
)
