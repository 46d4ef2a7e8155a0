/*
 * Tests PskReporterEngine's parsing and filtering without a network. parse() calls its private
 * parsePskReporterXml by reflection on a document built from report(), and the spots are read
 * after setFilter. The engine is a shared object, so @Before clears it and sets a 30-minute window
 * and the ALL filter before each test. Locator maths is checked against worked Maidenhead squares.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PskReporterEngineTest {

    /** The body of a fetch, as retrieve.pskreporter.info answers it. */
    private fun parse(xml: String, dialKhz: Double) {
        // The object's method is invoked on the object itself, and Double::class.javaPrimitiveType
        // matches a primitive double parameter.
        PskReporterEngine::class.java.getDeclaredMethod("parsePskReporterXml", String::class.java, Double::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(PskReporterEngine, xml, dialKhz)
    }

    /**
     * flowStartSeconds is now minus ageSec, so each report's age is fixed against the test's
     * clock. The frequency is in Hz.
     */
    private fun report(call: String, grid: String, hz: Long, mode: String, ageSec: Long) =
        """<receptionReport receiverCallsign="K1ABC" receiverLocator="FN42" senderCallsign="$call" senderLocator="$grid" """ +
            """frequency="$hz" flowStartSeconds="${System.currentTimeMillis() / 1000 - ageSec}" mode="$mode" sNR="-12" />"""

    /**
     * Of the seven reports, EA1AAA (JT65), OH1ZZZ (7074 kHz) and SV1QQQ (two-letter locator) never
     * appear in any list. VK2OLD, 3600 s old, falls outside a 30-minute window but inside a
     * 90-minute one.
     */
    private val xml = """<?xml version="1.0" encoding="UTF-8"?>
        <receptionReports currentSeconds="0">
        ${report("f4abc", "JN18eu", 14074500, "FT8", 60)}
        ${report("DL1XYZ", "JO62", 14080000, "FT4", 120)}
        ${report("G4ABC", "IO91", 14025000, "CW", 300)}
        ${report("EA1AAA", "IN73", 14076000, "JT65", 60)}
        ${report("OH1ZZZ", "KP20", 7074000, "FT8", 60)}
        ${report("SV1QQQ", "KM", 14074000, "FT8", 60)}
        ${report("VK2OLD", "QF56", 14074000, "FT8", 3600)}
        </receptionReports>"""

    @Before
    fun start() {
        PskReporterEngine.clear()
        PskReporterEngine.selectedTimeWindowMin.value = 30
        PskReporterEngine.setFilter("ALL")
    }

    @Test
    fun aReceptionReportIsParsedIntoSpotsWithItsBandSummary() {
        parse(xml, 14074.0)
        PskReporterEngine.setFilter("ALL")

        val spots = PskReporterEngine.spots.value
        // The lowercase sender f4abc is upper-cased.
        assertEquals(listOf("F4ABC", "DL1XYZ", "G4ABC"), spots.map { it.senderCall })
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val summary = ctx.getString(R.string.psk_band_summary, PskReporterEngine.freqToBandLabel(14074.0), 14074.0,
            spots.count { it.mode == "FT8" }, spots.count { it.mode == "FT4" }, spots.count { it.mode == "CW" })
        // The summary counts one each of FT8, FT4 and CW among the three spots.
        assertEquals("20m · 14074.0 kHz · FT8 1 · FT4 1 · CW 1", summary)

        val f4 = spots[0]
        assertEquals("JN18EU", f4.senderGrid)
        assertEquals("K1ABC", f4.receiverCall)
        // 14074500 Hz / 1000 = 14074.5 kHz, on the 20m band.
        assertEquals(14074.5, f4.freqKhz, 1e-9)
        assertEquals("20m", f4.bandLabel)
        assertEquals(-12, f4.snrDb)
        // timeUtc is the report's timestamp formatted as HH:mm in UTC.
        val hhmm = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(f4.timestampMs))
        assertEquals(hhmm, f4.timeUtc)
        // Boston (FN42) to Paris (JN18) is some 5 500 km.
        assertEquals(5500.0, f4.distanceKm.toDouble(), 150.0)
    }

    @Test
    fun theModeFilterAndTheTimeWindowNarrowTheList() {
        parse(xml, 14074.0)
        PskReporterEngine.setFilter("FT4")
        // The FT4 filter alone leaves only DL1XYZ.
        assertEquals(listOf("DL1XYZ"), PskReporterEngine.spots.value.map { it.senderCall })
        PskReporterEngine.selectedTimeWindowMin.value = 90
        PskReporterEngine.setFilter("FT8")
        // A 90-minute window lets VK2OLD's hour-old report in, while SV1QQQ is still absent.
        assertEquals(listOf("F4ABC", "VK2OLD"), PskReporterEngine.spots.value.map { it.senderCall })
    }

    @Test
    fun aLocalFt8DecodeBecomesASpotAtItsLocatorAndSlotTime() {
        // The spot takes the grid at the end of the CQ message, and its receiver is myCallsign.
        PskReporterEngine.ingestLocalFtDecode(FtDecodeLine("142315", 1200, 14075.2, -8, "CQ F4ABC JN18", ""), isFt4 = false)
        val spot = PskReporterEngine.spots.value.single()
        assertEquals("F4ABC", spot.senderCall)
        // The slot time 142315 is cut to hours and minutes, 1423.
        assertEquals("1423", spot.timeUtc)
        assertEquals("JN18", spot.senderGrid)
        assertEquals("FT8", spot.mode)
        assertEquals(PskReporterEngine.myCallsign, spot.receiverCall)
    }

    @Test
    fun locatorsResolveToTheCentreOfTheirSquare() {
        assertEquals(Pair(44.5, -1.0), PskReporterEngine.gridToLatLon("in94"))
        val (lat, lon) = PskReporterEngine.gridToLatLon("JN18EU")!!
        // Subsquare E is step 4 of 24 longitude steps of 5 minutes, and U is step 20 of 24
        // latitude steps of 2.5 minutes. That gives lat 48 + 20/24 + 0.5/24 and lon 2 + 4/12 +
        // 1/24 = 2.375.
        assertEquals(48.0 + 20.5 / 24, lat, 1e-9)
        assertEquals(2.375, lon, 1e-9)
        // An odd length and a digit where a field letter belongs both give null.
        assertNull(PskReporterEngine.gridToLatLon("JN1"))
        assertNull(PskReporterEngine.gridToLatLon("1N18"))
    }
}
