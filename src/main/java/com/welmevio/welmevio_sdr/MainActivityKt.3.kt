package com.welmevio.welmevio_sdr

import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

// Event handlers and small state readers and writers used by the KenwoodTs950SdxScreen screen:
// dial and grid stepping, mode and bandwidth changes, squelch display and callsign updates.
// stepByGrid, setFrequency and stepFrequency are declared elsewhere in MainActivityKt.
private fun onDialStep(
    client: KiwiClient,
    currentFreq: Double,
    activeSpotCall: MutableState<String>,
    activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState, bwOptions: List<Pair<Int, String>>,
    isOnline: Boolean, mode: MutableState<String>,
    bwIdx: MutableIntState, currentWorkspace: MutableState<WelmevioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>,
    cwIsMulti: State<Boolean>, touchPreviewFreqKhz: MutableState<Double?>,
    delta: Double
) {
    // Tuning away clears the active spot's callsign.
    activeSpotCall.value = ""
    
    // Manual tuning stops smart hopping.
    client.voiceSkimmer.isSmartHopping().value = false
    stepFrequency(activeVfo, freqA, freqB, bwOptions, isOnline, client, mode, bwIdx, currentWorkspace, autoBandPlanEnabled, delta)
    // Uses the frequency passed in, which was read before the step. In single-signal CW the
    // preview sits 0.8 kHz above it, for example 7030.0 gives 7030.8; every other case uses it
    // unchanged.
    touchPreviewFreqKhz.value = if (mode.value == "CW" && !cwIsMulti.value) currentFreq + 0.8 else currentFreq
}

private fun onBandModeSelected(
    client: KiwiClient,
    bwOptions: List<Pair<Int, String>>,
    servers: SnapshotStateList<ServerCredential>,
    mode: MutableState<String>, bwIdx: MutableIntState, isOnline: Boolean,
    activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    currentWorkspace: MutableState<WelmevioWorkspace>, autoBandPlanEnabled: MutableState<Boolean>,
    targetMode: String, targetFreq: Double
) {
    // Bandwidth follows the digital mode that is currently active, not targetMode.
    val activeDigi = client.digiHub.activeMode.value
    mode.value = targetMode
    
    val targetBw = activeDigi.defaultBwHz
    // An exact bandwidth match wins. Otherwise the nearest width is used, and ties go to the
    // earlier entry. An empty list leaves bwIdx unchanged.
    val matchIdx = bwOptions.indexOfFirst { it.first == targetBw }
    if (matchIdx != -1) bwIdx.intValue = matchIdx
    else {
        val closest = bwOptions.minByOrNull { kotlin.math.abs(it.first - targetBw) }
        if (closest != null) bwIdx.intValue = bwOptions.indexOf(closest)
    }
    
    setFrequency(bwOptions, isOnline, client, activeVfo, freqA, freqB, mode, bwIdx, currentWorkspace, autoBandPlanEnabled, targetFreq, false)
    
    // The background hub is retuned to the same frequency only for WEFAX and NAVTEX.
    when (activeDigi) {
        DigiModeId.WEFAX -> BackgroundSdrHub.tuneWefaxFrequency(targetFreq, servers)
        DigiModeId.NAVTEX -> BackgroundSdrHub.tuneNavtexFrequency(targetFreq, servers)
        else -> {}
    }
}

private fun stepGridDown(
    client: KiwiClient,
    currentStepHz: Int, activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean, mode: MutableState<String>,
    bwIdx: MutableIntState, currentWorkspace: MutableState<WelmevioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>
) {
    client.voiceSkimmer.isSmartHopping().value = false
    stepByGrid(activeVfo, freqA, freqB, bwOptions, isOnline, client, mode, bwIdx, currentWorkspace, autoBandPlanEnabled, currentStepHz, -1)
}

private fun stepGridUp(
    client: KiwiClient,
    currentStepHz: Int, activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean, mode: MutableState<String>,
    bwIdx: MutableIntState, currentWorkspace: MutableState<WelmevioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>
) {
    client.voiceSkimmer.isSmartHopping().value = false
    stepByGrid(activeVfo, freqA, freqB, bwOptions, isOnline, client, mode, bwIdx, currentWorkspace, autoBandPlanEnabled, currentStepHz, 1)
}

private fun onVfoDialRotate(
    client: KiwiClient,
    currentStepHz: Int, vfoDialAngle: MutableFloatState, vfoAccumAngle: MutableFloatState,
    activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean, mode: MutableState<String>,
    bwIdx: MutableIntState, currentWorkspace: MutableState<WelmevioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>, deltaDeg: Float
) {
    client.voiceSkimmer.isSmartHopping().value = false
    // Kotlin's % keeps the sign of the dividend, so the displayed angle stays between -360 and
    // 360.
    vfoDialAngle.floatValue = (vfoDialAngle.floatValue + deltaDeg) % 360f

    // The accumulator is not wrapped like the dial angle, so rotation left over from earlier calls
    // carries forward. For example, 30 degrees gives two steps up and keeps 6.
    vfoAccumAngle.floatValue = vfoAccumAngle.floatValue + deltaDeg

    // One grid step per 12 degrees of accumulated rotation
    val notch = 12f

    // At most one of these two loops runs per call. Each pass uses up one 12-degree notch, so a
    // large fling produces several steps.
    while (vfoAccumAngle.floatValue >= notch) {
        stepByGrid(activeVfo, freqA, freqB, bwOptions, isOnline, client, mode, bwIdx, currentWorkspace, autoBandPlanEnabled, currentStepHz, 1)
        vfoAccumAngle.floatValue = vfoAccumAngle.floatValue - notch
    }

    while (vfoAccumAngle.floatValue <= -notch) {
        stepByGrid(activeVfo, freqA, freqB, bwOptions, isOnline, client, mode, bwIdx, currentWorkspace, autoBandPlanEnabled, currentStepHz, -1)
        vfoAccumAngle.floatValue = vfoAccumAngle.floatValue + notch
    }
}

