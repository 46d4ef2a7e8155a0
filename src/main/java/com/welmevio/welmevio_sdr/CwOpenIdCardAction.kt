/*
 * Action that opens the lookup ID card for one station's callsign.
 */
package com.welmevio.welmevio_sdr

internal class CwOpenIdCardAction(
    private val st: SkimmerStation
) : () -> Unit {
    override fun invoke() {
        StationLookupManager.openIdCard(st.callsign)
    }
}
