package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kiwisdr.KiwiSdrStandIn
import kiwisdr.KiwiSignal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// The DIGI workspace through MainActivity: the stand-in sends each mode's signal at the mode's
// frequency, the hub is opened from the DIGI tab, and the tab shows what the decoder makes of it.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class DigiSuiteScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val standIn = KiwiSdrStandIn().start("127.0.0.1", 0, emptyList())
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() {
        BackgroundSdrHub.toggleService("WEFAX", false, emptyList())
        scenario?.close()
        standIn.close()
    }

    /** Puts [pcm] on the air in USB at [khz], starts the app on the stand-in and switches the receiver on. */
    private fun launch(khz: Double, pcm: ShortArray) {
        BackgroundSdrHub.foregroundMode = null // as at a fresh start; the hub is an object
        standIn.signals.add(KiwiSignal.Wav(khz, -60.0, "usb", FloatArray(pcm.size) { pcm[it] / 32768f }))
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("WELMEVIO_SDR_Vault", Context.MODE_PRIVATE)
        val srv = SdrServer("standin", "Stand-in", "Custom", "🌐", "127.0.0.1", standIn.port, isFav = true, isCustom = true)
        ServerStorage.saveCustomServers(prefs, listOf(srv))
        prefs.edit().putString("radio_last_server_id", srv.id).apply()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("POWER").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Online", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun choose(mode: DigiModeId, dial: String) {
        // The DIGI tab's first press enters the workspace, the second opens the hub.
        repeat(2) { compose.onNodeWithText("DIGI").performClick() }
        compose.onNodeWithText("${mode.icon} ${mode.title}").performClick()
        compose.waitForIdle()
        assertEquals(dial, compose.onNodeWithTag("vfo_freq").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString(""))
        compose.waitUntil(5_000) { standIn.received.any { it.startsWith("SND SET mod=usb") && it.endsWith("freq=${dial}0") } }
    }

    @Test fun rttyChosenInTheHubTunesToItsSignalAndTheTabShowsTheText() {
        // ITA2 letters, 45.45 Bd, mark 1585 Hz / space 1415 Hz, 1.5 stop bits, after some mark idle.
        val letters = "\u0000E\nA SIU\rDRJNFCKTZLWHYPQOBG\u0000MXV\u0000"
        val bit = 1.0 / 45.45
        val w = PcmToneWriter().tone(1585.0, 0.4)
        for (ch in "RYRY CQ DE DLABC K") {
            val c = letters.indexOf(ch)
            w.tone(1415.0, bit)
            for (i in 0 until 5) w.tone(if ((c shr i) and 1 == 1) 1585.0 else 1415.0, bit)
            w.tone(1585.0, 1.5 * bit)
        }
        launch(DigiModeId.RTTY.defaultFreqKhz, w.pcm())
        choose(DigiModeId.RTTY, "14085.00")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("CQ DE DLABC K", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun sstvChosenInTheHubShowsThePictureGrowing() {
        // Martin 2: leader, VIS 40, then lines of sync, porch and three colour scans.
        val m = SstvModes.M2
        val w = PcmToneWriter().tone(1900.0, 0.300).tone(1200.0, 0.010).tone(1900.0, 0.300).tone(1200.0, 0.030)
        for (b in 0 until 7) w.tone(if ((40 shr b) and 1 == 1) 1100.0 else 1300.0, 0.030)
        w.tone(1300.0, 0.030).tone(1200.0, 0.030)
        repeat(40) {
            w.tone(1200.0, m.syncPulseSec).tone(1500.0, m.syncPorchSec)
            repeat(3) { w.tone(2300.0, m.scanTimeSec).tone(1500.0, m.sepPulseSec) }
        }
        launch(DigiModeId.SSTV.defaultFreqKhz, w.pcm())
        choose(DigiModeId.SSTV, "14230.00")
        val percent = SemanticsMatcher("percent") { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("[1-9]\\d*%").matches(it.text) } }
        fun shown() = compose.onAllNodes(percent).fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsProperties.Text)?.first()?.text?.dropLast(1)?.toInt() ?: 0
        compose.waitUntil(20_000) { shown() > 0 }
        val early = shown()
        compose.waitUntil(10_000) { shown() > early }
        compose.onNodeWithContentDescription(ApplicationProvider.getApplicationContext<Context>().getString(R.string.sstv_waiting_signal)).assertExists()
    }

    @Test fun aBackgroundMonitorSwitchedOnListensOnItsOwnSocketAndFeedsItsEngine() {
        // A WEFAX start (300 Hz black/white alternation) then grey lines, at the WEFAX dial.
        val w = PcmToneWriter()
        repeat(300) { w.tone(2300.0, 1.0 / 600).tone(1500.0, 1.0 / 600) }
        launch(BackgroundSdrHub.wefaxDialKhz.value, w.tone(1900.0, 3.0).pcm())
        compose.onNodeWithText("SETTINGS").performClick()
        compose.onNodeWithText("Live monitors").performClick()
        // WEFAX comes first: its server key, the stand-in, then its ON/OFF key.
        compose.onAllNodesWithText("—")[0].performClick()
        compose.onNodeWithText("127.0.0.1:${standIn.port}", substring = true).performClick()
        compose.onAllNodesWithText("OFF")[0].performClick()
        // The main receiver and the monitor are two listeners; the monitor's socket is tuned to WEFAX.
        compose.waitForIdle() // the hub starts the monitor in a task posted to the main thread
        compose.waitUntil(10_000) { standIn.users == 2 && standIn.received.contains("SND SET mod=usb low_cut=100 high_cut=3000 freq=7878.100") }
        compose.waitUntil(20_000) { BackgroundSdrHub.wefaxEngine.state.value == WefaxState.RECEIVING_IMAGE }
    }
}
