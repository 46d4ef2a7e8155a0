/*
 * Shows a near full-screen modal that drives TDoA clock calibration through the
 * TdoaCalibrationManager object. The dialog collects the manager's running flag, progress, status,
 * logs, bias matrix, stored anchors and auto-learn switch as Compose state, and changes them only
 * through manager calls. A target comes from one of two places: a callsign lookup that resolves to
 * a QrzCalibrationAnchor, or the fixed REFERENCE_STATIONS list. Both paths call
 * startCalibrationOnTarget with the chosen pass count and TdoaEngine.BASE_RECEIVERS. Field text,
 * selected beacon, pass count and the last lookup result are remembered per dialog composition,
 * while calibration state stays in the manager and so outlasts the dialog.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Professional Compose Dialog / Modal Designer Console for TDoA Calibration
 */
@Composable
fun TdoaCalibrationDialog(
    currentVfoFreqKhz: Double = 7110.000,
    onClose: () -> Unit
) {
    // The context is captured during composition because the LaunchedEffect block below cannot
    // read LocalContext itself.
    val context = LocalContext.current

    // Init persistence layer
    LaunchedEffect(Unit) {
        // With the key Unit, init runs once each time the dialog enters composition, not on every
        // recomposition.
        TdoaCalibrationManager.init(context)
    }

    // Each collected value recomposes the dialog on every emission from the manager. The dialog
    // keeps no copy of its own, so reopening it shows a calibration that is still running.
    val isRunning by TdoaCalibrationManager.isCalibrating.collectAsState()
    val progress by TdoaCalibrationManager.calProgress.collectAsState()
    val status by TdoaCalibrationManager.calStatus.collectAsState()
    val logs by TdoaCalibrationManager.calLogs.collectAsState()
    val matrix by TdoaCalibrationManager.calMatrix.collectAsState()
    val qrzAnchors by TdoaCalibrationManager.qrzAnchors.collectAsState()
    val autoLearn by TdoaCalibrationManager.autoLearnFromQso.collectAsState()

    // This indexes the fifth entry, so REFERENCE_STATIONS must hold at least five stations or the
    // first composition throws IndexOutOfBoundsException.
    var selectedBeacon by remember { mutableStateOf(TdoaCalibrationManager.REFERENCE_STATIONS[4]) }
    var passesChoice by remember { mutableIntStateOf(20) } // default to 20 passes

    // Direct QRZ Input search callsigns
    var qrzCallInput by remember { mutableStateOf("") }
    // The text is formatted once with a dot separator, for example 7110.0 becomes "7110.0".
    // Because remember has no key, a later change to currentVfoFreqKhz does not refresh the field.
    var qrzFreqInput by remember { mutableStateOf("%.1f".format(Locale.US, currentVfoFreqKhz)) }
    var isLookingUpQrz by remember { mutableStateOf(false) }
    var lastFoundAnchor by remember { mutableStateOf<QrzCalibrationAnchor?>(null) }
    var lookupError by remember { mutableStateOf("") }

    // The scope is tied to this composition, so a lookup coroutine still in flight is cancelled
    // when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    val logListState = rememberLazyListState()

    // Auto-scroll log
    LaunchedEffect(logs.size) {
        if (logs.isNotEmpty()) {
            logListState.animateScrollToItem(logs.lastIndex)
        }
    }

    // With usePlatformDefaultWidth set to false, the platform's dialog width cap is lifted, so the
    // 0.98 fraction below measures against almost the whole window width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.98f)
                .fillMaxHeight(0.96f)
                .background(kwChassisBg, RoundedCornerShape(14.dp))
                .border(2.dp, kwGasOrange, RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // ── HEADER ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight lets the title column take the width left over after the fixed 42 dp
                // close button.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = "🗼 ÉTALONNAGE TDoA & ANCRES QRZ.COM",
                        color = kwGasOrange,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        text = "Calcule les décalages d'horloges réels via balises & stations amateurs entendues",
                        color = kwVfdCyan,
                        fontSize = 10.5.sp
                    )
                }
                // This button stops a running calibration before closing. A back press or an
                // outside tap goes through onDismissRequest, which calls onClose alone.
                KenwoodKeyButton(
                    label = "✕",
                    modifier = Modifier.width(42.dp).height(38.dp),
                    style = 2,
                    onClick = {
                        if (isRunning) TdoaCalibrationManager.stopCalibration()
                        onClose()
                    }
                )
            }

            // ── LIVE QRZ.COM CORRELATION INPUT CONSOLE ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF141822), RoundedCornerShape(8.dp))
                    .border(1.dp, kwVfdCyan, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Text(
                    text = "📡 ÉTALONNER SUR UNE STATION AMATEUR ENTENDUE :",
                    color = kwVfdCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedTextField(
                        value = qrzCallInput,
                        onValueChange = { qrzCallInput = it.uppercase().trim() },
                        modifier = Modifier.weight(1.2f).height(50.dp),
                        placeholder = { Text("INDICATIF", fontSize = 10.sp, color = Color.Gray) },
                        singleLine = true,
                        colors = darkFieldColors()
                    )
                    OutlinedTextField(
                        value = qrzFreqInput,
                        onValueChange = { qrzFreqInput = it },
                        modifier = Modifier.width(85.dp).height(50.dp),
                        placeholder = { Text("kHz", fontSize = 10.sp, color = Color.Gray) },
                        singleLine = true,
                        colors = darkFieldColors()
                    )
                    // The label and style switch while isLookingUpQrz is true, giving the only
                    // visible sign that a lookup is pending.
                    KenwoodKeyButton(
                        label = if (isLookingUpQrz) "⏳" else "🔍 QRZ",
                        modifier = Modifier.width(76.dp).height(50.dp),
                        style = if (isLookingUpQrz) 2 else 3,
                        fontSize = 11.sp,
                        onClick = {
                            if (qrzCallInput.isNotBlank()) {
                                // A blank callsign skips the whole block, so no flag changes and
                                // no coroutine starts.
                                isLookingUpQrz = true
                                // Clearing the old error first means a stale message cannot sit
                                // beside a new result.
                                lookupError = ""
                                scope.launch {
                                    // The field is read when the coroutine runs. A comma is
                                    // accepted as the decimal mark, so "7110,5" becomes 7110.5.
                                    // Empty or non-numeric text falls back to currentVfoFreqKhz.
                                    val freq = qrzFreqInput.replace(",", ".").toDoubleOrNull() ?: currentVfoFreqKhz
                                    // This suspends until the manager returns an anchor, or null
                                    // when it has none for the callsign.
                                    val anchor = TdoaCalibrationManager.resolveQrzStationAnchor(qrzCallInput, freq)
                                    if (anchor != null) {
                                        lastFoundAnchor = anchor
                                    } else {
                                        lastFoundAnchor = null
                                        lookupError = "Indicatif introuvable"
                                    }
                                    // This is reset on both the found and not-found paths once
                                    // resolveQrzStationAnchor returns.
                                    isLookingUpQrz = false
                                }
                            }
                        }
                    )
                }

                // The local copy is needed because a delegated "by" property cannot be smart-cast.
                // It also pins one value for the whole block. This branch wins over the error
                // branch, so a failed lookup clears the earlier anchor to let the error show.
                val foundAnc = lastFoundAnchor
                if (foundAnc != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF0A2218), RoundedCornerShape(6.dp))
                            .border(1.dp, kwLedGreen, RoundedCornerShape(6.dp))
                            .padding(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                text = "${foundAnc.flag} ${foundAnc.callsign} (${foundAnc.opName})",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Black
                            )
                            // Coordinates are printed with three decimals under Locale.US, for
                            // example 48.8566 and 2.3522 become "48.857°N, 2.352°E".
                            Text(
                                text = "QTH : [${foundAnc.locator}] ${String.format(java.util.Locale.US, "%.3f°N, %.3f°E", foundAnc.lat, foundAnc.lon)} • ${foundAnc.country}",
                                color = kwVfdCyan,
                                fontSize = 9.5.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                        // The sublabel truncates the frequency, so 7110.9 shows as "7110k". The
                        // click reads passesChoice at tap time, not at composition.
                        KenwoodKeyButton(
                            label = "🚀 ÉTALONNER",
                            subLabel = "${foundAnc.freqKhz.toInt()}k",
                            modifier = Modifier.width(96.dp).height(38.dp),
                            style = 3,
                            fontSize = 10.sp,
                            subFontSize = 7.5.sp,
                            onClick = {
                                TdoaCalibrationManager.startCalibrationOnTarget(
                                    scope = scope,
                                    targetName = foundAnc.callsign,
                                    targetFlag = foundAnc.flag,
                                    freqKhz = foundAnc.freqKhz,
                                    targetLat = foundAnc.lat,
                                    targetLon = foundAnc.lon,
                                    receivers = TdoaEngine.BASE_RECEIVERS,
                                    passesCount = passesChoice
                                )
                            }
                        )
                    }
                } else if (lookupError.isNotEmpty()) {
                    Text(
                        text = lookupError,
                        color = kwLedRed,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // ── PASSES & AUTO-QSO LEARNING ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "PASSES :", color = Color.LightGray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                // Each pass count gets an equal 0.6 weight. Tapping one only sets passesChoice,
                // which is read later when a calibration starts.
                listOf(10, 20, 30, 50).forEach { p ->
                    KenwoodKeyButton(
                        label = p.toString(),
                        modifier = Modifier.weight(0.6f).height(32.dp),
                        style = if (passesChoice == p) 3 else 0,
                        fontSize = 10.sp,
                        onClick = { passesChoice = p }
                    )
                }
                // The flow's value is written directly with the negation of the last collected
                // state. The label and style then follow through the collectAsState above.
                KenwoodKeyButton(
                    label = if (autoLearn) "🔄 AUTO-QSO: ON" else "🔄 AUTO-QSO: OFF",
                    modifier = Modifier.weight(1.2f).height(32.dp),
                    style = if (autoLearn) 3 else 0,
                    fontSize = 9.5.sp,
                    onClick = { TdoaCalibrationManager.autoLearnFromQso.value = !autoLearn }
                )
            }

            Text(
                text = "BALISES PERMANENTES OFFICIELLES (HAUTE PUISSANCE) :",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )

            // The list has a fixed 85 dp height, so a long station list scrolls inside it instead
            // of pushing the sections below.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().height(85.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Items are unkeyed and identified by position. Selection compares the stored
                // station with each entry by equality.
                items(TdoaCalibrationManager.REFERENCE_STATIONS) { station ->
                    ReferenceStationItem(
                        station = station,
                        isSelected = (selectedBeacon == station),
                        onClick = { selectedBeacon = station }
                    )
                }
            }

            // ── COMMAND PRECISION BUTTONS ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The same button starts and stops the run, depending on isRunning. Only the first
                // 12 characters of the station name go into the label to keep it on one key.
                KenwoodKeyButton(
                    label = if (isRunning) "⏹ INTERROMPRE" else "🚀 CALIBRER SUR ${selectedBeacon.name.take(12)}",
                    modifier = Modifier.weight(1.3f).height(40.dp),
                    style = if (isRunning) 2 else 3,
                    fontSize = 11.sp,
                    onClick = {
                        if (isRunning) {
                            TdoaCalibrationManager.stopCalibration()
                        } else {
                            TdoaCalibrationManager.startCalibrationOnTarget(
                                scope = scope,
                                targetName = selectedBeacon.name,
                                targetFlag = selectedBeacon.flag,
                                freqKhz = selectedBeacon.freqKhz,
                                targetLat = selectedBeacon.lat,
                                targetLon = selectedBeacon.lon,
                                receivers = TdoaEngine.BASE_RECEIVERS,
                                passesCount = passesChoice
                            )
                        }
                    }
                )

                // The sublabel shows how many receivers are in the matrix that the reset will
                // clear.
                KenwoodKeyButton(
                    label = "🗑️ RESET",
                    subLabel = "${matrix.size} RX",
                    modifier = Modifier.width(72.dp).height(40.dp),
                    style = 1,
                    fontSize = 10.sp,
                    onClick = {
                        TdoaCalibrationManager.resetCalibrationMatrix()
                    }
                )
            }

            // ── STATUS PROGRESS BAR ──
            if (isRunning) {
                // The bar appears only while a run is active, and it reads progress lazily through
                // the lambda on each draw.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = kwGasOrange,
                    trackColor = Color(0xFF161B22)
                )
            }

            // ── LIVE CROSS-CORRELATOR CONSOLE LOGS ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .background(Color(0xFF040609), RoundedCornerShape(6.dp))
                    .border(1.dp, Color(0xFF243040), RoundedCornerShape(6.dp))
                    .padding(5.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // When no logs exist yet, usage hints take their place.
                if (logs.isEmpty()) {
                    Text(
                        text = "1. Entrez un indicatif de station entendue ci-dessus pour chercher son locator QRZ exact.\n2. Ou lancez 20 à 30 passes sur DWD 7646k ou Allouis 162k pour calibrer tous les récepteurs d'un coup.",
                        color = Color.Gray,
                        fontSize = 9.5.sp,
                        fontFamily = FontFamily.Monospace
                    )
                } else {
                    // This list shares logListState with the auto-scroll effect, so new lines
                    // scroll into view.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = logListState
                    ) {
                        items(logs) { log ->
                            Text(text = log, color = Color(0xFF00FF00), fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }

            // ── CURRENT CLOCK DI SYNCHRONIZATION DATA GRID ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The receiver count and the anchor count are both sizes of the collected manager
                // collections.
                Text(
                    text = "TABLE DES BIAIS D'HORLOGE ENREGISTRÉS (${matrix.size} RÉCEPTEURS) :",
                    color = kwVfdCyan,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "${qrzAnchors.size} ancres QRZ mémorisées",
                    color = Color.Gray,
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.Monospace
                )
            }

            // Both branches take the column's remaining height with weight(1f), so the layout
            // above stays put whether or not the matrix is empty.
            if (matrix.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "Aucune calibration active. Lancez une session ci-dessus.",
                        color = Color.Gray,
                        fontSize = 10.5.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // The map values are copied into a list and keyed by rxId, so rows keep their
                    // identity across updates. Every rxId must be unique, because LazyColumn
                    // rejects duplicate keys.
                    items(matrix.values.toList(), key = { it.rxId }) { rx ->
                        ReceiverClockBiasItem(rx = rx)
                    }
                }
            }
        }
    }
}

