/*
 * Draws the digital-mode side of the receiver screen. DigitalModesHubDialog lists every DigiModeId
 * grouped under a heading, and DigiWorkspaceContent shows one view for whichever mode is active.
 * The decoder views read their engine's StateFlows through collectAsState and are built from
 * shared pieces: a status strip, a scrolling text pane, a list pane and an image pane. Their keys
 * call back into the engine, and tuning goes out through onSetModeAndFreq, which
 * DigiWorkspaceContent hands down. BackgroundMonitorDialog reads and writes BackgroundSdrHub
 * directly, and switches between a service list and a server picker through one remembered value.
 */
package com.welmevio.welmevio_sdr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

// The DIGI workspace: the digital-mode hub dialog and a plain view for each decoder that had none.

/** The hub's headings are the digi_category_* strings; each DigiModeId category falls under one. */
private fun digiCategoryRes(category: String): Int = when (category) {
    "Clandestine" -> R.string.digi_category_clandestine
    "Military Intelligence" -> R.string.digi_category_military
    "Geolocation" -> R.string.digi_category_geolocation
    "Maritime" -> R.string.digi_category_maritime
    "Weather 24/7" -> R.string.digi_category_weather
    "Aviation" -> R.string.digi_category_aviation
    "VLF Time" -> R.string.digi_category_vlf
    else -> R.string.digi_category_amateur // Amateur Digi, Amateur / ISS, Propagation, VHF Packet
}

/**
 * Lists every DigiModeId under its category heading. A tap hands the mode to [onSelect] (the screen's
 * onDigiModeSelected) and closes; [onOpenBackgroundSdr] opens the background monitors.
 */
@Composable
fun DigitalModesHubDialog(
    activeMode: DigiModeId,
    onSelect: (DigiModeId) -> Unit,
    onClose: () -> Unit,
    onOpenBackgroundSdr: () -> Unit = {}
) {
    // groupBy keeps the order in which each heading first appears among DigiModeId.entries, and
    // keeps mode order within a group. Every category not named in digiCategoryRes falls into the
    // amateur group, so that heading appears only once.
    val groups = DigiModeId.entries.groupBy { digiCategoryRes(it.category) }
    // usePlatformDefaultWidth = false lets the column below take 96% of the screen width instead
    // of the platform's narrower dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.94f)
                .background(kwChassisBg, RoundedCornerShape(16.dp)).border(2.dp, kwVfdCyan, RoundedCornerShape(16.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.digi_hub_title), color = kwVfdCyan, fontSize = 14.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                    Text(stringResource(R.string.digi_hub_subtitle), color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                }
                KenwoodKeyButton(stringResource(R.string.digi_btn_bg_sdr), modifier = Modifier.height(32.dp), style = 1, fontSize = 9.sp, onClick = onOpenBackgroundSdr)
                KenwoodKeyButton("✕ ${stringResource(R.string.btn_close).uppercase()}", modifier = Modifier.height(32.dp), fontSize = 9.sp, onClick = onClose)
            }
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Each group adds a header item keyed by its string resource id, then its modes
                // keyed by enum name. Int and String keys are never equal, so headers and modes
                // cannot share a key.
                groups.forEach { (categoryRes, modes) ->
                    item(key = categoryRes, contentType = "header") {
                        with(DigitalModesCategoryHeader(stringResource(categoryRes))) { Content() }
                    }
                    items(
                        count = modes.size,
                        key = DigitalModesKeyAt({ (it as DigiModeId).name }, modes),
                        contentType = DigitalModesContentTypeAt(DigitalModesDefaultKey, modes)
                    ) { i ->
                        val m = modes[i]
                        // The active mode gets style 3. The sub-label joins the description,
                        // default frequency and default mode. A tap goes through
                        // DigitalModeSelectAction with the mode, onSelect and onClose.
                        KenwoodKeyButton(
                            "${m.icon} ${m.title}", subLabel = "${m.desc} · ${m.defaultFreqKhz} kHz ${m.defaultMode}",
                            modifier = Modifier.fillMaxWidth().height(40.dp), style = if (m == activeMode) 3 else 0,
                            fontSize = 11.sp, subFontSize = 8.sp, color = kwVfdCyan, onClick = DigitalModeSelectAction(onSelect, m, onClose)
                        )
                    }
                }
            }
        }
    }
}

