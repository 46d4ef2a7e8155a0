/*
 * Runs the engine's FFT GCC-PHAT with ref0 as the first input and stI as the second, bounded by
 * maxSearchLag.
 */
package com.welmevio.welmevio_sdr

fun measureCalibrationLag(
    ref0: TdoaEngine.CapturedStream,
    stI: TdoaEngine.CapturedStream,
    maxSearchLag: Int
): Pair<Double, Double> =
    TdoaEngine.computeFftGccPhat(
        ref0.samples,
        stI.samples,
        maxSearchLag
    )
