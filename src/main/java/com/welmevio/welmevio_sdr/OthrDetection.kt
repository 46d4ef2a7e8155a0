/*
 * Immutable record of one matched detection, pairing catalog fields with a measured PRF and
 * derived ranges; id defaults to a random UUID.
 */
package com.welmevio.welmevio_sdr

import java.util.UUID

data class OthrDetection(
    val id: String = UUID.randomUUID().toString(),
    val utcTime: String,
    val radarName: String,
    val countryFlag: String,
    val originCountry: String,
    val measuredPrfHz: Double,
    val chirpBwKhz: Double,
    val maxRangeKm: Int,
    val blindZoneKm: Int,
    val militaryMission: String,
    val modulationType: String
)
