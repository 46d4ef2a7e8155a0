package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kiwisdr.KiwiSdrStandIn
import kiwisdr.KiwiSignal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// The FT tab through MainActivity, with the KiwiSDR stand-in playing an FT8 slot made by ft8sim.
// Slots follow the wall clock, so the test waits for the first whole slot that it hears (at most ~30 s).
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp")
class FtWorkspaceTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val standIn = KiwiSdrStandIn()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() {
        scenario?.close()
        standIn.close()
    }

    @Test fun ftTabListsTheDecodedMessageAndItsPskSpotTunes() {
        // A 15 s recording loops in step with the FT8 slots: CQ at 1000 Hz of a carrier 500 Hz above
        // the 40 m FT8 dial (7074 kHz), so 1500 Hz in the receiver's USB audio.
        val dir = tmp.newFolder()
        val sim = ProcessBuilder("ft8sim", "CQ K1ABC FN42", "1000", "0", "0", "0", "1", "99").directory(dir)
            .redirectErrorStream(true).redirectOutput(File(dir, "log.txt")).start()
        assertEquals(0, sim.waitFor())
        val wav = ByteBuffer.wrap(File(dir, "000000_000001.wav").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val slot = FloatArray((wav.limit() - 44) / 2) { wav.getShort(44 + 2 * it) / 32768f }
        standIn.start("127.0.0.1", 0, listOf(KiwiSignal.Wav(7074.5, -80.0, "usb", slot)))
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("WELMEVIO_SDR_Vault", Context.MODE_PRIVATE)
        val srv = SdrServer("standin", "Stand-in", "Custom", "🌐", "127.0.0.1", standIn.port, isFav = true, isCustom = true)
        ServerStorage.saveCustomServers(prefs, listOf(srv))
        prefs.edit().putString("radio_last_server_id", srv.id).apply()
        PskReporterEngine.clear()
        scenario = ActivityScenario.launch(MainActivity::class.java)

        // The operator's callsign, saved in SETTINGS, names the receiver of the local spots.
        compose.onNodeWithText("SETTINGS").performClick()
        compose.onNodeWithTag("callsign_field").performTextReplacement("dk9qq")
        compose.onAllNodesWithText("Save")[0].performClick()
        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("FT").performClick()
        compose.onNodeWithText("Waiting for signals…").assertExists()
        compose.onNodeWithText("POWER").performClick()
        compose.waitUntil(45_000) { compose.onAllNodesWithText("CQ K1ABC FN42").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("7074.00", vfoText())

        // The local decode is a PSK Reporter spot at its RF frequency; a tap on its row tunes there.
        compose.onNodeWithText("PSK map").performClick()
        compose.onNodeWithText("List", substring = true).performClick()
        compose.onNodeWithText("DK9QQ").assertExists()
        compose.onNodeWithText("SNR:", substring = true).performClick()
        compose.waitForIdle()
        assertEquals(7075.5, vfoText().toDouble(), 0.011)

        // A new process starts with N0CALL; the start hands on the stored callsign.
        PskReporterEngine.myCallsign = "N0CALL"
        scenario!!.recreate()
        compose.waitForIdle()
        assertEquals("DK9QQ", PskReporterEngine.myCallsign)
    }

    private fun vfoText() = compose.onNodeWithTag("vfo_freq").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
}
