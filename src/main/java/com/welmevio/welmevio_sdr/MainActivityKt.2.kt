package com.welmevio.welmevio_sdr

import android.content.pm.PackageManager
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

private fun stepByGrid(
    stepHz: Int,
    direction: Int,
    activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    mode: MutableState<String>, bwIdx: MutableIntState, bwOptions: List<Pair<Int, String>>,
    currentWorkspace: MutableState<RadioWorkspace>, isOnline: Boolean,
    client: KiwiClient, autoBandPlanEnabled: MutableState<Boolean>
) {
    val currFreqKhz = if (activeVfo.intValue == 0) freqA.doubleValue else freqB.doubleValue
    // Round, not truncate, so 7074.3 kHz becomes 7074300 Hz even if the product comes out as
    // 7074299.999.
    val currFreqHz = Math.round(currFreqKhz * 1000.0)
    
    // Non-negative remainder, also for frequencies below zero
    val remainder = ((currFreqHz % stepHz) + stepHz) % stepHz

    // Snap onto the step grid first; an already aligned frequency moves a whole step
    val newFreqHz = if (remainder != 0L) {
        // With 7074300 Hz and a 1000 Hz step, the remainder is 300, so down gives 7074000 and up
        // gives 7075000.
        var aligned = currFreqHz - remainder
        if (direction > 0) aligned += stepHz
        aligned
    } else {
        // An aligned 7074000 Hz with a 1000 Hz step goes to 7075000 or 7073000.
        currFreqHz + (stepHz * direction)
    }
    val newFreqKhz = newFreqHz / 1000.0

    setFrequency(newFreqKhz, client = client, currentWorkspace = currentWorkspace, mode = mode, bwIdx = bwIdx,
        bwOptions = bwOptions, isOnline = isOnline, autoBandPlanEnabled = autoBandPlanEnabled,
        activeVfo = activeVfo, freqA = freqA, freqB = freqB)
}

private fun stepFrequency(
    stepKhz: Double,
    activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    mode: MutableState<String>, bwIdx: MutableIntState, bwOptions: List<Pair<Int, String>>,
    currentWorkspace: MutableState<RadioWorkspace>, isOnline: Boolean,
    client: KiwiClient, autoBandPlanEnabled: MutableState<Boolean>
) {
    // Round to whole hertz with a 10 Hz floor, so a zero or tiny step never divides by zero in the
    // grid math; 0.005 kHz becomes 10 Hz.
    val stepHz = Math.round(kotlin.math.abs(stepKhz) * 1000.0).toInt().coerceAtLeast(10)
    // Zero and positive steps both count as upward.
    val direction = if (stepKhz >= 0.0) 1 else -1
    stepByGrid(stepHz, direction, activeVfo, freqA, freqB, mode, bwIdx, bwOptions,
        currentWorkspace, isOnline, client, autoBandPlanEnabled)
}

