/*
 * Draws a card for tuning a WebSdrBridge. Frequency, mode and step size live in Compose state
 * remembered inside WebSdrControlPanel, while signal level and connection status are collected
 * from the bridge. Tune down, tune up, the mode buttons and the band buttons each write the local
 * state first and then call bridge.tune with the frequency and mode just written. The step chips
 * change only the step and never call the bridge. The private composables at the end draw the text
 * inside the buttons and chips.
 */
package com.welmevio.welmevio_sdr.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welmevio.welmevio_sdr.R
import com.welmevio.welmevio_sdr.WebSdrBridge

import java.util.Locale

/**
 * WebSdrControlPanel — compact control card for a [WebSdrBridge].
 *
 * Layout (compact overlay card):
 *   Header      — Title + close button
 *   Frequency   — Large monospace VFO readout
 *   S-Meter     — Realtime signal strength (dBm)
 *   Tune pad    — TUNE +/- (primary step) + step chip grid
 *   Mode grid   — LSB | USB | AM | CW | FM
 *   Band chips  — 80m, 40m, 30m, 20m, 10m quick-tune
 */
@Composable
fun WebSdrControlPanel(
    bridge: WebSdrBridge,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Tuning state is compose-local; signal and connection state come from the bridge
    var freqKhz   by remember { mutableDoubleStateOf(7110.0) }
    // Frequency starts at 7110 kHz and mode at LSB. Nothing here sends this pair to the bridge
    // when the card first appears; the bridge only receives it once a button calls tune.
    var currentMode by remember { mutableStateOf("LSB") }
    // Step is held in kHz and changes only through the step chips, so it is always one of their
    // five values. It starts at 1.0, which matches the 1kHz chip.
    var stepKhz   by remember { mutableDoubleStateOf(1.0) }
    // Collected as Compose state, so each new reading from the bridge recomposes the readout. It
    // is compared against a Float threshold below.
    val sMeter    by bridge.sMeterDbm.collectAsState()
    val isConnected by bridge.isConnected.collectAsState()

    // Steps under 1 kHz are shown in Hz by multiplying by 1000 and truncating, so 0.5 gives "500
    // Hz". Other steps show whole kHz, so 9.0 gives "9 kHz". Truncation would drop a fractional
    // kHz step, but every chip value at or above 1 is whole.
    val stepDisplayLabel = if (stepKhz < 1.0) "${(stepKhz * 1000).toInt()} Hz"
                           else "${stepKhz.toInt()} kHz"

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E222A)),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // ── Header row ──────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title text comes from a string resource rather than a literal.
                Text(
                    text = stringResource(R.string.manual_ch1_step4_title),
                    color = Color.LightGray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // Closing only calls onDismissRequest, so whether the card stays on screen is up
                // to the caller.
                IconButton(
                    onClick = onDismissRequest,
                    modifier = Modifier.size(24.dp)
                ) {
                    Text("×", color = Color.Gray, fontSize = 16.sp)
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            // ── VFO readout + S-meter ────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF0F1115), RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(horizontalAlignment = Alignment.Start) {
                    // Locale.US keeps a dot as the decimal separator on every device. Two decimals
                    // of kHz give 10 Hz resolution, so 7110.0 shows as "7110.00 kHz". Sums of 0.1
                    // kHz steps are kept as Double values and are rounded only here, for display.
                    Text(
                        text = String.format(Locale.US, "%.2f kHz", freqKhz),
                        color = Color(0xFFFFD54F),
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // The vfo_step_btn resource is formatted with the current step label, so a 1
                    // kHz step appears after the mode, as in "LSB | …1 kHz…".
                    Text(
                        text = "$currentMode | ${stringResource(R.string.vfo_step_btn, stepDisplayLabel)}",
                        color = Color(0xFFB0BEC5),
                        fontSize = 11.sp
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Readings above -73 dBm are drawn red and readings at or below it are drawn
                    // green. For example, -60.0 is red, while -73.0 and -90.0 are green.
                    Text(
                        text = String.format(Locale.US, "%.1f dBm", sMeter),
                        color = if (sMeter > -73f) Color(0xFFFF5252) else Color(0xFF69F0AE),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The dot and label follow the bridge's connection flow. They do not control
                    // whether the tune buttons are enabled, so tune is still called while offline.
                    Text(
                        text = if (isConnected) "● ${stringResource(R.string.label_online)}"
                               else "○ ${stringResource(R.string.label_offline)}",
                        color = if (isConnected) Color(0xFF69F0AE) else Color(0xFFFFB74D),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // ── Primary TUNE +/- ────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Down-tuning is clamped at 100 kHz. From 100.5 with a 1 kHz step, the result 99.5
                // becomes 100.0. The clamped value is stored first, so tune reads the new state
                // and receives 100.0.
                Button(
                    onClick = {
                        freqKhz = (freqKhz - stepKhz).coerceAtLeast(100.0)
                        bridge.tune(freqKhz, currentMode)
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2C323D))
                ) { TuneDownContent(stepDisplayLabel) }

                // Up-tuning has no upper clamp, so the frequency grows by one step on each press.
                // tune then receives the sum just stored.
                Button(
                    onClick = {
                        freqKhz += stepKhz
                        bridge.tune(freqKhz, currentMode)
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2C323D))
                ) { TuneUpContent(stepDisplayLabel) }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // ── Step size chips ──────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip counts as selected when its value exactly equals stepKhz. This holds
                // because stepKhz is only ever set to these same literals. Picking a chip does not
                // retune; the new step applies on the next TUNE press.
                listOf(0.1 to "100Hz", 0.5 to "500Hz", 1.0 to "1kHz", 5.0 to "5kHz", 9.0 to "9kHz")
                    .forEach { (s, label) ->
                        FilterChip(
                            selected = stepKhz == s,
                            onClick = { stepKhz = s },
                            label = { StepChipLabel(label) },
                            modifier = Modifier.weight(1f)
                        )
                    }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // ── Mode grid ────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A mode button keeps the current frequency and resends it with the new mode. The
                // active mode is shown by the blue container colour.
                listOf("LSB", "USB", "AM", "CW", "FM").forEach { m ->
                    Button(
                        onClick = { currentMode = m; bridge.tune(freqKhz, currentMode) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (currentMode == m) Color(0xFF1976D2) else Color(0xFF37404F)
                        ),
                        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 6.dp)
                    ) { ModeButtonLabel(m) }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // ── Quick Band Tune ──────────────────────────────────────────
            Text(
                text = stringResource(R.string.band_section_hf),
                modifier = Modifier.align(Alignment.Start),
                color = Color.Gray,
                fontSize = 10.sp
            )
            // Band buttons reset both frequency and mode but leave the step size unchanged.
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each preset is a name, a target frequency in kHz and a default mode. The 40m
                // preset, at 7100, is not the 7110 starting frequency, so pressing 40m moves the
                // VFO. Presets are not highlighted afterwards, even when the frequency still
                // matches.
                listOf(
                    Triple("80m", 3650.0, "LSB"),
                    Triple("40m", 7100.0, "LSB"),
                    Triple("30m", 10120.0, "USB"),
                    Triple("20m", 14200.0, "USB"),
                    Triple("10m", 28450.0, "USB")
                ).forEach { (name, fTarget, defMode) ->
                    OutlinedButton(
                        onClick = {
                            freqKhz = fTarget
                            currentMode = defMode
                            bridge.tune(freqKhz, currentMode)
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp)
                    ) { BandButtonLabel(name) }
                }
            }
        }
    }
}

