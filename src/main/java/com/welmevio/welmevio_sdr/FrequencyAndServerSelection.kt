/*
 * Keeps frequency, mode and bandwidth state consistent when tuning or switching servers, and
 * pushes the result to KiwiClient. All state lives in Compose holders passed in by the caller, and
 * activeVfo 0 selects freqA while any other value selects freqB. alignFrequencyToStep tunes
 * through setFrequency, which rounds the frequency, widens narrow sideband filters and applies the
 * band plan before tuning. The three favorite cyclers pick the next server and hand it to
 * selectServerWithAutoBandCheck, which decides what frequency and mode to connect with.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun setFrequency(
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    bwOptions: List<Pair<Int, String>>,
    currentWorkspace: MutableState<RadioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>,
    isOnline: Boolean,
    client: KiwiClient,
    newF: Double,
    bypassBandPlan: Boolean = false,
) {
    // Clamps to 10.0..1.05E7, then rounds to two decimals, so 7074.1234 becomes 7074.12.
    var clean = newF.coerceIn(10.0, 1.05E7)
    clean = Math.round(clean * 100.0) / 100.0
    // Read before the write below, since the band-plan check compares the old segment with the new
    // one.
    val oldF = if (activeVfo.intValue == 0) freqA.doubleValue else freqB.doubleValue
    if (activeVfo.intValue == 0) freqA.doubleValue = clean else freqB.doubleValue = clean
    // Sideband modes with a filter narrower than 1800 Hz get widened to the workspace's default width
    if ((mode.value.equals("USB", ignoreCase = true) || mode.value.equals("LSB", ignoreCase = true)) && bwOptions[bwIdx.intValue].first < 1800) {
        // A target width missing from bwOptions leaves bwIdx unchanged.
        val targetBwHz = if (currentWorkspace.value == RadioWorkspace.DIGI_SUITE) 3000 else 2700
        val idx = bwOptions.indexOfFirst { it.first == targetBwHz }
        if (idx != -1) bwIdx.intValue = idx
    }
    if (autoBandPlanEnabled.value && !bypassBandPlan && currentWorkspace.value == RadioWorkspace.SSB_RADIO) {
        val oldSeg = HfBandPlan.findSegment(oldF)
        val newSeg = HfBandPlan.findSegment(clean)
        // Mode and width change only on a segment-name change or when oldF is 0.0, so retuning
        // within one segment keeps the user's mode.
        if (oldSeg.name != newSeg.name || oldF == 0.0) {
            mode.value = newSeg.mode
            val targetBw = newSeg.defaultBwHz
            val idx = bwOptions.indexOfFirst { it.first == targetBw }
            // Takes the exact width first, else the nearest: a 2400 target among 1800 and 2700
            // gives distances 600 and 300, so 2700 is chosen.
            if (idx != -1) bwIdx.intValue = idx else bwOptions.minByOrNull { kotlin.math.abs(it.first - targetBw) }?.let { bwIdx.intValue = bwOptions.indexOf(it) }
        }
    }
    // When offline, the VFO and mode still change but nothing is sent.
    if (isOnline) client.tune(clean, mode.value, bwOptions[bwIdx.intValue].first)
}

internal fun selectServerWithAutoBandCheck(
    srv: SdrServer,
    currentServer: MutableState<SdrServer>,
    bwOptions: List<Pair<Int, String>>,
    currentFreq: Double,
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    client: KiwiClient,
    forcedFreq: Double? = null,
    forcedMode: String? = null
) {
    currentServer.value = srv
    // forcedFreq is used only together with forcedMode. Otherwise the server's default replaces
    // currentFreq when the two are incompatible, and if they are compatible the current settings
    // connect unchanged.
    if (forcedFreq != null && forcedMode != null) {
        mode.value = forcedMode
        // AM and FM take width 10000, CW 300 and sideband 2700; a missing width falls back to
        // index 0, and other modes keep bwIdx.
        when (forcedMode) {
            "AM", "FM" -> { bwIdx.intValue = bwOptions.indexOfFirst { it.first == 10000 }.coerceAtLeast(0) }
            "CW" -> { bwIdx.intValue = bwOptions.indexOfFirst { it.first == 300 }.coerceAtLeast(0) }
            "LSB", "USB" -> { bwIdx.intValue = bwOptions.indexOfFirst { it.first == 2700 }.coerceAtLeast(0) }
        }
        val clean = Math.round(forcedFreq * 100.0) / 100.0
        if (activeVfo.intValue == 0) freqA.doubleValue = clean else freqB.doubleValue = clean
        client.connect(srv, clean, forcedMode, bwOptions[bwIdx.intValue].first)
    } else if (!srv.isFrequencyCompatible(currentFreq)) {
        val (defF, defM) = srv.getDefaultFrequencyAndMode()
        mode.value = defM
        // Same width mapping as the forced branch.
        when (defM) {
            "AM", "FM" -> { bwIdx.intValue = bwOptions.indexOfFirst { it.first == 10000 }.coerceAtLeast(0) }
            "CW" -> { bwIdx.intValue = bwOptions.indexOfFirst { it.first == 300 }.coerceAtLeast(0) }
            "LSB", "USB" -> { bwIdx.intValue = bwOptions.indexOfFirst { it.first == 2700 }.coerceAtLeast(0) }
        }
        val clean = Math.round(defF * 100.0) / 100.0
        if (activeVfo.intValue == 0) freqA.doubleValue = clean else freqB.doubleValue = clean
        client.connect(srv, clean, defM, bwOptions[bwIdx.intValue].first)
    } else {
        // currentFreq is sent unrounded and neither VFO is rewritten.
        client.connect(srv, currentFreq, mode.value, bwOptions[bwIdx.intValue].first)
    }
}

internal fun cycleFavoriteServers(
    servers: SnapshotStateList<SdrServer>,
    currentServer: MutableState<SdrServer>,
    showServerDirectory: MutableState<Boolean>,
    bwOptions: List<Pair<Int, String>>,
    currentFreq: Double,
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    client: KiwiClient
) {
    val allFavs = servers.filter { it.isFav }
    // With no favorites the server directory opens instead of connecting.
    if (allFavs.isEmpty()) {
        showServerDirectory.value = true
        return
    }
    val currentIndex = allFavs.indexOfFirst { it.id == currentServer.value.id }
    // A non-favorite current server starts the cycle at index 0; with three favorites and the
    // current one at index 2, (2 + 1) % 3 wraps to 0.
    val nextIdx = if (currentIndex == -1) {
        0
    } else {
        (currentIndex + 1) % allFavs.size
    }
    // No forced values are passed, so an incompatible current frequency falls back to the server's
    // default.
    selectServerWithAutoBandCheck(allFavs[nextIdx], currentServer, bwOptions, currentFreq, activeVfo, freqA, freqB, mode, bwIdx, client)
}

internal fun cycleHfFavoriteServers(
    servers: SnapshotStateList<SdrServer>,
    currentServer: MutableState<SdrServer>,
    showServerDirectory: MutableState<Boolean>,
    bwOptions: List<Pair<Int, String>>,
    currentFreq: Double,
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    client: KiwiClient
) {
    // Same cycle as cycleFavoriteServers, limited to favorites that support HF.
    val hfFavs = servers.filter { it.isFav && it.supportsHf }
    if (hfFavs.isEmpty()) {
        showServerDirectory.value = true
        return
    }
    val currentIndex = hfFavs.indexOfFirst { it.id == currentServer.value.id }
    val nextIdx = if (currentIndex == -1) {
        0
    } else {
        (currentIndex + 1) % hfFavs.size
    }
    selectServerWithAutoBandCheck(hfFavs[nextIdx], currentServer, bwOptions, currentFreq, activeVfo, freqA, freqB, mode, bwIdx, client)
}

internal fun cycleVhfFavoriteServers(
    servers: SnapshotStateList<SdrServer>,
    currentServer: MutableState<SdrServer>,
    showServerDirectory: MutableState<Boolean>,
    bwOptions: List<Pair<Int, String>>,
    currentFreq: Double,
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    client: KiwiClient
) {
    // Same cycle, limited to favorites that support VHF/UHF.
    val vhfFavs = servers.filter { it.isFav && it.supportsVhfUhf }
    if (vhfFavs.isEmpty()) {
        showServerDirectory.value = true
        return
    }
    val currentIndex = vhfFavs.indexOfFirst { it.id == currentServer.value.id }
    val nextIdx = if (currentIndex == -1) {
        0
    } else {
        (currentIndex + 1) % vhfFavs.size
    }
    selectServerWithAutoBandCheck(vhfFavs[nextIdx], currentServer, bwOptions, currentFreq, activeVfo, freqA, freqB, mode, bwIdx, client)
}

internal fun alignFrequencyToStep(
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState,
    bwOptions: List<Pair<Int, String>>,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    currentWorkspace: MutableState<RadioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>,
    isOnline: Boolean,
    client: KiwiClient,
    stepHz: Int
) {
    val currF = if (activeVfo.intValue == 0) freqA.doubleValue else freqB.doubleValue
    // Scaling by 1000 puts the frequency in stepHz units: 7074.123 gives 7074123, and a step of
    // 500 leaves remainder 123, so 7074000 is retuned as 7074.0.
    val curTotalHz = Math.round(currF * 1000.0)
    // Non-negative remainder, so the frequency is always rounded down to the step grid
    val rem = ((curTotalHz % stepHz) + stepHz) % stepHz
    // An already aligned frequency triggers no retune. Otherwise setFrequency runs without bypass,
    // so the band plan may switch the mode.
    if (rem != 0L) {
        val alignedHz = curTotalHz - rem
        setFrequency(activeVfo, freqA, freqB, mode, bwIdx, bwOptions, currentWorkspace, autoBandPlanEnabled, isOnline, client, alignedHz / 1000.0)
    }
}
