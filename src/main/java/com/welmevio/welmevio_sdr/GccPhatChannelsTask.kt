/*
 * Hands the sample arrays of two captured streams and a lag bound to the engine's FFT GCC-PHAT.
 */
package com.welmevio.welmevio_sdr

fun measureLinkLag(
    chA: TdoaEngine.CapturedStream,
    chB: TdoaEngine.CapturedStream,
    maxPhysicalLagSamples: Int
): Pair<Double, Double> =
    TdoaEngine.computeFftGccPhat(chA.samples, chB.samples, maxPhysicalLagSamples)