// ── Internal sub-composables ─────────────────────────────────────────────────

@Composable private fun TuneDownContent(stepDisplayLabel: String) {
    // Both Texts are placed into the Button's content row, so the label and step appear side by
    // side. The down button uses a red tint and the up button uses green.
    Text("TUNE −", color = Color(0xFFFF9999), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Text(stepDisplayLabel, color = Color.Gray, fontSize = 8.sp)
}

/**
 * Same layout as TuneDownContent, with a green label for the up direction.
 */
@Composable private fun TuneUpContent(stepDisplayLabel: String) {
    Text("TUNE +", color = Color(0xFF99FF99), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Text(stepDisplayLabel, color = Color.Gray, fontSize = 8.sp)
}

/**
 * The chip label shows the short fixed text from the step list, not stepDisplayLabel.
 */
@Composable private fun StepChipLabel(label: String) {
    Text(label, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

/**
 * White, centred text stays readable on both the blue and the grey mode button colours.
 */
@Composable private fun ModeButtonLabel(mode: String) {
    Text(mode, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White, textAlign = TextAlign.Center)
}

/**
 * Uses the same text style as the mode labels, placed inside an OutlinedButton for each band.
 */
@Composable private fun BandButtonLabel(name: String) {
    Text(name, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White, textAlign = TextAlign.Center)
}
