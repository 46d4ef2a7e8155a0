/*
 * Renders the DWD SYNOP decoder screen by collecting state flows from the engine and its rtty
 * decoder, so every emission recomposes the affected parts. Taps flow back two ways: station
 * buttons call onSetModeAndFreq so the caller does the tuning, while the polarity and AFC buttons
 * act on engine.rtty directly. The only local state is selectedView, which picks between the raw
 * RTTY stream and the SYNOP report cards. Because it is held with remember, it resets to the
 * stream whenever this composable leaves composition. MetricView draws each labelled reading
 * inside a card.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

// DWD SYNOP workspace: the frequency buttons, the RTTY controls, the gate indicator
// and either the raw RTTY stream or the decoded SYNOP report cards.
@Composable
fun DwdSynopWorkspaceView(
    engine: DwdSynopEngine,
    currentFreq: Double,
    onSetModeAndFreq: (String, Double) -> Unit
) {
    // Each collectAsState subscribes for as long as this composable is composed. Reading them
    // here, at the top, means any change in the decoder text, gate, reports, bulletins, AFC state
    // or mark tone recomposes this function.
    val rawTermLog by engine.rtty.liveDecodedText.collectAsState()
    val isGate by engine.rtty.isGateOpen.collectAsState()
    val reports by engine.synopReports.collectAsState()
    val extractedBulletins by engine.formattedBulletins.collectAsState()
    val isAfcOn by engine.rtty.afcEnabled.collectAsState()
    val detectedMark by engine.rtty.detectedMarkHz.collectAsState()

    // Only the values 0 and 1 are ever assigned. Any other value would fall into the card branch
    // of the view pane.
    var selectedView by remember { mutableIntStateOf(0) } // 0 = Live Terminal Stream, 1 = SYNOP Report Cards

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Station Switcher Row
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // Each DWD_FREQS entry is destructured into a name and a frequency. The button label
            // keeps only the text before the first space. The button is highlighted (style 3) when
            // currentFreq is within 1.0 of the entry, so currentFreq must use the same kHz unit.
            // For example, 1000.6 against 1000 gives 0.6, which lights the button, while 1001.2
            // does not.
            DwdSynopEngine.DWD_FREQS.forEach { (name, freqKhz) ->
                KenwoodKeyButton(
                    label = name.substringBefore(" "),
                    subLabel = "${freqKhz}k USB",
                    modifier = Modifier.weight(1f).height(34.dp),
                    style = if (abs(currentFreq - freqKhz) < 1.0) 3 else 0,
                    fontSize = 9.sp,
                    subFontSize = 7.sp
                ) {
                    // Always requests USB together with the listed frequency. Whether the radio
                    // actually retunes is up to the caller.
                    onSetModeAndFreq("USB", freqKhz)
                }
            }
        }

        // Engine & DSP Control Row
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Tab Selector
            KenwoodKeyButton(
                label = if (selectedView == 0) "🌡️ SYNOP CARDS (${reports.size})" else "📜 RTTY STREAM",
                subLabel = "SWITCH VIEW",
                modifier = Modifier.weight(1.25f).height(34.dp),
                style = if (selectedView == 1) 3 else 1,
                fontSize = 9.5.sp
            ) {
                // Flips between the two panes. The label always names the pane a tap will open,
                // and while the stream is showing it includes the current report count.
                selectedView = if (selectedView == 0) 1 else 0
            }

            // Polarity Inversion Button
            val isReverse by engine.rtty.isReverse.collectAsState()
            // The label follows the collected isReverse flow, so it changes only after
            // toggleReverse emits a new value. The "50 Bd / 450 Hz" sub-label is fixed text and is
            // not read from the engine.
            KenwoodKeyButton(
                label = if (isReverse) stringResource(R.string.label_reverse) else stringResource(R.string.label_normal),
                subLabel = "50 Bd / 450 Hz",
                modifier = Modifier.weight(0.95f).height(34.dp),
                style = 1,
                fontSize = 9.sp
            ) {
                engine.rtty.toggleReverse()
            }

            // AFC Tracking Button
            KenwoodKeyButton(
                label = "AFC ${detectedMark}Hz",
                subLabel = if (isAfcOn) "AUTO TRACK" else "FIXED 1775",
                modifier = Modifier.weight(0.95f).height(34.dp),
                style = if (isAfcOn) 3 else 0,
                fontSize = 9.sp
            ) {
                // Writes the negated, collected value straight into the engine's AFC flow. The
                // collected state above then re-renders the sub-label as AUTO TRACK or FIXED 1775.
                // The detected mark frequency is shown in both modes.
                engine.rtty.afcEnabled.value = !isAfcOn
            }

            // Squelch Active Gate Beacon
            Box(
                modifier = Modifier
                    .background(Color(0xFF101620), RoundedCornerShape(5.dp))
                    .border(1.dp, if (isGate) kwLedGreen else Color(0xFF283240), RoundedCornerShape(5.dp))
                    .padding(horizontal = 8.dp, vertical = 6.dp)
            ) {
                // The text, its colour and the surrounding border all follow isGate, so the beacon
                // turns green only while the decoder reports an open gate.
                Text(
                    text = if (isGate) "🟢 ${stringResource(R.string.btn_active)}" else "⚪ SQL",
                    color = if (isGate) kwLedGreen else Color.Gray,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        // View Pane
        if (selectedView == 0) {
            // BULLETIN EXTRACT AND RAW RTTY STREAM
            if (extractedBulletins.isNotEmpty()) {
                // This panel appears only when at least one bulletin has been extracted.
                Column(modifier = Modifier.fillMaxWidth().background(Color(0xFF1A140B), RoundedCornerShape(6.dp)).border(1.dp, kwGasOrange, RoundedCornerShape(6.dp)).padding(6.dp)) {
                    Text("⚠️ DWD MARINE BULLETIN EXTRACT:", color = kwGasOrange, fontSize = 9.5.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                    // Only the first bulletin in the list is shown, cut to two lines with an
                    // ellipsis.
                    Text(text = extractedBulletins.first(), color = Color.White, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }

            // weight(1f) gives the stream box whatever height is left after the button rows and
            // the optional bulletin panel. This keeps the scrolling text inside the screen.
            Box(modifier = Modifier.fillMaxWidth().weight(1f).background(Color(0xFF040609), RoundedCornerShape(6.dp)).border(1.dp, Color(0xFF283240), RoundedCornerShape(6.dp)).padding(6.dp)) {
                val scrollState = rememberScrollState()
                // Keep the newest decoded text in view
                LaunchedEffect(rawTermLog.length) {
                    // The effect is keyed on the text length, so each change in length cancels any
                    // running scroll and starts a new animated scroll to the bottom. Replacing the
                    // text with a string of the same length does not trigger a scroll.
                    scrollState.animateScrollTo(scrollState.maxValue)
                }
                // An empty log shows the waiting message instead of blank space.
                Text(
                    text = if (rawTermLog.isEmpty()) stringResource(R.string.synop_waiting) else rawTermLog,
                    modifier = Modifier.verticalScroll(scrollState),
                    color = kwGasOrange,
                    fontSize = 12.5.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        } else {
            // STRUCTURED DECODED SYNOP REPORTS CARDS
            if (reports.isEmpty()) {
                // The empty-card placeholder reuses the same waiting string as the stream view.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = stringResource(R.string.synop_waiting),
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Keying items by id keeps each card tied to its report as the list updates.
                    // The ids must be unique within reports, because LazyColumn rejects duplicate
                    // keys.
                    items(reports, key = { it.id }) { r ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF0E1111)),
                            border = BorderStroke(1.dp, Color(0xFF2A3E3E))
                        ) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                // SpaceBetween pushes the station header to the left edge and the
                                // report time to the right.
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    // Station id and location are merged into one string, and the
                                    // whole string is uppercased.
                                    Text(
                                        text = "⚓ [${r.stationId}] ${r.location}".uppercase(),
                                        color = kwLedCyan,
                                        fontSize = 10.5.sp,
                                        fontWeight = FontWeight.Black,
                                        fontFamily = FontFamily.Monospace
                                    )
                                    Text(text = r.timeUtc, color = Color.Gray, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace)
                                }
                                
                                // The three readings are passed on as the report's ready-made
                                // strings, so their units and formatting come from the report and
                                // not from this view.
                                Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                                    MetricView("🌪️ WIND", r.windInfo)
                                    MetricView("🌊 WAVES", r.waveInfo)
                                    MetricView("🌡️ TEMP", r.tempC)
                                }

                                // The red strip is drawn whenever bulletinAlert is non-null,
                                // including when it is an empty string.
                                if (r.bulletinAlert != null) {
                                    Text(
                                        text = "⚠️ ALERT: ${r.bulletinAlert}",
                                        color = Color.Red,
                                        fontSize = 8.5.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace,
                                        modifier = Modifier.fillMaxWidth().padding(top = 3.dp).background(Color(0xFF2A0000), RoundedCornerShape(3.dp)).padding(3.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// One reading of a SYNOP card: a small grey label over its value on the amber display.
@Composable
private fun MetricView(label: String, value: String) {
    // Centring keeps the short grey label over its amber value even when the value is wider than
    // the label.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, color = Color.Gray, fontSize = 8.sp, fontFamily = FontFamily.Monospace)
        Text(text = value, color = kwVfdAmber, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