private fun onQuickModeSelected(
    bwOptions: List<Pair<Int, String>>,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    isOnline: Boolean,
    client: KiwiClient,
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState,
    currentWorkspace: MutableState<WelmevioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>,
    targetFreq: Double, targetMode: String
) {
    mode.value = targetMode
    // A missing width makes indexOfFirst return -1, which is coerced to the first entry. Modes not
    // listed keep the current bandwidth.
    when (targetMode) {
        "CW" -> bwIdx.intValue = bwOptions.indexOfFirst { it.first == 300 }.coerceAtLeast(0)
        "LSB", "USB" -> bwIdx.intValue = bwOptions.indexOfFirst { it.first == 2700 }.coerceAtLeast(0)
        "AM", "FM" -> bwIdx.intValue = bwOptions.indexOfFirst { it.first == 10000 }.coerceAtLeast(0)
    }
    // Mode and bwIdx are set first so that setFrequency receives the new values.
    setFrequency(bwOptions, isOnline, client, activeVfo, freqA, freqB, mode, bwIdx, currentWorkspace, autoBandPlanEnabled, targetFreq, false)
}

private fun onBandwidthSelected(
    isOnline: Boolean,
    client: KiwiClient,
    currentFreq: Double,
    bwOptions: List<Pair<Int, String>>,
    bwIdx: MutableIntState,
    mode: MutableState<String>,
    newIdx: Int
) {
    bwIdx.intValue = newIdx
    // newIdx must be a valid index into bwOptions when online.
    if (isOnline) client.tune(currentFreq, mode.value, bwOptions[bwIdx.intValue].first)
}

private fun onDigiModeSelected(
    client: KiwiClient,
    bwOptions: List<Pair<Int, String>>,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    isOnline: Boolean,
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState,
    currentWorkspace: MutableState<WelmevioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>,
    newMode: DigiModeId
) {
    // Selecting a digital mode turns off voice-skimmer listening and the other decoder.
    client.digiHub.activeMode.value = newMode
    client.voiceSkimmer.setListeningState(false)
    client.digitalDecoder.activeMode.value = DecoderMode.OFF
    
    mode.value = newMode.defaultMode
    val targetBw = newMode.defaultBwHz
    val matchIdx = bwOptions.indexOfFirst { it.first == targetBw }
    // Without an exact match index 9 is used, so bwOptions needs at least ten entries.
    bwIdx.intValue = if (matchIdx != -1) matchIdx else 9
    client.setLowCut(50)
    
    // WEFAX and NAVTEX resume at the hub's current dial frequency instead of the mode default.
    val targetFreq = when (newMode) {
        DigiModeId.WEFAX -> BackgroundSdrHub.wefaxDialKhz.value
        DigiModeId.NAVTEX -> BackgroundSdrHub.navtexDialKhz.value
        else -> newMode.defaultFreqKhz
    }
    
    setFrequency(bwOptions, isOnline, client, activeVfo, freqA, freqB, mode, bwIdx, currentWorkspace, autoBandPlanEnabled, targetFreq, false)
}

private fun onCallsignChanged(
    prefs: SharedPreferences,
    client: KiwiClient,
    operatorCallsign: MutableState<String>,
    newCall: String
) {
    ServerStorage.saveCallsign(prefs, newCall)
    // The state holds the stored callsign as read back, not the raw input.
    operatorCallsign.value = ServerStorage.loadCallsign(prefs)
    client.mqttCommunity.setUserCallsign(operatorCallsign.value)
}

private fun readServerStatusDetail(serverStatusDetail: State<String>): String = serverStatusDetail.value

private fun isServerAlert(isServerAlert: State<Boolean>): Boolean = isServerAlert.value

private fun readIsMuted(isMuted: State<Boolean>): Boolean = isMuted.value

private fun readSqlDbm(sqlDbm: State<Float>): Float = sqlDbm.value

private fun readIsSqlOpen(isSqlOpen: State<Boolean>): Boolean = isSqlOpen.value

private fun readLiveSmeter(liveSmeter: State<Float>): Float = liveSmeter.value

private fun readShowSqlBar(showSqlBar: MutableState<Boolean>): Boolean = showSqlBar.value

private fun setShowSqlBar(showSqlBar: MutableState<Boolean>, value: Boolean) {
    showSqlBar.value = value
}

private fun applyAutoSql(client: KiwiClient, prefs: SharedPreferences, liveSmeter: State<Float>) {
    // Threshold is 4 dB above the live S-meter, clamped to -120..-45. For example, -100 gives -96
    // and -30 gives -45.
    val autoVal = (readLiveSmeter(liveSmeter) + 4f).coerceIn(-120f, -45f)
    client.setSqlThreshold(autoVal)
    ServerStorage.saveDisplaySettings(prefs, client)
}

private fun currentDigiMode(currentDigi: State<DigiModeId>): DigiModeId = currentDigi.value
