package com.welmevio.welmevio_sdr

/**
 * Coppia di ricevitori con dati di delay
 */
data class PairDelayInfo(
    val rx1Name: String,
    val rx2Name: String,
    val delayMicroseconds: Double,
    val distanceDeltaKm: Double,
    val correlationQuality: Double = 1.0
)
