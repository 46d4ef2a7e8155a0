/*
 * Pairs a whole-number hPa pressure with a position given as x and y ratios.
 */
package com.welmevio.welmevio_sdr

data class PressureAnchor(
    val xRatio: Float,
    val yRatio: Float,
    val pressureHpa: Int
)
