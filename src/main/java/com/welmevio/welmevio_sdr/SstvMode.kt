package com.welmevio.welmevio_sdr

/**
 * All timing values are in seconds.
 */
data class SstvMode(
    val name: String,
    val colorFormat: SstvColorFormat,
    val width: Int,
    val height: Int,
    val scanTimeSec: Double,
    /** Length of the sync pulse in seconds. */
    val syncPulseSec: Double,
    /** Length of the sync porch in seconds. */
    val syncPorchSec: Double,
    /** Length of the separator pulse between channels. */
    val sepPulseSec: Double = 0.0,
    /** Length of the separator porch between channels. */
    val sepPorchSec: Double = 0.0,
    val halfScanTimeSec: Double = 0.0,
    /** Number of channels. */
    val chanCount: Int,
    val chanSync: Int = 0,
    /** Offset in seconds when each channel's data begins. */
    val chanOffsetsSec: List<Double>,
    val lineTimeSec: Double,
    val pixelTimeSec: Double,
    val halfPixelTimeSec: Double = 0.0,
    val windowFactor: Double,
    val hasStartSync: Boolean = false,
    val hasHalfScan: Boolean = false,
    val hasAltScan: Boolean = false,
    val isPd: Boolean = false,
)
