/*
 * Immutable catalog entry; a measured PRF matches when within prfToleranceHz of targetPrfHz.
 */
package com.welmevio.welmevio_sdr

data class OthrSignature(
    val name: String,
    val flag: String,
    val country: String,
    val targetPrfHz: Double,
    val prfToleranceHz: Double,
    val nominalBwKhz: Double,
    val mission: String,
    val modulation: String
)
