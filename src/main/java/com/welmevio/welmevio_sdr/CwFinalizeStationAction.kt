/*
 * Action that has the client's CW skimmer finalize one station, passing its id, text and key.
 */
package com.welmevio.welmevio_sdr

internal class CwFinalizeStationAction(
    private val client: KiwiClient,
    private val st: SkimmerStation,
    private val groqKey: String
) : () -> Unit {
    override fun invoke() {
        client.cwSkimmer.finalizeStationWithGroq(st.id, st.text, groqKey)
    }
}
