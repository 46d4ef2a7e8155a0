package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dxcluster.DxClusterStandIn
import kiwisdr.KiwiSdrStandIn
import kiwisdr.KiwiSignal
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import qrz.QrzStandIn

// The DIGI workspace through MainActivity: the stand-in sends each mode's signal at the mode's
// frequency, the hub is opened from the DIGI tab, and the tab shows what the decoder makes of it.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class DigiSuiteScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val standIn = KiwiSdrStandIn().start("127.0.0.1", 0, emptyList())
    private var scenario: ActivityScenario<MainActivity>? = null

    /** TDoA receivers of the built-in list, each a stand-in on the address that stubs/hosts gives its host. */
    private val tdoaStandIns = ArrayList<KiwiSdrStandIn>()
    /** The outside services a test starts (DX cluster, QRZ). */
    private val services = ArrayList<java.io.Closeable>()

    @After fun tearDown() {
        BackgroundSdrHub.toggleService("WEFAX", false, emptyList())
        TdoaEngine.stopTdoaSession()
        scenario?.close()
        standIn.close()
        tdoaStandIns.forEach { it.close() }
        services.forEach { it.close() }
        listOf("http.proxyHost", "http.proxyPort", "http.nonProxyHosts").forEach { System.clearProperty(it) }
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
        // WEFAX comes first in the dialog: its server key, the stand-in, then its ON/OFF key (the SSB
        // panel behind the dialog has an OFF key of its own).
        compose.onAllNodes(hasText("—") and hasAnyAncestor(isDialog()))[0].performClick()
        compose.onNodeWithText("127.0.0.1:${standIn.port}", substring = true).performClick()
        compose.onAllNodes(hasText("OFF") and hasAnyAncestor(isDialog()))[0].performClick()
        // The main receiver and the monitor are two listeners; the monitor's socket is tuned to WEFAX.
        compose.waitForIdle() // the hub starts the monitor in a task posted to the main thread
        compose.waitUntil(10_000) { standIn.users == 2 && standIn.received.contains("SND SET mod=usb low_cut=100 high_cut=3000 freq=7878.100") }
        compose.waitUntil(20_000) { BackgroundSdrHub.wefaxEngine.state.value == WefaxState.RECEIVING_IMAGE }
    }

    /** [audio] sent in USB at [khz] from (lat, lon) [from], as [rx] hears it: late by the distance, plus [clockLateMs]. */
    private fun heard(rx: TdoaReceiver, khz: Double, audio: FloatArray, from: Pair<Double, Double>, clockLateMs: Double = 0.0) =
        KiwiSignal.Wav(khz, -60.0, "usb", audio, delayMs = TdoaEngine.haversineKm(from.first, from.second, rx.lat, rx.lon) / 299.792458 + clockLateMs)

    /** F4ABC's QRZ grid, JN18eu (stubs/qrz/stations.txt). */
    private val tdoaTx = TdoaCalibrationManager.gridToLatLonExact("JN18eu")!!

    /**
     * Starts rx_a, rx_b, rx_c, isere and rx_e (which answers offline=1), each hearing [signals], opens the
     * TDoA console from the hub and starts a session: [beforeHub] runs once the receiver is on,
     * [beforeStart] in the console. The built-in list's other receivers, the fixed address
     * 203.0.113.10 among them, are sent to a closed port on this machine.
     */
    private fun triangulate(calibrate: Boolean, beforeHub: () -> Unit = {}, beforeStart: () -> Unit = {}, signals: (TdoaReceiver) -> List<KiwiSignal>) {
        for (id in listOf("rx_a", "rx_b", "rx_c", "isere", "rx_e")) {
            val rx = TdoaEngine.BASE_RECEIVERS.first { it.id == id }
            tdoaStandIns.add(KiwiSdrStandIn(gpsFixes = 30).start(rx.host, rx.port, signals(rx)))
        }
        tdoaStandIns.last().offline = true
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", java.net.ServerSocket(0).use { it.localPort }.toString())
        System.setProperty("http.nonProxyHosts", "localhost|127.*|*.example")
        // The engine is an object: as at a fresh start.
        TdoaEngine.clearTrackedQsoHistory()
        TdoaEngine.receiverClockBiasSec.clear()
        TdoaCalibrationManager.calMatrix.value = emptyMap()
        TdoaEngine.autoCalibrateWithBeacon.value = true
        launch(7110.0, ShortArray(12000))
        beforeHub()
        choose(DigiModeId.TDOA, "7110.00")
        // The console's first switch is the beacon calibration, on by default.
        if (!calibrate) compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[0].performClick()
        beforeStart()
        compose.onNodeWithText("TRIANGULATE").performClick()
    }

    private fun waitForPass(pass: Int): TdoaResult {
        compose.waitUntil(120_000) { (TdoaEngine.currentResult.value?.passNumber ?: 0) >= pass }
        return TdoaEngine.currentResult.value!!
    }

    /** The fix is within its radius of [tdoaTx], and each pair's delay is the one that the distances give. */
    private fun assertLocated(result: TdoaResult) {
        val errorKm = TdoaEngine.haversineKm(result.estimatedLat, result.estimatedLon, tdoaTx.first, tdoaTx.second)
        assertTrue("off by $errorKm km, radius ${result.confidenceRadiusKm}", errorKm <= result.confidenceRadiusKm)
        fun km(name: String) = TdoaEngine.BASE_RECEIVERS.first { it.name == name }.let { TdoaEngine.haversineKm(tdoaTx.first, tdoaTx.second, it.lat, it.lon) }
        assertEquals(3, result.pairsData.size)
        for (p in result.pairsData) assertEquals(p.toString(), (km(p.rx2Name) - km(p.rx1Name)) / 0.299792458, p.delayMicroseconds, 45.0)
    }

    @Test fun tdoaChosenInTheHubLocatesTheTransmitterWithoutTheOfflineReceiverUntilStopped() {
        val audio = speechLike(8, 7)
        services += DxClusterStandIn().apply { add(7110.0, "F4ABC", "DL1XYZ", "SSB"); start() }
        services += QrzStandIn().apply { start() }
        // F4ABC is spotted on the air: its call opens its card (looked up on QRZ), and its
        // frequency in the cluster tunes to the spot.
        triangulate(calibrate = false, beforeHub = {
            compose.onNodeWithText("Cluster").performClick()
            compose.onNodeWithText("${CallsignResolver.resolveFlag("F4ABC")} F4ABC").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("[JN18EU]", substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("\u2715").performClick()
            compose.onNodeWithText("Cluster").performClick()
            compose.onNodeWithText("7110.0").performClick()
        }) { rx -> listOf(heard(rx, 7110.0, audio, tdoaTx)) }
        val result = waitForPass(1)
        assertLocated(result)
        assertEquals(setOf("rx_a", "rx_b", "rx_c", "isere"), result.activeSensors.map { it.id }.toSet())
        // The console lists the four receivers with the audio each delivered.
        for (rx in result.activeSensors) compose.onNodeWithText("${rx.countryFlag} ${rx.name}").assertExists()
        // Live link is on: the next pass starts, and TERMINATE ends it and the session.
        compose.waitUntil(20_000) { TdoaEngine.currentPassCount.value == 2 && tdoaStandIns.take(4).all { it.users == 1 } }
        compose.onNodeWithText("TERMINATE").performClick()
        assertFalse(TdoaEngine.isRunning.value)
        compose.waitUntil(10_000) { tdoaStandIns.all { it.users == 0 } }
        compose.onNodeWithText("TRIANGULATE").assertExists()
        assertEquals(1, TdoaEngine.currentResult.value?.passNumber)
        // The spot's call is the console's active callsign: the QRZ study compares the fix with
        // its position (the centre of its square JN18 for the pass).
        compose.onNodeWithText("🔬 ÉTUDE QRZ").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Station : F4ABC [JN18EU]", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("${TdoaEngine.haversineKm(48.5, 3.0, result.estimatedLat, result.estimatedLon).roundToInt()} km (Cap", substring = true).assertExists()
    }

    @Test fun tdoaBeaconCalibrationWritesClockBiasesThatTheNextPassApplies() {
        // rx_b and isere hear everything 0.6 and 0.35 ms late, as receivers with slow clocks would.
        val lateMs = mapOf("rx_b" to 0.6, "isere" to 0.35)
        val beacon = TdoaEngine.findBestBeaconForFrequency(7110.0)
        val target = speechLike(8, 7)
        val beaconAudio = speechLike(8, 11)
        triangulate(calibrate = true) { rx ->
            val late = lateMs[rx.id] ?: 0.0
            listOf(heard(rx, 7110.0, target, tdoaTx, late), heard(rx, beacon.freqKhz, beaconAudio, beacon.lat to beacon.lon, late))
        }
        waitForPass(1)
        val bias = TdoaEngine.receiverClockBiasSec
        assertEquals(4, bias.size)
        assertEquals(0.6e-3, bias.getValue("rx_b") - bias.getValue("rx_a"), 30e-6)
        assertEquals(0.35e-3, bias.getValue("isere") - bias.getValue("rx_a"), 30e-6)
        // The beacon goes off the air: the second pass has only the stored biases to go on.
        tdoaStandIns.forEach { s -> s.signals.removeIf { it.freqKhz == beacon.freqKhz } }
        assertLocated(waitForPass(2))
    }

    @Test fun tdoaCalibBeaconOnAQrzStationWritesClockBiasesThatTheNextFixApplies() {
        // rx_b hears everything 0.5 ms late; F4ABC, found on QRZ, is the reference: 10 passes.
        val audio = speechLike(8, 7)
        services += QrzStandIn().apply { start() }
        triangulate(calibrate = false, beforeStart = {
            compose.onNodeWithText("CALIB BEACON").performClick()
            compose.onNodeWithText("INDICATIF").performTextInput("F4ABC")
            compose.onNodeWithText("🔍 QRZ").performClick()
            compose.onNodeWithText("10").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("🚀 ÉTALONNER").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("🚀 ÉTALONNER").performClick()
            compose.waitUntil(200_000) { TdoaCalibrationManager.calStatus.value.startsWith("Étalonnage F4ABC terminé") }
            // The pivot is the receiver the lags are measured against, the first that answers.
            val bias = TdoaCalibrationManager.calMatrix.value.mapValues { it.value.biasMicroseconds }
            assertEquals(setOf("rx_a", "rx_b", "rx_c", "isere"), bias.keys)
            for (id in listOf("rx_a", "rx_c", "isere")) assertEquals(id, 500.0, bias.getValue("rx_b") - bias.getValue(id), 83.0)
            compose.onNode(hasText("\u2715") and hasAnyAncestor(hasAnyDescendant(hasText("🗼 ÉTALONNAGE TDoA & ANCRES QRZ.COM")))).performClick()
        }) { rx -> listOf(heard(rx, 7110.0, audio, tdoaTx, if (rx.id == "rx_b") 0.5 else 0.0)) }
        assertLocated(waitForPass(1))
    }
}
