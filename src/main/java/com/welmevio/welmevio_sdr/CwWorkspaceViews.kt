/*
 * Builds the Compose screens for CW listening: the skimmer workspace with its setting keys and one
 * card per heard station, the DX cluster list with band filters, and the dialog that sends a spot.
 * Each composable reads StateFlows from KiwiClient and its cwSkimmer through collectAsState, so
 * keys are lit from those flows and not from local copies. A key press writes the new value to the
 * flow or the client, and most settings keys then call ServerStorage.saveDisplaySettings. The
 * workspace keeps the station being spotted in one remembered state: a row's SPOT key sets it, a
 * non-null value shows SpotDialog, and closing the dialog sets it back to null. The cluster's band
 * choice lives in a MutableState passed in by the caller, so it outlasts the dialog.
 */
package com.welmevio.welmevio_sdr

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Filter widths in hertz offered in mono mode, one key each in the order given. The key whose
 * value equals cwFilterWidthHz is lit, so a width set elsewhere that is not in this list leaves
 * every key unlit.
 */
private val cwFilterWidthsHz = listOf(300, 500, 800, 1200)
/**
 * Skimmer spans in hertz, shown in place of the widths while multi mode is on and compared against
 * skimmerMaxHz.
 */
private val cwSkimmerSpansHz = listOf(2000, 3000, 4000, 6000)
/**
 * Low-cut presets in hertz. 0 is an ordinary key, and the one equal to filterLowCutHz gets style
 * 3.
 */
private val cwLowCutsHz = listOf(0, 100, 200, 300)

