package com.welmevio.welmevio_sdr

/**
 * utcTime is HHmmss, with seconds floored to the slot start.
 */
data class FtDecodeLine(
    val utcTime: String,
    val audioHz: Int,
    val rfFreqKhz: Double,
    val snrDb: Int,
    val message: String,
    val flag: String // Bandera resuelta para el indicativo del emisor
)