/** Gate LED, a status text in cyan and a figure on the right, as in the DSC workspace's strip. */
@Composable
private fun DigiStatusStrip(gate: Boolean, status: String, figure: String) {
    // The left part takes the remaining width through weight(1f), so the figure on the right keeps
    // its place. The status wraps to at most two lines and turns green with the LED while the gate
    // is open.
    Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF0E141D), RoundedCornerShape(5.dp)).padding(horizontal = 8.dp, vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(9.dp).background(if (gate) kwLedGreen else Color.DarkGray, CircleShape))
            Text(status, color = if (gate) kwLedGreen else kwVfdCyan, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 2)
        }
        Text(figure, color = kwGasOrange, fontSize = 9.5.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
    }
}

/** The waiting notice until [text] holds something, then the text, scrolled to its end as it grows. */
@Composable
private fun ColumnScope.DigiTextPane(text: String, waitingRes: Int) {
    // The scroll state is remembered, so the position survives recomposition until the effect
    // below moves it.
    val scroll = rememberScrollState()
    Box(modifier = Modifier.fillMaxWidth().weight(1f).background(kwVfdGlass, RoundedCornerShape(6.dp)).padding(6.dp)) {
        // The check uses isBlank, so text made only of spaces or newlines still shows the waiting
        // notice.
        if (text.isBlank()) Text(stringResource(waitingRes), modifier = Modifier.align(Alignment.Center), color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
        else {
            // The effect is keyed on the length. Each time the length changes it restarts and
            // jumps to the bottom, so new characters stay in view. A change that leaves the length
            // the same does not scroll.
            androidx.compose.runtime.LaunchedEffect(text.length) { scroll.scrollTo(scroll.maxValue) }
            Text(text, modifier = Modifier.fillMaxWidth().verticalScroll(scroll), color = kwVfdAmber, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

/** A list of lines, newest first, or the waiting notice while it is empty. */
@Composable
private fun ColumnScope.DigiLinesPane(lines: List<String>, waitingRes: Int) {
    // Lines are drawn in the order the caller passes them, so any newest-first order comes from
    // the engine's list.
    if (lines.isEmpty()) Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { Text(stringResource(waitingRes), color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center) }
    else LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // items(lines) is given no key, so rows are matched by position when the list changes.
        items(lines) { line -> Text(line, modifier = Modifier.fillMaxWidth().background(Color(0xFF0E141D), RoundedCornerShape(5.dp)).padding(5.dp), color = kwVfdAmber, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace) }
    }
}

/** The decoded picture on a dark glass, or the waiting notice while there is none. */
@Composable
private fun ColumnScope.DigiImagePane(bmp: Bitmap?, tick: Long, waitingRes: Int) {
    // The box is centred so the waiting text sits in the middle. The picture fills the box, and
    // ContentScale.Fit keeps its aspect ratio, leaving dark bars on the sides or at the top and
    // bottom.
    Box(modifier = Modifier.fillMaxWidth().weight(1f).background(Color(0xFF020406), RoundedCornerShape(8.dp)).border(1.dp, kwGasOrange, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
        tick // read so that each new bitmap recomposes
        if (bmp == null) Text(stringResource(waitingRes), color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
        else Image(bitmap = bmp.asImageBitmap(), contentDescription = stringResource(waitingRes), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}

/**
 * RTTY view. MARK and SPACE have empty click handlers and only show the tone LEDs and the detected
 * frequencies. The third key toggles reverse and the fourth clears the decoder.
 */
@Composable
fun RttyWorkspaceView(engine: RttyEngine) {
    val text by engine.liveDecodedText.collectAsState()
    val gate by engine.isGateOpen.collectAsState()
    val mark by engine.markLed.collectAsState()
    val space by engine.spaceLed.collectAsState()
    val markHz by engine.detectedMarkHz.collectAsState()
    val spaceHz by engine.detectedSpaceHz.collectAsState()
    val baud by engine.baudRate.collectAsState()
    val reverse by engine.isReverse.collectAsState()
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            KenwoodKeyButton("MARK", "$markHz Hz", modifier = Modifier.weight(1f).height(34.dp), style = if (mark) 3 else 0, fontSize = 9.sp, subFontSize = 7.sp, onClick = {})
            KenwoodKeyButton("SPACE", "$spaceHz Hz", modifier = Modifier.weight(1f).height(34.dp), style = if (space) 3 else 0, fontSize = 9.sp, subFontSize = 7.sp, onClick = {})
            KenwoodKeyButton(stringResource(if (reverse) R.string.label_reverse else R.string.label_normal).uppercase(), modifier = Modifier.weight(1f).height(34.dp), style = if (reverse) 2 else 1, fontSize = 9.sp, onClick = { engine.toggleReverse() })
            KenwoodKeyButton(stringResource(R.string.btn_clear).uppercase(), modifier = Modifier.weight(1f).height(34.dp), fontSize = 9.sp, onClick = { engine.clearAll() })
        }
        // Baud is shown to two decimals, and the shift is the absolute mark–space difference. For
        // example, mark 2125 and space 2295 give 170 Hz, whichever of the two is higher.
        DigiStatusStrip(gate, String.format(java.util.Locale.US, "%.2f Bd · %d Hz", baud, kotlin.math.abs(markHz - spaceHz)), "RTTY")
        DigiTextPane(text, R.string.rtty_waiting)
    }
}

/**
 * PSK31 view. The QSY key's sub-label shows the carrier's audio frequency. The new dial is worked
 * out from currentFreq as it was at the last recomposition.
 */
@Composable
fun Psk31WorkspaceView(engine: Psk31Engine, currentFreq: Double, onSetModeAndFreq: (mode: String, dialKhz: Double) -> Unit) {
    val text by engine.textFlow.collectAsState()
    val gate by engine.isGateOpen.collectAsState()
    val carrier by engine.carrierHz.collectAsState()
    val calls by engine.detectedCallsigns.collectAsState()
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // QSY moves the dial by the carrier's offset from 1000 Hz, then the decoder looks at 1000 Hz again.
            KenwoodKeyButton(stringResource(R.string.btn_qsy).uppercase(), "$carrier Hz", modifier = Modifier.weight(1f).height(34.dp), style = 1, fontSize = 9.sp, subFontSize = 7.sp, onClick = {
                onSetModeAndFreq("USB", currentFreq + engine.getQsyDeltaKhz()); engine.resetCarrierTo1000Hz()
            })
            KenwoodKeyButton(stringResource(R.string.btn_clear).uppercase(), modifier = Modifier.weight(1f).height(34.dp), fontSize = 9.sp, onClick = { engine.clear() })
        }
        // The strip joins the detected callsigns with spaces and shows the carrier frequency on
        // the right.
        DigiStatusStrip(gate, calls.joinToString(" "), "$carrier Hz")
        DigiTextPane(text, R.string.psk_waiting)
    }
}

/**
 * SSTV view. FORCE starts decoding by hand and SAVE writes the bitmap to the gallery. INSPECT and
 * the Groq repair run in the view's coroutine scope, which is cancelled when the view leaves the
 * composition.
 */
@Composable
fun SstvWorkspaceView(engine: SstvEngine, groqApiKey: String) {
    val state by engine.state.collectAsState()
    val modeName by engine.detectedModeName.collectAsState()
    val progress by engine.progressPercent.collectAsState()
    val bmp by engine.decodedBitmap.collectAsState()
    val tick by engine.bitmapTick.collectAsState()
    val report by engine.aiOcrReport.collectAsState()
    val analyzing by engine.isAiAnalyzing.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            val keyMod = Modifier.weight(1f).height(34.dp)
            KenwoodKeyButton(stringResource(R.string.btn_force).uppercase(), modifier = keyMod, style = 1, fontSize = 9.sp, onClick = { engine.forceStartManual() })
            KenwoodKeyButton("💾", stringResource(R.string.btn_save).uppercase(), modifier = keyMod, fontSize = 9.sp, subFontSize = 7.sp, onClick = { engine.saveToGallery(context) })
            // INSPECT is lit while isAiAnalyzing is true. Each press launches
            // analyzeSstvWithGroqVision with the key as given.
            KenwoodKeyButton(stringResource(R.string.sstv_btn_inspect).uppercase(), modifier = keyMod, style = if (analyzing) 3 else 0, fontSize = 9.sp, onClick = { scope.launch { engine.analyzeSstvWithGroqVision(groqApiKey) } })
            // With a Groq key the repair follows the model's inspection; without one it runs locally.
            KenwoodKeyButton(stringResource(R.string.sstv_btn_repair).uppercase(), modifier = keyMod, fontSize = 9.sp, onClick = {
                if (groqApiKey.trim().startsWith("gsk_")) scope.launch { engine.executeGroqGuidedRestoration(groqApiKey) }
                else engine.aiOcrReport.value = engine.executeLocalDeepRestoration()
            })
        }
        // The LED is on only while the state is DECODING_IMAGE. The percentage is divided by 100
        // for the bar, so 45 gives 0.45.
        DigiStatusStrip(state == SstvState.DECODING_IMAGE, "$modeName · ${state.label}", "$progress%")
        LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth().height(3.dp), color = kwGasOrange, trackColor = kwRadioBodyLift)
        DigiImagePane(bmp, tick, R.string.sstv_waiting_signal)
        // The report shows below the picture once it holds non-blank text. A local repair writes
        // its result into this same flow.
        if (report.isNotBlank()) Text(report, color = kwVfdCyan, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * WEFAX view. Colorize, rotation, the analysing flag and the bulletin are local remembered state,
 * so they reset when the view leaves the composition. The bitmap comes from the engine.
 */
@Composable
fun WefaxWorkspaceView(engine: WefaxEngine, currentFreq: Double, groqApiKey: String, onSetModeAndFreq: (mode: String, dialKhz: Double) -> Unit) {
    val state by engine.state.collectAsState()
    val lines by engine.linesReceived.collectAsState()
    val bmp by engine.bitmapFlow.collectAsState()
    val tick by engine.bitmapTick.collectAsState()
    val banner by engine.scheduleBanner.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var colorize by remember { mutableStateOf(false) }
    var rotation by remember { mutableFloatStateOf(0f) }
    var analyzing by remember { mutableStateOf(false) }
    var bulletin by remember { mutableStateOf("") }
    // The chart as shown: coloured from the pressure anchors and turned in quarter turns, on request.
    val shown = remember(bmp, tick, colorize, rotation) {
        // The remember is keyed on bmp, tick, colorize and rotation, so the shown chart is rebuilt
        // whenever any of them changes. A null bitmap stays null.
        bmp?.let { b ->
            val c = if (colorize) WefaxSynopticColorizer.colorizeWeatherChart(b) else b
            // Rotation is applied after colouring. An angle of 0 skips the rotate call and shows
            // the chart, or its coloured copy, as it is.
            if (rotation != 0f) WefaxSynopticColorizer.rotateBitmap(c, rotation) else c
        }
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Two rows of station presets. A key is lit when the dial is within 0.5 kHz of its USB
        // dial frequency: a dial of 1000.3 against a preset of 1000.0 is lit, but 1000.6 is not.
        listOf(WefaxScheduleDatabase.HAMBURG_FREQS, WefaxScheduleDatabase.NORTHWOOD_FREQS).forEach { bank ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                bank.forEach { p ->
                    val active = kotlin.math.abs(currentFreq - p.usbDialKhz) < 0.5
                    // A press selects the station and refreshes the schedule banner, then tunes to
                    // USB at the preset's dial frequency. The label shows the published frequency,
                    // which is a separate field from the dial one.
                    KenwoodKeyButton("${p.flag} ${p.stationId}", p.publishedKhz.toString(), modifier = Modifier.weight(1f).height(32.dp), style = if (active) 3 else 0, fontSize = 9.sp, subFontSize = 7.sp, onClick = {
                        engine.selectedStation.value = p.stationId; engine.refreshScheduleBanner()
                        onSetModeAndFreq("USB", p.usbDialKhz)
                    })
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            val keyMod = Modifier.weight(1f).height(34.dp)
            // The label reads STOP while RECEIVING_IMAGE and START otherwise, but both call
            // forceStart. What the call does in each state is up to the engine.
            KenwoodKeyButton(stringResource(if (state == WefaxState.RECEIVING_IMAGE) R.string.btn_stop else R.string.btn_start).uppercase(), modifier = keyMod, style = 1, fontSize = 8.5.sp, onClick = { engine.forceStart() })
            // MONO clears the local flag and sets the engine's palette to BW. COLORIZE only sets
            // the local flag and leaves the engine's palette unchanged.
            KenwoodKeyButton(stringResource(R.string.wefax_btn_mono).uppercase(), modifier = keyMod, style = if (!colorize) 3 else 0, fontSize = 8.5.sp, onClick = { colorize = false; engine.colorPalette.value = WefaxPalette.BW })
            KenwoodKeyButton(stringResource(R.string.wefax_btn_colorize).uppercase(), modifier = keyMod, style = if (colorize) 3 else 0, fontSize = 8.5.sp, onClick = { colorize = true })
            // Each press adds 90° modulo 360, so the angle cycles 0, 90, 180, 270, then back to 0.
            KenwoodKeyButton(stringResource(R.string.wefax_btn_rotate).uppercase(), "${rotation.toInt()}°", modifier = keyMod, fontSize = 8.5.sp, subFontSize = 7.sp, onClick = { rotation = (rotation + 90f) % 360f })
            KenwoodKeyButton("💾", stringResource(R.string.btn_save).uppercase(), modifier = keyMod, fontSize = 8.5.sp, subFontSize = 7.sp, onClick = { engine.saveToGallery(context) })
            // The chart sent is the one as shown, coloured and turned if those are set. With no
            // bitmap yet, the press returns before the flag is set. When analyzeChart returns, the
            // coroutine stores the bulletin and clears the flag.
            KenwoodKeyButton(stringResource(R.string.wefax_btn_groq).uppercase(), modifier = keyMod, style = if (analyzing) 3 else 0, fontSize = 8.5.sp, onClick = {
                val chart = shown ?: return@KenwoodKeyButton
                analyzing = true
                scope.launch { bulletin = WefaxAiAnalyzer.analyzeChart(chart, groqApiKey); analyzing = false }
            })
        }
        // The state label and the schedule banner go on two lines of the status. The figure shows
        // the count of received lines.
        DigiStatusStrip(state == WefaxState.RECEIVING_IMAGE, "${state.label}\n$banner", "$lines L")
        // The bar is lines received over engine.maxLines, so 600 of 1200 gives 0.5.
        LinearProgressIndicator(progress = { lines / engine.maxLines.toFloat() }, modifier = Modifier.fillMaxWidth().height(3.dp), color = kwGasOrange, trackColor = kwRadioBodyLift)
        DigiImagePane(shown, tick, R.string.wefax_waiting_chart)
        // While the analysis runs, the notice takes the bulletin's place. Afterwards the bulletin
        // box shows only if the text is not blank.
        if (analyzing) Text(stringResource(R.string.wefax_analyzing_chart), color = kwVfdCyan, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        else if (bulletin.isNotBlank()) Column(modifier = Modifier.fillMaxWidth().height(110.dp).background(kwVfdGlass, RoundedCornerShape(6.dp)).border(1.dp, kwVfdCyan, RoundedCornerShape(6.dp)).padding(6.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.wefax_bulletin_title), color = kwVfdCyan, fontSize = 11.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                    Text(stringResource(R.string.wefax_bulletin_sub), color = Color.Gray, fontSize = 8.sp, fontFamily = FontFamily.Monospace)
                }
                // Read here during composition, because stringResource is composable and cannot be
                // called inside the click lambda.
                val copied = stringResource(R.string.wefax_toast_copied)
                // Puts the bulletin on the system clipboard as plain text labelled WEFAX, then
                // shows the toast.
                KenwoodKeyButton(stringResource(R.string.btn_copy).uppercase(), modifier = Modifier.height(28.dp), fontSize = 8.5.sp, onClick = {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("WEFAX", bulletin))
                    Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
                })
            }
            Text(bulletin, modifier = Modifier.verticalScroll(rememberScrollState()), color = kwVfdAmber, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

/**
 * NAVTEX view. The status shows the last 48 characters of raw text, with newlines turned into
 * spaces so it fits the strip's two lines. The count and the list come from the parsed messages.
 */
@Composable
fun NavtexWorkspaceView(engine: NavtexEngine) {
    val messages by engine.messageList.collectAsState()
    val raw by engine.rawText.collectAsState()
    val gate by engine.isGateOpen.collectAsState()
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        DigiStatusStrip(gate, raw.takeLast(48).replace('\n', ' '), "${messages.size} MSG")
        DigiLinesPane(messages, R.string.navtex_waiting)
    }
}

/**
 * APRS view. Each packet becomes two lines: the time and source > destination, then the payload.
 */
@Composable
fun AprsWorkspaceView(engine: AprsEngine) {
    val packets by engine.packets.collectAsState()
    val gate by engine.isGateOpen.collectAsState()
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        DigiStatusStrip(gate, "AX.25 1200 Bd", "${packets.size} PKT")
        DigiLinesPane(packets.map { "${it.time}  ${it.sourceCall} > ${it.dest}\n${it.payload}" }, R.string.aprs_waiting)
    }
}

/**
 * ACARS view. Each message becomes two lines: time, flight number, registration and bracketed
 * label, then the block text.
 */
@Composable
fun AcarsWorkspaceView(engine: AcarsEngine) {
    val messages by engine.messages.collectAsState()
    val gate by engine.isGateOpen.collectAsState()
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        DigiStatusStrip(gate, "ACARS 2400 Bd", "${messages.size} MSG")
        DigiLinesPane(messages.map { "${it.time}  ${it.flightNum}  ${it.aircraftReg}  [${it.label}]\n${it.blockText}" }, R.string.acars_waiting)
    }
}

/**
 * DCF77 view. Until the engine reports sync, the pane gets empty text and so shows the waiting
 * notice. After lock it shows the live time, and the figure changes from SYNC… to LOCK.
 */
@Composable
fun Dcf77WorkspaceView(engine: Dcf77Engine) {
    val synced by engine.isSynced.collectAsState()
    val gate by engine.isGateOpen.collectAsState()
    val time by engine.liveTimeText.collectAsState()
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        DigiStatusStrip(gate, "77.5 kHz", if (synced) "LOCK" else "SYNC…")
        DigiTextPane(if (synced) time else "", R.string.dcf77_waiting)
    }
}

/**
 * OTHR view. The LED follows radarLocked instead of a gate. Measured PRF and chirp bandwidth show
 * to one decimal, blind zone and range as whole kilometres, and the figure is the detection count.
 */
@Composable
fun OthrWorkspaceView(engine: OthrRadarAnalyzer) {
    val detections by engine.liveDetections.collectAsState()
    val prf by engine.measuredPrf.collectAsState()
    val locked by engine.radarLocked.collectAsState()
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        DigiStatusStrip(locked, String.format(java.util.Locale.US, "PRF %.1f Hz", prf), "${detections.size}")
        DigiLinesPane(detections.map {
            "${it.utcTime} ${it.countryFlag} ${it.radarName} (${it.originCountry})\n" +
                String.format(java.util.Locale.US, "%.1f Hz · %.1f kHz · %s · %d/%d km · %s", it.measuredPrfHz, it.chirpBwKhz, it.modulationType, it.blindZoneKm, it.maxRangeKm, it.militaryMission)
        }, R.string.othr_waiting)
    }
}

/**
 * The DIGI tab's content: the active mode's view over the DigiModesEngine that KiwiClient feeds.
 * [onSetModeAndFreq] tunes the receiver (the screen's onBandModeSelected); TDoA opens its own dialog,
 * with [activeSpotCall] (the call of the spot tuned to, if any) as its active callsign.
 */
@Composable
fun DigiWorkspaceContent(digi: DigiModesEngine, currentFreq: Double, groqApiKey: String, activeSpotCall: String, onSetModeAndFreq: (mode: String, dialKhz: Double) -> Unit) {
    // The when runs over an enum subject, so Kotlin requires a branch for every DigiModeId. A new
    // mode needs a branch here before the code compiles.
    val active by digi.activeMode.collectAsState()
    when (active) {
        DigiModeId.RTTY -> RttyWorkspaceView(digi.rttyEngine)
        DigiModeId.PSK31 -> Psk31WorkspaceView(digi.pskEngine, currentFreq, onSetModeAndFreq)
        DigiModeId.SSTV -> SstvWorkspaceView(digi.sstvEngine, groqApiKey)
        DigiModeId.STEGO -> SpectralStegoWorkspaceView(digi.stegoEngine, currentFreq, onSetModeAndFreq)
        DigiModeId.OTHR -> OthrWorkspaceView(digi.othrAnalyzer)
        DigiModeId.TDOA -> {
            // Chosen in the hub, the TDoA console opens at once; the key opens it again once closed.
            var showTdoa by remember { mutableStateOf(true) }
            KenwoodKeyButton(stringResource(R.string.tdoa_main_title), modifier = Modifier.fillMaxWidth().height(40.dp), style = 3) { showTdoa = true }
            // With no spot tuned, the blank call is filtered out and activeCallsigns is an empty
            // list.
            if (showTdoa) TdoaDialog(targetFreqKhz = currentFreq, activeCallsigns = listOf(activeSpotCall).filter { it.isNotEmpty() }, onClose = { showTdoa = false })
        }
        DigiModeId.WSPR -> WsprWorkspaceView(digi.wsprEngine, currentFreq, onSetModeAndFreq)
        DigiModeId.APRS -> AprsWorkspaceView(digi.aprsEngine)
        DigiModeId.WEFAX -> WefaxWorkspaceView(digi.wefaxEngine, currentFreq, groqApiKey, onSetModeAndFreq)
        DigiModeId.HF_DSC -> HfDscWorkspaceView(digi.hfDscEngine, currentFreq, onSetModeAndFreq)
        DigiModeId.DWD_SYNOP -> DwdSynopWorkspaceView(digi.dwdSynopEngine, currentFreq, onSetModeAndFreq)
        DigiModeId.NAVTEX -> NavtexWorkspaceView(digi.navtexEngine)
        DigiModeId.ACARS -> AcarsWorkspaceView(digi.acarsEngine)
        DigiModeId.DCF77 -> Dcf77WorkspaceView(digi.dcf77Engine)
    }
}

/** One background service of BackgroundSdrHub as the monitor dialog shows it. */
private class MonitorService(
    val name: String,
    val enabled: kotlinx.coroutines.flow.StateFlow<Boolean>,
    val status: kotlinx.coroutines.flow.StateFlow<String>,
    val serverId: kotlinx.coroutines.flow.StateFlow<String>,
    val connected: kotlinx.coroutines.flow.StateFlow<Boolean>,
    val samples: kotlinx.coroutines.flow.StateFlow<Long>
)

/**
 * The background monitors: WEFAX, APRS, ACARS and NAVTEX each on its own receiver, switched on and off
 * and pointed at a server through BackgroundSdrHub, which saves both choices and restores them at start.
 */
@Composable
fun BackgroundMonitorDialog(servers: List<SdrServer>, onClose: () -> Unit) {
    val hub = BackgroundSdrHub
    /**
     * The four rows are built once. Their flows belong to the hub, so the rows stay live without
     * rebuilding the list. The names given here are the keys passed to toggleService and
     * setServerForService.
     */
    val services = remember {
        listOf(
            MonitorService("WEFAX", hub.isWefaxEnabled, hub.wefaxStatus, hub.selectedWefaxServerId, hub.wefaxConnected, hub.wefaxPacketsCount),
            MonitorService("APRS", hub.isAprsEnabled, hub.aprsStatus, hub.selectedAprsServerId, hub.aprsConnected, hub.aprsPacketsCount),
            MonitorService("ACARS", hub.isAcarsEnabled, hub.acarsStatus, hub.selectedAcarsServerId, hub.acarsConnected, hub.acarsPacketsCount),
            MonitorService("NAVTEX", hub.isNavtexEnabled, hub.navtexStatus, hub.selectedNavtexServerId, hub.navtexConnected, hub.navtexPacketsCount)
        )
    }
    // The service whose server is being chosen; the server list then takes the services' place.
    var choosingFor by remember { mutableStateOf<String?>(null) }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.9f)
                .background(kwChassisBg, RoundedCornerShape(16.dp)).border(2.dp, kwGasOrange, RoundedCornerShape(16.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.bg_sdr_dialog_title), color = kwGasOrange, fontSize = 14.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                    Text(stringResource(R.string.bg_sdr_dialog_sub), color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                }
                KenwoodKeyButton("✕ ${stringResource(R.string.btn_close).uppercase()}", modifier = Modifier.height(32.dp), fontSize = 9.sp, onClick = onClose)
            }
            Text(stringResource(R.string.monitor_dialog_title), color = kwVfdCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(stringResource(R.string.monitor_dialog_sub), color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // START ALL and STOP ALL call toggleService once for each of the four names, in
                // list order, with the same server list.
                KenwoodKeyButton(stringResource(R.string.monitor_start_all).uppercase(), modifier = Modifier.weight(1f).height(34.dp), style = 1, fontSize = 9.sp, onClick = {
                    services.forEach { hub.toggleService(it.name, true, servers) }
                })
                KenwoodKeyButton(stringResource(R.string.monitor_stop_all).uppercase(), modifier = Modifier.weight(1f).height(34.dp), style = 2, fontSize = 9.sp, onClick = {
                    services.forEach { hub.toggleService(it.name, false, servers) }
                })
            }
            // Copied into a local val so it stays smart-cast to non-null inside the picking
            // lambda. A delegated var cannot be smart-cast.
            val picking = choosingFor
            if (picking == null) LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Service rows have no key and are matched by position. The list never changes, so
                // positions stay put.
                items(count = services.size, contentType = ItemContentTypeFunction(ItemsDefaultKeyNull, services)) { i ->
                    val s = services[i]
                    // Each row collects its own five flows inside its item, so a change redraws
                    // that row only.
                    val on by s.enabled.collectAsState()
                    val status by s.status.collectAsState()
                    val serverId by s.serverId.collectAsState()
                    val connected by s.connected.collectAsState()
                    val samples by s.samples.collectAsState()
                    Column(modifier = Modifier.fillMaxWidth().background(kwPanelBg, RoundedCornerShape(6.dp)).padding(6.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(modifier = Modifier.size(9.dp).background(if (connected) kwLedGreen else Color.DarkGray, CircleShape))
                            Text(s.name, modifier = Modifier.weight(1f), color = kwVfdAmber, fontSize = 12.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                            KenwoodKeyButton(stringResource(if (on) R.string.label_on else R.string.label_off).uppercase(), modifier = Modifier.height(30.dp), style = if (on) 3 else 0, fontSize = 9.sp, onClick = {
                                hub.toggleService(s.name, !on, servers)
                            })
                        }
                        // The sample count shows in thousands using integer division: 12345 shows
                        // as 12k, and anything under 1000 as 0k.
                        Text("$status · ${samples / 1000}k", color = if (connected) kwLedGreen else kwVfdCyan, fontSize = 9.sp, fontFamily = FontFamily.Monospace, maxLines = 2)
                        // The key shows the server's name when its id is in the list, otherwise
                        // the raw id, or a dash when the id is blank. A press switches the list to
                        // the server picker.
                        KenwoodKeyButton(servers.find { it.id == serverId }?.name ?: serverId.ifBlank { "—" }, stringResource(R.string.btn_change).uppercase(), modifier = Modifier.fillMaxWidth().height(34.dp), style = 1, fontSize = 9.sp, subFontSize = 7.sp, onClick = {
                            choosingFor = s.name
                        })
                    }
                }
            } else LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Servers are keyed by id. A pick stores the server for the service being chosen,
                // then clears choosingFor so the service list comes back.
                items(count = servers.size, key = ItemsDefaultKeyMapper({ (it as SdrServer).id }, servers), contentType = ItemsDefaultContentTypeMapper(ItemsDefaultKeyNull, servers)) { i ->
                    val srv = servers[i]
                    KenwoodKeyButton("${srv.flag} ${srv.name}", "${srv.type.label} · ${srv.host}:${srv.port}", modifier = Modifier.fillMaxWidth().height(38.dp), fontSize = 10.sp, subFontSize = 7.5.sp, onClick = {
                        hub.setServerForService(picking, srv.id, servers); choosingFor = null
                    })
                }
            }
        }
    }
}
