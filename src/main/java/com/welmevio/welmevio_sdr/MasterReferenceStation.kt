/*
 * Immutable record describing one reference station: identity, display text, frequency in kHz,
 * coordinates and power.
 */
package com.welmevio.welmevio_sdr

data class MasterReferenceStation(
    val id: String,
    val name: String,
    val flag: String,
    val freqKhz: Double,
    val lat: Double,
    val lon: Double,
    val powerKw: Int,
    val bandLabel: String,
    val description: String
)
