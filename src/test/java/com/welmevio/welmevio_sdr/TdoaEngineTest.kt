package com.welmevio.welmevio_sdr

import kiwisdr.KiwiSdrStandIn
import kiwisdr.KiwiSignal
import java.util.Random
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TdoaEngineTest {

    /** Range travelled by radio in one sample at 12 kHz (km). */
    private val kmPerSample = 299792.458 / 12000

    /** Noise with a syllable-like loudness envelope (bursts of 80..330 ms), 12 kHz. */
    private fun speechLike(seconds: Int, seed: Long): FloatArray {
        val rnd = Random(seed)
        val out = FloatArray(12000 * seconds)
        var i = 0
        while (i < out.size) {
            val len = 960 + rnd.nextInt(3000)
            val level = if (rnd.nextInt(3) == 0) 0.05f else 0.3f + rnd.nextFloat()
            for (k in i until minOf(out.size, i + len)) out[k] = level * rnd.nextGaussian().toFloat()
            i += len
        }
        return out
    }

    /** The point [km] away from (lat, lon) on bearing [deg], on the engine's 6371 km sphere. */
    private fun destination(lat: Double, lon: Double, deg: Double, km: Double): Pair<Double, Double> {
        val d = km / 6371.0; val t = Math.toRadians(deg); val p1 = Math.toRadians(lat)
        val p2 = asin(sin(p1) * cos(d) + cos(p1) * sin(d) * cos(t))
        val l2 = Math.toRadians(lon) + atan2(sin(t) * sin(d) * cos(p1), cos(d) - sin(p1) * sin(p2))
        return Math.toDegrees(p2) to Math.toDegrees(l2)
    }

    private fun stream(i: Int, samples: FloatArray) =
        TdoaEngine.CapturedStream(i, TdoaEngine.BASE_RECEIVERS[i], samples, 0.0, false)

    @Test
    fun gccPhatFindsTheDelayOfTheSecondChannel() {
        val a = speechLike(3, 1)
        val b = FloatArray(a.size) { if (it >= 17) a[it - 17] else 0f }
        val (lag, quality) = measureLinkLag(stream(0, a), stream(1, b), 300)
        assertEquals(17.0, lag, 0.3)
        assertTrue("quality $quality", quality > 2.2)
    }

    @Test
    fun gridSolverFindsThePointThatFitsExactRangeDifferences() {
        val tx = 46.3 to 2.7
        val rx = TdoaEngine.BASE_RECEIVERS.filter { it.id in setOf("rx_a", "cornwall", "rx_r", "oe1", "rf_fryslan") }
        val constraints = rx.drop(1).map { b ->
            val dA = TdoaEngine.haversineKm(tx.first, tx.second, rx[0].lat, rx[0].lon)
            val dB = TdoaEngine.haversineKm(tx.first, tx.second, b.lat, b.lon)
            TdoaEngine.QuadConstraint(rx[0], b, dB - dA, 3.0)
        }
        val (lat, lon, rmsKm) = solveHyperbolicPosition(constraints, TdoaTargetRegion.ALL_EUROPE)
        assertTrue("off by ${TdoaEngine.haversineKm(lat, lon, tx.first, tx.second)} km",
            TdoaEngine.haversineKm(lat, lon, tx.first, tx.second) < 3.0)
        assertTrue("rms $rmsKm", rmsKm < 3.0)
    }

    /** Receivers on bearings around [tx], each a whole number of samples away, as stand-ins on 127.0.0.x. */
    private val tx = 47.0 to 4.0
    private val layout = listOf(10.0 to 22, 80.0 to 30, 150.0 to 26, 215.0 to 34, 285.0 to 24)

    private fun receiverAt(i: Int, port: Int): TdoaReceiver {
        val (lat, lon) = destination(tx.first, tx.second, layout[i].first, layout[i].second * kmPerSample)
        return TdoaReceiver("sim$i", "SIM $i", "🏳", i + 1, "127.0.0.${21 + i}", port, lat, lon)
    }

    /** Starts one stand-in per receiver, hearing [signals] (given its index), and runs [block] with the engine pointed at them. */
    private fun withStandIns(count: Int, signals: (Int) -> List<KiwiSignal>, block: (List<KiwiSdrStandIn>, List<TdoaReceiver>, CoroutineScope) -> Unit) {
        val standIns = (0 until count).map { KiwiSdrStandIn(gpsFixes = 30).start("127.0.0.${21 + it}", 0, signals(it)) }
        val receivers = standIns.mapIndexed { i, s -> receiverAt(i, s.port) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            TdoaEngine.allMergedReceivers = receivers
            TdoaEngine.selectedTargetRegion.value = TdoaTargetRegion.ALL_EUROPE
            TdoaEngine.autoCalibrateWithBeacon.value = false
            TdoaEngine.receiverClockBiasSec.clear()
            TdoaCalibrationManager.calMatrix.value = emptyMap()
            TdoaEngine.clearTrackedQsoHistory()
            block(standIns, receivers, scope)
        } finally {
            TdoaEngine.stopTdoaSession()
            scope.cancel()
            standIns.forEach { it.close() }
            TdoaEngine.allMergedReceivers = TdoaEngine.BASE_RECEIVERS
        }
    }

    /** Starts a session, waits for its first fix and stops it. */
    private fun locateOnce(scope: CoroutineScope): TdoaResult {
        TdoaEngine.startTdoaSession(scope, 7110.0, emptyList(), "")
        val deadline = System.currentTimeMillis() + 60_000
        while (TdoaEngine.currentResult.value == null && System.currentTimeMillis() < deadline) Thread.sleep(200)
        TdoaEngine.stopTdoaSession()
        assertFalse(TdoaEngine.isRunning.value)
        return checkNotNull(TdoaEngine.currentResult.value) { TdoaEngine.liveTerminalLogs.value.joinToString("\n") }
    }

    @Test
    fun locatePassFindsTheTransmitterBetweenStandInReceiversAndLeavesOutTheOfflineOne() {
        val audio = speechLike(8, 7)
        withStandIns(5, { i -> listOf(KiwiSignal.Wav(7110.0, -60.0, "usb", audio, delayMs = layout[i].second / 12.0)) }) { standIns, receivers, scope ->
            standIns[4].offline = true
            val result = locateOnce(scope)

            val errorKm = TdoaEngine.haversineKm(result.estimatedLat, result.estimatedLon, tx.first, tx.second)
            assertTrue("off by $errorKm km, radius ${result.confidenceRadiusKm}", errorKm <= result.confidenceRadiusKm)
            assertEquals(setOf("sim0", "sim1", "sim2", "sim3"), result.activeSensors.map { it.id }.toSet())
            // Pairs with the first sensor, each at the delay the geometry gives.
            val samplesOf = receivers.associate { it.name to layout[receivers.indexOf(it)].second }
            assertEquals(3, result.pairsData.size)
            for (p in result.pairsData) {
                val expectedUs = (samplesOf.getValue(p.rx2Name) - samplesOf.getValue(p.rx1Name)) / 12.0 * 1000
                assertEquals(expectedUs, p.delayMicroseconds, 45.0)
            }
            assertEquals(4, TdoaEngine.receiverStatuses.value.size)
            assertTrue(TdoaEngine.receiverStatuses.value.all { it.samplesCollected > 0 })
        }
    }

    @Test
    fun beaconCalibrationWritesBiasesThatThePassApplies() {
        // SIM 1 and SIM 3 hear everything 8 and 5 samples late, as receivers with slow clocks would.
        val lateSamples = intArrayOf(0, 8, 0, 5)
        val beacon = TdoaEngine.findBestBeaconForFrequency(7110.0)
        val target = speechLike(8, 7)
        val beaconAudio = speechLike(8, 11)
        withStandIns(4, { i ->
            val rx = receiverAt(i, 0)
            val beaconMs = TdoaEngine.haversineKm(beacon.lat, beacon.lon, rx.lat, rx.lon) / 299792.458 * 1000
            listOf(
                KiwiSignal.Wav(7110.0, -60.0, "usb", target, delayMs = (layout[i].second + lateSamples[i]) / 12.0),
                KiwiSignal.Wav(beacon.freqKhz, -60.0, "usb", beaconAudio, delayMs = beaconMs + lateSamples[i] / 12.0)
            )
        }) { _, receivers, scope ->
            TdoaEngine.autoCalibrateWithBeacon.value = true
            val result = locateOnce(scope)

            val bias = TdoaEngine.receiverClockBiasSec
            assertEquals(4, bias.size)
            assertEquals(8 / 12000.0, bias.getValue("sim1") - bias.getValue("sim0"), 60e-6)
            assertEquals(5 / 12000.0, bias.getValue("sim3") - bias.getValue("sim0"), 60e-6)
            // Every pair is measured without the lateness, so the fix is where the transmitter is.
            val errorKm = TdoaEngine.haversineKm(result.estimatedLat, result.estimatedLon, tx.first, tx.second)
            assertTrue("off by $errorKm km, radius ${result.confidenceRadiusKm}", errorKm <= result.confidenceRadiusKm)
            val samplesOf = receivers.associate { it.name to layout[receivers.indexOf(it)].second }
            assertEquals(3, result.pairsData.size)
            for (p in result.pairsData) {
                val expectedUs = (samplesOf.getValue(p.rx2Name) - samplesOf.getValue(p.rx1Name)) / 12.0 * 1000
                assertEquals(p.toString(), expectedUs, p.delayMicroseconds, 90.0)
            }
        }
    }
}
