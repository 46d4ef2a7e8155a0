/*
 * Builds the main receiver screen in Compose, together with the handlers its keys, knob, spectrum
 * gestures and dialogs call. KenwoodTs950SdxScreen keeps all radio state in remembered Compose
 * state: both VFO frequencies, mode, bandwidth index, step index, workspace and the popup flags.
 * It reads that state from ServerStorage once and writes it back when the screen leaves
 * composition. Most handlers set the mode and bandwidth index first and then pass the target
 * frequency, with the same states, to setFrequency, or send it directly with client.tune. This
 * order lets the tune carry the new mode and filter. Filter widths and tuning steps are always
 * referred to by index into bwOptions and stepOptions. The server directory, favourites and band
 * dialogs share one SnapshotStateList with the screen, and persistDirectoryChanges writes its
 * favourites and custom entries back to preferences.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.atan2
import kotlinx.coroutines.delay

// This section of the file holds small state accessors and setters for the SDR screen,
// plus the battery-optimisation check, favourite-server persistence, and the
// mode change that picks a default bandwidth.
private fun getShowDigiHubDialog(state: MutableState<Boolean>): Boolean = state.value
private fun setShowDigiHubDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Before API 23 there is no battery optimisation, so it counts as ignored.
private fun isBatteryOptimizationIgnored(context: Context): Boolean {
    // PowerManager.isIgnoringBatteryOptimizations exists only from API 23 (M), so the version
    // check keeps older devices away from the call and reports them as exempt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // If the system gives no PowerManager, the elvis treats the app as exempt. The BATTERY key
        // in settings then reads OFF, and togglePowerConnection connects without calling the
        // battery prompt.
        return pm?.isIgnoringBatteryOptimizations(context.packageName) ?: true
    }
    return true
}

private fun getOperatorCallsign(state: MutableState<String>): String = state.value
private fun setOperatorCallsign(state: MutableState<String>, value: String) { state.value = value }

private fun getShowLogbookDialog(state: MutableState<Boolean>): Boolean = state.value
private fun setShowLogbookDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * These read-only getters take State rather than MutableState, so they also accept the values
 * collectAsState returns for the client's flows. Reading .value during composition subscribes the
 * caller, so a new flow value recomposes whatever read it.
 */
private fun getConnState(state: State<ConnectionState>): ConnectionState = state.value
private fun getWfZoom(state: State<Int>): Int = state.value
private fun getAfVolume(state: State<Float>): Float = state.value
private fun getDnrLvl(state: State<Int>): Int = state.value
private fun getAgcFast(state: State<Boolean>): Boolean = state.value
private fun getAttOn(state: State<Boolean>): Boolean = state.value
private fun getAllDxSpots(state: State<List<DxSpot>>): List<DxSpot> = state.value
private fun getShowDxOverlay(state: State<Boolean>): Boolean = state.value
private fun getMqttConnected(state: State<Boolean>): Boolean = state.value
private fun getCwFilterWidth(state: State<Int>): Int = state.value
private fun getCwSkimmerMaxHz(state: State<Int>): Int = state.value
private fun getCwIsMulti(state: State<Boolean>): Boolean = state.value
private fun getLowCutHz(state: State<Int>): Int = state.value
private fun getVoiceSkimEnabled(state: State<Boolean>): Boolean = state.value
private fun getSmartHopping(state: State<Boolean>): Boolean = state.value

private fun getCurrentWorkspace(state: MutableState<RadioWorkspace>): RadioWorkspace = state.value
private fun setCurrentWorkspace(state: MutableState<RadioWorkspace>, value: RadioWorkspace) { state.value = value }

private fun getActiveDigiMode(state: State<DigiModeId>): DigiModeId = state.value

