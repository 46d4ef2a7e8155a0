/*
 * Immutable spot record with preformatted time and date strings, and timestampMs defaulting to
 * creation time.
 */
package com.welmevio.welmevio_sdr

data class DxSpot(
    val freqKhz: Double,
    val dxCall: String,
    val spotter: String,
    val countryFlag: String,
    val info: String,
    val time: String,
    val mode: String,
    val timestampMs: Long = System.currentTimeMillis(),
    val dateStr: String = ""
)
