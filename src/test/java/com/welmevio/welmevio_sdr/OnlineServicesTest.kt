/*
 * Drives the app's network jobs end to end. Each test starts one of the *StandIn servers inside
 * use, so it is closed afterwards, runs the app's own engines against it and polls their state
 * flows until the expected result shows. Suspend functions go through await, which runs them off
 * the test thread while that thread waits. Shared singletons such as StationLookupManager and
 * PskReporterEngine are reset before use, and the default Locale is restored afterwards.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dxcluster.DxClusterStandIn
import groq.GroqStandIn
import java.io.File
import java.util.Locale
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import mqtt.MqttBrokerStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import pskreporter.PskReporterStandIn
import qrz.QrzStandIn
import translate.TranslateStandIn

/**
 * The jobs that reach outside services, each through the app's own code and the stand-in of
 * stubs/ at the host name the code names (stubs/hosts and the stand-ins' trust store are set in
 * surefire's argLine).
 */
@RunWith(RobolectricTestRunner::class)
class OnlineServicesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** Runs [block] off the main thread while the main looper keeps turning (the engines post to it). */
    private fun <T> await(block: suspend CoroutineScope.() -> T): T {
        // supplyAsync runs runBlocking on the common pool, with block on Dispatchers.IO. The test
        // thread only polls isDone, for up to 10 s.
        val result = CompletableFuture.supplyAsync { runBlocking(Dispatchers.IO, block) }
        waitFor(10000) { result.isDone }
        // get() rethrows a failure of block wrapped in an ExecutionException, so a failing call
        // fails the test here.
        return result.get()
    }

    @Test
    fun theDxClusterFeedFillsTheSpotsAndASentSpotComesBack() {
        DxClusterStandIn().apply { start() }.use {
            val client = KiwiClient().apply { attachContext(ctx) }
            // fetchDxCluster returns before the spots arrive, so the test waits for isDxLoading to
            // fall back to false.
            client.fetchDxCluster()
            waitFor(10000) { !client.isDxLoading.value }
            // The cluster's spots of the last hour, newest first.
            assertEquals(listOf("JA1XYZ", "VK2ABC", "PY2AAA", "ZS6ABC", "W1AW", "9M2XX"), client.dxSpots.value.map { it.dxCall })
            assertEquals("CW", client.dxSpots.value[0].mode)

            // The spot is sent with lowercase calls, a kHz frequency with two decimals and a
            // comment. The toast naming "Global DX Cluster" marks that the send finished.
            DxClusterSpotter.sendSpot(ctx, client, "f4abc_sdr", "ea8zz", 14027.03, "579 tnx")
            waitFor(10000) { ShadowToast.getTextOfLatestToast()?.contains("Global DX Cluster") == true }
            client.clearDxCluster()
            // Clearing first means the list read next comes only from the new fetch.
            client.fetchDxCluster()
            waitFor(10000) { !client.isDxLoading.value && client.dxSpots.value.isNotEmpty() }
            val sent = client.dxSpots.value[0]
            // The calls come back upper-cased, the spotter without its "_sdr" suffix, and 14027.03
            // returns as 14027.0.
            assertEquals(listOf("EA8ZZ", "F4ABC", "579 tnx"), listOf(sent.dxCall, sent.spotter, sent.info))
            assertEquals(14027.0, sent.freqKhz, 1e-9)
        }
    }

    /**
     * GraphicsMode NATIVE makes Robolectric decode real bitmaps, so the photo's height and width
     * can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrzLoginRefusesAWrongPasswordAndTheRightOneLooksUpNameGridAndPhoto() {
        QrzStandIn().apply { start() }.use {
            // Resetting the private static appContext and the caches before init(ctx) starts the
            // manager from an empty state in this test.
            StationLookupManager::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
            StationLookupManager.ramCache.clear()
            StationLookupManager.dbJson = JSONObject()
            StationLookupManager.init(ctx)

            StationLookupManager.loginQrz("f4abc", "wrong")
            // A refused login is reported through qrzStatus text beginning "ERROR", and
            // qrzLoggedIn stays false.
            waitFor(10000) { StationLookupManager.qrzStatus.value.startsWith("ERROR") }
            assertEquals("ERROR: USERNAME/PASSWORD INCORRECT", StationLookupManager.qrzStatus.value)
            assertFalse(StationLookupManager.qrzLoggedIn.value)

            StationLookupManager.loginQrz("f4abc", "hamradio73")
            waitFor(10000) { StationLookupManager.qrzLoggedIn.value }
            assertEquals("CONNECTED (F4ABC)", StationLookupManager.qrzStatus.value)

            // K1ABC's page shows no photo: the XML lookup of the logged-in session gives it.
            StationLookupManager.openIdCard("CQ DE K1ABC K")
            val photo = StationLookupManager.getLocalPhotoFile("K1ABC")
            // The test is done once the card has finished loading and its photoUrl is the path of
            // the local file given by getLocalPhotoFile.
            waitFor(10000) { StationLookupManager.selectedStation.value?.let { !it.isLoading && it.photoUrl == photo.absolutePath } == true }
            val st = StationLookupManager.selectedStation.value!!
            assertEquals("John Smith", st.name)
            assertEquals("FN42KI", st.locator)
            assertEquals("Boston", st.city)
            assertTrue(photo.length() > 500)
            assertEquals(160, StationLookupManager.selectedBitmap.value!!.height)
            // After a restart, the card decodes the kept file.
            StationLookupManager.bitmapCache.clear()
            // With bitmapCache emptied, the bitmap must come from the photo file written by the
            // first lookup.
            StationLookupManager.openIdCard("CQ DE K1ABC K")
            assertEquals(120, StationLookupManager.selectedBitmap.value!!.width)
        }
    }

    @Test
    fun pskReporterRefreshListsTheReportsNearTheDial() {
        PskReporterStandIn().apply { start() }.use { server ->
            server.reports += PskReporterStandIn.Report("OK1AAA", "JO70", "F4ABC", "JN18", 14072300, "FT8", -5, System.currentTimeMillis() / 1000 - 10)
            // Resets the shared engine, sets a 30-minute window and shows every mode before the
            // fetch.
            PskReporterEngine.clear()
            PskReporterEngine.selectedTimeWindowMin.value = 30
            PskReporterEngine.setFilter("ALL")
            // PskReporterLiveFetch for a 14074.0 kHz dial is invoked as a suspend function inside
            // await's scope.
            await { PskReporterLiveFetch(14074.0).invoke(this) }
            // Other modes, other bands and reports older than the window are left out.
            assertEquals(listOf("OK1AAA", "F4ABC", "DL1XYZ", "G4ABC"), PskReporterEngine.spots.value.map { it.senderCall })
            // The added report's 14072300 Hz becomes 14072.3 kHz. It is 10 s old, inside the
            // 30-minute window, and heads the list.
            assertEquals(14072.3, PskReporterEngine.spots.value[0].freqKhz, 1e-9)
        }
    }

    @Test
    fun theVoiceSkimmerTranslatesThroughGoogleTranslate() {
        val saved = Locale.getDefault()
        // Locale.US makes English the phone language the skimmer translates into. The JVM-wide
        // default is put back in finally.
        Locale.setDefault(Locale.US)
        try {
            TranslateStandIn().apply { start() }.use {
                val engine = SsbVoiceSkimmerEngine().apply { attachContext(ctx) }
                assertEquals("Hello, my name is Jean", await { engine.translateToPhoneLanguageBody("Bonjour, je m'appelle Jean") })
                // The detected source language is held in the same form that formatLanguageTag
                // gives for "fr".
                assertEquals(engine.formatLanguageTag("fr"), engine.detectedLanguageTag.value)
            }
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun cwFinalizeAsksGroqAndKeepsTheCallsignInTheQsoMemory() {
        GroqStandIn().apply { start() }.use {
            CwLexiconManager.init(ctx)
            val memory = StationQsoMemory(stationId = 3)
            // The '*' in the raw CW text is dropped and the rest upper-cased, and the callsign
            // F4ABC is kept in the memory.
            assertEquals("CQ CQ DE F4ABC F4ABC K", await { CwGroqFinalizer.finalizeText("cq cq de f4abc * f4abc k", "gsk_test", memory) })
            assertEquals("F4ABC", memory.callsign)
        }
    }

    @Test
    fun theVoiceSkimmerWithAGroqKeyShowsWhisperTranscripts() {
        GroqStandIn().apply { start() }.use {
            val engine = SsbVoiceSkimmerEngine().apply { attachContext(ctx); groqApiKey = "gsk_test" }
            engine.setListeningState(true)
            // Three spoken bursts (a 700 Hz tone, 12 kHz audio in 512-sample blocks), then a pause.
            val rate = 12000
            // 12000 × 27 / 10 = 32400 samples, which is 2.7 s.
            val audio = ShortArray(rate * 27 / 10) { i ->
                val t = i.toDouble() / rate
                // The signal is voiced while t mod 0.65 is under 0.5 and t < 1.95. That gives
                // bursts at 0–0.5, 0.65–1.15 and 1.3–1.8 s with 0.15 s gaps. From 1.8 s to the end
                // only a faint 3100 Hz tone of amplitude 40 remains.
                val voiced = t < 1.95 && (t % 0.65) < 0.5
                (if (voiced) 6000 * Math.sin(2 * Math.PI * 700 * t) else 40 * Math.sin(2 * Math.PI * 3100 * t)).toInt().toShort()
            }
            // 32400 / 512 gives 63 full blocks and a last one of 144 samples, each passed with
            // 7110.0 kHz, LSB and -80.
            for (from in audio.indices step 512) engine.feedAudioPcm(audio.copyOfRange(from, minOf(from + 512, audio.size)), 7110.0, "LSB", -80f)
            waitFor(10000) { engine.subtitleHistory.value.isNotEmpty() }
            // The live text is the failure message, so a wrong transcript shows in the report.
            assertTrue(engine.liveSubtitleText.value, engine.liveSubtitleText.value.contains("3 BURSTS OF VOICE", ignoreCase = true))
            engine.setListeningState(false)
        }
    }

    @Test
    fun twoClientsOfTheCommunityBrokerSeeEachOtherOnline() {
        MqttBrokerStandIn().apply { start() }.use {
            val a = MqttCommunityClient().apply { userCallsign = "F4ABC" }
            val b = MqttCommunityClient().apply { userCallsign = "K1ABC"; userLat = 42.36; userLon = -71.06 }
            // Both clients connect to the same MqttBrokerStandIn, and each learns of the other
            // only through presence relayed by that broker.
            a.start(); b.start()
            try {
                waitFor(10000) { "K1ABC_SDR" in a.onlineBuddies.value && "F4ABC_SDR" in b.onlineBuddies.value }
                // b's userLat reaches a's buddy entry unchanged.
                assertEquals(42.36, a.onlineBuddies.value["K1ABC_SDR"]!!.lat, 0.0)
                b.sendStateUpdate(state = "rx", rxInfo = "DL1XYZ", freqKhz = 14200, netLabel = "Kiwi Boston")
                waitFor(10000) { a.onlineBuddies.value["K1ABC_SDR"]?.state == "rx" }
                // freqKhz 14200 is carried as tg.
                assertEquals(14200, a.onlineBuddies.value["K1ABC_SDR"]!!.tg)
                // Going offline clears the retained presence with an empty payload.
                b.stop()
                waitFor(10000) { "K1ABC_SDR" !in a.onlineBuddies.value }
            } finally {
                // Both are stopped again in finally, so a failed wait leaves neither connected.
                // When the test passes, stop runs twice on b.
                a.stop(); b.stop()
            }
        }
    }
}