// The CW tab: the skimmer's settings (mono or multi, filter width or span, low cut, gate, auto AI,
// neophyte translation, clear), the logbook and cluster keys, and its stations, each with its text
// and the keys tune / AI / ID / log / spot / remove. SPOT opens the spot dialog for that station.
@Composable
fun CwWorkspaceContent(
    client: KiwiClient,
    prefs: SharedPreferences,
    groqKey: String,
    operatorCallsign: String,
    onTuneStation: (Double, Int) -> Unit,
    onOpenLogbook: () -> Unit,
    onOpenCluster: () -> Unit,
) {
    // Each delegated collectAsState subscribes this composable to one flow, so a change in any of
    // them recomposes the whole workspace.
    val skimmer = client.cwSkimmer
    val stations by skimmer.activeStations.collectAsState()
    val isMulti by skimmer.isMultiMode.collectAsState()
    val filterWidth by client.cwFilterWidthHz.collectAsState()
    val span by skimmer.skimmerMaxHz.collectAsState()
    val lowCut by client.filterLowCutHz.collectAsState()
    val autoGate by skimmer.autoGate.collectAsState()
    val gateDb by skimmer.gateSnrTargetDb.collectAsState()
    val autoAi by skimmer.isAutoAiActive.collectAsState()
    val neophyte by skimmer.isNeophyteTranslationEnabled.collectAsState()
    val finalizingId by skimmer.finalizingStationId.collectAsState()
    // Held here and not in each row, so one SpotDialog serves the whole list. A row's SPOT key
    // stores its station in this state.
    val stationToSpot = remember { mutableStateOf<SkimmerStation?>(null) }
    // Writes the client's whole display-settings set, not only the value just changed. The mode,
    // filter, low-cut and gate keys call it after making their change.
    val save = { ServerStorage.saveDisplaySettings(prefs, client) }
    // Shared height for the top keys. Each use adds its own weight, so the keys in a row share the
    // width in proportion to their weights.
    val key = Modifier.height(36.dp)

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // MONO and SKIMMER are exclusive: the one that matches isMulti gets style 3. A press
            // sets the flag, then asks the client to refresh the CW passband, then saves, in that
            // order.
            KenwoodKeyButton(stringResource(R.string.cw_mode_mono), modifier = key.weight(1f), style = if (!isMulti) 3 else 0) {
                skimmer.isMultiMode.value = false; client.refreshCwPassband(); save()
            }
            KenwoodKeyButton(stringResource(R.string.cw_mode_skimmer), modifier = key.weight(1f), style = if (isMulti) 3 else 0) {
                skimmer.isMultiMode.value = true; client.refreshCwPassband(); save()
            }
            KenwoodKeyButton(stringResource(R.string.logbook_dialog_title), modifier = key.weight(1f), style = 1, onClick = onOpenLogbook)
            KenwoodKeyButton(stringResource(R.string.ssb_btn_cluster), modifier = key.weight(1f), style = 1, onClick = onOpenCluster)
        }
        // The caption and the preset row below both follow isMulti, so switching mode swaps the
        // two together.
        Text(stringResource(if (isMulti) R.string.filter_cw_multi_span else R.string.filter_cw_mono_width), color = kwVfdAmber, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        // In multi mode a key is lit when the span equals its value, in mono mode when the filter
        // width does. For example, in mono mode with a width of 500 only the 500 key gets style 3.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (if (isMulti) cwSkimmerSpansHz else cwFilterWidthsHz).forEach { hz ->
                val on = if (isMulti) span == hz else filterWidth == hz
                KenwoodKeyButton("$hz", modifier = key.weight(1f), style = if (on) 3 else 0, fontSize = 10.sp) {
                    // The mode at the moment of the press decides whether setSkimmerBandwidth or
                    // setCwFilterWidth is called, so a preset changes only the setting of the mode
                    // on screen.
                    if (isMulti) client.setSkimmerBandwidth(hz) else client.setCwFilterWidth(hz)
                    save()
                }
            }
        }
        // A press calls setLowCut with the preset and saves. This row shows the same presets in
        // both modes.
        Text(stringResource(R.string.filter_low_cut_title), color = kwVfdAmber, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            cwLowCutsHz.forEach { hz ->
                KenwoodKeyButton("$hz", modifier = key.weight(1f), style = if (lowCut == hz) 3 else 0, fontSize = 10.sp) { client.setLowCut(hz); save() }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The label reads AUTO while autoGate is on. Otherwise it shows the manual target
            // rounded to whole dB, so 12.4 shows as "12 dB". A press flips autoGate and saves.
            KenwoodKeyButton(stringResource(R.string.cw_sql_status), if (autoGate) "AUTO" else String.format(Locale.US, "%.0f dB", gateDb),
                key.weight(1.4f), isActive = autoGate) { skimmer.autoGate.value = !autoGate; save() }
            // Minus and plus step the manual target 2 dB down or up from its current value through
            // setManualGateDb. They act even while the label shows AUTO.
            KenwoodKeyButton("−", modifier = key.weight(0.6f)) { skimmer.setManualGateDb(gateDb - 2f); save() }
            KenwoodKeyButton("+", modifier = key.weight(0.6f)) { skimmer.setManualGateDb(gateDb + 2f); save() }
            // Unlike the filter and gate keys, the AUTO AI, neophyte and CLEAR keys do not call
            // save(), so their changes are not written with the display settings here.
            KenwoodKeyButton(stringResource(R.string.cw_btn_auto_ai), modifier = key.weight(1f), isActive = autoAi, fontSize = 9.sp) { skimmer.toggleAutoAi(groqKey) }
            KenwoodKeyButton(stringResource(R.string.cw_btn_neophyte), stringResource(if (neophyte) R.string.cw_neophyte_on else R.string.cw_neophyte_off),
                key.weight(1.2f), isActive = neophyte, fontSize = 9.sp) { skimmer.isNeophyteTranslationEnabled.value = !neophyte }
            KenwoodKeyButton(stringResource(R.string.btn_clear), modifier = key.weight(1f), style = 2, fontSize = 9.sp) { skimmer.clearAll() }
        }
        Text(stringResource(if (isMulti) R.string.cw_listening_skimmer else R.string.cw_listening_mono), color = kwLedGreen, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        // The list takes the height left over through weight(1f). Each station maps to its id for
        // the item key, so a row follows its station when stations are added, removed or
        // reordered.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(stations.size, CwWorkspaceKeyAt({ (it as SkimmerStation).id }, stations), CwWorkspaceContentTypeAt(CwWorkspaceDefaultKey, stations)) { i ->
                CwStationRow(client, stations[i], groqKey, finalizingId, onTuneStation, stationToSpot)
            }
        }
    }
    // Drawn after the Column so the dialog appears over the workspace. It opens with the chosen
    // station's callsign and RF frequency, and clears stationToSpot when closed.
    stationToSpot.value?.let { st ->
        SpotDialog(client, operatorCallsign, st.callsign, st.rfFreqKhz) { stationToSpot.value = null }
    }
}

/**
 * One station card. The background marks the tuned station, and the dot shows whether its gate is
 * open. Below come its raw text, the corrected and translated text when present, and six keys
 * whose handlers are built from the station and the callbacks passed in.
 */
