/*
 * Quick-logs a skimmed station with its frequency, mode CW and speed.
 */
package com.welmevio.welmevio_sdr

internal class LogStationAction(private val st: SkimmerStation) : () -> Unit {
    override fun invoke() {
        // An empty callsign is logged as SWL.
        val callToLog = if (st.callsign.isNotEmpty()) st.callsign else "SWL"
        StationLogbookManager.quickLogStation(callToLog, st.rfFreqKhz, "CW", notes = "CW ${st.wpm} WPM")
    }
}
