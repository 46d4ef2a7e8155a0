package com.welmevio.welmevio_sdr

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

// This section of the file holds small state accessors and setters for the SDR screen,
// plus the battery-optimisation check, favourite-server persistence, and the
// mode change that picks a default bandwidth.
private fun getShowDigiHubDialog(state: MutableState<Boolean>): Boolean = state.value
private fun setShowDigiHubDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Before API 23 there is no battery optimisation, so it counts as ignored.
private fun isBatteryOptimizationIgnored(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager is also treated as ignored, so callers never prompt on a device
        // that cannot answer.
        return pm?.isIgnoringBatteryOptimizations(context.packageName) ?: true
    }
    return true
}

private fun getOperatorCallsign(state: MutableState<String>): String = state.value
private fun setOperatorCallsign(state: MutableState<String>, value: String) { state.value = value }

private fun getShowLogbookDialog(state: MutableState<Boolean>): Boolean = state.value
private fun setShowLogbookDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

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
internal fun setShowStepDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getCurrentServer(state: MutableState<SdrServer>): SdrServer = state.value
private fun setCurrentServer(state: MutableState<SdrServer>, value: SdrServer) { state.value = value }

private fun persistDirectoryChanges(servers: SnapshotStateList<SdrServer>, prefs: SharedPreferences?) {
    // Only servers with isFav set contribute their ids; an empty list saves an empty set.
    val favIds = servers.filter { it.isFav }.map { it.id }.toSet()
    // Throws if prefs is null; past this call prefs is known non-null. Favourites are saved as a
    // set of ids, so duplicate ids collapse to one entry.
    ServerStorage.saveFavoriteIds(prefs!!, favIds)
    // The whole list is handed over, favourites included, not just the servers that changed.
    ServerStorage.saveCustomServers(prefs, servers)
}

private fun toggleFavoriteServer(
    servers: SnapshotStateList<SdrServer>,
    currentServer: MutableState<SdrServer>,
    prefs: SharedPreferences?,
    srv: SdrServer,
) {
    // An id not in the list makes this a no-op: nothing is changed or saved.
    val idx = servers.indexOfFirst { it.id == srv.id }
    if (idx != -1) {
        val updated = servers[idx].copy(isFav = !servers[idx].isFav)
        // The entry is replaced with a copy rather than changed in place, so the SnapshotStateList
        // records a change and readers recompose.
        servers[idx] = updated
        // The current server is a separate copy, so it is swapped too; otherwise it would keep the
        // old isFav value.
        if (getCurrentServer(currentServer).id == srv.id) {
            setCurrentServer(currentServer, updated)
        }
        // Saved only after the list holds the toggled entry, so the stored favourite ids include
        // this change.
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
    // Set before the width so the tune call below reads the new mode.
    setMode(mode, newMode)
    // A width missing from bwOptions gives -1, which coerceAtLeast turns into 0, the first option.
    // Modes not listed here keep the current bwIdx unchanged.
    when (newMode) {
        "LSB", "USB" -> setBwIdx(bwIdx, bwOptions.indexOfFirst { it.first == 2_700 }.coerceAtLeast(0))
        "AM", "FM" -> setBwIdx(bwIdx, bwOptions.indexOfFirst { it.first == 10_000 }.coerceAtLeast(0))
        "CW" -> setBwIdx(bwIdx, bwOptions.indexOfFirst { it.first == 300 }.coerceAtLeast(0))
    }
    // Tunes with the mode and width just stored, so both setters must run first. Offline, the
    // change stays in local state only. bwOptions must not be empty, and a kept index must still
    // be in range, or the lookup throws.
    if (isOnline) client.tune(currentFreq, getMode(mode), bwOptions[getBwIdx(bwIdx)].first)
}
