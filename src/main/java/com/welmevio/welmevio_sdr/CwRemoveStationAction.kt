/*
 * Action that removes one station, found by its id, from the client's CW skimmer.
 */
package com.welmevio.welmevio_sdr

internal class CwRemoveStationAction(
    private val client: KiwiClient,
    private val st: SkimmerStation
) : () -> Unit {
    override fun invoke() {
        client.cwSkimmer.removeStation(st.id)
    }
}
