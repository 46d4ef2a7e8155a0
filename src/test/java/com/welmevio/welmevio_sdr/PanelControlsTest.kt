/*
 * Renders single panel composables under the Compose test rule and drives them by their text:
 * clicks, a star tap, and a held touch timed by the rule's virtual clock. Callbacks write into
 * local vars, so each test checks both what is shown and which callback fired with which server or
 * value.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanelControlsTest {

    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = composeHostRule(compose)

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Every server gets the host "<id>.example", which the popup tests find by substring. Each
     * server is a favourite unless fav is false.
     */
    private fun server(id: String, name: String, bands: Set<String>, fav: Boolean = true) =
        SdrServer(id = id, name = name, country = "", flag = "", host = "$id.example", isFav = fav, supportedBands = bands)

    @Test
    fun helpManualOpensOnItsFirstChapterAndATabShowsItsChapter() {
        compose.setContent { HelpManualDialog(onClose = {}) }
        compose.onNodeWithText(ctx.getString(R.string.manual_ch1_title)).assertExists()

        // The 🎙️ tab opens chapter 2 and replaces chapter 1 on screen.
        compose.onNodeWithText("🎙️").performClick()

        compose.onNodeWithText(ctx.getString(R.string.manual_ch2_title)).assertExists()
        compose.onNodeWithText(ctx.getString(R.string.manual_ch1_title)).assertDoesNotExist()
    }

    @Test
    fun favouritesPopupListsTheFavouritesAndATapSelectsOneAndCloses() {
        val hf = server("a", "Alpha Kiwi", setOf("40m"))
        val vhf = server("b", "Bravo Kiwi", setOf("2m"))
        // This server is not a favourite, so it must be missing from the popup.
        val other = server("c", "Charlie Kiwi", setOf("20m"), fav = false)
        var selected: SdrServer? = null
        var closed = false
        compose.setContent {
            // The arguments are, in order: the servers, the current server, select, three
            // callbacks not used here, the star toggle and close.
            FavoritesTablePopupDialog(listOf(hf, vhf, other), hf, { selected = it }, {}, {}, {}, {}, { closed = true })
        }
        // The rows show each server's host; the header names only the current server.
        compose.onNodeWithText("a.example", substring = true).assertExists()
        compose.onNodeWithText("c.example", substring = true).assertDoesNotExist()

        // The 2m server is listed as a favourite even though the current server is on 40m.
        compose.onNodeWithText("b.example", substring = true).performClick()

        // Tapping a row passes that server to select and also closes the popup.
        assertEquals(vhf, selected)
        assertTrue(closed)
    }

    @Test
    fun favouriteStarTogglesThatServer() {
        val first = server("a", "Alpha Kiwi", setOf("40m"))
        val second = server("b", "Bravo Kiwi", setOf("20m"))
        var toggled: SdrServer? = null
        compose.setContent {
            FavoritesTablePopupDialog(listOf(first, second), first, {}, {}, {}, {}, { toggled = it }, {})
        }

        // Index 1 is the second star found, and the toggled value shows it belongs to the second
        // server's row.
        compose.onAllNodesWithText("★")[1].performClick()

        assertEquals(second, toggled)
    }

    @Test
    fun bandPickerOffersTheServersBandsAndATapReturnsFrequencyAndMode() {
        val current = server("a", "Alpha Kiwi", setOf("40m", "20m"))
        var picked: Pair<Double, String>? = null
        var closed = false
        compose.setContent {
            // Passes a 7110.0 kHz dial, the current server as the only server listed, a pick
            // callback taking frequency and mode, an unused three-argument callback and close.
            AdaptiveBandPickerPopupDialog(7110.0, current, listOf(current), { f, m -> picked = f to m }, { _, _, _ -> }, { closed = true })
        }
        compose.onNodeWithText("40m").assertExists()
        // Only bands in supportedBands are offered, so 160m and the 2m FM entry are absent.
        compose.onNodeWithText("160m").assertDoesNotExist()
        compose.onNodeWithText("2m FM Call").assertDoesNotExist()

        compose.onNodeWithText("20m").performClick()

        // The 20m button gives 14200.0 kHz USB.
        assertEquals(14200.0 to "USB", picked)
        assertTrue(closed)
    }

    @Test
    fun heldKeyRepeatsItsClickUntilReleased() {
        var clicks = 0
        compose.setContent { KenwoodKeyButton("STEP", onClick = { clicks++ }) }

        // down without up keeps the key pressed while the virtual clock advances.
        compose.onNodeWithText("STEP").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(300)
        // The first click comes on press, and no repeat has fired by 300 ms.
        assertEquals(1, clicks)
        compose.mainClock.advanceTimeBy(700)
        val held = clicks
        // After 1000 ms held, there are more than three clicks in all.
        assertTrue("held key repeated only $held times", held > 3)

        compose.onNodeWithText("STEP").performTouchInput { up() }
        compose.mainClock.advanceTimeBy(1000)
        // After release, a further second adds no clicks.
        assertEquals(held, clicks)
    }
}
