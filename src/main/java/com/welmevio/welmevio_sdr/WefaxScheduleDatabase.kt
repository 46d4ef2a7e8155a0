/*
 * Holds a fixed weather-fax timetable and dial-frequency banks for two stations, and answers
 * clock-based questions about them in UTC. getCurrentOrNextStatus reads the current minute of day,
 * narrows ALL_SLOTS to one station when asked, and returns either the slot on air now or the
 * nearest upcoming one, together with a status line. getBestUsbDialFreqForNow picks a dial
 * frequency from the hour alone. All data is read-only, so the calls need no particular order.
 */
package com.welmevio.welmevio_sdr

import java.util.Calendar
import java.util.TimeZone

// --- WEFAX RADIO SCHEDULE DATABASE ---
object WefaxScheduleDatabase {
    /**
     * Subtracted from a published carrier to get the USB dial frequency. Each preset below pairs
     * the two values, for example 3855.0 − 1.9 = 3853.1 kHz.
     */
    public const val DIAL_OFFSET_KHZ = 1.9
    /**
     * The dial values are passed explicitly, so the rounding default in WefaxFreqPreset is not
     * used here. They still equal the published value minus the offset.
     */
    val HAMBURG_FREQS = listOf(
        WefaxFreqPreset("DWD", "Hamburg DDH/DDK", "🇩🇪", 3855.0, 3853.1),
        WefaxFreqPreset("DWD", "Hamburg DDH/DDK", "🇩🇪", 7880.0, 7878.1),
        WefaxFreqPreset("DWD", "Hamburg DDH/DDK", "🇩🇪", 13882.5, 13880.6)
    )
    val NORTHWOOD_FREQS = listOf(
        WefaxFreqPreset("GYA", "Northwood GYA", "🇬🇧", 2618.5, 2616.6),
        WefaxFreqPreset("GYA", "Northwood GYA", "🇬🇧", 4610.0, 4608.1),
        WefaxFreqPreset("GYA", "Northwood GYA", "🇬🇧", 8040.0, 8038.1),
        WefaxFreqPreset("GYA", "Northwood GYA", "🇬🇧", 11086.5, 11084.6),
        WefaxFreqPreset("GYA", "Northwood GYA", "🇬🇧", 18261.0, 18259.1)
    )
    /**
     * DWD entries come first, then GYA, and both lookups scan in this order. Where the stations
     * coincide, as both do at 18:00, the DWD entry wins. Start times need not be sorted for the
     * search to work.
     */
    val ALL_SLOTS = listOf(
        // ========================================================
        // GERMANY: DWD HAMBURG (DDH)
        // ========================================================
        WefaxScheduleSlot("DWD", 4, 30, 20, "Surface Analysis (N.Atl/Europe)", true),
        WefaxScheduleSlot("DWD", 5, 12, 13, "Surface Pressure Forecast H+36"),
        WefaxScheduleSlot("DWD", 5, 25, 15, "Surface Pressure & Ice Analysis"),
        WefaxScheduleSlot("DWD", 6, 51, 13, "500hPa H+T / Surface Pressure H+24"),
        WefaxScheduleSlot("DWD", 7, 4, 13, "850hPa H+T / 700hPa Forecast"),
        WefaxScheduleSlot("DWD", 7, 30, 13, "Surface Pressure Forecast H+48"),
        WefaxScheduleSlot("DWD", 7, 43, 13, "Surface Pressure Forecast H+60"),
        WefaxScheduleSlot("DWD", 8, 4, 13, "Surface Pressure Forecast H+84"),
        WefaxScheduleSlot("DWD", 8, 17, 13, "Surface Pressure Forecast H+108"),
        WefaxScheduleSlot("DWD", 8, 30, 12, "Sea & Swell Forecast H+24"),
        WefaxScheduleSlot("DWD", 8, 42, 12, "Sea & Swell Forecast H+48"),
        WefaxScheduleSlot("DWD", 8, 54, 12, "Sea & Swell Forecast H+72"),
        WefaxScheduleSlot("DWD", 9, 6, 15, "Sea & Swell Forecast H+96"),
        WefaxScheduleSlot("DWD", 10, 50, 20, "Surface Weather Analysis", true),
        WefaxScheduleSlot("DWD", 12, 36, 20, "Surface Analysis (Repeat 10:50)", true),
        WefaxScheduleSlot("DWD", 16, 36, 20, "Surface Weather Analysis", true),
        WefaxScheduleSlot("DWD", 18, 0, 20, "Surface Pressure Analysis", true),
        WefaxScheduleSlot("DWD", 18, 34, 13, "Surface Pressure Forecast H+24"),
        WefaxScheduleSlot("DWD", 18, 47, 13, "Surface Pressure Forecast H+48"),
        WefaxScheduleSlot("DWD", 19, 0, 13, "Surface Pressure Forecast H+84"),
        WefaxScheduleSlot("DWD", 19, 13, 13, "Wind & Swell Forecast H+24"),
        WefaxScheduleSlot("DWD", 19, 26, 13, "Wind & Swell Forecast H+48"),
        WefaxScheduleSlot("DWD", 19, 39, 13, "Wind & Swell Forecast H+72"),
        WefaxScheduleSlot("DWD", 22, 0, 20, "Surface Weather Analysis", true),
        // ========================================================
        // UNITED KINGDOM: MET OFFICE NORTHWOOD (GYA)
        // ========================================================
        WefaxScheduleSlot("GYA", 0, 0, 12, "Surface Analysis 18Z", true),
        WefaxScheduleSlot("GYA", 3, 0, 12, "Surface Analysis 00Z", true),
        WefaxScheduleSlot("GYA", 4, 0, 12, "Surface Analysis 00Z", true),
        WefaxScheduleSlot("GYA", 5, 0, 12, "Surface Analysis 00Z", true),
        WefaxScheduleSlot("GYA", 6, 12, 12, "Surface Analysis 00Z", true),
        WefaxScheduleSlot("GYA", 9, 0, 12, "Surface Analysis 06Z", true),
        WefaxScheduleSlot("GYA", 12, 0, 12, "Surface Analysis 06Z", true),
        WefaxScheduleSlot("GYA", 15, 0, 12, "Surface Analysis 12Z", true),
        WefaxScheduleSlot("GYA", 18, 0, 12, "Surface Analysis 12Z", true),
        WefaxScheduleSlot("GYA", 21, 0, 12, "Surface Analysis 18Z", true)
    )
    // Fetch current or upcoming slot
    fun getCurrentOrNextStatus(stationFilter: String? = null): Pair<WefaxScheduleSlot?, String> {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Minute of day in UTC, 0..1439. Slot times are stored in UTC, so the device time zone
        // does not affect the result.
        val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val pool = if (stationFilter != null) {
            // A filter that matches no station id leaves the pool empty, which falls through both
            // loops to STANDBY.
            ALL_SLOTS.filter { it.stationId == stationFilter }
        } else {
            ALL_SLOTS
        }
        // Check what is active right NOW
        for (slot in pool) {
            // The window is half-open: the 20-minute DWD slot at 04:30 (minute 270) is on air for
            // minutes 270..289 but not at 290. The first match in list order is returned.
            if (nowMin >= slot.startMinOfDay && nowMin < (slot.startMinOfDay + slot.durationMin)) {
                // Example: at 04:35 (minute 275) that slot reports 290 − 275 = 15 minutes left.
                val rem = (slot.startMinOfDay + slot.durationMin) - nowMin
                return Pair(slot, "🟢 ON AIR: ${slot.stationId} ${slot.hhmmUtc} • ${slot.title} (${rem}m left)")
            }
        }
        // Find the next upcoming WEFAX transmission in the 24-hour cycle
        var bestNext: WefaxScheduleSlot? = null
        // Larger than any wrapped gap, which is at most 1439, so the first slot examined always
        // becomes the candidate.
        var minDiff = 1441
        for (slot in pool) {
            // Example: at 23:50 (minute 1430) the GYA 00:00 slot gives 0 − 1430 = −1430, which
            // wraps to 10 minutes.
            var diff = slot.startMinOfDay - nowMin
            if (diff < 0) diff += 1440 // 24 hour wrap-around
            // The strict comparison keeps the earlier list entry when two slots start at the same
            // minute.
            if (diff < minDiff) {
                minDiff = diff
                bestNext = slot
            }
        }
        // bestNext stays null only when the pool is empty.
        return if (bestNext != null) {
            Pair(bestNext, "⏳ NEXT: ${bestNext.stationId} ${bestNext.hhmmUtc} • ${bestNext.title} (in ${minDiff}m)")
        } else {
            Pair(null, "STANDBY")
        }
    }
    // Auto-recommend USB Dial frequency based on time of day and station
    fun getBestUsbDialFreqForNow(stationId: String): Double {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Only the hour is checked, so 19:59 still counts as daytime and 20:00 switches to the
        // lower frequency.
        val hour = cal.get(Calendar.HOUR_OF_DAY)

        // 07:00 to 20:00 UTC = daylight propagation -> use the higher frequency
        val isDaytime = hour in 7..19

        // Any id other than "DWD", including an unknown one, gets the Northwood frequencies. These
        // values are literals rather than lookups in the preset banks, so editing a bank does not
        // change them.
        return if (stationId == "DWD") {
            if (isDaytime) 7878.1 else 3853.1 // Hamburg: 7880.0kHz High / 3855.0kHz Low
        } else {
            // Northwood (GYA): 8040.0kHz High / 4610.0kHz Low
            if (isDaytime) 8038.1 else 4608.1
        }
    }

}
