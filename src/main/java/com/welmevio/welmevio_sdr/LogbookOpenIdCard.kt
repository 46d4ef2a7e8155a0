/*
 * Action that opens the station lookup ID card for the captured entry's callsign.
 */
package com.welmevio.welmevio_sdr

internal class LogbookOpenIdCard(private val log: LogEntry) : () -> Unit {

    override fun invoke() = StationLookupManager.openIdCard(log.callsign)
}