private fun getAutoBandPlanEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setAutoBandPlanEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getShowBandPopup(state: MutableState<Boolean>): Boolean = state.value
private fun setShowBandPopup(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getShowFavoritesPopup(state: MutableState<Boolean>): Boolean = state.value
private fun setShowFavoritesPopup(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getShowModePopup(state: MutableState<Boolean>): Boolean = state.value
private fun setShowModePopup(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getShowFilterPopup(state: MutableState<Boolean>): Boolean = state.value
private fun setShowFilterPopup(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getShowDspPopup(state: MutableState<Boolean>): Boolean = state.value
private fun setShowDspPopup(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getShowStepDialog(state: MutableState<Boolean>): Boolean = state.value
/**
 * Internal rather than private, like setStepIndex below, so code elsewhere in the module can close
 * the step dialog and change the step index through these two setters.
 */
internal fun setShowStepDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getCurrentServer(state: MutableState<SdrServer>): SdrServer = state.value
private fun setCurrentServer(state: MutableState<SdrServer>, value: SdrServer) { state.value = value }

private fun persistDirectoryChanges(servers: SnapshotStateList<SdrServer>, prefs: SharedPreferences?) {
    // Favourites are stored as a set of ids, so duplicates collapse to one. The full server list,
    // favourites and all, is then passed to saveCustomServers.
    val favIds = servers.filter { it.isFav }.map { it.id }.toSet()
    // The caller must pass non-null preferences; the !! throws a NullPointerException otherwise.
    ServerStorage.saveFavoriteIds(prefs!!, favIds)
    ServerStorage.saveCustomServers(prefs, servers)
}

private fun toggleFavoriteServer(
    servers: SnapshotStateList<SdrServer>,
    currentServer: MutableState<SdrServer>,
    prefs: SharedPreferences?,
    srv: SdrServer,
) {
    // The server is found by id rather than by identity, because the caller may hold an older copy
    // whose isFav already differs. An id that is not in the list changes nothing and saves
    // nothing.
    val idx = servers.indexOfFirst { it.id == srv.id }
    if (idx != -1) {
        // The element is replaced with a copy instead of being mutated, because SnapshotStateList
        // sees the replacement and the directory and favourites rows recompose. The data class
        // copy keeps every other field as it was.
        val updated = servers[idx].copy(isFav = !servers[idx].isFav)
        servers[idx] = updated
        // currentServer holds its own copy of the entry, so it is swapped for the updated one when
        // it is the same server. Without this the selected server's star would stay stale while
        // the list row changed.
        if (getCurrentServer(currentServer).id == srv.id) {
            setCurrentServer(currentServer, updated)
        }
        persistDirectoryChanges(servers, prefs)
    }
}

private fun getActiveVfo(state: MutableIntState): Int = state.intValue
private fun setActiveVfo(state: MutableIntState, value: Int) { state.intValue = value }

private fun getFreqA(state: MutableDoubleState): Double = state.doubleValue
private fun setFreqA(state: MutableDoubleState, value: Double) { state.doubleValue = value }

private fun getFreqB(state: MutableDoubleState): Double = state.doubleValue
private fun setFreqB(state: MutableDoubleState, value: Double) { state.doubleValue = value }

private fun getMode(state: MutableState<String>): String = state.value
private fun setMode(state: MutableState<String>, value: String) { state.value = value }

private fun getBwIdx(state: MutableIntState): Int = state.intValue
private fun setBwIdx(state: MutableIntState, value: Int) { state.intValue = value }

private fun getVfoDialAngle(state: MutableFloatState): Float = state.floatValue
private fun setVfoDialAngle(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun getVfoAccumAngle(state: MutableFloatState): Float = state.floatValue
private fun setVfoAccumAngle(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun getStepIndex(state: MutableIntState): Int = state.intValue
internal fun setStepIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun getIsAutoScanning(state: MutableState<Boolean>): Boolean = state.value
private fun setIsAutoScanning(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getActiveSpotCall(state: MutableState<String>): String = state.value
private fun setActiveSpotCall(state: MutableState<String>, value: String) { state.value = value }

private fun getShowServerDirectory(state: MutableState<Boolean>): Boolean = state.value
private fun setShowServerDirectory(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setShowDxCluster(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getShowDxCluster(state: MutableState<Boolean>): Boolean = state.value

private fun getShowSettingsMenu(state: MutableState<Boolean>): Boolean = state.value
private fun setShowSettingsMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getTouchPreviewFreqKhz(state: MutableState<Double?>): Double? = state.value
private fun setTouchPreviewFreqKhz(state: MutableState<Double?>, value: Double?) { state.value = value }

private fun getFavCount(state: State<Int>): Int = state.value

private fun applyModeWithDefaultBandwidth(
    bwOptions: List<Pair<Int, String>>,
    isOnline: Boolean,
    client: KiwiClient,
    currentFreq: Double,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    newMode: String,
) {
    // The mode is stored before the bandwidth, and both are stored before the tune at the end, so
    // client.tune sends the new mode with its new filter.
    setMode(mode, newMode)
    // Only these five modes choose a default width; any other mode keeps the current index. With
    // the screen's list, 2700 Hz is index 8, 10000 Hz is index 15 and 300 Hz is index 1. A width
    // that is not in the list gives -1, which coerceAtLeast turns into index 0, the 200 Hz filter.
    when (newMode) {
        "LSB", "USB" -> setBwIdx(bwIdx, bwOptions.indexOfFirst { it.first == 2_700 }.coerceAtLeast(0))
        "AM", "FM" -> setBwIdx(bwIdx, bwOptions.indexOfFirst { it.first == 10_000 }.coerceAtLeast(0))
        "CW" -> setBwIdx(bwIdx, bwOptions.indexOfFirst { it.first == 300 }.coerceAtLeast(0))
    }
    // Offline, only the states change and nothing is sent. The frequency is the currentFreq
    // argument the caller read, not a fresh read of freqA or freqB.
    if (isOnline) client.tune(currentFreq, getMode(mode), bwOptions[getBwIdx(bwIdx)].first)
}

private fun stepByGrid(
    stepHz: Int,
    direction: Int,
    activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    mode: MutableState<String>, bwIdx: MutableIntState, bwOptions: List<Pair<Int, String>>,
    currentWorkspace: MutableState<RadioWorkspace>, isOnline: Boolean,
    client: KiwiClient, autoBandPlanEnabled: MutableState<Boolean>
) {
    // Grid stepping always starts from the active VFO. 0 selects A, and any other value selects B.
    val currFreqKhz = if (activeVfo.intValue == 0) freqA.doubleValue else freqB.doubleValue
    // The arithmetic works in whole hertz so the remainder test is exact; 7074.3 kHz becomes
    // 7074300 Hz.
    val currFreqHz = Math.round(currFreqKhz * 1000.0)
    
    // Non-negative remainder, also for frequencies below zero
    val remainder = ((currFreqHz % stepHz) + stepHz) % stepHz

    // Snap onto the step grid first; an already aligned frequency moves a whole step
    val newFreqHz = if (remainder != 0L) {
        // Worked with a 1000 Hz step from 7074300 Hz: the remainder is 300 and aligned is 7074000.
        // Upward adds one step to give 7075000, and downward stays at 7074000. An off-grid
        // frequency therefore always lands on the neighbouring grid point in the chosen direction.
        // Below zero the same holds: -250 Hz with a 100 Hz step has remainder 50 and aligns down
        // to -300.
        var aligned = currFreqHz - remainder
        if (direction > 0) aligned += stepHz
        aligned
    } else {
        // Already on the grid, a full step is taken: from 7075000 Hz with a 1000 Hz step, up gives
        // 7076000 and down gives 7074000. Every caller passes either a value from stepOptions or
        // the result of stepFrequency, so the step is at least 10 Hz and the remainder never
        // divides by zero.
        currFreqHz + (stepHz * direction)
    }
    // The result goes back to kHz for setFrequency: 7075000 Hz becomes 7075.0.
    val newFreqKhz = newFreqHz / 1000.0

    // Named arguments hand the new frequency and the same shared states to setFrequency, so grid
    // steps, the knob, auto scan and direct tuning all take one path.
    setFrequency(newF = newFreqKhz, client = client, currentWorkspace = currentWorkspace, mode = mode, bwIdx = bwIdx,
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
    // Round to the 10 Hz that setFrequency keeps, so each grid point stands on the dial as it is,
    // with a 10 Hz floor, so a zero or tiny step never divides by zero in the grid math; 2.344 kHz
    // becomes 2340 Hz and 0.005 kHz becomes 10 Hz.
    val stepHz = (Math.round(kotlin.math.abs(stepKhz) * 100.0) * 10).toInt().coerceAtLeast(10)
    // A zero step counts as upward; after the 10 Hz floor it moves to the next 10 Hz grid point
    // above.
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
    // Tuning to a spot first clears auto scan, the touch preview and smart hopping. Both
    // background loops in the screen check their flags on each pass, so neither moves the dial
    // away from the spot afterwards.
    activeSpotCall.value = spot.dxCall
    isAutoScanning.value = false
    touchPreviewFreqKhz.value = null
    client.voiceSkimmer.isSmartHopping.value = false
    
    // The info text is upper-cased once, so the contains checks ignore case, just as the equals
    // checks on spot.mode do.
    val infoUpper = spot.info.uppercase()
    // The band-plan segment at the spot frequency is used only by the else branch, when neither
    // the mode nor the info text names a mode.
    val detectedSeg = HfBandPlan.findSegment(spot.freqKhz)
    
    // The branches are tried from top to bottom and the first match wins. A spot with mode USB and
    // FT8 in its info takes the FT8 branch, and info containing CW gives CW even when the mode
    // field says USB. LSB and USB are recognised from the mode field only, after the info checks.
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
    // The mode is stored before the branch, so the setFrequency call at the end of every branch
    // sees it.
    mode.value = targetMode
    
    when (targetMode) {
        "CW" -> {
            // Single-station CW: multi mode, the digital decoder and voice skim are switched off
            // before the CW workspace opens, so only this station is decoded.
            client.cwSkimmer.isMultiMode.value = false
            client.digitalDecoder.activeMode.value = DecoderMode.OFF
            client.voiceSkimmer.setListeningState(false)
            currentWorkspace.value = RadioWorkspace.CW_PRO
            
            // Unlike the other branches, a missing 300 Hz entry keeps the current index instead of
            // falling back to index 0. The client's CW filter width is set to 300 either way.
            val cwBwIdx = bwOptions.indexOfFirst { it.first == 300 }
            if (cwBwIdx != -1) bwIdx.intValue = cwBwIdx
            client.setCwFilterWidth(300)
            client.cwSkimmer.tunedStationHz.value = 800
            client.setZoom(11)

            // Offset the VFO by the 800 Hz CW pitch
            val targetVfoFreq = spot.freqKhz - 0.8
            // Worked: a spot at 14025.0 kHz puts the VFO at 14024.2 kHz, which places the station
            // on the 800 Hz tone set in tunedStationHz above.
            setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, targetVfoFreq, false)
        }
        "LSB", "USB" -> {
            // SSB first opens the SSB workspace with the 2700 Hz filter. A mention of FT8 or FT4
            // in the info then overrides both with the FT workspace and the 3000 Hz filter.
            val ssbIdx = bwOptions.indexOfFirst { it.first == 2700 }
            bwIdx.intValue = ssbIdx.coerceAtLeast(0)
            currentWorkspace.value = RadioWorkspace.SSB_RADIO
            
            if (infoUpper.contains("FT8") || infoUpper.contains("FT4")) {
                currentWorkspace.value = RadioWorkspace.FT_DIGI
                val ftIdx = bwOptions.indexOfFirst { it.first == 3000 }
                bwIdx.intValue = ftIdx.coerceAtLeast(0)
                // Info containing FT4 selects the FT4 decoder even if it also mentions FT8; all
                // other FT spots get FT8.
                client.digitalDecoder.activeMode.value = if (infoUpper.contains("FT4")) DecoderMode.FT4 else DecoderMode.FT8
                client.setZoom(11)
            }
            
            setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, spot.freqKhz, false)
        }
        "AM", "FM" -> {
            // AM and FM change only the filter, to 10 kHz or index 0. The workspace and the
            // decoders stay as they were.
            val amIdx = bwOptions.indexOfFirst { it.first == 10000 }
            bwIdx.intValue = amIdx.coerceAtLeast(0)
            setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, spot.freqKhz, false)
        }
        else -> {
            // A band-plan mode outside the cases above keeps the current filter and workspace and
            // only tunes.
            setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, spot.freqKhz, false)
        }
    }
    
    // Display settings are saved after every spot, since the CW branch changes filter width and
    // zoom on the client.
    ServerStorage.saveDisplaySettings(prefs, client)
    // The CW passband is refreshed only when online, and only after setFrequency has run.
    if (isOnline) client.refreshCwPassband()
}

private fun toggleVoiceSkimmerWithPermission(
    client: KiwiClient,
    context: android.content.Context,
    audioPermLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    voiceSkimEnabled: State<Boolean>
) {
    // Acts as a switch on the current enabled flag. On goes straight to off. Off goes to on only
    // when RECORD_AUDIO is granted.
    val enabled = voiceSkimEnabled.value
    if (enabled) {
        client.voiceSkimmer.setListeningState(false)
    } else {
        val hasPerm =
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (hasPerm) {
            client.voiceSkimmer.setListeningState(true)
        } else {
            // Without the permission, the launcher asks the user. The screen's launcher callback
            // starts listening only if the permission is granted, so a denial leaves voice skim
            // off.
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
    currentServer: MutableState<SdrServer>,
    bwOptions: List<Pair<Int, String>>,
    currentFreq: Double,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState
) {
    // A connection starts only from a state that is neither online nor connecting, so OFFLINE and
    // ERROR both connect. Pressing POWER while online or connecting disconnects.
    if (!isOnline && connState.value != ConnectionState.CONNECTING) {
        if (!isBatteryOptimizationIgnored(context)) {
            // The prompt does not hold up the connection: selectServerWithAutoBandCheck runs as
            // soon as this call returns, whatever the user answers.
            onPromptBatteryOptimization()
        }
        selectServerWithAutoBandCheck(
            client = client,
            srv = currentServer.value,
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
    // The SSB preset turns the digital decoder off. Unlike the CW and FT presets, it does not stop
    // voice skim, which is part of the SSB workspace.
    currentWorkspace.value = RadioWorkspace.SSB_RADIO
    client.digitalDecoder.activeMode.value = DecoderMode.OFF
    // getBandFrequencyForMode returns a pair: the frequency to tune first, the mode second. Both
    // are used below in that order, mode before tuning.
    val targetBandInfo = client.getBandFrequencyForMode(currentFreq, "SSB")
    mode.value = targetBandInfo.second
    val ssbIdx = bwOptions.indexOfFirst { it.first == 2700 }
    // A missing 2700 Hz entry falls back to index 8, which in the screen's list is 2700 Hz itself.
    bwIdx.intValue = ssbIdx.takeIf { it != -1 } ?: 8
    setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, targetBandInfo.first, false)
}

private fun applyCwPreset(
    mode: MutableState<String>, currentFreq: Double, client: KiwiClient,
    currentWorkspace: MutableState<RadioWorkspace>, bwIdx: MutableIntState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean, activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState, autoBandPlanEnabled: MutableState<Boolean>
) {
    currentWorkspace.value = RadioWorkspace.CW_PRO
    client.voiceSkimmer.setListeningState(false)
    client.digitalDecoder.activeMode.value = DecoderMode.OFF
    val targetBandInfo = client.getBandFrequencyForMode(currentFreq, "CW")
    mode.value = targetBandInfo.second
    val cwIdx = bwOptions.indexOfFirst { it.first == 300 }
    // The CW width is set on the client and its passband refreshed before setFrequency, even when
    // offline.
    bwIdx.intValue = cwIdx.coerceAtLeast(0)
    client.setCwFilterWidth(300)
    client.refreshCwPassband()
    setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, targetBandInfo.first, false)
}

private fun applyFt8Preset(
    mode: MutableState<String>, currentFreq: Double, client: KiwiClient,
    currentWorkspace: MutableState<RadioWorkspace>, bwIdx: MutableIntState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean, activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState, autoBandPlanEnabled: MutableState<Boolean>
) {
    currentWorkspace.value = RadioWorkspace.FT_DIGI
    client.voiceSkimmer.setListeningState(false)
    client.digitalDecoder.clearAll()
    client.digitalDecoder.activeMode.value = DecoderMode.FT8
    val targetBandInfo = client.getBandFrequencyForMode(currentFreq, "FT8")
    mode.value = targetBandInfo.second
    val ftIdx = bwOptions.indexOfFirst { it.first == 3000 }
    // A missing 3000 Hz entry falls back to index 9, which in the screen's list is 3000 Hz.
    bwIdx.intValue = ftIdx.takeIf { it != -1 } ?: 9
    client.setZoom(11)
    setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, targetBandInfo.first, false)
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
    // The first press of the DIGI tab enters the workspace and tunes the hub's current mode. A
    // press while already there opens the hub dialog, where another mode can be chosen through
    // onDigiModeSelected.
    if (currentWorkspace.value != RadioWorkspace.DIGI_SUITE) {
        currentWorkspace.value = RadioWorkspace.DIGI_SUITE
        // BackgroundSdrHub is told which mode the foreground now uses. The value comes from the
        // same activeDigi state that drives the settings below.
        BackgroundSdrHub.foregroundMode = activeDigi.value
        client.voiceSkimmer.setListeningState(false)
        client.digitalDecoder.activeMode.value = DecoderMode.OFF
        
        mode.value = activeDigi.value.defaultMode
        
        val targetBw = activeDigi.value.defaultBwHz
        val bwIndex = bwOptions.indexOfFirst { it.first == targetBw }
        // The mode's default width is looked up in the list, and a width that is not there falls
        // back to index 9, 3000 Hz.
        bwIdx.intValue = bwIndex.takeIf { it != -1 } ?: 9
        // The 50 Hz low cut is the same value onDigiModeSelected uses, so both ways into a digital
        // mode leave the same audio passband edge.
        client.setLowCut(50)
        
        // WEFAX and NAVTEX use the dial frequencies chosen in the background hub
        val tuneFreq = when (activeDigi.value) {
            DigiModeId.WEFAX -> BackgroundSdrHub.wefaxDialKhz.value.toDouble()
            DigiModeId.NAVTEX -> BackgroundSdrHub.navtexDialKhz.value.toDouble()
            else -> activeDigi.value.defaultFreqKhz
        }
        setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, tuneFreq, false)
    } else {
        showDigiHubDialog.value = true
    }
}

// Event handlers and small state readers and writers used by the KenwoodTs950SdxScreen screen:
// dial and grid stepping, mode and bandwidth changes, squelch display and callsign updates.
// stepByGrid, setFrequency and stepFrequency are declared above.
private fun onDialStep(
    client: KiwiClient,
    currentFreq: Double,
    activeSpotCall: MutableState<String>,
    activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState, bwOptions: List<Pair<Int, String>>,
    isOnline: Boolean, mode: MutableState<String>,
    bwIdx: MutableIntState, currentWorkspace: MutableState<RadioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>,
    cwIsMulti: State<Boolean>, touchPreviewFreqKhz: MutableState<Double?>,
    delta: Double
) {
    // A manual step clears the highlighted spot callsign and stops smart hopping, so the hop loop
    // cannot retune after the user has moved the dial.
    activeSpotCall.value = ""
    
    client.voiceSkimmer.isSmartHopping.value = false
    stepFrequency(delta, activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, isOnline, client, autoBandPlanEnabled)
    // In single-station CW, the preview marker sits 0.8 kHz above the value passed as currentFreq,
    // where tuneToSpot places the station's carrier. In other modes, and in multi-station CW, it
    // marks currentFreq itself.
    touchPreviewFreqKhz.value = if (mode.value == "CW" && !cwIsMulti.value) currentFreq + 0.8 else currentFreq
}

private fun onBandModeSelected(
    client: KiwiClient,
    bwOptions: List<Pair<Int, String>>,
    servers: SnapshotStateList<SdrServer>,
    mode: MutableState<String>, bwIdx: MutableIntState, isOnline: Boolean,
    activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    currentWorkspace: MutableState<RadioWorkspace>, autoBandPlanEnabled: MutableState<Boolean>,
    targetMode: String, targetFreq: Double
) {
    // The filter width comes from the digital hub's active mode, not from targetMode, so the same
    // band pick can give a different width in each digital mode.
    val activeDigi = client.digiHub.activeMode.value
    mode.value = targetMode
    
    val targetBw = activeDigi.defaultBwHz
    val matchIdx = bwOptions.indexOfFirst { it.first == targetBw }
    // When no entry matches exactly, the nearest width wins, and ties go to the narrower one
    // because minByOrNull keeps the first minimum. Worked: a default of 2550 Hz is 150 Hz from
    // both 2400 and 2700, so it picks 2400, index 7.
    if (matchIdx != -1) bwIdx.intValue = matchIdx
    else {
        val closest = bwOptions.minByOrNull { kotlin.math.abs(it.first - targetBw) }
        if (closest != null) bwIdx.intValue = bwOptions.indexOf(closest)
    }
    
    setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, targetFreq, false)
    
    // After the foreground is tuned, WEFAX and NAVTEX also hand the frequency and the server list
    // to the background hub. Other modes tune the foreground only.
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
    bwIdx: MutableIntState, currentWorkspace: MutableState<RadioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>
) {
    client.voiceSkimmer.isSmartHopping.value = false
    stepByGrid(currentStepHz, -1, activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, isOnline, client, autoBandPlanEnabled)
}

private fun stepGridUp(
    client: KiwiClient,
    currentStepHz: Int, activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean, mode: MutableState<String>,
    bwIdx: MutableIntState, currentWorkspace: MutableState<RadioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>
) {
    client.voiceSkimmer.isSmartHopping.value = false
    stepByGrid(currentStepHz, 1, activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, isOnline, client, autoBandPlanEnabled)
}

private fun onVfoDialRotate(
    client: KiwiClient,
    currentStepHz: Int, vfoDialAngle: MutableFloatState, vfoAccumAngle: MutableFloatState,
    activeVfo: MutableIntState, freqA: MutableDoubleState, freqB: MutableDoubleState,
    bwOptions: List<Pair<Int, String>>, isOnline: Boolean, mode: MutableState<String>,
    bwIdx: MutableIntState, currentWorkspace: MutableState<RadioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>, deltaDeg: Float
) {
    client.voiceSkimmer.isSmartHopping.value = false
    // This is the angle the knob is drawn at. Kotlin's % keeps the sign of the dividend, so the
    // value stays strictly between -360 and 360, and rotationZ accepts either sign.
    vfoDialAngle.floatValue = (vfoDialAngle.floatValue + deltaDeg) % 360f

    // The accumulator is kept apart from the drawn angle and carries its remainder between calls,
    // so a slow drag of small moves still adds up to a step.
    vfoAccumAngle.floatValue = vfoAccumAngle.floatValue + deltaDeg

    // One grid step per 12 degrees of accumulated rotation
    val notch = 12f

    // One drag event can cover several notches. Worked: 10 degrees left over plus a 15 degree move
    // gives 25, which steps up twice and keeps 1 degree. After both loops the accumulator lies
    // strictly between -12 and 12.
    while (vfoAccumAngle.floatValue >= notch) {
        stepByGrid(currentStepHz, 1, activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, isOnline, client, autoBandPlanEnabled)
        vfoAccumAngle.floatValue = vfoAccumAngle.floatValue - notch
    }

    // Turning the other way is the mirror case: an accumulator of -13 steps down once and keeps
    // -1.
    while (vfoAccumAngle.floatValue <= -notch) {
        stepByGrid(currentStepHz, -1, activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, isOnline, client, autoBandPlanEnabled)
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
    currentWorkspace: MutableState<RadioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>,
    targetFreq: Double, targetMode: String
) {
    // Works like applyModeWithDefaultBandwidth, with the same defaults and the same fallback to
    // index 0. The difference is that it tunes to a new targetFreq through setFrequency instead of
    // sending the old frequency with client.tune.
    mode.value = targetMode
    when (targetMode) {
        "CW" -> bwIdx.intValue = bwOptions.indexOfFirst { it.first == 300 }.coerceAtLeast(0)
        "LSB", "USB" -> bwIdx.intValue = bwOptions.indexOfFirst { it.first == 2700 }.coerceAtLeast(0)
        "AM", "FM" -> bwIdx.intValue = bwOptions.indexOfFirst { it.first == 10000 }.coerceAtLeast(0)
    }
    setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, targetFreq, false)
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
    // The index is stored even when offline, so later tunes pick it up. Online, the change is sent
    // at once with the current frequency and mode.
    bwIdx.intValue = newIdx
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
    currentWorkspace: MutableState<RadioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>,
    newMode: DigiModeId
) {
    // Changes the hub's active mode, tells BackgroundSdrHub and stops voice skim and the FT
    // decoder, then applies the mode's dial settings. The workspace is not changed here; the hub
    // dialog that calls this opens only from inside the DIGI workspace.
    client.digiHub.activeMode.value = newMode
    BackgroundSdrHub.foregroundMode = newMode
    client.voiceSkimmer.setListeningState(false)
    client.digitalDecoder.activeMode.value = DecoderMode.OFF
    
    mode.value = newMode.defaultMode
    val targetBw = newMode.defaultBwHz
    val matchIdx = bwOptions.indexOfFirst { it.first == targetBw }
    // A missing default width falls back to index 9, 3000 Hz, as in applyDigiSuiteSelection.
    bwIdx.intValue = if (matchIdx != -1) matchIdx else 9
    client.setLowCut(50)
    
    // WEFAX and NAVTEX take their dial frequency from BackgroundSdrHub. Every other mode uses its
    // own defaultFreqKhz.
    val targetFreq = when (newMode) {
        DigiModeId.WEFAX -> BackgroundSdrHub.wefaxDialKhz.value
        DigiModeId.NAVTEX -> BackgroundSdrHub.navtexDialKhz.value
        else -> newMode.defaultFreqKhz
    }
    
    setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, targetFreq, false)
}

private fun onCallsignChanged(
    prefs: SharedPreferences,
    client: KiwiClient,
    operatorCallsign: MutableState<String>,
    newCall: String
) {
    // The callsign is read back after saving, so the screen state, MQTT and PSK Reporter all get
    // the form storage returns rather than the raw text from the field.
    ServerStorage.saveCallsign(prefs, newCall)
    operatorCallsign.value = ServerStorage.loadCallsign(prefs)
    client.mqttCommunity.userCallsign = operatorCallsign.value
    PskReporterEngine.myCallsign = operatorCallsign.value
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
    // Auto squelch sits 4 dB above the present S-meter reading, clamped to -120..-45 dBm. Worked:
    // a reading of -100 dBm sets -96, and -30 dBm is clamped to -45. The new threshold is then
    // saved with the display settings.
    val autoVal = (readLiveSmeter(liveSmeter) + 4f).coerceIn(-120f, -45f)
    client.setSqlThreshold(autoVal)
    ServerStorage.saveDisplaySettings(prefs, client)
}

private fun currentDigiMode(currentDigi: State<DigiModeId>): DigiModeId = currentDigi.value

// Filter widths (Hz, label). Index 8 is 2700 Hz and index 9 is 3000 Hz: the handlers fall back to
// these two indices, and PersistedRadioState defaults to 8 and clamps to 0..17.
private val bwOptions: List<Pair<Int, String>> = listOf(
    200 to "200", 300 to "300", 400 to "400", 500 to "500", 800 to "800", 1000 to "1.0k",
    1800 to "1.8k", 2400 to "2.4k", 2700 to "2.7k", 3000 to "3.0k", 4000 to "4.0k", 5000 to "5.0k",
    6000 to "6.0k", 8000 to "8.0k", 9000 to "9.0k", 10000 to "10k", 12500 to "12.5k", 15000 to "15k"
)

// Tuning steps (Hz, label); the stored step index defaults to 2 and is clamped to 0..7.
private val stepOptions: List<Pair<Int, String>> = listOf(
    10 to "10 Hz", 100 to "100 Hz", 1000 to "1 kHz", 2500 to "2.5 kHz",
    5000 to "5 kHz", 9000 to "9 kHz", 10000 to "10 kHz", 12500 to "12.5 kHz"
)

/**
 * The front panel: server and POWER, the VFO display with S-meter, the tuning keys and knob, the
 * MODE/FILTER/DSP/BAND/FAV/directory/waterfall keys, spectrum and waterfall, and the workspace
 * tabs. Radio state is read from ServerStorage on start and written back when the screen leaves.
 */
@Composable
fun KenwoodTs950SdxScreen(client: KiwiClient, onRequestBattery: () -> Unit) {
    val context = LocalContext.current
    // The preferences are opened once for the screen's lifetime. Every load and save in the screen
    // and its dialogs goes through this instance.
    val prefs = remember { context.getSharedPreferences("WELMEVIO_SDR_Vault", Context.MODE_PRIVATE) }
    // The saved radio state is read once. From then on the states below own the values, until
    // onDispose writes them back.
    val saved = remember { ServerStorage.loadRadioState(prefs) }
    // The directory is filled once from the assets loader. This one SnapshotStateList is shared
    // with every dialog, so favourites, custom servers and ping results show everywhere.
    val servers = remember { mutableStateListOf<SdrServer>().apply { addAll(SdrDirectoryLoader.loadServersFromAssets(context, prefs)) } }
    // When the saved server id is not found, the first server is used. The directory must
    // therefore hold at least one entry, because first() throws on an empty list.
    val currentServer = remember { mutableStateOf(servers.firstOrNull { it.id == saved.lastServerId } ?: servers.first()) }
    val activeVfo = remember { mutableIntStateOf(saved.activeVfo) }
    val freqA = remember { mutableDoubleStateOf(saved.freqA) }
    val freqB = remember { mutableDoubleStateOf(saved.freqB) }
    val mode = remember { mutableStateOf(saved.mode) }
    val bwIdx = remember { mutableIntStateOf(saved.bwIdx) }
    val stepIndex = remember { mutableIntStateOf(saved.stepIdx) }
    val autoBandPlanEnabled = remember { mutableStateOf(saved.autoBandPlan) }
    val currentWorkspace = remember {
        // A stored workspace name that matches no enum constant makes valueOf throw; runCatching
        // turns that into SSB_RADIO.
        mutableStateOf(runCatching { RadioWorkspace.valueOf(saved.workspaceName) }.getOrDefault(RadioWorkspace.SSB_RADIO))
    }
    val operatorCallsign = remember { mutableStateOf(ServerStorage.loadCallsign(prefs)) }
    // orEmpty turns a null read into an empty key. The key lives in this state and is pushed to
    // the voice and CW engines at start and whenever it is saved.
    val groqKey = remember { mutableStateOf(prefs.getString("groq_api_key", "").orEmpty()) }
    val vfoDialAngle = remember { mutableFloatStateOf(0f) }
    val vfoAccumAngle = remember { mutableFloatStateOf(0f) }
    val isAutoScanning = remember { mutableStateOf(false) }
    val activeSpotCall = remember { mutableStateOf("") }
    val touchPreviewFreqKhz = remember { mutableStateOf<Double?>(null) }
    val activeTouchHudText = remember { mutableStateOf<String?>(null) }
    val touchFingerXRatio = remember { mutableStateOf<Float?>(null) }
    // Filled by onSizeChanged on the spectrum box and passed on to spectrumGestures.
    val spectrumHeightPx = remember { mutableIntStateOf(0) }
    val showDigiHubDialog = remember { mutableStateOf(false) }
    val showBgSdrDialog = remember { mutableStateOf(false) }
    val showBandPopup = remember { mutableStateOf(false) }
    val showFavoritesPopup = remember { mutableStateOf(false) }
    val showModePopup = remember { mutableStateOf(false) }
    val showFilterPopup = remember { mutableStateOf(false) }
    val showDspPopup = remember { mutableStateOf(false) }
    val showWfPopup = remember { mutableStateOf(false) }
    val showStepDialog = remember { mutableStateOf(false) }
    val showServerDirectory = remember { mutableStateOf(false) }
    val showSettingsMenu = remember { mutableStateOf(false) }
    val showHelpManual = remember { mutableStateOf(false) }
    val showLogbookDialog = remember { mutableStateOf(false) }
    val showDxCluster = remember { mutableStateOf(false) }
    val selectedBandFilter = remember { mutableStateOf("ALL") }
    val voiceSkimEnabled = client.voiceSkimmer.isEnabled.collectAsState()
    val smartHopping = client.voiceSkimmer.isSmartHopping.collectAsState()
    // Voice skim asks for RECORD_AUDIO first; it starts listening once the permission is granted.
    val audioPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) client.voiceSkimmer.setListeningState(true)
    }

    val connState = client.connectionState.collectAsState()
    val serverStatusDetail = client.serverStatusDetail.collectAsState()
    val serverAlert = client.isServerAlertError.collectAsState()
    val liveSmeter = client.sMeterDbm.collectAsState()
    val wfZoom = client.wfZoom.collectAsState()
    val afVolume = client.afVolume.collectAsState()
    val dnrLvl = client.dnrLevel.collectAsState()
    val agcFast = client.agcFast.collectAsState()
    val attOn = client.attOn.collectAsState()
    val isMuted = client.isMuted.collectAsState()
    val sqlDbm = client.sqlThresholdDbm.collectAsState()
    val isSqlOpen = client.isSqlOpen.collectAsState()
    val cwIsMulti = client.cwSkimmer.isMultiMode.collectAsState()
    val allDxSpots = client.dxSpots.collectAsState()
    val showDxOverlay = client.showDxOnSpectrum.collectAsState()

    // isOnline and the active VFO's frequency are derived again on every recomposition from the
    // states above, so every handler called from this pass gets current values.
    val isOnline = getConnState(connState) == ConnectionState.ONLINE
    val currentFreq = if (getActiveVfo(activeVfo) == 0) getFreqA(freqA) else getFreqB(freqB)
    // The stored step index is clamped to 0..7, so a value out of range uses the nearest end of
    // stepOptions instead of throwing.
    val currentStepHz = stepOptions[getStepIndex(stepIndex).coerceIn(0, stepOptions.size - 1)].first
    // pointerInput(Unit) blocks never restart, so they would keep the values from the first
    // composition. They read these holders instead to get the current online flag and step.
    val latestOnline = rememberUpdatedState(isOnline)
    val latestStepHz = rememberUpdatedState(currentStepHz)

    // Start-up: display, audio and CW settings, the callsign for MQTT and PSK Reporter and the Groq
    // key for the CW and voice engines. Shut-down: the radio state is stored for the next start.
    DisposableEffect(Unit) {
        // Runs once when the screen enters composition: stored display, audio and CW settings are
        // applied to the client before anything is drawn from them.
        ServerStorage.loadDisplaySettings(prefs, client)
        client.mqttCommunity.userCallsign = operatorCallsign.value
        PskReporterEngine.myCallsign = operatorCallsign.value
        client.voiceSkimmer.groqApiKey = groqKey.value
        client.cwSkimmer.groqApiKey = groqKey.value
        onDispose {
            // onDispose reads the states at the moment the screen leaves, so the final server,
            // VFO, frequencies, mode, filter, step, band-plan flag and workspace are what is
            // stored.
            ServerStorage.saveRadioState(
                prefs, currentServer.value.id, activeVfo.intValue, freqA.doubleValue, freqB.doubleValue,
                mode.value, bwIdx.intValue, stepIndex.intValue, autoBandPlanEnabled.value, currentWorkspace.value
            )
        }
    }
    // Auto scan moves up one step a second until a signal opens the squelch.
    LaunchedEffect(getIsAutoScanning(isAutoScanning)) {
        // The effect restarts each time the flag changes. The loop also checks the state on every
        // pass, so turning the scan off stops it after at most one more one-second wait.
        while (isAutoScanning.value) {
            delay(1000)
            // A signal holds the scan only while the squelch is open and its threshold is above
            // -127 dBm, the bottom of the SQL slider. At -127 the scan keeps stepping even with
            // the squelch open.
            if (readIsSqlOpen(isSqlOpen) && readSqlDbm(sqlDbm) > -127f) continue
            // Online is read from connState on every pass, because isOnline was captured when the
            // effect started. The step index is read from its state on every pass for the same
            // reason.
            stepGridUp(client, stepOptions[stepIndex.intValue].first, activeVfo, freqA, freqB, bwOptions, connState.value == ConnectionState.ONLINE, mode, bwIdx, currentWorkspace, autoBandPlanEnabled)
        }
    }

    // Smart hopping: after 3.2 s without speech, tune to the next active SSB voice carrier that the
    // waterfall shows.
    LaunchedEffect(getSmartHopping(smartHopping)) {
        // The loop reads the client's flow directly on each pass, so a manual step or spot tuning
        // that clears isSmartHopping ends it.
        while (client.voiceSkimmer.isSmartHopping.value) {
            delay(3200)
            if (client.voiceSkimmer.hasActiveSpeech) continue
            val f = if (activeVfo.intValue == 0) freqA.doubleValue else freqB.doubleValue
            // nextSmartHopKhz receives the raw waterfall line, the waterfall centre, the visible
            // span, the mode and the dial frequency. A null result means there is no candidate,
            // and the dial stays where it is.
            client.voiceSkimmer.nextSmartHopKhz(client.rawDbmLine, client.wfCenterKhz.value, client.getVisibleSpanKhz(), mode.value, f)?.let {
                setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, connState.value == ConnectionState.ONLINE, client, it)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(kwChassisBg).verticalScroll(rememberScrollState()).padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Server, status and POWER
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(Modifier.weight(1f)) {
                Text("${getCurrentServer(currentServer).flag} ${currentServer.value.name}", color = kwVfdCyan, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The three known states use string resources; ERROR is shown as a literal.
                val statusText = when (connState.value) {
                    ConnectionState.ONLINE -> stringResource(R.string.label_online)
                    ConnectionState.CONNECTING -> stringResource(R.string.label_connecting)
                    ConnectionState.OFFLINE -> stringResource(R.string.label_offline)
                    ConnectionState.ERROR -> "ERROR"
                }
                // trim removes the trailing space when the status detail is empty. The colour
                // follows the server alert flag, not the connection state.
                Text("$statusText ${readServerStatusDetail(serverStatusDetail)}".trim(), color = if (isServerAlert(serverAlert)) kwLedRed else kwLedGreen,
                    fontSize = 10.sp, fontFamily = FontFamily.Monospace, maxLines = 2)
            }
            KenwoodKeyButton(
                stringResource(R.string.btn_power), modifier = Modifier.width(84.dp).height(40.dp),
                style = if (isOnline) 3 else 2, color = kwLedGreen, isActive = isOnline
            ) {
                // The screen's battery request is passed in as the prompt that
                // togglePowerConnection calls before connecting.
                togglePowerConnection(isOnline, client, onRequestBattery, connState, context, currentServer, bwOptions,
                    currentFreq, mode, bwIdx, activeVfo, freqA, freqB)
            }
        }

        // VFO display and S-meter
        Column(
            Modifier.fillMaxWidth().background(kwVfdGlass, RoundedCornerShape(8.dp)).border(1.dp, kwUnselectedBorder, RoundedCornerShape(8.dp)).padding(8.dp)
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(if (activeVfo.intValue == 0) "VFO A" else "VFO B", color = kwVfdAmber, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(8.dp))
                // Locale.US keeps the decimal separator a dot on every device, with two decimals,
                // for example 7074.00.
                Text(String.format(Locale.US, "%.2f", currentFreq), color = kwVfdCyan, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.testTag("vfo_freq"))
                Text(" kHz", color = kwVfdCyan, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
            // The indices are clamped here only to keep the display from throwing; the stored
            // values stay as they are.
            Text(
                "${getMode(mode)}  BW ${bwOptions[getBwIdx(bwIdx).coerceIn(0, bwOptions.size - 1)].second}  STEP ${stepOptions[stepIndex.intValue.coerceIn(0, 7)].second}" +
                    (if (isMuted.value) "  " + stringResource(R.string.label_muted) else ""),
                color = kwVfdAmber, fontSize = 12.sp, fontFamily = FontFamily.Monospace
            )
            val dbm = readLiveSmeter(liveSmeter)
            // S units are counted in 6 dB steps up from -127 dBm and stop at S9; anything above
            // -73 dBm is added as +dB. Worked: -91 dBm reads S6, and -60 dBm reads S9+13 with a
            // red bar.
            val sUnits = ((dbm + 127f) / 6f).coerceIn(0f, 9f).toInt()
            val over = (dbm + 73f).coerceAtLeast(0f).toInt()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).height(8.dp).background(kwPanelBg)) {
                    // The bar spans 94 dB: it is empty at -127 dBm and full at -33 dBm.
                    Box(Modifier.fillMaxWidth(((dbm + 127f) / 94f).coerceIn(0f, 1f)).fillMaxHeight().background(if (over > 0) kwLedRed else kwLedGreen))
                }
                Text(" S$sUnits${if (over > 0) "+$over" else ""} ${dbm.toInt()} dBm", color = kwLedGreen, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.testTag("smeter"))
            }
        }

        // Tuning: VFO A/B, ▼/▲ (held keys repeat), STEP and the knob
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            KenwoodKeyButton(if (activeVfo.intValue == 0) "A/B" else "B/A", "VFO", Modifier.weight(1f).height(44.dp)) {
                // 1 minus the index swaps A (0) and B (1).
                setActiveVfo(activeVfo, 1 - activeVfo.intValue)
                // The frequency is read after the swap, so when online the newly active VFO is
                // tuned at once with the current mode and filter.
                val f = if (activeVfo.intValue == 0) freqA.doubleValue else freqB.doubleValue
                if (isOnline) client.tune(f, mode.value, bwOptions[bwIdx.intValue].first)
            }
            KenwoodKeyButton("▼", stringResource(R.string.vfo_down), Modifier.weight(1f).height(44.dp)) {
                stepGridDown(client, currentStepHz, activeVfo, freqA, freqB, bwOptions, isOnline, mode, bwIdx, currentWorkspace, autoBandPlanEnabled)
            }
            KenwoodKeyButton("▲", stringResource(R.string.vfo_up), Modifier.weight(1f).height(44.dp)) {
                stepGridUp(client, currentStepHz, activeVfo, freqA, freqB, bwOptions, isOnline, mode, bwIdx, currentWorkspace, autoBandPlanEnabled)
            }
            KenwoodKeyButton("STEP", stepOptions[stepIndex.intValue.coerceIn(0, 7)].second, Modifier.weight(1f).height(44.dp), style = 1) {
                setShowStepDialog(showStepDialog, true)
            }
            Box(
                Modifier.size(56.dp).background(kwRadioBodyLift, CircleShape).border(2.dp, kwUnselectedBorder, CircleShape)
                    .pointerInput(Unit) {
                        // Each drag event is turned into an angle around the knob's centre,
                        // measured from the previous finger position to the current one.
                        detectDragGestures { change, _ ->
                            val c = Offset(size.width / 2f, size.height / 2f)
                            val a0 = atan2(change.previousPosition.y - c.y, change.previousPosition.x - c.x)
                            val a1 = atan2(change.position.y - c.y, change.position.x - c.x)
                            // atan2 jumps by 360 degrees where the finger crosses the left side of
                            // the knob. Folding the difference into -180..180 keeps a small move
                            // small. Worked: going from 179 to -179 degrees gives a raw -358,
                            // which folds to +2.
                            var d = Math.toDegrees((a1 - a0).toDouble()).toFloat()
                            if (d > 180f) d -= 360f
                            if (d < -180f) d += 360f
                            // latestStepHz and latestOnline supply current values to this gesture
                            // block, which is never restarted.
                            onVfoDialRotate(client, latestStepHz.value, vfoDialAngle, vfoAccumAngle, activeVfo, freqA, freqB, bwOptions,
                                latestOnline.value, mode, bwIdx, currentWorkspace, autoBandPlanEnabled, d)
                        }
                    },
                contentAlignment = Alignment.TopCenter
            ) {
                // Only the inner box carrying the orange dot rotates, by the drawn knob angle.
                Box(Modifier.fillMaxSize().graphicsLayer { rotationZ = getVfoDialAngle(vfoDialAngle) }, contentAlignment = Alignment.TopCenter) {
                    Box(Modifier.padding(top = 4.dp).size(8.dp).background(kwGasOrange, CircleShape))
                }
            }
        }

        // Function keys
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            val keyMod = Modifier.weight(1f).height(40.dp)
            KenwoodKeyButton(stringResource(R.string.ctl_mode), modifier = keyMod, fontSize = 10.sp) { setShowModePopup(showModePopup, true) }
            KenwoodKeyButton(stringResource(R.string.ctl_filter), modifier = keyMod, fontSize = 10.sp) { setShowFilterPopup(showFilterPopup, true) }
            KenwoodKeyButton("DSP", modifier = keyMod, fontSize = 10.sp) { setShowDspPopup(showDspPopup, true) }
            KenwoodKeyButton(stringResource(R.string.ctl_bands), modifier = keyMod, fontSize = 10.sp) { setShowBandPopup(showBandPopup, true) }
            KenwoodKeyButton("FAV", modifier = keyMod, fontSize = 10.sp) { setShowFavoritesPopup(showFavoritesPopup, true) }
            KenwoodKeyButton("DIR", modifier = keyMod, fontSize = 10.sp) { setShowServerDirectory(showServerDirectory, true) }
            KenwoodKeyButton("WF", modifier = keyMod, fontSize = 10.sp) { showWfPopup.value = true }
        }

        // Spectrum (top) and waterfall (bottom) with their gestures
        val wfTick = client.wfTick.collectAsState()
        val wfCenter = client.wfCenterKhz.collectAsState()
        val specRatio = client.specHeightRatio.collectAsState()
        val density = LocalDensity.current
        // These rememberUpdatedState holders let the gesture loop, which starts only once, call
        // the latest lambdas and see the current workspace.
        val latestWorkspace = rememberUpdatedState(currentWorkspace.value)
        val currentOnStopScan = rememberUpdatedState { isAutoScanning.value = false }
        val currentOnPreviewChange = rememberUpdatedState<(Double?) -> Unit> { setTouchPreviewFreqKhz(touchPreviewFreqKhz, it) }
        // Steps made on the spectrum go through onDialStep, so they also clear the spot callsign
        // and stop smart hopping.
        val currentOnStepFreq = rememberUpdatedState<(Double) -> Unit> { delta ->
            onDialStep(client, currentFreq, activeSpotCall, activeVfo, freqA, freqB, bwOptions, isOnline, mode, bwIdx,
                currentWorkspace, autoBandPlanEnabled, cwIsMulti, touchPreviewFreqKhz, delta)
        }
        // The box's pixel height is recorded on every size change, and the touch handling reads it
        // from spectrumHeightPx.
        Box(
            Modifier.fillMaxWidth().height(260.dp).background(Color.Black).testTag("spectrum").onSizeChanged { spectrumHeightPx.intValue = it.height }
                .pointerInput(Unit) {
                    // awaitEachGesture runs spectrumGestures once per gesture, from the first
                    // touch until all fingers are up, then waits for the next.
                    awaitEachGesture {
                        spectrumGestures(density, client, prefs, latestOnline, currentOnStopScan, spectrumHeightPx, latestWorkspace,
                            activeTouchHudText, touchFingerXRatio, currentOnPreviewChange, currentOnStepFreq)
                    }
                }
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Reading wfTick here subscribes the Canvas to each tick, so it redraws when the
                // client advances the tick even though the buffers are read directly.
                wfTick.value
                val ruler = 16.dp.toPx()
                // The FT workspace fixes the spectrum at 22 % of the area below the ruler;
                // elsewhere the user's ratio is clamped to 0..1. Worked: with a height of 500 px,
                // a 40 px ruler and a ratio of 0.5, specBottom is 270 px.
                val ratio = if (currentWorkspace.value == RadioWorkspace.FT_DIGI) 0.22f else specRatio.value.coerceIn(0f, 1f)
                val specBottom = ruler + (size.height - ruler) * ratio
                drawRect(kwPanelBg, size = Size(size.width, ruler))
                val spec = client.activeSpecBuffer
                val path = Path().apply {
                    moveTo(0f, specBottom)
                    // x spreads the samples over the full width, the first at 0 and the last at
                    // the right edge. y rises from specBottom, and a sample value of 1 reaches the
                    // bottom of the ruler.
                    for (i in spec.indices) lineTo(i * size.width / (spec.size - 1), specBottom - spec[i] * (specBottom - ruler))
                    lineTo(size.width, specBottom)
                    close()
                }
                drawPath(path, kwVfdCyan.copy(alpha = 0.45f))
                // The waterfall takes the rest of the height, and is skipped when less than one
                // pixel remains, as with a ratio of 1.
                if (size.height - specBottom >= 1f) {
                    drawImage(client.activeWaterfallBitmap.asImageBitmap(), dstOffset = IntOffset(0, specBottom.toInt()),
                        dstSize = IntSize(size.width.toInt(), (size.height - specBottom).toInt()))
                }
                // Tuned frequency and passband
                val span = client.getVisibleSpanKhz(wfZoom.value)
                val left = wfCenter.value - span / 2
                // Maps kHz to x. Worked: with a centre of 7100 and a span of 12, left is 7094, so
                // 7097 kHz lands at a quarter of the width.
                fun xOf(khz: Double) = ((khz - left) / span * size.width).toFloat()
                // The passband offsets are relative to the dial. The amber band runs from dial
                // plus loHz to dial plus hiHz, with its width scaled from hertz to the visible
                // span.
                val (loHz, hiHz) = client.getPassbandOffsetsHz(mode.value, bwOptions[bwIdx.intValue].first)
                drawRect(kwLedAmber.copy(alpha = 0.18f), Offset(xOf(currentFreq + loHz / 1000.0), ruler),
                    Size((hiHz - loHz) / 1000f / span.toFloat() * size.width, size.height - ruler))
                // The red line marks the dial frequency across both the spectrum and the
                // waterfall.
                drawLine(kwLedRed, Offset(xOf(currentFreq), 0f), Offset(xOf(currentFreq), size.height), 2f)
                if (showDxOverlay.value) {
                    // Only spots inside the visible span are drawn, as short green ticks within
                    // the ruler.
                    allDxSpots.value.filter { it.freqKhz in left..(left + span) }.forEach { spot ->
                        drawLine(kwLedGreen, Offset(xOf(spot.freqKhz), 0f), Offset(xOf(spot.freqKhz), ruler), 3f)
                    }
                }
            }
            // The gesture HUD text wins over the preview frequency. With neither set, nothing is
            // drawn over the spectrum.
            val hud = activeTouchHudText.value ?: getTouchPreviewFreqKhz(touchPreviewFreqKhz)?.let { String.format(Locale.US, "%.2f kHz", it) }
            if (hud != null) {
                Text(hud, color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 18.dp).background(Color(0xAA000000)).padding(4.dp))
            }
        }

        // Workspace tabs; SETTINGS opens the settings menu
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            val tabMod = Modifier.weight(1f).height(38.dp)
            // Each tab is highlighted with style 3 while its workspace is current. Tapping applies
            // that tab's preset, which also retunes to the band frequency for that mode.
            KenwoodKeyButton(stringResource(R.string.ws_ssb), modifier = tabMod, style = if (currentWorkspace.value == RadioWorkspace.SSB_RADIO) 3 else 0) {
                applySsbPreset(mode, currentFreq, client, currentWorkspace, bwIdx, bwOptions, isOnline, activeVfo, freqA, freqB, autoBandPlanEnabled)
            }
            KenwoodKeyButton(stringResource(R.string.ws_cw), modifier = tabMod, style = if (currentWorkspace.value == RadioWorkspace.CW_PRO) 3 else 0) {
                applyCwPreset(mode, currentFreq, client, currentWorkspace, bwIdx, bwOptions, isOnline, activeVfo, freqA, freqB, autoBandPlanEnabled)
            }
            KenwoodKeyButton(stringResource(R.string.ws_ft), modifier = tabMod, style = if (currentWorkspace.value == RadioWorkspace.FT_DIGI) 3 else 0) {
                applyFt8Preset(mode, currentFreq, client, currentWorkspace, bwIdx, bwOptions, isOnline, activeVfo, freqA, freqB, autoBandPlanEnabled)
            }
            // Collected here so the DIGI tab handler sees the hub's current mode when it is
            // pressed.
            val activeDigiMode = client.digiHub.activeMode.collectAsState()
            KenwoodKeyButton(stringResource(R.string.ws_digi), modifier = tabMod, style = if (currentWorkspace.value == RadioWorkspace.DIGI_SUITE) 3 else 0) {
                applyDigiSuiteSelection(client, currentWorkspace, activeDigiMode, showDigiHubDialog, mode, bwIdx, bwOptions, isOnline,
                    activeVfo, freqA, freqB, autoBandPlanEnabled)
            }
            KenwoodKeyButton(stringResource(R.string.ws_settings), modifier = tabMod, style = 1, fontSize = 9.sp) { setShowSettingsMenu(showSettingsMenu, true) }
        }
        // The place of each workspace's panel
        Box(
            Modifier.fillMaxWidth().heightIn(min = 80.dp).background(kwPanelBg, RoundedCornerShape(8.dp)).padding(8.dp)
        ) {
            val wsName = when (getCurrentWorkspace(currentWorkspace)) {
                RadioWorkspace.SSB_RADIO -> stringResource(R.string.ws_ssb)
                RadioWorkspace.CW_PRO -> stringResource(R.string.ws_cw)
                RadioWorkspace.FT_DIGI -> stringResource(R.string.ws_ft)
                // The DIGI title also names the active digital mode, so it updates when the hub's
                // mode changes.
                RadioWorkspace.DIGI_SUITE -> stringResource(R.string.ws_digi) + " · " + currentDigiMode(client.digiHub.activeMode.collectAsState()).title
            }
            Text(wsName, color = kwGasOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            // Only the panel for the current workspace is composed; the others leave composition
            // when the workspace changes.
            if (currentWorkspace.value == RadioWorkspace.CW_PRO) Box(Modifier.fillMaxWidth().padding(top = 20.dp).height(520.dp)) {
                CwWorkspaceContent(client, prefs, groqKey.value, operatorCallsign.value,
                    onTuneStation = { rfKhz, audioHz ->
                        // The station's tone lands on the 800 Hz pitch, as for a CW spot.
                        client.cwSkimmer.focusStationTo800Hz(audioHz)
                        setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, rfKhz - 0.8, false)
                    },
                    onOpenLogbook = { setShowLogbookDialog(showLogbookDialog, true) },
                    onOpenCluster = { setShowDxCluster(showDxCluster, true) })
            }
            if (currentWorkspace.value == RadioWorkspace.SSB_RADIO) Box(Modifier.fillMaxWidth().padding(top = 20.dp)) {
                // The SSB panel's callbacks route voice skim through the permission check, and the
                // next-favourite key through the favourites cycling with the current tuning
                // states.
                SsbWorkspaceView(
                    client.voiceSkimmer,
                    onToggleVoiceSkim = { toggleVoiceSkimmerWithPermission(client, context, audioPermLauncher, voiceSkimEnabled) },
                    onNextFavorite = { cycleFavoriteServers(servers, currentServer, showServerDirectory, bwOptions, currentFreq, activeVfo, freqA, freqB, mode, bwIdx, client) },
                    onOpenLogbook = { setShowLogbookDialog(showLogbookDialog, true) },
                    onOpenCluster = { setShowDxCluster(showDxCluster, true) }
                )
            }
            // A pick in the FT view is passed to tuneToSpot as a spot, so it takes the same path
            // as a DX cluster spot.
            if (currentWorkspace.value == RadioWorkspace.FT_DIGI) FtWorkspaceView(client, currentFreq) { f, m ->
                tuneToSpot(DxSpot(f, "", "", "", m, "", m), client, prefs, activeVfo, freqA, freqB, mode, currentWorkspace, bwIdx, bwOptions, isOnline,
                    autoBandPlanEnabled, activeSpotCall, isAutoScanning, touchPreviewFreqKhz)
            }
            if (currentWorkspace.value == RadioWorkspace.DIGI_SUITE) Box(Modifier.fillMaxWidth().padding(top = 20.dp).height(420.dp)) {
                // A band picked in the digital panel goes through onBandModeSelected, which also
                // passes WEFAX and NAVTEX frequencies to the background hub.
                DigiWorkspaceContent(client.digiHub, currentFreq, groqKey.value, activeSpotCall.value) { m, f ->
                    onBandModeSelected(client, bwOptions, servers, mode, bwIdx, isOnline, activeVfo, freqA, freqB, currentWorkspace, autoBandPlanEnabled, m, f)
                }
            }
        }
    }

    if (getShowStepDialog(showStepDialog)) {
        // Dismissing the dialog only clears the flag. The step dialog gets the step index and
        // tuning states to work with.
        Dialog(onDismissRequest = { showStepDialog.value = false }) {
            StepDialogContent(stepOptions, currentStepHz, isOnline, client, stepIndex, activeVfo, freqA, freqB, bwOptions, mode, bwIdx,
                currentWorkspace, autoBandPlanEnabled, showStepDialog)
        }
    }
    if (getShowModePopup(showModePopup)) {
        PanelPopup(stringResource(R.string.dialog_mode_title), kwGasOrange, { showModePopup.value = false }) {
            // Each mode key is highlighted when it is the current mode. A tap applies that mode's
            // default filter, tunes if online and closes the popup.
            listOf("LSB" to R.string.mode_lsb_desc, "USB" to R.string.mode_usb_desc, "CW" to R.string.mode_cw_desc,
                "AM" to R.string.mode_am_desc, "FM" to R.string.mode_fm_desc).forEach { (m, desc) ->
                KenwoodKeyButton(m, stringResource(desc), Modifier.fillMaxWidth().height(44.dp), style = if (mode.value == m) 3 else 0) {
                    // The popup's currentFreq is the dial frequency, so only mode and filter
                    // change here.
                    applyModeWithDefaultBandwidth(bwOptions, isOnline, client, currentFreq, mode, bwIdx, m)
                    showModePopup.value = false
                }
            }
            // Turning the band plan on applies its mode at the current frequency at once.
            KenwoodKeyButton(
                stringResource(if (getAutoBandPlanEnabled(autoBandPlanEnabled)) R.string.mode_auto_bandplan_active else R.string.mode_auto_bandplan_off),
                stringResource(R.string.mode_auto_bandplan_desc), Modifier.fillMaxWidth().height(44.dp), style = 1, isActive = autoBandPlanEnabled.value
            ) {
                // The flag is flipped first and then read back, so the band plan's mode is applied
                // only when it is being switched on. Switching it off leaves the mode as it is.
                setAutoBandPlanEnabled(autoBandPlanEnabled, !autoBandPlanEnabled.value)
                if (autoBandPlanEnabled.value) {
                    onQuickModeSelected(bwOptions, mode, bwIdx, isOnline, client, activeVfo, freqA, freqB, currentWorkspace, autoBandPlanEnabled,
                        currentFreq, HfBandPlan.findSegment(currentFreq).mode)
                }
            }
        }
    }
    if (getShowFilterPopup(showFilterPopup)) {
        PanelPopup(stringResource(R.string.dialog_filter_title), kwVfdCyan, { showFilterPopup.value = false }) {
            // The 18 widths in rows of three give six rows. The popup stays open after a pick, so
            // widths can be compared.
            bwOptions.indices.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { i ->
                        KenwoodKeyButton(bwOptions[i].second, modifier = Modifier.weight(1f).height(40.dp), style = if (bwIdx.intValue == i) 3 else 0) {
                            onBandwidthSelected(isOnline, client, currentFreq, bwOptions, bwIdx, mode, i)
                        }
                    }
                }
            }
        }
    }
    if (getShowDspPopup(showDspPopup)) {
        PanelPopup(stringResource(R.string.dialog_dsp_title), kwLedGreen, { showDspPopup.value = false }) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // AGC and ATT both flip the client flow, re-apply AGC and save the display
                // settings, so the change is sent and kept.
                KenwoodKeyButton(stringResource(if (getAgcFast(agcFast)) R.string.dsp_agc_fast else R.string.dsp_agc_slow),
                    stringResource(if (agcFast.value) R.string.dsp_agc_fast_sub else R.string.dsp_agc_slow_sub), Modifier.weight(1f).height(44.dp)) {
                    client.agcFast.value = !agcFast.value
                    client.applyAgc()
                    ServerStorage.saveDisplaySettings(prefs, client)
                }
                KenwoodKeyButton(stringResource(if (getAttOn(attOn)) R.string.dsp_att_on else R.string.dsp_att_off),
                    stringResource(if (attOn.value) R.string.dsp_att_on_sub else R.string.dsp_att_off_sub), Modifier.weight(1f).height(44.dp), isActive = attOn.value) {
                    client.attOn.value = !attOn.value
                    client.applyAgc()
                    ServerStorage.saveDisplaySettings(prefs, client)
                }
            }
            Text(stringResource(R.string.dsp_nr_title), color = Color.White, fontSize = 12.sp)
            // Level 0 is labelled OFF and levels 1 to 3 are labelled NR1 to NR3. Each press sets
            // the level on the client and saves.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (0..3).forEach { lvl ->
                    KenwoodKeyButton(if (lvl == 0) "OFF" else "NR$lvl", modifier = Modifier.weight(1f).height(38.dp), style = if (getDnrLvl(dnrLvl) == lvl) 3 else 0) {
                        client.setDnrLevel(lvl)
                        ServerStorage.saveDisplaySettings(prefs, client)
                    }
                }
            }
            // The description index is clamped to 0..3, so a level outside that range shows the
            // nearest description.
            Text(stringResource(listOf(R.string.dsp_nr_off_desc, R.string.dsp_nr_1_desc, R.string.dsp_nr_2_desc, R.string.dsp_nr_3_desc)[dnrLvl.value.coerceIn(0, 3)]),
                color = kwVfdCyan, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                KenwoodKeyButton(stringResource(R.string.vfo_mute_btn), modifier = Modifier.width(72.dp).height(38.dp), style = 2, isActive = readIsMuted(isMuted)) {
                    client.setMuteState(!isMuted.value)
                }
                Text(stringResource(R.string.vfo_audio_btn), color = Color.White, fontSize = 11.sp)
                // The slider sets the client flow on every move but saves only when the drag ends,
                // so preferences are written once per gesture. The SQL and waterfall sliders below
                // follow the same pattern.
                Slider(getAfVolume(afVolume), { client.afVolume.value = it }, Modifier.weight(1f),
                    onValueChangeFinished = { ServerStorage.saveDisplaySettings(prefs, client) })
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("SQL ${sqlDbm.value.toInt()}", color = if (isSqlOpen.value) kwLedGreen else kwLedRed, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                // The SQL range runs from -127 to -35 dBm. Its lower end is the value the auto
                // scan loop treats specially.
                Slider(sqlDbm.value, { client.setSqlThreshold(it) }, Modifier.weight(1f), valueRange = -127f..-35f,
                    onValueChangeFinished = { ServerStorage.saveDisplaySettings(prefs, client) })
                KenwoodKeyButton(stringResource(R.string.label_auto), modifier = Modifier.width(64.dp).height(38.dp), style = 1) {
                    applyAutoSql(client, prefs, liveSmeter)
                }
            }
        }
    }
    if (showWfPopup.value) {
        val isAutoDb = client.isAutoDbEnabled.collectAsState()
        val wfMin = client.wfMinDb.collectAsState()
        val wfMax = client.wfMaxDb.collectAsState()
        val wfSpeed = client.wfScrollSpeed.collectAsState()
        val streamOn = client.isWaterfallStreamEnabled.collectAsState()
        val ratio = client.specHeightRatio.collectAsState()
        PanelPopup(stringResource(R.string.dialog_wf_title), kwVfdCyan, { showWfPopup.value = false }) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                KenwoodKeyButton(stringResource(R.string.wf_zoom_out), "x${getWfZoom(wfZoom)}", Modifier.weight(1f).height(44.dp)) {
                    client.setZoom(wfZoom.value - 1); ServerStorage.saveDisplaySettings(prefs, client)
                }
                KenwoodKeyButton(stringResource(R.string.wf_zoom_in), "x${wfZoom.value}", Modifier.weight(1f).height(44.dp)) {
                    client.setZoom(wfZoom.value + 1); ServerStorage.saveDisplaySettings(prefs, client)
                }
            }
            KenwoodKeyButton(stringResource(if (isAutoDb.value) R.string.wf_auto_db_on else R.string.wf_auto_db_off),
                stringResource(if (isAutoDb.value) R.string.wf_auto_db_on_sub else R.string.wf_auto_db_off_sub), Modifier.fillMaxWidth().height(44.dp), isActive = isAutoDb.value) {
                client.isAutoDbEnabled.value = !isAutoDb.value; ServerStorage.saveDisplaySettings(prefs, client)
            }
            Text("${stringResource(R.string.wf_min_db)} ${wfMin.value.toInt()}", color = Color.White, fontSize = 11.sp)
            // Moving either dB limit first switches auto dB off, then sets the limit and redraws
            // the spectrum.
            Slider(wfMin.value, { client.isAutoDbEnabled.value = false; client.wfMinDb.value = it; client.refreshSpectrumDisplay() }, valueRange = -140f..-70f,
                onValueChangeFinished = { ServerStorage.saveDisplaySettings(prefs, client) })
            Text("${stringResource(R.string.wf_max_db)} ${wfMax.value.toInt()}", color = Color.White, fontSize = 11.sp)
            Slider(wfMax.value, { client.isAutoDbEnabled.value = false; client.wfMaxDb.value = it; client.refreshSpectrumDisplay() }, valueRange = -95f..-15f,
                onValueChangeFinished = { ServerStorage.saveDisplaySettings(prefs, client) })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Speeds 1, 2 and 3 are slow, normal and fast; the key whose value matches the
                // flow is highlighted.
                listOf(1 to R.string.wf_speed_slow, 2 to R.string.wf_speed_norm, 3 to R.string.wf_speed_fast).forEach { (s, label) ->
                    KenwoodKeyButton(stringResource(label), modifier = Modifier.weight(1f).height(38.dp), style = if (wfSpeed.value == s) 3 else 0) {
                        client.wfScrollSpeed.value = s; ServerStorage.saveDisplaySettings(prefs, client)
                    }
                }
            }
            Text("${stringResource(R.string.wf_ratio_spec)} ${(ratio.value * 100f).toInt()}%", color = Color.White, fontSize = 11.sp)
            Slider(ratio.value, { client.specHeightRatio.value = it; client.refreshSpectrumDisplay() },
                onValueChangeFinished = { ServerStorage.saveDisplaySettings(prefs, client) })
            KenwoodKeyButton(stringResource(if (streamOn.value) R.string.wf_stream_on else R.string.wf_data_saver_on),
                stringResource(if (streamOn.value) R.string.wf_stream_sub else R.string.wf_data_saver_sub), Modifier.fillMaxWidth().height(44.dp), isActive = streamOn.value) {
                client.setWaterfallStreamEnabled(!streamOn.value); ServerStorage.saveDisplaySettings(prefs, client)
            }
            // The scan key flips isAutoScanning, which restarts the LaunchedEffect above with the
            // new value.
            KenwoodKeyButton(stringResource(if (isAutoScanning.value) R.string.wf_scan_stop else R.string.wf_scan_auto), modifier = Modifier.fillMaxWidth().height(44.dp),
                style = if (isAutoScanning.value) 2 else 1) {
                setIsAutoScanning(isAutoScanning, !isAutoScanning.value)
            }
        }
    }
    if (getShowBandPopup(showBandPopup)) {
        // Picking a band on the current server goes through onBandModeSelected. Picking one on
        // another server switches server and band together.
        AdaptiveBandPickerPopupDialog(
            currentFreq, currentServer.value, servers,
            onSelectBand = { f, m ->
                onBandModeSelected(client, bwOptions, servers, mode, bwIdx, isOnline, activeVfo, freqA, freqB, currentWorkspace, autoBandPlanEnabled, m, f)
            },
            onSwitchServerAndBand = { srv, f, m ->
                selectServerWithAutoBandCheck(srv, currentServer, bwOptions, currentFreq, activeVfo, freqA, freqB, mode, bwIdx, client, f, m)
            },
            onClose = { showBandPopup.value = false }
        )
    }
    if (getShowFavoritesPopup(showFavoritesPopup)) {
        // Favourites selection and cycling go through the same server switching as the directory,
        // and starring uses toggleFavoriteServer so changes are saved.
        FavoritesTablePopupDialog(
            servers, currentServer.value,
            onSelectServerAndTune = { srv -> selectServerWithAutoBandCheck(srv, currentServer, bwOptions, currentFreq, activeVfo, freqA, freqB, mode, bwIdx, client) },
            onCycleHfFavs = { cycleHfFavoriteServers(servers, currentServer, showServerDirectory, bwOptions, currentFreq, activeVfo, freqA, freqB, mode, bwIdx, client) },
            onCycleVhfFavs = { cycleVhfFavoriteServers(servers, currentServer, showServerDirectory, bwOptions, currentFreq, activeVfo, freqA, freqB, mode, bwIdx, client) },
            onOpenFullDirectory = { showServerDirectory.value = true },
            onToggleFavorite = { srv -> toggleFavoriteServer(servers, currentServer, prefs, srv) },
            onClose = { showFavoritesPopup.value = false }
        )
    }
    if (getShowServerDirectory(showServerDirectory)) {
        // The directory closes before the server switch, so selecting a row both leaves the dialog
        // and connects.
        ServerDirectoryDialog(client, servers, currentServer.value, prefs,
            onSelect = { srv ->
                showServerDirectory.value = false
                selectServerWithAutoBandCheck(srv, currentServer, bwOptions, currentFreq, activeVfo, freqA, freqB, mode, bwIdx, client)
            },
            onToggleFavorite = { srv -> toggleFavoriteServer(servers, currentServer, prefs, srv) },
            onClose = { showServerDirectory.value = false })
    }
    if (getShowSettingsMenu(showSettingsMenu)) {
        PanelPopup(stringResource(R.string.settings_dialog_title), kwGasOrange, { showSettingsMenu.value = false }) {
            // call is a local edit buffer seeded from the stored callsign. Because remember sits
            // inside the popup, the buffer is reset each time the popup opens.
            var call by remember { mutableStateOf(getOperatorCallsign(operatorCallsign)) }
            Text(stringResource(R.string.settings_section_callsign), color = kwGasOrange, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(call, { call = it }, Modifier.weight(1f).testTag("callsign_field"), singleLine = true, colors = darkFieldColors())
                KenwoodKeyButton(stringResource(R.string.btn_save), modifier = Modifier.width(72.dp).height(44.dp)) {
                    onCallsignChanged(prefs, client, operatorCallsign, call)
                    // After saving, the field shows the stored form, which can differ from what
                    // was typed.
                    call = operatorCallsign.value
                }
            }
            val qrzStatus = StationLookupManager.qrzStatus.collectAsState()
            // User and password fields are seeded from the lookup manager's saved values; nothing
            // is sent until Connect is pressed.
            var qrzUser by remember { mutableStateOf(StationLookupManager.savedQrzUser.value) }
            var qrzPass by remember { mutableStateOf(StationLookupManager.savedQrzPass.value) }
            Text("${stringResource(R.string.settings_section_qrz)}: ${qrzStatus.value}", color = kwGasOrange, fontSize = 12.sp)
            OutlinedTextField(qrzUser, { qrzUser = it }, Modifier.fillMaxWidth(), singleLine = true, colors = darkFieldColors())
            OutlinedTextField(qrzPass, { qrzPass = it }, Modifier.fillMaxWidth(), singleLine = true, colors = darkFieldColors(),
                visualTransformation = PasswordVisualTransformation())
            KenwoodKeyButton(stringResource(R.string.btn_connect), modifier = Modifier.fillMaxWidth().height(40.dp)) {
                StationLookupManager.loginQrz(qrzUser, qrzPass)
            }
            var key by remember { mutableStateOf(groqKey.value) }
            Text(stringResource(R.string.settings_section_ai), color = kwGasOrange, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(key, { key = it }, Modifier.weight(1f), singleLine = true, colors = darkFieldColors(),
                    visualTransformation = PasswordVisualTransformation())
                KenwoodKeyButton(stringResource(R.string.btn_save), modifier = Modifier.width(72.dp).height(44.dp)) {
                    // The key is trimmed before it is saved, so stray spaces do not reach
                    // preferences or either engine.
                    groqKey.value = key.trim()
                    prefs.edit().putString("groq_api_key", groqKey.value).apply()
                    client.voiceSkimmer.groqApiKey = groqKey.value
                    client.cwSkimmer.groqApiKey = groqKey.value
                }
            }
            KenwoodKeyButton(stringResource(R.string.settings_btn_manual), stringResource(R.string.settings_btn_manual_sub), Modifier.fillMaxWidth().height(44.dp), style = 1) {
                showHelpManual.value = true
            }
            KenwoodKeyButton(stringResource(R.string.settings_live_monitor_btn), stringResource(R.string.settings_live_monitor_sub), Modifier.fillMaxWidth().height(44.dp), style = 1) {
                showBgSdrDialog.value = true
            }
            // The label reads OFF when the app is exempt from battery optimisation and ON
            // otherwise. The key always calls the battery request.
            KenwoodKeyButton("BATTERY", if (isBatteryOptimizationIgnored(context)) stringResource(R.string.label_off) else stringResource(R.string.label_on),
                Modifier.fillMaxWidth().height(44.dp), style = 1) { onRequestBattery() }
        }
    }
    if (showHelpManual.value) HelpManualDialog(onClose = { showHelpManual.value = false })
    if (getShowDigiHubDialog(showDigiHubDialog)) {
        // The hub dialog gets the active mode as a plain value. Opening the background monitor
        // closes the hub first, so only one dialog is shown at a time.
        DigitalModesHubDialog(client.digiHub.activeMode.collectAsState().value,
            onSelect = { m -> onDigiModeSelected(client, bwOptions, mode, bwIdx, isOnline, activeVfo, freqA, freqB, currentWorkspace, autoBandPlanEnabled, m) },
            onClose = { setShowDigiHubDialog(showDigiHubDialog, false) },
            onOpenBackgroundSdr = { setShowDigiHubDialog(showDigiHubDialog, false); showBgSdrDialog.value = true })
    }
    if (showBgSdrDialog.value) BackgroundMonitorDialog(servers) { showBgSdrDialog.value = false }
    if (getShowLogbookDialog(showLogbookDialog)) {
        // The logged mode is applied first with its default filter, and sent with the old
        // frequency when online. Then the logged frequency is tuned through setFrequency.
        LogbookDialog(onTune = { khz, m ->
            applyModeWithDefaultBandwidth(bwOptions, isOnline, client, currentFreq, mode, bwIdx, m)
            setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, khz, false)
        }, onClose = { setShowLogbookDialog(showLogbookDialog, false) })
    }
    if (getShowDxCluster(showDxCluster)) {
        DxClusterDialog(client, prefs, selectedBandFilter, onSelectSpot = { spot ->
            tuneToSpot(spot, client, prefs, activeVfo, freqA, freqB, mode, currentWorkspace, bwIdx, bwOptions, isOnline,
                autoBandPlanEnabled, activeSpotCall, isAutoScanning, touchPreviewFreqKhz)
        }, onClose = { setShowDxCluster(showDxCluster, false) })
    }
    // Composed on every pass with the dial frequency and mode; whether it shows is left to
    // StationIdCardPopupDialog.
    StationIdCardPopupDialog(currentFreq, mode.value)
}

