/*
 * Robolectric UI tests that drive SsbWorkspaceView with a real SsbVoiceSkimmerEngine. They click
 * its buttons, feed synthetic PCM tones, inject recognizer results through ShadowSpeechRecognizer,
 * then check the engine's state flows and the text on screen. The RuleChain registers a
 * recognition service and installs a dead proxy before the compose rule launches its host
 * activity. restoreProxy puts the process-wide ProxySelector back after each test. Recognizer
 * callbacks and engine updates land on the main looper, so idleUntil pumps it while polling a
 * condition; nextSmartHopKhz is checked on hand-built spectrum lines without the UI.
 */
package com.welmevio.welmevio_sdr

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SsbWorkspaceViewTest {

    /**
     * Not annotated as a rule itself: it sits inside the RuleChain so that its activity starts
     * only after before() has registered that activity and the recognizer service.
     */
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val savedProxySelector: ProxySelector? = ProxySelector.getDefault()

    // The host activity of createComposeRule, and a speech recognition service for
    // SpeechRecognizer.isRecognitionAvailable. Translation requests go through a proxy on a closed
    // loopback port, so they fail at once and the engine keeps the heard text.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val pm = shadowOf(app.packageManager)
            // Registers ComponentActivity so the compose rule's launch of its host activity
            // resolves in the shadow package manager.
            pm.addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            // A service whose intent filter carries the RecognitionService action is what
            // SpeechRecognizer.isRecognitionAvailable looks for; the component is only declared,
            // never implemented.
            val asr = ComponentName("com.example.asr", "com.example.asr.AsrService")
            pm.addServiceIfNotPresent(asr)
            pm.addIntentFilterForService(asr, IntentFilter(RecognitionService.SERVICE_INTERFACE))
            // Binds an ephemeral loopback port and closes it at once with use, so the number is
            // known but nothing is listening on it.
            val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
            ProxySelector.setDefault(object : ProxySelector() {
                // Every URI goes through an HTTP proxy on that closed port, so each connection is
                // refused at once instead of waiting on a timeout.
                override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closedPort)))
                // Failures are expected here, so nothing is recorded.
                override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
            })
        }
    }).around(compose)

    @After
    fun restoreProxy() { ProxySelector.setDefault(savedProxySelector) }

    /**
     * Each test gets its own engine, bound to the Application context so it can reach system
     * services and shared preferences.
     */
    private fun engine() = SsbVoiceSkimmerEngine().apply { attachContext(app) }

    /**
     * Polls for up to 10 s, running queued main-looper work and sleeping 20 ms between checks; on
     * timeout it returns quietly, so the next assertion reports the failure.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    /**
     * 512 samples at 12 kHz; for example, 700 Hz repeats about every 17.1 samples, and an
     * amplitude of 8000 stays well inside the Short range.
     */
    private fun tone(hz: Double, amplitude: Double = 8000.0) =
        ShortArray(512) { (amplitude * Math.sin(2 * Math.PI * hz * it / 12000.0)).toInt().toShort() }

    @Test
    fun voiceSkimListensAndAHeardCqBecomesASubtitleAndASpotThenOffStops() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val skimmer = engine()
        // The toggle callback flips listening from the current isEnabled value, so one click
        // starts and a second click stops; the other three callbacks do nothing.
        compose.setContent { SsbWorkspaceView(skimmer, { skimmer.setListeningState(!skimmer.isEnabled.value) }, {}, {}, {}) }

        compose.onNodeWithText(app.getString(R.string.ssb_btn_voice_skim)).performClick()
        // The recognizer is created after the click and not during it, so the test waits until the
        // shadow reports one.
        idleUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertNotNull(recognizer)
        assertTrue(skimmer.isEnabled.value)
        // AUTO asks the Android recognizer for English.
        assertEquals("en-US", shadowOf(recognizer).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        // The dial and mode come with the audio.
        skimmer.feedAudioPcm(tone(700.0), 14205.3, "USB", -90f)
        // Delivers a single best hypothesis, as a recognizer result bundle would; the callsign has
        // to be picked out of this free text.
        shadowOf(recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("CQ CQ this is F4ABC calling"))
        })
        // The spot appears only after the translation request has failed through the dead proxy
        // and the heard text has been kept.
        idleUntil { skimmer.activeVoiceSpots.value.isNotEmpty() }

        compose.onNodeWithText("CQ CQ this is F4ABC calling").assertExists()
        val spot = skimmer.activeVoiceSpots.value.single()
        assertEquals("F4ABC", spot.primaryCallsign)
        // The 14205.3 kHz dial passed with the audio comes back as 14205.0 with zero tolerance,
        // and that same value is shown on screen.
        assertEquals(14205.0, spot.freqKhz, 0.0)
        assertEquals("USB", spot.mode)
        compose.onNodeWithText("14205.0").assertExists()

        compose.onNodeWithText(app.getString(R.string.ssb_btn_voice_skim)).performClick()
        // A condition that is never true makes this wait the full 10 s, giving the shutdown time
        // to finish.
        idleUntil { false }
        assertFalse(skimmer.isEnabled.value)
        // Turning voice skim off must destroy the recognizer, not just stop it.
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
        compose.onNodeWithText(app.getString(R.string.ssb_waiting_voice)).assertExists()
    }

    @Test
    fun pitchIndicatorFollowsTheToneOffsetOfTheAudio() {
        val skimmer = engine()
        compose.setContent { SsbWorkspaceView(skimmer, {}, {}, {}, {}) }
        // With no audio fed yet, the pitch indicator shows its waiting label.
        compose.onNodeWithText(app.getString(R.string.ssb_pitch_waiting)).assertExists()

        // 50 frames make one reading.
        listOf(150.0 to R.string.ssb_pitch_too_low, 700.0 to R.string.ssb_pitch_perfect, 2500.0 to R.string.ssb_pitch_too_high).forEach { (hz, label) ->
            repeat(50) { skimmer.feedAudioPcm(tone(hz), 7150.0, "LSB", -90f) }
            // After 50 frames of each tone the label changes: 150 Hz reads too low, 700 Hz perfect
            // and 2500 Hz too high.
            compose.onNodeWithText(app.getString(label)).assertExists()
        }
    }

    @Test
    fun languageDialogSetsTheRecognitionLanguageAndKeysReachTheScreen() {
        val skimmer = engine()
        // Each counter records how often its callback ran, so each button can be tied to exactly
        // one action.
        var favs = 0; var logbook = 0; var cluster = 0
        compose.setContent { SsbWorkspaceView(skimmer, {}, { favs++ }, { logbook++ }, { cluster++ }) }

        compose.onNodeWithText(app.getString(R.string.ssb_btn_subtitles)).performClick()
        compose.onNodeWithText(app.getString(R.string.ssb_lang_dialog_title)).assertExists()
        // Picking a language must set the BCP-47 tag and close the dialog in the same click.
        compose.onNodeWithText("🇩🇪 Deutsch").performClick()
        assertEquals("de-DE", skimmer.recognitionLang.value)
        compose.onNodeWithText(app.getString(R.string.ssb_lang_dialog_title)).assertDoesNotExist()

        compose.onNodeWithText(app.getString(R.string.ssb_btn_next_fav)).performClick()
        compose.onNodeWithText(app.getString(R.string.ssb_btn_logbook)).performClick()
        compose.onNodeWithText(app.getString(R.string.ssb_btn_cluster)).performClick()
        // Each key fired its own callback exactly once and no other.
        assertEquals(listOf(1, 1, 1), listOf(favs, logbook, cluster))
    }

    @Test
    fun transcriptionChoiceHandsTheStoredGroqKeyToTheEngine() {
        // commit() writes synchronously, so the padded key is in place before the engine reads the
        // store.
        app.getSharedPreferences("WELMEVIO_SDR_Vault", Context.MODE_PRIVATE).edit().putString("groq_api_key", " gsk_test ").commit()
        val skimmer = engine()
        compose.setContent { SsbWorkspaceView(skimmer, {}, {}, {}, {}) }

        compose.onNodeWithText(TranslationEngine.GROQ.label).performClick()
        assertEquals(TranslationEngine.GROQ, skimmer.selectedEngine.value)
        // The key reaches the engine trimmed of its surrounding spaces.
        assertEquals("gsk_test", skimmer.groqApiKey)
        assertTrue(skimmer.useGroqForTranslation())

        compose.onNodeWithText(TranslationEngine.GOOGLE.label).performClick()
        // Switching back to Google clears the key to an empty string, and Groq is then not used.
        assertEquals("", skimmer.groqApiKey)
        assertFalse(skimmer.useGroqForTranslation())
    }

    @Test
    fun smartHopTunesToTheNextActiveVoiceCarrierAndWrapsRound() {
        // 48 kHz span around 14200 kHz, noise at -120 dBm, two USB voices of 2.4 kHz.
        val line = FloatArray(1024) { -120f }
        // The span runs from 14200 − 24 = 14176 kHz at 48/1024 = 0.046875 kHz per bin; for 14190
        // kHz, from = 14.1 / 0.046875 ≈ 300, and 51 bins cover about 2.4 kHz above the carrier, as
        // USB does.
        fun voice(carrierKhz: Double) {
            val from = ((carrierKhz + 0.1 - 14176.0) / (48.0 / 1024)).toInt()
            for (i in from until from + 51) line[i] = -95f
        }
        voice(14190.0); voice(14210.0)
        val skimmer = engine()

        // The carrier is estimated from 2.4 kHz windows, so it lands within a couple of kHz.
        assertEquals(14210.0, skimmer.nextSmartHopKhz(line, 14200.0, 48.0, "USB", 14195.0)!!, 2.5)
        // From 14213 kHz no voice lies higher, so the search wraps round to the lowest one, at
        // 14190 kHz.
        assertEquals(14190.0, skimmer.nextSmartHopKhz(line, 14200.0, 48.0, "USB", 14213.0)!!, 2.5)
        // A flat noise line has no voice carrier, so the result is null.
        assertEquals(null, skimmer.nextSmartHopKhz(FloatArray(1024) { -120f }, 14200.0, 48.0, "USB", 14195.0))

        // An LSB voice below 7110 kHz: the window's leading edge, 2.5 kHz lower, is no second station.
        val lsb = FloatArray(1024) { -120f }
        // The span starts at 7110 − 24 = 7086 kHz; from = 21.5 / 0.046875 ≈ 458, so the energy
        // sits about 2.5 to 0.1 kHz below 7110, as an LSB voice does.
        val from = ((7110.0 - 2.5 - 7086.0) / (48.0 / 1024)).toInt()
        for (i in from until from + 51) lsb[i] = -95f
        // The LSB carrier is expected at the top edge of the energy, within 0.5 kHz of 7110.
        assertEquals(7110.0, skimmer.nextSmartHopKhz(lsb, 7110.0, 48.0, "LSB", 7100.0)!!, 0.5)
    }
}
