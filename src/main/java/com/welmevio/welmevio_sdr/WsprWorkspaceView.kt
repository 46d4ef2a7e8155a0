/*
 * Shows the WSPR screen for a WsprEngine. It sends the dial frequency into the engine and collects
 * four of the engine's flows: spots, slot progress, slot status and best km per watt. Each new
 * value from any of them recomposes the screen. The band keys only report a chosen frequency
 * through onSetModeAndFreq, so the highlighted key changes once the caller passes the new
 * currentFreq back in. A local showMap flag switches the lower area between the map and a keyed
 * list of spot rows.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs

// This file holds the WSPR workspace screen: the band keys, the status
// panel with its progress bar, the map and list toggle with the clear key, and the
// spot list or map area. Members used here but declared in other files:
// @Composable fun WsprLeafletMapView(spots: List<WsprSpot>, rxLat: Double, rxLon: Double, modifier: Modifier = Modifier)

@Composable
private fun WsprSpotRow(
    spot: WsprSpot
) {
    // Both colours are fixed, so every spot row looks the same whatever its SNR or distance.
    val bgColor = Color(0xFF0D47A1).copy(alpha = 0.35f)
    val textColor = Color(0xFF64B5F6)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(spot.utcTime, color = Color.Gray, fontSize = 8.5f.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Spacer(modifier = Modifier.width(6.dp))
        // The fixed widths keep the columns lined up from row to row, and the flag and locator take
        // whatever width is left.
        Text(spot.callsign, color = textColor, fontSize = 9.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, modifier = Modifier.width(70.dp))
        Text("→", color = Color.DarkGray, fontSize = 9.sp, modifier = Modifier.padding(horizontal = 4.dp))
        Text("${spot.flag} ${spot.grid}", color = Color.LightGray, fontSize = 8.5f.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
        // With a fixed width and maxLines = 1, a long value is cut short instead of wrapping, so
        // rows keep one height.
        Text("${spot.snrDb} dB", color = Color(0xFFFFCA28), fontSize = 8.5f.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.width(40.dp), maxLines = 1)
        Text("${spot.dbm} dBm", color = Color(0xFFFFD54F), fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.width(46.dp), maxLines = 1)
        // Locale.US fixes the grouping separator on every device, so a distance of 12345 shows as
        // "12,345 km".
        Text(String.format(Locale.US, "%,d km", spot.distanceKm), color = Color.Gray, fontSize = 8.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(64.dp), maxLines = 1)
    }
}

@Composable
fun WsprWorkspaceView(
    engine: WsprEngine,
    currentFreq: Double,
    onSetModeAndFreq: (String, Double) -> Unit
) {
    // The effect runs on first composition and again each time currentFreq changes, which keeps
    // the engine's dial value in step with the caller's frequency.
    LaunchedEffect(currentFreq) { engine.setCurrentDialKhz(currentFreq) }
    val spots by engine.spots.collectAsState()
    val progress by engine.slotProgress.collectAsState()
    val status by engine.slotStatus.collectAsState()
    val bestRecord by engine.bestKmPerWatt.collectAsState()
    // The flag lives only with remember, so the screen goes back to the list once it leaves
    // composition.
    var showMap by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // Only the first six bands get keys, or all of them if the table holds fewer.
            val topBands = WsprEngine.WSPR_BANDS.take(6)
            for ((label, freqKhz) in topBands) {
                // The frequencies are doubles, so a tolerance is used instead of equality. For a
                // band at 14095.6 kHz, a dial of 14095.6 lights the key and a dial of 14096.2 does
                // not, since the difference of 0.6 is not below 0.5.
                val isActive = abs(currentFreq - freqKhz) < 0.5
                // toInt truncates the sub-label, so 7038.6 is shown as "7038k". Each key asks for
                // USB mode along with its band frequency.
                KenwoodKeyButton(
                    label = label, subLabel = "${freqKhz.toInt()}k",
                    modifier = Modifier.weight(1f).height(32.dp), style = if (isActive) 3 else 0,
                    fontSize = 9.sp, subFontSize = 7.sp,
                    onClick = { onSetModeAndFreq("USB", freqKhz) }
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF0D1117), RoundedCornerShape(6.dp))
                .border(1.dp, Color(0xFF2B323C), RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(status, color = kwVfdCyan, fontSize = 9.5f.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                // bestRecord is a Long, and a value of zero or less hides the record label.
                if (bestRecord > 0L) {
                    val kmW = String.format(Locale.US, "%,d", bestRecord)
                    Text("🏆 $kmW km/W", color = kwGasOrange, fontSize = 9.5f.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                }
            }
            // The progress value is passed as a lambda, so the indicator reads it when it draws.
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(4.dp), color = kwLedGreen, trackColor = Color(0xFF161B22))
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The key names the view it will switch to. While the map is open, its label also
            // shows how many spots there are.
            KenwoodKeyButton(
                label = if (showMap) "📋 ${stringResource(R.string.psk_btn_list)} (${spots.size})" else "🗺️ ${stringResource(R.string.psk_btn_map)}",
                modifier = Modifier.weight(1f).height(34.dp), style = if (showMap) 3 else 1, fontSize = 10.5f.sp,
                onClick = { showMap = !showMap }
            )
            // The screen does not clear its own list. It calls engine.clear() and updates only
            // when the spots flow sends a new list.
            KenwoodKeyButton(
                label = stringResource(R.string.btn_clear).uppercase(),
                modifier = Modifier.width(46.dp).height(34.dp), style = 2, fontSize = 10.sp,
                onClick = { engine.clear() }
            )
        }

        if (showMap) {
            // weight(1f) gives the map all the height left below the keys and panel. clip keeps
            // the map inside the rounded border.
            Box(modifier = Modifier.fillMaxWidth().weight(1f).background(Color(0xFF030508), RoundedCornerShape(8.dp)).border(1.5.dp, kwGasOrange, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp)), contentAlignment = Alignment.TopStart) {
                // The receiver position for the map comes from the engine's userLat and userLon
                // properties.
                WsprLeafletMapView(spots = spots, rxLat = engine.userLat, rxLon = engine.userLon, modifier = Modifier.fillMaxSize())
            }
        } else {
            // The waiting text appears only in list view, because the map is drawn even when there
            // are no spots.
            if (spots.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.wspr_waiting), color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Keying on id keeps each row tied to its spot as the list changes. LazyColumn
                    // throws if two spots share an id.
                    items(spots, key = { it.id }) { spot -> WsprSpotRow(spot) }
                }
            }
        }
    }
}
