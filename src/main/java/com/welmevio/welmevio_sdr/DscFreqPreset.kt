package com.welmevio.welmevio_sdr

/**
 * A DSC frequency preset. [usbDialKhz] defaults to [centerKhz] minus 1.7 kHz,
 * rounded to 0.1 kHz.
 */
data class DscFreqPreset(
    val bandLabel: String,
    val centerKhz: Double,
    val usbDialKhz: Double = Math.round((centerKhz - 1.7) * 10) / 10.0,
)