@Composable
private fun CwStationRow(
    client: KiwiClient, st: SkimmerStation, groqKey: String, finalizingId: Int?,
    onTuneStation: (Double, Int) -> Unit, stationToSpot: MutableState<SkimmerStation?>,
) {
    val key = Modifier.height(30.dp)
    Column(
        Modifier.fillMaxWidth().background(if (st.isTuned) kwRowActive else kwPanelBg, RoundedCornerShape(6.dp)).padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.size(8.dp).background(if (st.isGateOpen) kwLedGreen else kwUnselectedBorder, CircleShape))
            // An empty callsign shows as a dash, so the line keeps its shape before a call is
            // decoded.
            Text("${st.countryFlag} ${st.callsign.ifEmpty { "—" }}", color = kwVfdCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            // Locale.US keeps a dot as the decimal separator in any device language. For example,
            // 7025.456 kHz, 22 WPM and 14 dB print as "7025.46 kHz  22 WPM  SNR 14 dB".
            Text(String.format(Locale.US, "%.2f kHz  %d WPM  SNR %d dB", st.rfFreqKhz, st.wpm, st.snrDb), color = kwGasOrange, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        Text(st.text, color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        // The corrected and translated lines appear only when they hold text, so a new station
        // shows just its raw decode.
        if (st.finalizedText.isNotEmpty()) {
            Text("${stringResource(R.string.cw_ai_corrected)}: ${st.finalizedText}", color = kwLedGreen, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        if (st.translatedText.isNotEmpty()) Text(st.translatedText, color = kwVfdAmber, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            KenwoodKeyButton(stringResource(R.string.btn_tune), modifier = key.weight(1f), style = 3, fontSize = 9.sp, onClick = CwTuneStationAction(onTuneStation, st))
            // The AI key is lit only on the row whose id equals finalizingStationId, so at most
            // one row shows it active at a time.
            KenwoodKeyButton("AI", modifier = key.weight(1f), isActive = finalizingId == st.id, fontSize = 9.sp, onClick = CwFinalizeStationAction(client, st, groqKey))
            KenwoodKeyButton("ID", modifier = key.weight(1f), fontSize = 9.sp, onClick = CwOpenIdCardAction(st))
            KenwoodKeyButton(stringResource(R.string.btn_log), modifier = key.weight(1f), fontSize = 9.sp, onClick = LogStationAction(st))
            // SPOT is given the shared stationToSpot state, so the workspace's single dialog opens
            // for this station.
            KenwoodKeyButton(stringResource(R.string.btn_spot), modifier = key.weight(1f), fontSize = 9.sp, onClick = SpotStationAction(st, stationToSpot))
            KenwoodKeyButton("✕", modifier = key.weight(0.7f), style = 2, fontSize = 9.sp, onClick = CwRemoveStationAction(client, st))
        }
    }
}

// The DX cluster: KiwiClient's spots, filtered by band (ALL or one band of the list); a row, its
// frequency or its TUNE key tunes to the spot and closes, the call or ID opens the station card.
// OVERLAY switches the spots on the spectrum.
@Composable
fun DxClusterDialog(
    client: KiwiClient,
    prefs: SharedPreferences,
    selectedBandFilter: MutableState<String>,
    onSelectSpot: (DxSpot) -> Unit,
    onClose: () -> Unit,
) {
    // Both flows are read here, so a new spot or an overlay change recomposes the whole dialog.
    val spots by client.dxSpots.collectAsState()
    val overlay by client.showDxOnSpectrum.collectAsState()
    // Band labels are built from the spots present: ALL first, then each label in the order it is
    // first seen, with duplicates removed. For example, spots at 7010, 14025 and 7020 kHz give ALL
    // plus two labels.
    val bands = listOf("ALL") + spots.map { PskReporterEngine.freqToBandLabel(it.freqKhz) }.distinct()
    // ALL passes every spot. Any other value keeps only the spots whose band label equals it
    // exactly.
    val shown = spots.filter { selectedBandFilter.value == "ALL" || PskReporterEngine.freqToBandLabel(it.freqKhz) == selectedBandFilter.value }

    // The header count reads shown over total, for example "3 / 12" with a band filter on.
    CwDialogFrame(stringResource(R.string.ssb_btn_cluster), "${shown.size} / ${spots.size}", kwLedGreen, onClose) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // ALL and the first five band labels share one row. Any further labels all go into a
            // second row. Each key writes its label into selectedBandFilter.
            bands.take(6).forEach { b ->
                KenwoodKeyButton(if (b == "ALL") stringResource(R.string.dir_tab_all) else b, modifier = Modifier.weight(1f).height(34.dp),
                    style = if (selectedBandFilter.value == b) 3 else 0, fontSize = 9.sp, onClick = DxBandFilterAction(b, selectedBandFilter))
            }
        }
        if (bands.size > 6) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            bands.drop(6).forEach { b ->
                KenwoodKeyButton(b, modifier = Modifier.weight(1f).height(34.dp), style = if (selectedBandFilter.value == b) 3 else 0,
                    fontSize = 9.sp, onClick = DxBandFilterAction(b, selectedBandFilter))
            }
        }
        // OVERLAY flips showDxOnSpectrum and saves the display settings at once.
        KenwoodKeyButton("OVERLAY", modifier = Modifier.fillMaxWidth().height(34.dp), isActive = overlay, fontSize = 10.sp) {
            client.showDxOnSpectrum.value = !overlay; ServerStorage.saveDisplaySettings(prefs, client)
        }
        // The list takes 70% of the dialog's height. Each row's key joins the spot's frequency and
        // DX call with an underscore.
        LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(0.7f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(shown.size, DxClusterKeyAt({ (it as DxSpot).let { s -> "${s.freqKhz}_${s.dxCall}" } }, shown), DxClusterContentTypeAt(DxClusterDefaultKey, shown)) { i ->
                val s = shown[i]
                // The row, its frequency text and the TUNE key all build the same select action,
                // which selects the spot and closes the dialog. The call text and the ID key open
                // the station card instead.
                Row(
                    Modifier.fillMaxWidth().background(kwPanelBg, RoundedCornerShape(6.dp))
                        .clickable(onClick = DxSpotSelectAction(onSelectSpot, s, onClose)).padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The frequency is shown in kHz with one decimal and a dot separator, so
                    // 14025.47 shows as 14025.5.
                    Text(String.format(Locale.US, "%.1f", s.freqKhz), color = kwGasOrange, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                        modifier = Modifier.clickable(onClick = DxSpotSelectAction(onSelectSpot, s, onClose)))
                    Column(Modifier.weight(1f)) {
                        Text("${s.countryFlag} ${s.dxCall}", color = kwVfdCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                            modifier = Modifier.clickable(onClick = DxSpotOpenIdCardAction(onClose, s)))
                        // The grey line joins the spot's time, mode, spotter and info text.
                        Text("${s.time} ${s.mode} de ${s.spotter}  ${s.info}", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    }
                    KenwoodKeyButton("ID", modifier = Modifier.width(40.dp).height(30.dp), fontSize = 9.sp, onClick = DxSpotOpenIdCardAction(onClose, s))
                    KenwoodKeyButton(stringResource(R.string.btn_tune), modifier = Modifier.width(56.dp).height(30.dp), style = 3, fontSize = 9.sp,
                        onClick = DxSpotSelectAction(onSelectSpot, s, onClose))
                }
            }
        }
    }
}

// The spot dialog: my call, the DX call, frequency and comment, sent with DxClusterSpotter.sendSpot
// (which itself refuses a DX call shorter than three characters).
@Composable
fun SpotDialog(client: KiwiClient, operatorCallsign: String, dxCall: String, freqKhz: Double, onClose: () -> Unit) {
    val context = LocalContext.current
    // Each field is seeded from the arguments and then remembered. Edits survive recomposition,
    // but the fields do not follow later changes to the arguments.
    var myCall by remember { mutableStateOf(operatorCallsign) }
    var dx by remember { mutableStateOf(dxCall) }
    // The frequency is edited as text and seeded with one decimal, so 7025.456 becomes "7025.5".
    var freq by remember { mutableStateOf(String.format(Locale.US, "%.1f", freqKhz)) }
    var comment by remember { mutableStateOf("") }
    CwDialogFrame(stringResource(R.string.spot_dialog_title), "", kwGasOrange, onClose) {
        CwPanelField(myCall, { myCall = it }, stringResource(R.string.spot_my_call_label))
        CwPanelField(dx, { dx = it }, stringResource(R.string.spot_dx_call_label))
        CwPanelField(freq, { freq = it }, stringResource(R.string.spot_freq_label))
        CwPanelField(comment, { comment = it }, stringResource(R.string.spot_comment_label))
        KenwoodKeyButton(stringResource(R.string.spot_send_btn), modifier = Modifier.fillMaxWidth().height(40.dp), style = 3) {
            // If the frequency text does not parse as a number, the frequency the dialog opened
            // with is used. The dialog closes right after the call, whatever sendSpot does with
            // it.
            DxClusterSpotter.sendSpot(context, client, myCall, dx, freq.toDoubleOrNull() ?: freqKhz, comment)
            onClose()
        }
    }
}
