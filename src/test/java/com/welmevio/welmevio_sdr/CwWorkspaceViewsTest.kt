package com.welmevio.welmevio_sdr

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CwWorkspaceViewsTest {

    private val compose = createComposeRule()

    // The app's manifest declares no ComponentActivity, the host createComposeRule starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            StationLogbookManager::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
            StationLogbookManager.logEntries.value = emptyList()
            StationLogbookManager.init(app)
        }
    }).around(compose)

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    private fun station(call: String, khz: Double) = SkimmerStation(
        id = 800, audioHz = 800, rfFreqKhz = khz, wpm = 22, snrDb = 15, signalDbm = -80, text = "CQ DE $call",
        callsign = call, rst = "599", countryFlag = "", status = QsoStatus.CQ, isTuned = true, isGateOpen = true
    )

    @Test
    fun logbookDialogListsLoggedStationsDeletesOneAndARowTunesAndCloses() {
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

        compose.onNodeWithText("7025.80 kHz  CW", substring = true).performClick()
        assertEquals(7025.8 to "CW", tuned)
        assertTrue(closed)
    }
}
