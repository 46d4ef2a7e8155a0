/*
 * Action that passes a station's rfFreqKhz and audioHz, in that order, to the tune callback.
 */
package com.welmevio.welmevio_sdr

internal class CwTuneStationAction(
    private val onTuneStation: (Double, Int) -> Unit,
    private val st: SkimmerStation
) : () -> Unit {
    override fun invoke() {
        onTuneStation(st.rfFreqKhz, st.audioHz)
    }
}
