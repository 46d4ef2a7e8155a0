/*
 * Each call builds a new CwTuneStationAction with the tune callback and station, then runs it.
 */
package com.welmevio.welmevio_sdr

internal class TuneStationAction(
    private val onTuneStation: (Double, Int) -> Unit, private val st: SkimmerStation,
) : () -> Unit {
    override fun invoke() = CwTuneStationAction(onTuneStation, st).invoke()
}
