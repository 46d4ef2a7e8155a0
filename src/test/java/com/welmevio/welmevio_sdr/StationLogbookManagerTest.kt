/*
 * Robolectric tests of the StationLogbookManager singleton. They cover logging from a
 * SkimmerStation and through quickLogStation, deleting an entry, exporting ADIF through a share
 * chooser, and reading station_logbook.json back after a simulated restart. restart() resets
 * private state by reflection so that init runs as in a new process. It runs before every test, so
 * entries left in memory by an earlier test do not carry over. File writes and reloads are awaited
 * with waitFor polling.
 */
package com.welmevio.welmevio_sdr

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StationLogbookManagerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** A new process: the logbook forgets its context and its list, then starts. */
    private fun restart() {
        // appContext and isLoaded are private, so reflection sets them on the class with a null
        // receiver; this sends init down its first-start path again.
        StationLogbookManager::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        StationLogbookManager::class.java.getDeclaredField("isLoaded").apply { isAccessible = true }.set(null, false)
        // The list is cleared too; otherwise the entries of the previous "process" would still be
        // shown.
        StationLogbookManager.logEntries.value = emptyList()
        StationLogbookManager.init(ctx)
    }

    private val cwStation = SkimmerStation(
        id = 800, audioHz = 800, rfFreqKhz = 14025.5, wpm = 25, snrDb = 12, signalDbm = -80, text = "CQ DE F4ABC",
        callsign = "F4ABC", rst = "599", countryFlag = "", status = QsoStatus.CQ, isTuned = true, isGateOpen = true
    )

    @Before
    fun start() = restart()

    @Test
    fun logDeleteAndExportAdif() {
        // Logs the CW station through the same action the UI uses.
        LogStationAction(cwStation).invoke()
        // The "de " prefix and the lower-case mode are normalised; the toast shows K1ABC and LSB.
        StationLogbookManager.quickLogStation("de K1ABC", 7110.0, "lsb", "John", "Boston", "FN42")
        assertEquals("📝 Logged K1ABC on 7110.0 kHz (LSB)", ShadowToast.getTextOfLatestToast())

        val entries = StationLogbookManager.logEntries.value
        // Entries are listed newest first.
        assertEquals(listOf("K1ABC", "F4ABC"), entries.map { it.callsign })
        // Deletes by id the newest entry, K1ABC.
        StationLogbookManager.deleteEntry(entries[0].id)
        assertEquals(listOf("F4ABC"), StationLogbookManager.logEntries.value.map { it.callsign })

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StationLogbookManager.exportAdif(activity)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val adif = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Today's date in UTC, matching the QSO_DATE the export writes.
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        // Only the record section after the header is checked.
        val record = adif.substringAfter("<EOH>\n")
        // Each field length matches its text: 14025.5 kHz becomes 14.025500 MHz (9 characters),
        // RST 599 becomes 59 for both sent and received, and the comment is built from mode and
        // wpm.
        for (field in listOf("<CALL:5>F4ABC ", "<QSO_DATE:8>$today ", "<FREQ:9>14.025500 ", "<MODE:2>CW ",
                "<RST_SENT:2>59 ", "<RST_RCVD:2>59 ", "<COMMENT:9>CW 25 WPM ", "<EOR>")) {
            assertTrue(field, record.contains(field))
        }
        // The time of day is not fixed, so only the HHmm shape is checked.
        assertTrue(Regex("<TIME_ON:4>\\d{4} ").containsMatchIn(record))
        assertFalse(record.contains("K1ABC"))
    }

    @Test
    fun theLogbookIsReadBackFromItsFileAfterRestartNewestFirst() {
        StationLogbookManager.quickLogStation("F4ABC", 14025.5, "CW", notes = "first")
        // The 5 ms gap gives the two entries distinct times, so the newest-first order is fixed.
        Thread.sleep(5)
        StationLogbookManager.quickLogStation("K1ABC", 7110.0, "LSB", name = "John", city = "Boston", locator = "FN42")
        val file = java.io.File(ctx.filesDir, "station_logbook.json")
        // Waits until the saved file holds both entries before simulating the restart.
        waitFor { file.exists() && file.readText().contains("K1ABC") }

        restart()
        waitFor { StationLogbookManager.logEntries.value.size == 2 }
        // Destructuring relies on the newest-first order: K1ABC, then F4ABC.
        val (k1, f4) = StationLogbookManager.logEntries.value
        assertEquals("K1ABC", k1.callsign)
        assertEquals("Boston", k1.qth)
        assertEquals("FN42", k1.locator)
        assertEquals("first", f4.notes)
        assertEquals(14025.5, f4.freqKhz, 0.0)

        // A contact logged before the file is read back is kept beside the stored ones, on screen and on disk.
        val lock = StationLogbookManager::class.java.getDeclaredField("logLock").apply { isAccessible = true }.get(StationLogbookManager)!!
        // Holding logLock across the restart and the log keeps any manager work that synchronizes
        // on it from another thread waiting, so G4ABC is logged before the stored file is read
        // back.
        synchronized(lock) {
            restart()
            StationLogbookManager.quickLogStation("G4ABC", 3573.0, "CW")
        }
        waitFor { file.readText().contains("G4ABC") }
        // After the merge the new contact comes first, followed by the stored ones, and the file
        // keeps all three.
        assertEquals(listOf("G4ABC", "K1ABC", "F4ABC"), StationLogbookManager.logEntries.value.map { it.callsign })
        assertTrue(file.readText().contains("F4ABC"))
    }
}
