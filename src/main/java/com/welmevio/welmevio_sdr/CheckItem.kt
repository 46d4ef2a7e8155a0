/*
 * Pairs a captured stream with its envCoh score and a verification flag.
 */
package com.welmevio.welmevio_sdr

data class CheckItem(
    val stream: TdoaEngine.CapturedStream,
    val envCoh: Double,
    val isVerified: Boolean
)