/** One permanent reference transmitter of the calibration console; the selected one is lit. */
@Composable
fun ReferenceStationItem(station: MasterReferenceStation, isSelected: Boolean, onClick: () -> Unit) {
    // The label joins flag, name, band and power in one line, and the description goes in the
    // smaller sublabel.
    KenwoodKeyButton(
        label = "${station.flag} ${station.name} • ${station.bandLabel} • ${station.powerKw} kW",
        subLabel = station.description,
        modifier = Modifier.fillMaxWidth().height(34.dp),
        style = if (isSelected) 3 else 0,
        fontSize = 9.5.sp,
        subFontSize = 7.5.sp,
        onClick = onClick
    )
}

/** One row of the saved clock-bias matrix. */
@Composable
fun ReceiverClockBiasItem(rx: ReceiverClockBias) {
    // Each row is one line: name, bias with uncertainty, then sample count, beacon and date.
    Row(
        modifier = Modifier.fillMaxWidth().background(kwRadioBodyLift, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight gives the name the space left by the two fixed-content texts, and maxLines stops
        // long names from wrapping.
        Text("${rx.flag} ${rx.rxName}", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1)
        // The "%+.1f" format always prints a sign, so 12.34 shows "+12.3". Green is chosen only
        // when the bias is exactly 0.0, so a bias of 0.04 prints "+0.0" but stays cyan.
        Text("${"%+.1f".format(Locale.US, rx.biasMicroseconds)} µs ±${"%.1f".format(Locale.US, rx.uncertaintyUs)}", color = if (rx.biasMicroseconds == 0.0) kwLedGreen else kwVfdCyan, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        // The sample count, last beacon and calibration date share one gray line capped at one
        // line.
        Text("${rx.samplesCount}x ${rx.lastBeaconUsed} ${rx.calibratedDate}", color = Color.Gray, fontSize = 8.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}
