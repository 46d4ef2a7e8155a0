package com.welmevio.welmevio_sdr

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kiwisdr.KiwiSdrStandIn
import kiwisdr.KiwiSignal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The main screen through MainActivity as Robolectric starts it, with the KiwiSDR stand-in on
// loopback as the receiver.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val standIn = KiwiSdrStandIn()
    /**
     * The preferences file that storeStandInAndLaunch and the radio-state tests write into before
     * launch.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Null until a test launches the activity; tearDown closes it only if it was set.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // A carrier 1 kHz below 7110 kHz sits in the LSB passband of the starting frequency.
        standIn.start("127.0.0.1", 0, listOf(KiwiSignal.Tone(7109.0, -60.0)))
        prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("WELMEVIO_SDR_Vault", Context.MODE_PRIVATE)
    }

    @After fun tearDown() {
        scenario?.close()
        standIn.close()
    }

    private fun storeStandInAndLaunch() {
        // Its id is the value written under radio_last_server_id, so the launch picks this server.
        val srv = SdrServer("standin", "Stand-in", "Custom", "🌐", "127.0.0.1", standIn.port, isFav = true, isCustom = true)
        ServerStorage.saveCustomServers(prefs, listOf(srv))
        prefs.edit().putString("radio_last_server_id", srv.id).apply()
        // The launch comes after the preferences are written, so the activity finds them when it
        // starts.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Joins the Text semantics of the tagged node into one string, so the displayed value can be
     * compared directly.
     */
    private fun text(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")

    /**
     * Any node whose text contains Online counts; the wait allows up to 15 s.
     */
    private fun waitOnline() = compose.waitUntil(15_000) { compose.onAllNodesWithText("Online", substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun powerConnectsToTheStandInAndAgainDisconnects() {
        storeStandInAndLaunch()
        // 7110.00 is where the app starts when no radio state is stored.
        assertEquals("7110.00", text("vfo_freq"))
        compose.onNodeWithText("POWER").performClick()
        waitOnline()
        // The S-meter rises from its -121 dBm rest onto the carrier.
        compose.waitUntil(10_000) { Regex("(-?\\d+) dBm").find(text("smeter"))!!.groupValues[1].toInt() > -100 }
        // A second POWER press disconnects, and the status must turn to Offline.
        compose.onNodeWithText("POWER").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Offline", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun voiceSkimAsksForTheMicrophoneAndListensOnceGranted() {
        storeStandInAndLaunch()
        // performScrollTo brings the key into view before the click.
        compose.onNodeWithText("Voice skim").performScrollTo().performClick()
        compose.waitForIdle()
        // The first tap, made without the permission, must request RECORD_AUDIO and not start
        // listening, so no ON label appears.
        scenario!!.onActivity { a ->
            assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        }
        compose.onNodeWithText("ON").assertDoesNotExist()
        // Once the shadow grants the permission, the second tap must start listening.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("Voice skim").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("ON").assertExists()
    }

    @Test fun upKeyStepsByTheStepAndSendsTheTune() {
        storeStandInAndLaunch()
        compose.onNodeWithText("POWER").performClick()
        waitOnline()
        // In the default state one ▲ press moves 7110 to 7111.
        compose.onNodeWithText("▲").performClick()
        compose.waitForIdle()
        assertEquals("7111.00", text("vfo_freq"))
        // The tune must reach the receiver as an SND SET mod with lsb and the new frequency to
        // three decimals.
        compose.waitUntil(5_000) { standIn.received.any { it.startsWith("SND SET mod=lsb") && it.endsWith("freq=7111.000") } }
    }

    @Test fun dragAcrossTheSpectrumTunesByTheFingersDistance() {
        storeStandInAndLaunch()
        compose.onNodeWithText("POWER").performClick()
        waitOnline()
        // Zoom 8 shows 117.1875 kHz across the spectrum; 20 moves of 8 px to the left tune up.
        val spectrum = compose.onNodeWithTag("spectrum")
        // 117.1875 kHz = 30000/2^8. For example, on a 400 px wide node that is about 0.293 kHz per
        // px, so the 160 px drag expects about 7156.9 kHz, give or take about 2.3 kHz.
        val kHzPerPx = 117.1875 / spectrum.fetchSemanticsNode().size.width
        spectrum.performTouchInput { down(Offset(300f, 60f)); repeat(20) { moveBy(Offset(-8f, 0f)) }; up() }
        compose.waitForIdle()
        assertEquals(7110.0 + 160 * kHzPerPx, text("vfo_freq").toDouble(), 8 * kHzPerPx)
    }

    @Test fun modeLsbChangesModeAndBandwidth() {
        // Stores a CW state at 7030 kHz in the CW_PRO workspace before launch, so the activity
        // opens in CW at 300 Hz. Choosing LSB must then bring a 2.7 kHz width.
        ServerStorage.saveRadioState(prefs, "", 0, 7030.0, 14200.0, "CW", 1, 2, false, RadioWorkspace.CW_PRO)
        storeStandInAndLaunch()
        compose.onNodeWithText("CW  BW 300", substring = true).assertExists()
        compose.onNodeWithText("MODE").performClick()
        compose.onNodeWithText("LSB").performClick()
        compose.onNodeWithText("LSB  BW 2.7k", substring = true).assertExists()
    }

    @Test fun bandKeySelectsTheBandsFrequency() {
        storeStandInAndLaunch()
        // 20m must set 14200 kHz and USB, as the mode label shows.
        compose.onNodeWithText("BAND").performClick()
        compose.onNodeWithText("20m").performClick()
        compose.waitForIdle()
        assertEquals("14200.00", text("vfo_freq"))
        compose.onNodeWithText("USB  BW", substring = true).assertExists()
    }

    @Test fun customServerTypedAsHostAndPortAppearsAndConnects() {
        // Launched with no stored server; the server is added only through DIR.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("DIR").performClick()
        // A host:port typed into the search field; + adds it as a custom server, listed under the
        // globe label.
        compose.onNodeWithTag("dir_search").performTextInput("127.0.0.1:${standIn.port}")
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("🌐 127.0.0.1:${standIn.port}").performClick()
        waitOnline()
        // It is kept with the custom servers, as the app stores them.
        assertTrue(ServerStorage.loadCustomServers(prefs, emptySet()).any { it.host == "127.0.0.1" && it.port == standIn.port })
    }

    @Test fun openWebRxAddressTypedInDirIsStoredAsSuchAndLoadsInTheBridge() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("DIR").performClick()
        compose.onNodeWithTag("dir_search").performTextInput("http://127.0.0.1:8074/openwebrx")
        compose.onNodeWithText("+").performClick()
        assertEquals(SdrType.OPENWEBRX, ServerStorage.loadCustomServers(prefs, emptySet()).single { it.port == 8074 }.type)
        // A scheme typed in capitals is stripped all the same.
        assertEquals(ServerStorage.ParsedSdrUrl("127.0.0.1", 8074, false, "/openwebrx"), ServerStorage.parseSdrUrl("HTTP://127.0.0.1:8074/openwebrx", "8073"))
        compose.onNodeWithText("🌐 127.0.0.1:8074").performClick()
        // Searches the view tree depth-first for a WebView and returns the URL last loaded into
        // it, or null if none is found.
        fun loadedUrl(v: View): String? = if (v is WebView) shadowOf(v).lastLoadedUrl else (v as? ViewGroup)?.children?.firstNotNullOfOrNull { loadedUrl(it) }
        // The bridge must load the stored OpenWebRX path with a tune query appended.
        compose.waitUntil(10_000) {
            var url: String? = null
            scenario!!.onActivity { url = loadedUrl(it.window.decorView) }
            url?.startsWith("http://127.0.0.1:8074/openwebrx/?tune=") == true
        }
    }

    @Test fun radioStateSurvivesAnActivityRestart() {
        storeStandInAndLaunch()
        // Two ▲ presses from 7110. recreate then tears down and rebuilds the activity, and the
        // stored state must bring back 7112.00.
        compose.onNodeWithText("▲").performClick()
        compose.onNodeWithText("▲").performClick()
        compose.waitForIdle()
        scenario!!.recreate()
        compose.waitForIdle()
        assertEquals("7112.00", text("vfo_freq"))
    }

    @Test fun stepDialogSelectsAStep() {
        // Stores 7114 kHz in LSB, off the 10 kHz grid. Choosing 10 kHz must bring the dial to
        // 7110, and ▲ must then move it to 7120.
        ServerStorage.saveRadioState(prefs, "", 0, 7114.0, 14200.0, "LSB", 1, 2, false, RadioWorkspace.SSB_RADIO)
        storeStandInAndLaunch()
        compose.onNodeWithText("STEP").performClick()
        compose.onNodeWithText("10 kHz").performClick()
        compose.waitForIdle()
        // The dialog closes, the dial is brought onto the new step's grid and ▲ moves by that step.
        compose.onNodeWithText("Tuning step", substring = true).assertDoesNotExist()
        assertEquals("7110.00", text("vfo_freq"))
        compose.onNodeWithText("▲").performClick()
        compose.waitForIdle()
        assertEquals("7120.00", text("vfo_freq"))
    }
}
