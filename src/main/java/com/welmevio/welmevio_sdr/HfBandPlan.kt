/*
 * Maps a frequency in kHz to a named band segment that carries a demodulation mode and a bandwidth
 * value. The fixed, ordered table is searched first. When no entry covers the frequency, a chain
 * of range checks builds a zero-width segment whose start and end both equal the input. The object
 * holds no mutable state, so lookups can be made in any order.
 */
package com.welmevio.welmevio_sdr

object HfBandPlan {

    /**
     * Order matters here. The search returns the first entry whose inclusive range contains the
     * frequency, so neighbours sharing an endpoint resolve to the earlier one. For example,
     * 144400.0 kHz gives "2m CW/SSB" rather than "2m Balises", and 10489550.0 gives the CW beacon
     * rather than the transponder.
     */
    private val SEGMENTS = listOf(
        // ----------------------------------------------------
        // HF Bands
        // ----------------------------------------------------
        // Longwave / Mediumwave Broadcast (AM)
        BandSegment("LW Broadcast", 148.5, 283.5, "AM", 9000, isBroadcast = true),
        BandSegment("MW Broadcast", 526.5, 1710.0, "AM", 10000, isBroadcast = true),
        
        BandSegment("160m CW", 1810.0, 1840.0, "CW", 300, isAmateur = true),
        BandSegment("160m Phone", 1843.0, 2000.0, "LSB", 2700, isAmateur = true),
        BandSegment("80m CW", 3500.0, 3570.0, "CW", 300, isAmateur = true),
        BandSegment("80m Phone", 3600.0, 3800.0, "LSB", 2700, isAmateur = true),
        BandSegment("60m Band", 5351.5, 5366.5, "USB", 2700, isAmateur = true),
        BandSegment("40m CW", 7000.0, 7040.0, "CW", 300, isAmateur = true),
        BandSegment("40m Phone", 7050.0, 7200.0, "LSB", 2700, isAmateur = true),
        BandSegment("30m CW/Digi", 10100.0, 10150.0, "CW", 300, isAmateur = true),
        BandSegment("20m CW", 14000.0, 14070.0, "CW", 300, isAmateur = true),
        BandSegment("20m Phone", 14100.0, 14350.0, "USB", 2700, isAmateur = true),
        BandSegment("17m Phone", 18110.0, 18168.0, "USB", 2700, isAmateur = true),
        BandSegment("15m Phone", 21150.0, 21450.0, "USB", 2700, isAmateur = true),
        BandSegment("12m Phone", 24930.0, 24990.0, "USB", 2700, isAmateur = true),
        BandSegment("11m CB", 26965.0, 27405.0, "AM", 6000),
        BandSegment("11m Triple-5", 27415.0, 27700.0, "USB", 2700),
        BandSegment("10m CW", 28000.0, 28070.0, "CW", 300, isAmateur = true),
        BandSegment("10m Phone", 28300.0, 29300.0, "USB", 2700, isAmateur = true),
        BandSegment("10m FM", 29510.0, 29700.0, "FM", 10000, isAmateur = true),

        // ----------------------------------------------------
        // VHF / UHF Bands
        // ----------------------------------------------------
        BandSegment("6m CW/SSB", 50000.0, 50400.0, "USB", 2700, isAmateur = true),
        BandSegment("6m FM/Relais", 51000.0, 52000.0, "FM", 12000, isAmateur = true),
        BandSegment("4m Band", 70000.0, 70500.0, "FM", 12000, isAmateur = true),
        BandSegment("Airband VHF (AM)", 118000.0, 137000.0, "AM", 10000),
        BandSegment("2m CW/SSB", 144000.0, 144400.0, "USB", 2700, isAmateur = true),
        BandSegment("2m Balises", 144400.0, 144500.0, "CW", 500, isAmateur = true),
        BandSegment("2m FM / Relais", 144500.0, 146000.0, "FM", 12500, isAmateur = true),
        BandSegment("2m US FM", 146000.0, 148000.0, "FM", 12500, isAmateur = true),

        BandSegment("70cm SSB DX", 432000.0, 432400.0, "USB", 2700, isAmateur = true),
        BandSegment("70cm FM / Relais", 433000.0, 440000.0, "FM", 12500, isAmateur = true),

        BandSegment("PMR 446 (Canaux 1-16)", 446000.0, 446200.0, "FM", 12500),

        BandSegment("23cm SSB/CW", 1296000.0, 1297000.0, "USB", 2700, isAmateur = true),
        
        // ----------------------------------------------------
        // Satellites / QO-100
        // ----------------------------------------------------
        BandSegment("QO-100 Balise CW", 10489500.0, 10489550.0, "CW", 400, isAmateur = true),
        BandSegment("QO-100 NB Transponder", 10489550.0, 10490000.0, "USB", 2700, isAmateur = true)
    )

    /**
     * Never returns null. Every input, including zero or negative values, ends in one of the
     * branches below, and fallback results span only the single input frequency.
     */
    fun findSegment(freqKhz: Double): BandSegment {
        // 1. Correspondance exacte avec les segments connus
        val matchedSegment = SEGMENTS.find { freqKhz in it.startKhz..it.endKhz }
        // A table match wins over every fallback. For example, 7100.0 kHz returns "40m Phone" from
        // the table, not the generic HF entry, even though both use LSB.
        if (matchedSegment != null) {
            return matchedSegment
        }

        // 2. Fallback basé sur les plages de fréquences nues (si dans une zone plausible)
        
        // En HF (0 - 30 MHz), on assume SSB standard
        if (freqKhz < 10000.0) {
            // En dessous de 10 MHz, on assume généralement LSB pour le SSB
            return BandSegment("HF Standard LSB", freqKhz, freqKhz, "LSB", 2700)
        }
        // Only frequencies from 10000 kHz upward that miss the table reach this check, with 30000
        // included. For example, 12000 kHz gets "HF Standard USB", while 10125 kHz was already
        // caught by the 30m table entry.
        if (freqKhz in 10000.0..30000.0) {
            // De 10 à 30 MHz, on assume USB
            return BandSegment("HF Standard USB", freqKhz, freqKhz, "USB", 2700)
        }

        // Airband / VHF / UHF
        if (freqKhz in 118000.0..137000.0) {
            return BandSegment("Airband AM", freqKhz, freqKhz, "AM", 10000)
        }
        if (freqKhz in 144000.0..148000.0) {
            return BandSegment("VHF 2m FM", freqKhz, freqKhz, "FM", 12500)
        }
        // This covers gaps in the 70cm table. For example, 432500 kHz lies between the SSB DX end
        // (432400) and the FM start (433000), so it lands here as "UHF FM".
        if (freqKhz in 430000.0..448000.0) {
            return BandSegment("UHF FM", freqKhz, freqKhz, "FM", 12500)
        }

        // Satellites micro-ondes (QO-100 : > 10 GHz)
        if (freqKhz >= 10489000.0) { // Autour de QO-100
            // Any uncovered frequency from 10489000 kHz upward, such as 10490100, takes this
            // branch. Frequencies caught by none of these checks, such as 50500 kHz between the
            // two 6m entries, fall through to the final USB segment.
            return BandSegment("QO-100 SAT", freqKhz, freqKhz, "USB", 2700)
        }

        // 3. Fallback global (dernier recours)
        return BandSegment("VHF/UHF USB", freqKhz, freqKhz, "USB", 2700)
    }
}
