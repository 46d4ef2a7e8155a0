/*
 * Marks the station for spotting by writing it into shared Compose state, replacing any earlier
 * choice.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.runtime.MutableState

internal class SpotStationAction(
    private val st: SkimmerStation, private val stationToSpot: MutableState<SkimmerStation?>,
) : () -> Unit {
    override fun invoke() { stationToSpot.value = st }
}
