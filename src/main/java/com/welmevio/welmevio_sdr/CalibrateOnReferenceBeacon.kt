package com.welmevio.welmevio_sdr

import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Calibrates TDOA receiver clock biases against a reference beacon at a known location.
 * Each receiver's bias is the cross-correlation lag measured against the first stream minus
 * the delay expected from the beacon and receiver positions.
 *
 * @param beacon The reference beacon used for calibration.
 * @param receiversToCalibrate Optional list of pre-scanned receivers to use. If null, triggers a fresh scan.
 * @return True if calibration completed, false if fewer than three receivers or streams were available.
 */
internal suspend fun TdoaEngine.calibrateOnReferenceBeacon(beacon: CalibrationBeacon, receiversToCalibrate: List<TdoaReceiver>?): Boolean {
    val wasRunning = isRunning.value
    isRunning.value = true
    try {
        val selectedForCalibration = receiversToCalibrate ?: run {
            logEvent("🗼 Scanning KiwiSDRs for calibration on ${beacon.flag} ${beacon.name} (${beacon.freqKhz} kHz)...")
            progressStatus.value = "Scanning sensors for calibration..."
            val candidates = discoverGpsLockedReceivers()
            selectRegionalGdopReceivers(candidates, targetSensorCount.value, selectedTargetRegion.value)
        }
        if (selectedForCalibration.size < 3) return false
        
        logEvent("🗼 Calibrating array on ${beacon.flag} ${beacon.name} (${beacon.freqKhz} kHz)...")
        progressStatus.value = "Calibrating on ${beacon.name}..."
        val streams = CaptureSynchronizedArray(4, selectedForCalibration, 0.0f, 1.0f, 1800, beacon.freqKhz).run()
        if (streams.size < 3) return false
        
        val ref0 = streams[0]
        val d0 = haversineKm(beacon.lat, beacon.lon, ref0.receiver.lat, ref0.receiver.lon)
        // Stale biases are dropped; the first stream anchors the rest at zero because every lag is
        // measured against it.
        receiverClockBiasSec.clear()
        receiverClockBiasSec[ref0.receiver.id] = 0.0
        
        for (i in 1 until streams.size) {
            val st = streams[i]
            val dI = haversineKm(beacon.lat, beacon.lon, st.receiver.lat, st.receiver.lon)
            // Speed of light in km/s
            val expectedDelaySec = (dI - d0) / TdoaEngine.SPEED_OF_LIGHT_KM_S
            val baseKm = haversineKm(ref0.receiver.lat, ref0.receiver.lon, st.receiver.lat, st.receiver.lon)
            // Search window in samples at 12 kHz: light-time across the baseline plus 140 samples
            // of slack, e.g. 600 km gives 24 + 140 = 164.
            val maxSearchLag = (baseKm / TdoaEngine.SPEED_OF_LIGHT_KM_S * 12000).roundToInt() + 140
            
            val (lag, confidence) = withContext(Dispatchers.Default) {
                computeFftGccPhat(ref0.samples, st.samples, maxSearchLag)
            }
            val measuredDelaySec = lag.toDouble() / 12000.0
            // Correlations with confidence below 2.0 leave the bias at zero; accepted biases are
            // clamped to ±12 ms, i.e. ±144 samples.
            val biasSec = if (confidence >= 2.0) (measuredDelaySec - expectedDelaySec).coerceIn(-0.012, 0.012) else 0.0
            receiverClockBiasSec[st.receiver.id] = biasSec
            logEvent("🔧 Bias ${st.receiver.name}: ${String.format(java.util.Locale.US, "%+.0f µs", biasSec * 1e6)}")
        }
        lastCalibratedBeaconName = "${beacon.flag} ${beacon.name}"
        lastCalibratedBeaconId = beacon.id
        calibratedBiasesCount.value = receiverClockBiasSec.size
        progressStatus.value = "Calibrated on ${beacon.name} (${receiverClockBiasSec.size} RX)"
        return true
    } finally {
        // Clears the flag only if this call set it, so a session that was already running stays
        // running.
        if (!wasRunning) isRunning.value = false
    }
}
