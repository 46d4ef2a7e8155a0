package com.welmevio.welmevio_sdr

/**
 * A frequency band segment with its default mode and bandwidth.
 */
data class BandSegment(
    val name: String,
    val startKhz: Double,
    val endKhz: Double,
    val mode: String,          // Default demodulation mode
    val defaultBwHz: Int,      // Default filter bandwidth in Hz
    val isBroadcast: Boolean = false,
    val isAmateur: Boolean = false
)