private fun tuneToSpot(
    spot: DxSpot, client: KiwiClient, prefs: android.content.SharedPreferences,
    activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    mode: MutableState<String>, currentWorkspace: MutableState<RadioWorkspace>, bwIdx: MutableIntState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean,
    autoBandPlanEnabled: MutableState<Boolean>, activeSpotCall: MutableState<String>,
    isAutoScanning: MutableState<Boolean>, touchPreviewFreqKhz: MutableState<Double?>
) {
    // Picking a spot ends auto scan, smart hopping and any touch preview before retuning.
    activeSpotCall.value = spot.dxCall
    isAutoScanning.value = false
    touchPreviewFreqKhz.value = null
    client.voiceSkimmer.isSmartHopping.value = false
    
    val infoUpper = spot.info.uppercase()
    val detectedSeg = HfBandPlan.findSegment(spot.freqKhz)
    
    // Branch order decides ties: CW wins over everything, and FT8/FT4/RTTY/PSK in the info map to
    // USB before the AM and FM checks run. Only if nothing matches does the band plan segment's
    // mode apply.
    val targetMode = when {
        spot.mode.equals("CW", ignoreCase = true) || infoUpper.contains("CW") -> "CW"
        infoUpper.contains("FT8") || infoUpper.contains("FT4") -> "USB"
        infoUpper.contains("RTTY") || infoUpper.contains("PSK") -> "USB"
        spot.mode.equals("AM", ignoreCase = true) || infoUpper.contains("AM") -> "AM"
        spot.mode.equals("FM", ignoreCase = true) || infoUpper.contains("FM") -> "FM"
        spot.mode.equals("LSB", ignoreCase = true) -> "LSB"
        spot.mode.equals("USB", ignoreCase = true) -> "USB"
        else -> detectedSeg.mode
    }
    mode.value = targetMode
    
    when (targetMode) {
        "CW" -> {
            client.cwSkimmer.isMultiMode.value = false
            client.digitalDecoder.activeMode.value = DecoderMode.OFF
            client.voiceSkimmer.setListeningState(false)
            currentWorkspace.value = RadioWorkspace.CW_PRO
            
            // If no 300 Hz option exists, the current bandwidth index stays as it is.
            val cwBwIdx = bwOptions.indexOfFirst { it.first == 300 }
            if (cwBwIdx != -1) bwIdx.intValue = cwBwIdx
            client.setCwFilterWidth(300)
            // This 800 Hz matches the pitch offset subtracted from the VFO below.
            client.cwSkimmer.tunedStationHz.value = 800
            client.setZoom(11)

            // Offset the VFO by the 800 Hz CW pitch
            val targetVfoFreq = spot.freqKhz - 0.8
            // A spot at 14025.0 kHz puts the VFO at 14024.2 kHz.
            setFrequency(targetVfoFreq, false, client, currentWorkspace, mode, bwIdx, bwOptions, isOnline, autoBandPlanEnabled, activeVfo, freqA, freqB)
        }
        "LSB", "USB" -> {
            val ssbIdx = bwOptions.indexOfFirst { it.first == 2700 }
            // If no 2700 Hz option exists, this falls back to the first bandwidth option.
            bwIdx.intValue = ssbIdx.coerceAtLeast(0)
            currentWorkspace.value = RadioWorkspace.SSB_RADIO
            
            // FT8/FT4 overrides the SSB workspace and bandwidth chosen just above.
            if (infoUpper.contains("FT8") || infoUpper.contains("FT4")) {
                currentWorkspace.value = RadioWorkspace.FT_DIGI
                val ftIdx = bwOptions.indexOfFirst { it.first == 3000 }
                bwIdx.intValue = ftIdx.coerceAtLeast(0)
                client.digitalDecoder.activeMode.value = if (infoUpper.contains("FT4")) DecoderMode.FT4 else DecoderMode.FT8
                client.setZoom(11)
            }
            
            setFrequency(spot.freqKhz, false, client, currentWorkspace, mode, bwIdx, bwOptions, isOnline, autoBandPlanEnabled, activeVfo, freqA, freqB)
        }
        "AM", "FM" -> {
            // AM and FM share the 10 kHz bandwidth, or the first option if it is absent.
            val amIdx = bwOptions.indexOfFirst { it.first == 10000 }
            bwIdx.intValue = amIdx.coerceAtLeast(0)
            setFrequency(spot.freqKhz, false, client, currentWorkspace, mode, bwIdx, bwOptions, isOnline, autoBandPlanEnabled, activeVfo, freqA, freqB)
        }
        else -> {
            setFrequency(spot.freqKhz, false, client, currentWorkspace, mode, bwIdx, bwOptions, isOnline, autoBandPlanEnabled, activeVfo, freqA, freqB)
        }
    }
    
    // Save only after mode, bandwidth and frequency have all been changed.
    ServerStorage.saveDisplaySettings(prefs, client)
    // The passband refresh goes to the server, so it is skipped while offline.
    if (isOnline) client.refreshCwPassband()
}

