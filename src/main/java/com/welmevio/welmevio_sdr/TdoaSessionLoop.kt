/*
 * Runs repeated TDoA localization passes of six seconds each on the engine and keeps looping while
 * continuous QSO tracking is on and the coroutine is active. isRunning stays true for the whole
 * loop and is cleared in finally, including on cancellation or error.
 */
package com.welmevio.welmevio_sdr

import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun TdoaEngine.launchLoop(
    targetFreqKhz: Double,
    activeCallsigns: List<String>,
    groqApiKey: String
) {
    isRunning.value = true
    // Numbering resumes from the stored count, so a restarted loop does not reuse pass numbers.
    var pass = currentPassCount.value
    try {
        do {
            pass++
            currentPassCount.value = pass
            logEvent("━━━ 🔄 TDoA PASS #$pass (${"%.2f kHz".format(Locale.US, targetFreqKhz)}) ━━━")
            
            // Runs one localization pass
            singleTdoaPassBody(
                passIndex = pass,
                targetFreqKhz = targetFreqKhz,
                durationSeconds = 6,
                activeCallsigns = activeCallsigns,
                maxReceiversToUse = targetSensorCount.value,
                groqApiKey = groqApiKey
            )
            
            if (continuousQsoTracking.value && currentCoroutineContext().isActive) {
                progressStatus.value = "Pass #$pass done (${trackedStations.value.size} QSO stations) • Next scan in 2s..."
                // If the coroutine is cancelled during this pause, delay throws and the loop exits
                // through finally.
                delay(2000L)
            }
        } while (continuousQsoTracking.value && currentCoroutineContext().isActive)
    } finally {
        isRunning.value = false
    }
}
