/*
 * These Robolectric Compose tests drive the digital-modes workspace: the mode hub dialog, the RTTY
 * and SSTV tabs fed with synthetic audio, and the background monitor's server picker. Most tests
 * set state first (a DigiModesEngine at 12000 Hz, or BackgroundSdrHub), set content through the
 * shared compose rule, then feed PCM built with PcmToneWriter and assert on the text shown.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1600dp")
class DigiWorkspaceViewsTest {

    /**
     * Not annotated itself; it takes effect only through the RuleChain that composeHostRule builds
     * from it below.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = composeHostRule(compose)

    /**
     * Strings are resolved through this context, so the assertions follow the app's resources
     * rather than fixed text.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun hubListsTheModesUnderTheirCategoryAndAChoiceCallsBackAndCloses() {
        // Held in Compose state so that the dismiss callback removes the dialog on recomposition.
        var open by mutableStateOf(true)
        var chosen: DigiModeId? = null
        compose.setContent { if (open) DigitalModesHubDialog(DigiModeId.WEFAX, { chosen = it }, { open = false }) }

        // Gives the top edge of the first node containing the text; a smaller value is higher on
        // screen, so comparing tops checks the order.
        fun top(text: String) = compose.onNodeWithText(text, substring = true).getUnclippedBoundsInRoot().top
        DigiModeId.entries.forEach { compose.onNodeWithText("${it.icon} ${it.title}").assertExists() }
        // NAVTEX follows DWD SYNOP in DigiModeId, yet it stands with the other maritime modes.
        val maritime = top("▸ " + ctx.getString(R.string.digi_category_maritime).uppercase())
        val weather = top("▸ " + ctx.getString(R.string.digi_category_weather).uppercase())
        // The expected order is the maritime header, then NAVTEX, then the weather header.
        assertTrue(maritime < top(DigiModeId.NAVTEX.title) && top(DigiModeId.NAVTEX.title) < weather)
        assertTrue(weather < top(DigiModeId.DWD_SYNOP.title))

        compose.onNodeWithText("${DigiModeId.RTTY.icon} ${DigiModeId.RTTY.title}").performClick()

        // The click both reports RTTY and invokes the close callback, so the hub's title must be
        // gone.
        assertEquals(DigiModeId.RTTY, chosen)
        compose.onNodeWithText(ctx.getString(R.string.digi_hub_title)).assertDoesNotExist()
    }

    // ITA2 letters by code; async FSK: start bit (space), 5 bits LSB first, 1.5 stop bits (mark).
    private fun rtty(text: String): ShortArray {
        // The index of a character is its ITA2 code. For example, 'R' sits at 10 (01010).
        // Characters not in the table index to -1, which sends all five bits as mark.
        val letters = "\u0000E\nA SIU\rDRJNFCKTZLWHYPQOBG\u0000MXV\u0000"
        // About 22 ms per bit.
        val bit = 1.0 / 45.45
        // Mark is 1585 Hz and space 1415 Hz; 0.1 s of mark idle comes before the first start bit.
        val w = PcmToneWriter().silence(0.1).tone(1585.0, 0.1)
        for (ch in text) {
            val c = letters.indexOf(ch)
            w.tone(1415.0, bit)
            // For R = 10, LSB first, this gives space, mark, space, mark, space.
            for (i in 0 until 5) w.tone(if ((c shr i) and 1 == 1) 1585.0 else 1415.0, bit)
            w.tone(1585.0, 1.5 * bit)
        }
        return w.tone(1585.0, 0.25).pcm()
    }

    @Test
    fun rttyTabShowsTheTextItsEngineDecodes() {
        val digi = DigiModesEngine(12000)
        // Set before the content so that the RTTY tab is the one composed.
        digi.activeMode.value = DigiModeId.RTTY
        compose.setContent { DigiWorkspaceContent(digi, 14085.0, "", "", { _, _ -> }) }
        compose.onNodeWithText(ctx.getString(R.string.rtty_waiting)).assertExists()

        val pcm = rtty("RYRY CQ CQ DE DLABC DLABC K")
        // The engine publishes its text at most every 140 ms: the last block comes after a pause.
        PcmToneWriter.feedInBlocks(pcm.copyOfRange(0, pcm.size - 512)) { digi.feedPcm(it) }
        // 160 ms is longer than the 140 ms publishing interval.
        Thread.sleep(160)
        digi.feedPcm(pcm.copyOfRange(pcm.size - 512, pcm.size))

        compose.onNodeWithText("CQ CQ DE DLABC DLABC K", substring = true).assertExists()
        compose.onNodeWithText(ctx.getString(R.string.rtty_waiting)).assertDoesNotExist()
    }

    @Test
    fun sstvTabShowsThePictureGrowingLineByLine() {
        val digi = DigiModesEngine(12000)
        digi.activeMode.value = DigiModeId.SSTV
        compose.setContent { DigiWorkspaceContent(digi, 14230.0, "", "", { _, _ -> }) }
        val picture = ctx.getString(R.string.sstv_waiting_signal)
        compose.onNodeWithText(picture).assertExists()

        // Martin 2: VIS 40 after the leader, then lines of sync, porch and three colour scans.
        val m = SstvModes.M2
        // Leader at 1900 Hz for 300 ms, a 10 ms break at 1200 Hz, a second leader, then a 30 ms
        // start bit at 1200 Hz.
        val w = PcmToneWriter().silence(0.1).tone(1900.0, 0.300).tone(1200.0, 0.010).tone(1900.0, 0.300).tone(1200.0, 0.030)
        // 40 is 0101000, so LSB first only bits 3 and 5 are sent at 1100 Hz; the rest use 1300 Hz.
        for (b in 0 until 7) w.tone(if ((40 shr b) and 1 == 1) 1100.0 else 1300.0, 0.030)
        // 40 has two set bits, so the even parity bit is 0 (1300 Hz), followed by the 1200 Hz stop
        // bit.
        w.tone(1300.0, 0.030).tone(1200.0, 0.030)
        fun lines(n: Int) = repeat(n) {
            w.tone(1200.0, m.syncPulseSec).tone(1500.0, m.syncPorchSec)
            // Each 2300 Hz scan is a full-level line in one colour, followed by its separator
            // pulse.
            repeat(3) { w.tone(2300.0, m.scanTimeSec).tone(1500.0, m.sepPulseSec) }
        }
        lines(8)
        // pcm() returns everything written so far, which is why the second feed slices from
        // first.size.
        val first = w.pcm()
        lines(16)
        val all = w.pcm()

        PcmToneWriter.feedInBlocks(first) { digi.feedPcm(it) }
        val early = digi.sstvEngine.progressPercent.value
        compose.onNodeWithText("$early%").assertExists()
        compose.onNodeWithContentDescription(picture).assertExists()

        PcmToneWriter.feedInBlocks(all.copyOfRange(first.size, all.size)) { digi.feedPcm(it) }
        val later = digi.sstvEngine.progressPercent.value
        // Progress must be at least 1 % after eight lines and must grow after sixteen more.
        assertTrue("$early% then $later%", early in 1 until later)
        compose.onNodeWithText("$later%").assertExists()

        // SAVE writes the picture through the media store and says so.
        compose.onNodeWithText("SAVE", substring = true).performClick()
        // Lets the save and its toast finish before the toast text is read.
        compose.waitForIdle()
        assertTrue(ShadowToast.getTextOfLatestToast().toString(), ShadowToast.getTextOfLatestToast().contains("saved"))
    }

    @Test
    fun aMonitorsServerChoiceSurvivesARestart() {
        val servers = listOf(
            SdrServer(id = "a", name = "Alpha Kiwi", country = "", flag = "", host = "a.example"),
            SdrServer(id = "b", name = "Bravo Kiwi", country = "", flag = "", host = "b.example")
        )
        BackgroundSdrHub.init(ctx)
        // An empty id makes WEFAX start without a server, shown as "—".
        BackgroundSdrHub.selectedWefaxServerId.value = ""
        compose.setContent { BackgroundMonitorDialog(servers, {}) }

        // WEFAX comes first and has no server yet; its key opens the server list.
        compose.onAllNodesWithText("—")[0].performClick()
        compose.onNodeWithText("Bravo Kiwi", substring = true).performClick()
        compose.onNodeWithText("Bravo Kiwi").assertExists()

        // Clearing the value in memory and calling init again means "b" can only come back from
        // what init reads.
        BackgroundSdrHub.selectedWefaxServerId.value = ""
        BackgroundSdrHub.init(ctx)
        assertEquals("b", BackgroundSdrHub.selectedWefaxServerId.value)
    }
}
