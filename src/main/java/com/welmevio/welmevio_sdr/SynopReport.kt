package com.welmevio.welmevio_sdr

import java.util.UUID

// Modello dei dati per il rapporto SYNOP
data class SynopReport(
    val id: String = UUID.randomUUID().toString(),
    val timeUtc: String,
    val stationId: String,
    val location: String,
    val weatherCondition: String,
    val pressureHpa: String,
    val pressureTrend: String,
    val tempC: String,
    val dewPointAndRh: String,
    val windInfo: String,
    val beaufortLabel: String,
    val cloudAndVis: String,
    val waveInfo: String,
    val rawSynop: String,
    val bulletinAlert: String? = null
)