// A popup in the panel's style: dark chassis, accent border, title and close key over its content.
@Composable
private fun PanelPopup(title: String, accent: Color, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the column take 94 % of the screen width instead of the
    // platform's dialog width. The column scrolls when its content is taller than the window.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxWidth(0.94f).background(kwChassisBg, RoundedCornerShape(14.dp)).border(2.dp, accent, RoundedCornerShape(14.dp))
                .padding(12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                // The close key calls the same onClose as dismissing the dialog from outside.
                KenwoodKeyButton("✕", modifier = Modifier.width(42.dp).height(36.dp), style = 2, onClick = onClose)
            }
            content()
        }
    }
}

// The server directory: tabs, search, ping, the list (tap to connect, star to keep as favourite)
// and a custom server typed as host:port or URL, stored with the custom servers.
@Composable
private fun ServerDirectoryDialog(
    client: KiwiClient,
    servers: SnapshotStateList<SdrServer>,
    currentServer: SdrServer,
    prefs: SharedPreferences,
    onSelect: (SdrServer) -> Unit,
    onToggleFavorite: (SdrServer) -> Unit,
    onClose: () -> Unit
) {
    // Tab 0 lists all servers, 1 only favourites, 2 only KIWI and 3 only WEBSDR type, as the
    // filter below applies.
    var tab by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    val pinging = client.isPingingServers.collectAsState()
    PanelPopup(stringResource(R.string.dir_dialog_title), kwLedGreen, onClose) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf(R.string.dir_tab_all, R.string.dir_tab_favs, R.string.dir_tab_kiwi, R.string.dir_tab_websdr).forEachIndexed { i, label ->
                KenwoodKeyButton(stringResource(label), modifier = Modifier.weight(1f).height(36.dp), style = if (tab == i) 3 else 0, fontSize = 9.sp) { tab = i }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f).testTag("dir_search"), singleLine = true, colors = darkFieldColors(),
                placeholder = { Text(stringResource(R.string.dir_search_placeholder), fontSize = 11.sp) })
            KenwoodKeyButton("+", stringResource(R.string.btn_save), Modifier.width(56.dp).height(44.dp), style = 1) {
                // The type is guessed from the typed text alone, with an empty name. The default
                // port for parsing follows the type: 8901 for WebSDR and 8073 otherwise.
                val type = SdrDirectoryLoader.detectType("", query)
                val parsed = ServerStorage.parseSdrUrl(query, if (type == SdrType.WEBSDR) "8901" else "8073")
                // An empty host, or a host and port already in the list with the host compared
                // ignoring case, adds nothing and leaves the text in the field.
                if (parsed.host.isNotEmpty() && servers.none { it.host.equals(parsed.host, true) && it.port == parsed.port }) {
                    // The id is built from the lower-cased host with dots replaced by underscores,
                    // plus the port: host A.B on 8073 gives custom_a_b_8073. New entries go to the
                    // top of the list, starred and marked custom.
                    servers.add(0, SdrServer("custom_${parsed.host.lowercase().replace('.', '_')}_${parsed.port}", "${parsed.host}:${parsed.port}",
                        "Custom", "🌐", parsed.host, parsed.port, type, isFav = true, isCustom = true, useHttps = parsed.useHttps, basePath = parsed.basePath))
                    persistDirectoryChanges(servers, prefs)
                    // The field is cleared only after a successful add and save.
                    query = ""
                }
            }
            KenwoodKeyButton(if (pinging.value) "…" else "PING", stringResource(R.string.btn_refresh), Modifier.width(64.dp).height(44.dp)) {
                // The whole list is pinged from a snapshot copy; the callback receives the servers
                // that answered.
                client.pingAndFilterServers(servers.toList()) { reachable ->
                    val ids = reachable.map { it.id }.toSet()
                    // The update is posted to the main looper before it touches the
                    // SnapshotStateList, so the list always changes on the UI thread, whichever
                    // thread runs the callback.
                    Handler(Looper.getMainLooper()).post {
                        // Each server is copied with isReachable true only when its id is in the
                        // reachable set, so one ping result replaces all earlier flags.
                        servers.indices.forEach { i -> servers[i] = servers[i].copy(isReachable = servers[i].id in ids) }
                    }
                }
            }
        }
        // Tab and search combine. The tab selects all servers, favourites or one type, and a
        // non-blank query must also appear, ignoring case, in the name, host or country. The
        // current server's row is highlighted, and tapping a row selects it.
        servers.filter {
            (tab == 0 || (tab == 1 && it.isFav) || (tab == 2 && it.type == SdrType.KIWI) || (tab == 3 && it.type == SdrType.WEBSDR)) &&
                (query.isBlank() || it.name.contains(query, true) || it.host.contains(query, true) || it.country.contains(query, true))
        }.forEach { srv ->
            Row(
                Modifier.fillMaxWidth().background(if (srv.id == currentServer.id) kwRowActive else kwPanelBg, RoundedCornerShape(6.dp))
                    .clickable { onSelect(srv) }.padding(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // Servers marked unreachable by the last ping are shown in red.
                    Text("${srv.flag} ${srv.name}", color = if (srv.isReachable) Color.White else kwLedRed, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The ping time is shown only when pingMs is zero or more.
                    Text("${srv.type.label} ${srv.host}:${srv.port}${if (srv.pingMs >= 0) "  ${srv.pingMs} ms" else ""}", color = kwVfdCyan, fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace, maxLines = 1)
                }
                // The star toggles the favourite through the screen's handler, which updates the
                // list and the current server and saves.
                KenwoodKeyButton(if (srv.isFav) "★" else "☆", modifier = Modifier.width(40.dp).height(34.dp), color = kwLedAmber, isActive = srv.isFav) {
                    onToggleFavorite(srv)
                }
            }
        }
    }
}
