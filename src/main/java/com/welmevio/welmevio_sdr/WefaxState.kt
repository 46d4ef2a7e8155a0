/*
 * Enumerates the receiver's three phases, each carrying the status text shown for it.
 */
package com.welmevio.welmevio_sdr

// --- WEFAX RECEIVER STATES ---
enum class WefaxState(val label: String) {
    IDLE("STANDBY (AUTO START 300Hz OR TAP ▶ START)"),
    RECEIVING_IMAGE("RECEIVING WEATHER CHART (IOC 576 • 120 LPM)"),
    COMPLETE("CHART COMPLETE (AUTO-SAVED)")
}
