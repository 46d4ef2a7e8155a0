package com.welmevio.welmevio_sdr

import java.util.UUID

/**
 * Each spot gets a fresh random id, so two spots with identical readings still compare unequal. 30
 * dBm is 1 W.
 */
data class WsprSpot(
    val id: String = UUID.randomUUID().toString(),
    val utcTime: String,
    val callsign: String,
    val flag: String,
    val grid: String,          // Locator grid
    val audioHz: Int,          // Audio tone frequency Hz
    val snrDb: Int,            // Signal-to-noise ratio in dB
    val dbm: Int,              // 10 * log10(P_watts / 1mW)
    val wattsLabel: String,
    val distanceKm: Int,       // Distance in km
    val kmPerWatt: Long        // Distance / Watts
)
