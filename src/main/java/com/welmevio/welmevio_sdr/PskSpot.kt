/*
 * Holds one PSK reception report linking a sender and a receiver, with their grids and
 * coordinates, frequency, band, mode, SNR and distance. By default id is a random UUID,
 * timestampMs is the creation time, and receiverFlag is resolved from receiverCall.
 */
package com.welmevio.welmevio_sdr

import java.util.UUID

data class PskSpot(
    val id: String = UUID.randomUUID().toString(),
    val timeUtc: String,
    val senderCall: String,
    val senderFlag: String,
    val senderGrid: String,
    val senderLat: Double,
    val senderLon: Double,
    val receiverCall: String,
    val receiverFlag: String = CallsignResolver.resolveFlag(receiverCall),
    val receiverGrid: String,
    val receiverLat: Double,
    val receiverLon: Double,
    val freqKhz: Double,
    val bandLabel: String,
    val mode: String,
    val snrDb: Int,
    val distanceKm: Int,
    val timestampMs: Long = System.currentTimeMillis()
)
