/*
 * Action that opens the station lookup ID card for the spot's sender callsign.
 */
package com.welmevio.welmevio_sdr

internal class OpenSenderIdCard(private val spot: com.welmevio.welmevio_sdr.PskSpot) : () -> Unit {

    override fun invoke() = StationLookupManager.openIdCard(spot.senderCall)
}
