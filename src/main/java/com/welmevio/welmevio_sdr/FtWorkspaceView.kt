/*
 * Renders the FT tab from the state flows of client.digitalDecoder, each collected as Compose
 * state so every emission recomposes the tab. The mode keys never talk to the decoder directly:
 * they pass a band frequency and a mode label to onTune, and the lit key then follows whatever
 * activeMode the decoder reports back. The PSK map dialog is driven by a local remembered flag
 * that its key sets and the dialog's dismiss callback clears.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The FT tab: the FT8/FT4 keys (each tunes the band's dial for that mode), the PSK map key, the UTC
 * cycle with the slot's progress and the decoding state, and MultiSignalDecoder's lines, newest
 * first, those of the last decoded slot lit. [onTune] tunes a frequency (kHz) in a mode ("FT8",
 * "FT4" or "CW"); PskReporterDialog tunes a tapped spot through it.
 */
@Composable
fun FtWorkspaceView(client: KiwiClient, currentFreqKhz: Double, onTune: (Double, String) -> Unit) {
    val decoder = client.digitalDecoder
    // activeMode picks both the lit key (style 3) and the cycle length in the status row, so a key
    // lights only once the decoder reports that mode.
    val activeMode by decoder.activeMode.collectAsState()
    val messages by decoder.ftMessages.collectAsState()
    val progress by decoder.ftSlotProgress.collectAsState()
    val isDecoding by decoder.isFtDecodingNow.collectAsState()
    val lastCount by decoder.lastSlotDecodedCount.collectAsState()
    // remember keeps this flag across recompositions.
    var showPskMap by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // m.shortLabel serves twice: as the mode for the band lookup and as the mode string
            // handed to onTune.
            listOf(DecoderMode.FT8 to R.string.ft_mode_ft8, DecoderMode.FT4 to R.string.ft_mode_ft4).forEach { (m, label) ->
                KenwoodKeyButton(stringResource(label), modifier = Modifier.weight(1f).height(36.dp), style = if (activeMode == m) 3 else 0) {
                    // Only the first element of the returned pair is used, as the frequency in
                    // kHz.
                    onTune(client.getBandFrequencyForMode(currentFreqKhz, m.shortLabel).first, m.shortLabel)
                }
            }
            // A weight of 1.4 makes the amber map key wider than each mode key, which have a
            // weight of 1.
            KenwoodKeyButton(stringResource(R.string.ft_btn_psk_map), modifier = Modifier.weight(1.4f).height(36.dp), style = 1) { showPskMap = true }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Any mode other than FT4, including none, shows the 15 s cycle.
            Text("${stringResource(R.string.ft_utc_cycle)} ${if (activeMode == DecoderMode.FT4) "7.5" else "15"}s",
                color = kwVfdAmber, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            // The lambda form lets the indicator read progress itself, drawn in cyan over the
            // chassis colour.
            LinearProgressIndicator({ progress }, Modifier.weight(1f).height(6.dp), color = kwVfdCyan, trackColor = kwChassisBg)
            // While a slot decodes this shows the amber decoding label; otherwise it shows the
            // previous slot's decode count in green.
            Text(if (isDecoding) stringResource(R.string.ft_decoding) else "$lastCount", color = if (isDecoding) kwLedAmber else kwLedGreen,
                fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        // The placeholder has no else branch, so it appears only when the list is empty, and the
        // loop below then draws nothing.
        if (messages.isEmpty()) {
            Text(stringResource(R.string.ft_waiting_signals), color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        // Messages come newest first, so the first line's timestamp is the last decoded slot.
        // Every row sharing it gets kwRowActive. With no messages this is null and no row matches.
        val currentSlot = messages.firstOrNull()?.utcTime
        messages.forEach { line ->
            Row(
                Modifier.fillMaxWidth().background(if (line.utcTime == currentSlot) kwRowActive else kwChassisBg, RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(line.utcTime, color = Color.LightGray, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(48.dp))
                // The format always prints a sign, so 5 becomes "+5" and -12 stays "-12". A value
                // of 0 counts as non-negative and shows green "+0".
                Text("%+d".format(line.snrDb), color = if (line.snrDb >= 0) kwLedGreen else kwVfdAmber, fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.width(32.dp))
                // The fixed widths keep the time, SNR, audio and flag columns aligned, which
                // leaves the rest of the row to the message.
                Text("${line.audioHz}", color = kwVfdCyan, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(38.dp))
                Text(line.flag, fontSize = 11.sp, modifier = Modifier.width(22.dp))
                Text(line.message, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    // This sits outside the Column and gets onTune, so a tapped spot tunes through the same path
    // as the keys.
    if (showPskMap) PskReporterDialog(currentFreqKhz, onTune) { showPskMap = false }
}
