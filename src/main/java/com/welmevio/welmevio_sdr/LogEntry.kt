/*
 * Holds one logbook contact; id and timestampMs are filled in when the entry is built, and both
 * reports default to 59 with a globe flag.
 */
package com.welmevio.welmevio_sdr

import java.util.UUID

data class LogEntry(
    val id: String = UUID.randomUUID().toString(),
    val callsign: String,
    val date: String, 
    val timeUtc: String, 
    val freqKhz: Double,
    val mode: String,
    val rstSent: String = "59",
    val rstRcvd: String = "59",
    val name: String = "",
    val qth: String = "",
    val locator: String = "",
    val flag: String = "🌐",
    val notes: String = "",
    val timestampMs: Long = System.currentTimeMillis()
)
