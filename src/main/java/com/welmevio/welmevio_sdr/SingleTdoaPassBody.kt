/*
 * Runs one localization pass: it finds receivers, may calibrate per-receiver clock biases on a
 * beacon, captures the target frequency on all receivers at once, and turns pairwise correlation
 * lags into weighted range-difference constraints for a hyperbolic solver. The solver's fix then
 * goes through cluster merging, which can replace it with the average of a transmitting cluster.
 * The code reads and writes shared TdoaEngine state (progress, status, stored biases, last beacon,
 * currentResult), so passes that follow reuse the calibration. Too few receivers or streams, or
 * any error other than cancellation, yields null.
 */
package com.welmevio.welmevio_sdr

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Progress runs from 0.02 to 1.0. When calibration runs it fills 0.05–0.35, and target capture
 * fills from there up to 0.82.
 */
internal suspend fun singleTdoaPassBody(
    passIndex: Int,
    maxReceiversToUse: Int,
    targetFreqKhz: Double,
    durationSeconds: Int,
    groqApiKey: String,
    activeCallsigns: List<String>
): TdoaResult? {
    return try {
        val targetRegion = TdoaEngine.selectedTargetRegion.value

        // 1. Discover
        TdoaEngine.samplingProgress.value = 0.02f
        TdoaEngine.progressStatus.value = "Pass #$passIndex: Scanning KiwiSDRs..."
        val allDiscovered = discoverGpsLockedReceivers()
        if (allDiscovered.size < 3) {
            TdoaEngine.logEvent("❌ Pass #$passIndex: Need at least 3 online KiwiSDRs (${allDiscovered.size} found).")
            return null
        }
        val receivers = TdoaEngine.selectRegionalGdopReceivers(allDiscovered, maxReceiversToUse, targetRegion)

        // 2. Calibrate baselines using smart beacon frequency match
        val selectedBeacon = TdoaEngine.findBestBeaconForFrequency(targetFreqKhz)
        TdoaEngine.selectedBeacon.value = selectedBeacon
        var calProgressBase = 0.05f
        // Calibration runs only when auto-calibration is on and either fewer than three biases are
        // stored or the best beacon differs from the last calibrated one. Otherwise the stored
        // biases are reused and capture starts at 0.05.
        if (TdoaEngine.autoCalibrateWithBeacon.value && (TdoaEngine.receiverClockBiasSec.size < 3 || TdoaEngine.lastCalibratedBeaconId != selectedBeacon.id)) {
            TdoaEngine.logEvent("🗼 Calibrating on ${selectedBeacon.flag} ${selectedBeacon.name} (${selectedBeacon.freqKhz} kHz)...")
            TdoaEngine.progressStatus.value = "Pass #$passIndex: Calibrating on ${selectedBeacon.name}..."
            // The first argument is 4 here, in the position where the target capture passes
            // durationSeconds.
            val calStreams = CaptureSynchronizedArray(4, receivers, 0.05f, 0.30f, 1750L, selectedBeacon.freqKhz).run()
            if (calStreams.size >= 3) {
                val refStream = calStreams[0]
                val refDist = TdoaEngine.haversineKm(selectedBeacon.lat, selectedBeacon.lon, refStream.receiver.lat, refStream.receiver.lon)
                // Old biases are cleared only when at least three calibration streams arrived. The
                // first stream is pinned to zero, so every stored bias is relative to that
                // receiver's clock.
                TdoaEngine.receiverClockBiasSec.clear()
                TdoaEngine.receiverClockBiasSec[refStream.receiver.id] = 0.0
                for (i in 1 until calStreams.size) {
                    val st = calStreams[i]
                    val nodeDist = TdoaEngine.haversineKm(selectedBeacon.lat, selectedBeacon.lon, st.receiver.lat, st.receiver.lon)
                    // Positive when this node is farther from the beacon than the reference. For
                    // example, 300 km farther gives about 1 ms, or roughly 12 samples at 12000 per
                    // second.
                    val expectedLagSec = (nodeDist - refDist) / TdoaEngine.SPEED_OF_LIGHT_KM_S
                    val baseDist = TdoaEngine.haversineKm(refStream.receiver.lat, refStream.receiver.lon, st.receiver.lat, st.receiver.lon)
                    // The search window is the baseline's light travel time in samples plus 120
                    // samples (10 ms). For example, a 600 km baseline gives 24 + 120 = 144.
                    val maxLagSamp = ((baseDist / TdoaEngine.SPEED_OF_LIGHT_KM_S) * 12000).roundToInt() + 120
                    val (measLagSamp, calPeakRatio) = withContext(Dispatchers.Default) { measureCalibrationLag(refStream, st, maxLagSamp) }
                    // Weak correlation peaks are treated as no measurable bias
                    val clockBiasSec = if (calPeakRatio >= 2.0) (measLagSamp / 12000.0 - expectedLagSec).coerceIn(-0.012, 0.012) else 0.0
                    // This is the measured lag minus the geometric lag, clamped to ±12 ms. For
                    // example, 60 samples (5 ms) measured against 1 ms expected stores 4 ms.
                    TdoaEngine.receiverClockBiasSec[st.receiver.id] = clockBiasSec
                }
                TdoaEngine.lastCalibratedBeaconName = "${selectedBeacon.flag} ${selectedBeacon.name}"
                TdoaEngine.lastCalibratedBeaconId = selectedBeacon.id
                TdoaEngine.calibratedBiasesCount.value = TdoaEngine.receiverClockBiasSec.size
                TdoaEngine.logEvent("✅ Calibrated ${TdoaEngine.receiverClockBiasSec.size} sensors on ${selectedBeacon.name}!")
            }
            // This is set to 0.36 even when fewer than three calibration streams came back and no
            // biases changed.
            calProgressBase = 0.36f
        }

        // 3. Capture target signal
        val tgtStr = String.format(Locale.US, "%.2f kHz", targetFreqKhz)
        TdoaEngine.progressStatus.value = "Pass #$passIndex: Capturing target $tgtStr..."
        val rawCapturedChannels = CaptureSynchronizedArray(durationSeconds, receivers, calProgressBase, 0.82f - calProgressBase, 2200L, targetFreqKhz).run()
        if (rawCapturedChannels.size < 3) {
            TdoaEngine.logEvent("⚠️ Pass #$passIndex: Insufficient streams (${rawCapturedChannels.size}/3).")
            return null
        }

        TdoaEngine.samplingProgress.value = 0.85f
        // Only validChannels feed the pair loop, sensor list and channel count below. The raw
        // streams are used only for this verification step.
        val (validChannels, dynThresholdDbm, whisperRanges, detectedCallsign) = TdoaEngine.verifyStreamsWithGroqAndEnvelope(rawCapturedChannels, groqApiKey)

        // 4. Resolve multistation TDOA solver intersections
        TdoaEngine.progressStatus.value = "Pass #$passIndex: Solving hyperbolic position..."
        TdoaEngine.samplingProgress.value = 0.92f

        val firstPairStats = ArrayList<PairDelayInfo>()
        val constraints = ArrayList<TdoaEngine.QuadConstraint>()
        val numChannels = validChannels.size

        for (i in 0 until numChannels) {
            for (j in i + 1 until numChannels) {
                val chA = validChannels[i]
                val chB = validChannels[j]

                val dKmPair = TdoaEngine.haversineKm(chA.receiver.lat, chA.receiver.lon, chB.receiver.lat, chB.receiver.lon)
                // Pairs closer than 30 km add no constraint and no pair statistics.
                if (dKmPair < 30.0) continue

                // The window allows only 8 samples beyond the geometric limit, because clock bias
                // is removed after the lag is measured.
                val maxSearchLagSamp = ((dKmPair / TdoaEngine.SPEED_OF_LIGHT_KM_S) * 12000).roundToInt() + 8
                val (rawLagSamp, peakRatio) = withContext(Dispatchers.Default) { measureLinkLag(chA, chB, maxSearchLagSamp) }

                val diffBiasSec = TdoaCalibrationManager.getDifferentialBiasSec(chA.receiver.id, chB.receiver.id)
                val relBiasB = TdoaEngine.receiverClockBiasSec[chB.receiver.id] ?: 0.0
                val relBiasA = TdoaEngine.receiverClockBiasSec[chA.receiver.id] ?: 0.0
                // B's clock bias relative to A's, from the live calibration and the saved matrix.
                // This is clamped tighter than calibration (±5 ms).
                val effectiveBiasSec = (relBiasB - relBiasA + diffBiasSec).coerceIn(-0.005, 0.005)
                // For example, a raw lag of 24 samples (2 ms) with a 0.5 ms effective bias gives
                // 1.5 ms, or about 450 km of range difference before clamping.
                val correctedDelaySec = rawLagSamp / 12000.0 - effectiveBiasSec
                // The range difference is clamped to 96% of the baseline, which keeps it strictly
                // smaller than the receiver separation so the pair still defines a hyperbola.
                val rDeltaKm = (correctedDelaySec * TdoaEngine.SPEED_OF_LIGHT_KM_S).coerceIn(-dKmPair * 0.96, dKmPair * 0.96)

                // A peak ratio of 5 gives weight 3.8 and 2.2 gives 1.0. Ratios above 13.2 are
                // capped at 12, and any ratio below 2.2 drops to a flat 0.25.
                val weight = if (peakRatio >= 2.2) (peakRatio - 1.2).coerceIn(0.5, 12.0) else 0.25
                constraints.add(TdoaEngine.QuadConstraint(chA.receiver, chB.receiver, rDeltaKm, weight))

                // Only pairs that include the first valid channel are reported, with the delay
                // converted to microseconds.
                if (i == 0) {
                    firstPairStats.add(PairDelayInfo(chA.receiver.name, chB.receiver.name, correctedDelaySec * 1_000_000.0, rDeltaKm, peakRatio))
                }
            }
        }

        val (estLat, estLon, uncertaintyKm) = withContext(Dispatchers.Default) { solveHyperbolicPosition(constraints, targetRegion) }
        // Shrink the solver's radius with the number of channels, kept within 10..260 km.
        val computedRadius = (max(10.0, uncertaintyKm * 0.95 / sqrt(numChannels.toDouble()))).coerceAtMost(260.0)

        // If some merged cluster is transmitting now, its average position, radius and place name
        // replace the solver's fix. Otherwise reverse geocoding names the raw estimate.
        val updatedClusters = TdoaEngine.mergeMeasurementIntoQsoClusters(estLat, estLon, computedRadius, detectedCallsign, whisperRanges)
        val activeFocusCluster = updatedClusters.firstOrNull { it.isTransmittingNow }
        val finalLat = activeFocusCluster?.avgLat ?: estLat
        val finalLon = activeFocusCluster?.avgLon ?: estLon
        val finalRadiusKm = activeFocusCluster?.confidenceRadiusKm ?: computedRadius
        val finalLocationName = activeFocusCluster?.nearestLocation ?: TdoaEngine.reverseGeocodeCoords(finalLat, finalLon)

        val activeStationsWithLocs = ArrayList<StationQsoLocation>()
        // A callsign is listed only if it cleans to a non-empty string and its cached locator
        // converts to coordinates.
        for (call in activeCallsigns) {
            val cleanCall = StationLookupManager.extractCleanCallsign(call)
            if (cleanCall.isEmpty()) continue
            val flag = CallsignResolver.resolveFlag(cleanCall)
            val country = CallsignResolver.resolveCountry(cleanCall)
            val locator = StationLookupManager.getCachedLocator(cleanCall)
            val coords = TdoaEngine.gridToLatLonInternal(locator)
            if (coords != null) {
                activeStationsWithLocs.add(StationQsoLocation(cleanCall, flag, country, coords.first, coords.second, locator, "QTH Locator"))
            }
        }

        val result = TdoaResult(
            estimatedLat = finalLat, estimatedLon = finalLon, confidenceRadiusKm = finalRadiusKm,
            nearestLocation = finalLocationName, activeSensors = validChannels.map { it.receiver },
            pairsData = firstPairStats, qsoStations = activeStationsWithLocs,
            trackedQsoNodes = updatedClusters,
            passNumber = passIndex, calibratedBeaconName = TdoaEngine.lastCalibratedBeaconName,
            verifiedAudioSummary = dynThresholdDbm
        )

        TdoaEngine.samplingProgress.value = 1.0f
        // The result is published to shared state as well as returned, so observers see it even if
        // the caller ignores the return value.
        TdoaEngine.currentResult.value = result
        TdoaEngine.progressStatus.value = "Pass #$passIndex: $finalLocationName (±${finalRadiusKm.toInt()}km)"
        result

    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than turned into null, so the pass stops when its
        // coroutine is cancelled.
        throw e
    } catch (e: Throwable) {
        // Every other failure, from discovery through geocoding, is logged with its message, and
        // the pass counts as producing no result.
        TdoaEngine.logEvent("💥 Error on Pass #$passIndex: ${e.message}")
        null
    }
}
