/*
 * Immutable snapshot of one tracked station: identity, averaged position, confidence radius and
 * recent activity.
 */
package com.welmevio.welmevio_sdr

/**
 * lastHeardMs defaults to construction time; copy() keeps the old value unless passed.
 */
data class TrackedQsoStation(
        val id: Int,
        val label: String,
        val callsign: String,
        val flag: String,
        val avgLat: Double,
        val avgLon: Double,
        val confidenceRadiusKm: Double,
        val hitsCount: Int,
        val weightSum: Double,
        val nearestLocation: String,
        val lastTranscript: String,
        val isTransmittingNow: Boolean,
        val lastHeardMs: Long = System.currentTimeMillis()
)
