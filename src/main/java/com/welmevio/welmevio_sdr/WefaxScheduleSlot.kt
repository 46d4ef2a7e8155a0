/*
 * Describes one timetabled transmission in UTC. startMinOfDay converts hour and minute into
 * minutes after midnight for the schedule's on-air and next-slot comparisons.
 */
package com.welmevio.welmevio_sdr

import java.util.Locale

// --- WEFAX RADIO SCHEDULE SLOT ---
data class WefaxScheduleSlot(
    val stationId: String, // "DWD" or "GYA"
    val hourUtc: Int,
    val minuteUtc: Int,
    val durationMin: Int,
    val title: String,
    val isSurfaceAnalysis: Boolean = false
) {
    val startMinOfDay: Int get() = (hourUtc * 60) + minuteUtc
    val hhmmUtc: String get() = String.format(Locale.US, "%02d:%02d UTC", hourUtc, minuteUtc)
}
