/*
 * Draws a fixed, non-interactive picture of the receiver screen as three stacked blocks: a mode,
 * filter and frequency strip, a dark panadapter panel, and a row of tuning keys. It extends
 * ColumnScope, so the caller's Column supplies the vertical spacing between the blocks.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static mock of the radio display (VFO, panadapter, tuning keys) used as an illustration in the help manual.
@Composable
fun ColumnScope.DocMockCardContent() {
    // SpaceBetween pushes the mode and filter column to the left edge and the large frequency
    // readout to the right.
    Row(
        modifier = Modifier.fillMaxWidth().background(kwVfdGlass, RoundedCornerShape(6.dp))
            .border(1.dp, Color(0xFF343B46), RoundedCornerShape(6.dp)).padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("LSB", color = kwGasOrange, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Text("FILT: 2.7k/100Hz", color = kwVfdCyan, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace)
        }
        // The monospace font keeps each digit the same width, like a segmented display.
        Text("  7.110.00", color = kwGasOrange, fontSize = 22.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
    }
    // The panel is a fixed 45 dp box holding only a centred caption, with no live spectrum.
    Box(modifier = Modifier.fillMaxWidth().height(45.dp).background(Color(0xFF040609), RoundedCornerShape(6.dp))
            .border(1.dp, Color(0xFF202A36), RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
        Text("📈 PANADAPTER & FFT WATERFALL (ZOOM x0 .. x14)", color = kwGasOrange, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
    }
    // Widths split by weight after the two 4 dp gaps: 1 + 1.2 + 1 = 3.2, so the step key gets
    // 37.5% and each arrow key 31.25%.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        KenwoodKeyButton("▼ " + stringResource(R.string.vfo_down), null, Modifier.weight(1f).height(32.dp), fontSize = 10.sp) {}
        // The "1kHz" argument fills the placeholder in the vfo_step_btn string resource.
        KenwoodKeyButton(stringResource(R.string.vfo_step_btn, "1kHz"), null, Modifier.weight(1.2f).height(32.dp), 3, 10.sp) {}
        // As with the other two keys, the click lambda is empty, so pressing it does nothing.
        KenwoodKeyButton("▲ " + stringResource(R.string.vfo_up), null, Modifier.weight(1f).height(32.dp), 1, 10.sp) {}
    }
}
