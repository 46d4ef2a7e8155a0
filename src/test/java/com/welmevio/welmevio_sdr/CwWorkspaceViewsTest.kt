/*
 * Shows the CW workspace's dialogs and tab on their own in a Compose host, and checks each key
 * against the shared state it changes: the logbook manager's entries, a client's DX spots, or the
 * skimmer's station list. The rule chain first registers the host activity and then resets the
 * logbook object, since that object keeps its state from one test to the next. Keys are found
 * through the app's own string resources.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CwWorkspaceViewsTest {

    /**
     * This is not annotated as a rule. The rules chain below wraps it so that the host activity is
     * registered before it starts.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = composeHostRule(compose) {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Clearing appContext and the entries puts the shared logbook object back to its starting
        // state before init runs.
        StationLogbookManager::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        StationLogbookManager.logEntries.value = emptyList()
        StationLogbookManager.init(app)
    }

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Every field the tests leave unset is fixed, so the stations differ only by call and
     * frequency.
     */
    private fun station(call: String, khz: Double) = SkimmerStation(
        id = 800, audioHz = 800, rfFreqKhz = khz, wpm = 22, snrDb = 15, signalDbm = -80, text = "CQ DE $call",
        callsign = call, rst = "599", countryFlag = "", status = QsoStatus.CQ, isTuned = true, isGateOpen = true
    )

    @Test
    fun logbookDialogListsLoggedStationsDeletesOneAndARowTunesAndCloses() {
        // Both actions run on the UI thread before any content is set, so the dialog opens with
        // two entries already logged.
        compose.runOnUiThread {
            LogStationAction(station("F4ABC", 7025.8)).invoke()
            LogStationAction(station("DL1XYZ", 14030.2)).invoke()
        }
        var tuned: Pair<Double, String>? = null
        var closed = false
        compose.setContent { LogbookDialog(onTune = { khz, mode -> tuned = khz to mode }, onClose = { closed = true }) }
        compose.onNodeWithText("F4ABC", substring = true).assertExists()
        compose.onNodeWithText("DL1XYZ", substring = true).assertExists()

        // The first Delete key belongs to the newest entry, DL1XYZ.
        compose.onAllNodesWithText(ctx.getString(R.string.btn_delete))[0].performClick()
        compose.onNodeWithText("DL1XYZ", substring = true).assertDoesNotExist()
        assertEquals(listOf("F4ABC"), StationLogbookManager.logEntries.value.map { it.callsign })

        // The row text shows the frequency with two decimals, then two spaces and the mode.
        // Clicking the row passes the frequency and mode to onTune and also closes the dialog.
        compose.onNodeWithText("7025.80 kHz  CW", substring = true).performClick()
        assertEquals(7025.8 to "CW", tuned)
        assertTrue(closed)
    }

    private fun spot(khz: Double, call: String) = DxSpot(khz, call, "F4XYZ", "", "CQ", "12:00Z", "CW")

    @Test
    fun dxClusterDialogFiltersByBandAndASelectedSpotIsTunedAndCloses() {
        val client = KiwiClient()
        // Writing dxSpots directly gives the dialog three spots, one on 40 m and two on 20 m,
        // without any connection.
        client.dxSpots.value = listOf(spot(7012.0, "EA3AAA"), spot(14025.0, "JA1BBB"), spot(14031.5, "K1CCC"))
        val band = mutableStateOf("ALL")
        var selected: DxSpot? = null
        var closed = false
        compose.setContent {
            // The band filter is a state the test owns, so the effect of a click can be read back
            // from band.value.
            DxClusterDialog(client, ctx.getSharedPreferences("WELMEVIO_SDR_Vault", Context.MODE_PRIVATE), band, { selected = it }, { closed = true })
        }
        compose.onNodeWithText("EA3AAA", substring = true).assertExists()

        compose.onNodeWithText("20m").performClick()
        assertEquals("20m", band.value)
        compose.onNodeWithText("EA3AAA", substring = true).assertDoesNotExist()
        compose.onNodeWithText("JA1BBB", substring = true).assertExists()

        // After the 20m filter two Tune keys remain, so index 1 picks the second spot listed,
        // K1CCC.
        compose.onAllNodesWithText(ctx.getString(R.string.btn_tune))[1].performClick()
        assertEquals("K1CCC", selected?.dxCall)
        assertTrue(closed)
    }

    @Test
    fun spotDialogWithAnEmptyDxCallSendsNothing() {
        val client = KiwiClient()
        var closed = false
        // An empty DX call is passed, so Send shows a warning toast, adds no spot and still closes
        // the dialog.
        compose.setContent { SpotDialog(client, "F4XYZ", "", 7025.8) { closed = true } }
        compose.onNodeWithText(ctx.getString(R.string.spot_send_btn)).performClick()
        assertTrue(client.dxSpots.value.isEmpty())
        assertEquals("⚠️ Invalid or too short DX Callsign", ShadowToast.getTextOfLatestToast())
        assertTrue(closed)
    }

    @Test
    fun cwTabListsTheSkimmerStationsAndTheirKeysTuneLogSpotAndRemove() {
        val client = KiwiClient()
        client.cwSkimmer.isMultiMode.value = true
        // Multi-mode and a single station at 650 Hz are set straight on the skimmer's flows.
        client.cwSkimmer.activeStations.value = listOf(station("F4ABC", 7025.8).copy(id = 650, audioHz = 650))
        var tuned: Pair<Double, Int>? = null
        compose.setContent {
            Box(Modifier.height(700.dp)) {
                CwWorkspaceContent(client, ctx.getSharedPreferences("WELMEVIO_SDR_Vault", Context.MODE_PRIVATE), "", "F4XYZ",
                    { khz, hz -> tuned = khz to hz }, {}, {})
            }
        }
        compose.onNodeWithText("CQ DE F4ABC").assertExists()

        compose.onNodeWithText(ctx.getString(R.string.btn_tune)).performClick()
        // Tune reports the station's RF frequency together with its audio offset.
        assertEquals(7025.8 to 650, tuned)
        compose.onNodeWithText(ctx.getString(R.string.btn_log)).performClick()
        assertEquals(listOf("F4ABC"), StationLogbookManager.logEntries.value.map { it.callsign })

        compose.onNodeWithText(ctx.getString(R.string.btn_spot)).performClick()
        compose.onNodeWithText(ctx.getString(R.string.spot_dialog_title)).assertExists()
        // While the spot dialog is open there are two ✕ keys, and index 1 closes the dialog.
        compose.onAllNodesWithText("✕")[1].performClick()
        compose.onNodeWithText(ctx.getString(R.string.spot_dialog_title)).assertDoesNotExist()

        // The skimmer has no track at 650 Hz, so once removed the station is gone from its list.
        compose.onAllNodesWithText("✕")[0].performClick()
        compose.onNodeWithText("CQ DE F4ABC").assertDoesNotExist()
        assertTrue(client.cwSkimmer.activeStations.value.isEmpty())
    }
}
