/*
 * Renders the workspace for an HfDscEngine: a row of preset frequency keys, a status bar and a
 * list of received messages. It collects three state flows from the engine, so a change to the
 * messages, the gate flag or the status text recomposes the view. The only way out is
 * onSetModeAndFreq, which a preset key calls with "USB" and that preset's dial frequency. Key
 * highlighting depends on the currentFreq the caller passes back in.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HfDscWorkspaceView(
    engine: HfDscEngine,
    currentFreq: Double,
    onSetModeAndFreq: (mode: String, dialKhz: Double) -> Unit
) {
    val msgs by engine.messages.collectAsState()
    val gate by engine.isGateOpen.collectAsState()
    val status by engine.statusText.collectAsState()

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // A preset is active when currentFreq is within 0.5 of its usbDialKhz, in the same
            // units. For example, 8414.5 against 8414.2 differs by 0.3, so that key gets style 3;
            // any other key gets style 0. The key label shows centerKhz, but a click tunes
            // usbDialKhz.
            HfDscEngine.PRESET_FREQS.forEach { p ->
                val active = kotlin.math.abs(currentFreq - p.usbDialKhz) < 0.5
                KenwoodKeyButton(p.bandLabel, p.centerKhz.toString(), modifier = Modifier.weight(1f).height(34.dp), style = if (active) 3 else 0, fontSize = 9.sp, subFontSize = 7.sp, onClick = { onSetModeAndFreq("USB", p.usbDialKhz) })
            }
        }
        Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF0E141D), RoundedCornerShape(5.dp)).padding(horizontal = 8.dp, vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The dot and the status text both turn kwLedGreen while the gate is open. When it
                // is closed, the dot is dark gray and the text is kwVfdCyan.
                Box(modifier = Modifier.size(9.dp).background(if (gate) kwLedGreen else Color.DarkGray, CircleShape))
                Text(status, color = if (gate) kwLedGreen else kwVfdCyan, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            // The count is the size of the whole message list, not just the rows in view.
            Text("${msgs.size} FRAMES", color = kwGasOrange, fontSize = 9.5.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
        }
        if (msgs.isEmpty()) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(R.string.dsc_waiting), color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center) } else LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keying items by id keeps each row's identity stable as messages arrive. Ids must be
            // unique, since LazyColumn rejects duplicate keys. Each row is the message's toString.
            items(msgs, key = { it.id }) { msg -> Text(msg.toString(), fontFamily = FontFamily.Monospace) }
        }
    }
}