private fun toggleVoiceSkimmerWithPermission(
    client: KiwiClient,
    context: android.content.Context,
    audioPermLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    voiceSkimEnabled: State<Boolean>
) {
    val enabled = voiceSkimEnabled.value
    // Turning off needs no permission. Turning on checks RECORD_AUDIO first.
    if (enabled) {
        client.voiceSkimmer.setListeningState(false)
    } else {
        val hasPerm =
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (hasPerm) {
            client.voiceSkimmer.setListeningState(true)
        } else {
            // Listening is not started here; it depends on the permission result handled by the
            // launcher.
            audioPermLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
    }
}

private fun togglePowerConnection(
    isOnline: Boolean,
    client: KiwiClient,
    onPromptBatteryOptimization: () -> Unit,
    connState: State<ConnectionState>,
    context: android.content.Context,
    currentServer: MutableState<SdrServer?>,
    bwOptions: List<Pair<Int, String>>,
    currentFreq: Double,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState
) {
    // Connect only when offline and not already connecting. Pressing during CONNECTING or while
    // online disconnects.
    if (!isOnline && connState.value != ConnectionState.CONNECTING) {
        // The battery optimisation prompt does not block the connection attempt that follows.
        if (!isBatteryOptimizationIgnored(context)) {
            onPromptBatteryOptimization()
        }
        selectServerWithAutoBandCheck(
            client = client,
            server = currentServer.value,
            bwOptions = bwOptions,
            currentFreq = currentFreq,
            mode = mode,
            bwIdx = bwIdx,
            activeVfo = activeVfo,
            freqA = freqA,
            freqB = freqB,
            currentServer = currentServer
        )
    } else {
        client.disconnect()
    }
}

private fun applySsbPreset(
    mode: MutableState<String>, currentFreq: Double, client: KiwiClient,
    currentWorkspace: MutableState<RadioWorkspace>, bwIdx: MutableIntState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean, activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState, autoBandPlanEnabled: MutableState<Boolean>
) {
    currentWorkspace.value = RadioWorkspace.SSB_RADIO
    client.digitalDecoder.activeMode.value = DecoderMode.OFF
    // The pair gives the band frequency for this mode first and the sideband or mode string
    // second.
    val targetBandInfo = client.getBandFrequencyForMode(currentFreq, "SSB")
    mode.value = targetBandInfo.second
    val ssbIdx = bwOptions.indexOfFirst { it.first == 2700 }
    bwIdx.intValue = ssbIdx.coerceAtLeast(8)
    setFrequency(targetBandInfo.first, false, client, currentWorkspace, mode, bwIdx, bwOptions, isOnline, autoBandPlanEnabled, activeVfo, freqA, freqB)
}

private fun applyCwPreset(
    mode: MutableState<String>, currentFreq: Double, client: KiwiClient,
    currentWorkspace: MutableState<RadioWorkspace>, bwIdx: MutableIntState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean, activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState, autoBandPlanEnabled: MutableState<Boolean>
) {
    // The workspace changes before tuning so setFrequency sees CW_PRO.
    currentWorkspace.value = RadioWorkspace.CW_PRO
    client.voiceSkimmer.setListeningState(false)
    client.digitalDecoder.activeMode.value = DecoderMode.OFF
    val targetBandInfo = client.getBandFrequencyForMode(currentFreq, "CW")
    mode.value = targetBandInfo.second
    val cwIdx = bwOptions.indexOfFirst { it.first == 300 }
    bwIdx.intValue = cwIdx.coerceAtLeast(0)
    client.setCwFilterWidth(300)
    client.refreshCwPassband()
    setFrequency(targetBandInfo.first, false, client, currentWorkspace, mode, bwIdx, bwOptions, isOnline, autoBandPlanEnabled, activeVfo, freqA, freqB)
}

private fun applyFt8Preset(
    mode: MutableState<String>, currentFreq: Double, client: KiwiClient,
    currentWorkspace: MutableState<RadioWorkspace>, bwIdx: MutableIntState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean, activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState, autoBandPlanEnabled: MutableState<Boolean>
) {
    currentWorkspace.value = RadioWorkspace.FT_DIGI
    client.voiceSkimmer.setListeningState(false)
    // Old decodes are cleared before FT8 decoding restarts on the new frequency.
    client.digitalDecoder.clearAll()
    client.digitalDecoder.activeMode.value = DecoderMode.FT8
    val targetBandInfo = client.getBandFrequencyForMode(currentFreq, "FT8")
    mode.value = targetBandInfo.second
    val ftIdx = bwOptions.indexOfFirst { it.first == 3000 }
    bwIdx.intValue = ftIdx.coerceAtLeast(9)
    client.setZoom(11)
    setFrequency(targetBandInfo.first, false, client, currentWorkspace, mode, bwIdx, bwOptions, isOnline, autoBandPlanEnabled, activeVfo, freqA, freqB)
}

private fun applyDigiSuiteSelection(
    client: KiwiClient,
    currentWorkspace: MutableState<RadioWorkspace>,
    activeDigi: State<DigiModeId>,
    showDigiHubDialog: MutableState<Boolean>,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    bwOptions: List<Pair<Int, String>>,
    isOnline: Boolean,
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState,
    autoBandPlanEnabled: MutableState<Boolean>
) {
    // The first selection switches into DIGI_SUITE and tunes. Selecting again while already there
    // only opens the hub dialog, leaving the frequency unchanged.
    if (currentWorkspace.value != RadioWorkspace.DIGI_SUITE) {
        currentWorkspace.value = RadioWorkspace.DIGI_SUITE
        client.voiceSkimmer.setListeningState(false)
        client.digitalDecoder.activeMode.value = DecoderMode.OFF
        
        mode.value = activeDigi.value.defaultMode
        
        val targetBw = activeDigi.value.defaultBwHz
        val bwIndex = bwOptions.indexOfFirst { it.first == targetBw }
        // If the mode's default bandwidth is not among the options, index 9 is used instead.
        bwIdx.intValue = bwIndex.takeIf { it != -1 } ?: 9
        client.setLowCut(50)
        
        // WEFAX and NAVTEX use the dial frequencies chosen in the background hub
        val tuneFreq = when (activeDigi.value) {
            DigiModeId.WEFAX -> BackgroundSdrHub.wefaxDialKhz.value.toDouble()
            DigiModeId.NAVTEX -> BackgroundSdrHub.navtexDialKhz.value.toDouble()
            else -> activeDigi.value.defaultFreqKhz
        }
        setFrequency(tuneFreq, false, client, currentWorkspace, mode, bwIdx, bwOptions, isOnline, autoBandPlanEnabled, activeVfo, freqA, freqB)
    } else {
        showDigiHubDialog.value = true
    }
}
