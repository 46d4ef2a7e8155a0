/*
 * Shows the PSK spots held by PskReporterEngine, either on a Leaflet map inside a WebView or as a
 * scrollable list, with mode, time-window, refresh and clear controls. PskReporterDialog only
 * collects the engine's state flows and calls engine methods such as setFilter, clear and
 * fetchPskReporterLive, then recomposes whenever those flows emit. PskReporterLeafletMap turns the
 * spot list into one self-contained HTML page with the spots embedded as a JavaScript array. Any
 * change to the spots therefore produces a new page, which the WebView reloads. Tapping a list row
 * tunes through onTuneFreq, while tapping a sender callsign opens its station card instead.
 */
package com.welmevio.welmevio_sdr

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Renders the receiver as a white dot at rxLat/rxLon. Each embedded spot gets a dashed line from
 * sender to receiver plus a sender dot, and both open the same popup. Only the first 150 spots in
 * list order appear, and later ones are dropped without notice. With no spots the view stays
 * centred on the receiver at zoom 3. Otherwise it fits the receiver and all senders, with bounds
 * widened by 12 % on each side.
 */
@Composable
fun PskReporterLeafletMap(
    spots: List<PskSpot>,
    rxLat: Double,
    rxLon: Double,
    modifier: Modifier = Modifier
) {
    // Builds a JavaScript array literal from the first 150 spots
    val spotsJs = spots.take(150).joinToString(",") { s ->
        // Color coded modes: FT8 (Cyan), FT4 (Purple), CW (Amber)
        val color = when (s.mode) {
            "FT4" -> "#BF5AF2"
            "CW"  -> "#FF8000"
            else  -> "#00E5FF"
        }
        // Apostrophes are stripped before escaping because the call goes inside a single-quoted
        // JavaScript string, so a call written O'X becomes OX. The other text fields are only
        // passed through escapeForJsHtml.
        val safeCall = escapeForJsHtml(s.senderCall.replace("'", ""))
        val safeRx = escapeForJsHtml(s.receiverCall.replace("'", ""))
            "{call: '$safeCall', flag: '${escapeForJsHtml(s.senderFlag)}', grid: '${escapeForJsHtml(s.senderGrid)}', " +
                    "lat: ${s.senderLat}, lon: ${s.senderLon}, " +
                    "rxCall: '$safeRx', rxLat: ${s.receiverLat}, rxLon: ${s.receiverLon}, " +
                    "mode: '${escapeForJsHtml(s.mode)}', snr: ${s.snrDb}, dist: ${s.distanceKm}, " +
                    "freq: '${String.format(Locale.US, "%.1f", s.freqKhz)}', " +
                    "time: '${escapeForJsHtml(s.timeUtc)}', col: '$color'}"
    }

    // The page is rebuilt on every recomposition from rxLat, rxLon and spotsJs. Numbers are
    // written with a decimal point (Double's toString and Locale.US formats) so the script parses
    // them whatever the device locale. When a map tile fails to load, its source is pointed at a
    // second tile server with the same z/x/y path. The popup adds '+' to the SNR only above zero,
    // matching the list view.
    val html = """
    <!DOCTYPE html>
    <html>
    <head>
    <meta charset="utf-8" />
    <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
    <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css" />
    <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
    <style>
    html, body, #map { width: 100%; height: 100%; margin: 0; padding: 0; background: #07090D; }
    .leaflet-popup-content-wrapper { background: #121824; color: #fff; border: 1.5px solid #00E5FF; font-family: monospace; border-radius: 8px; }
    .leaflet-popup-tip { background: #121824; }
    .station-label { background: rgba(14, 20, 30, 0.92); border: 1px solid #00E5FF; color: #fff; font-family: monospace; font-size: 10px; font-weight: bold; padding: 2px 4px; border-radius: 4px; }
    </style>
    </head>
    <body>
    <div id="map"></div>
    <script>
    var map = L.map('map', {zoomControl: false, minZoom: 2, maxZoom: 14}).setView([$rxLat, $rxLon], 3);

    var osmLayer = L.tileLayer('https://a.tile.openstreetmap.fr/osmfr/{z}/{x}/{y}.png', {
    maxZoom: 18,
    attribution: 'OpenStreetMap France'
}).addTo(map);

osmLayer.on('tileerror', function(error) {
error.tile.src = 'https://tile.opentopomap.org/' + error.coords.z + '/' + error.coords.x + '/' + error.coords.y + '.png';
});

var myMarker = L.circleMarker([$rxLat, $rxLon], {
radius: 8,
fillColor: '#FFFFFF',
color: '#00E5FF',
weight: 3,
opacity: 1,
fillOpacity: 1
}).addTo(map).bindPopup("<b>SDR RECEIVER</b><br>Lat: ${String.format(Locale.US, "%.2f", rxLat)}° • Lon: ${String.format(Locale.US, "%.2f", rxLon)}°");

var spots = [$spotsJs];

spots.forEach(function(s) {
var ray = L.polyline([[s.lat, s.lon], [s.rxLat, s.rxLon]], {
color: s.col,
weight: 2,
opacity: 0.8,
dashArray: '5, 6'
}).addTo(map);

var m = L.circleMarker([s.lat, s.lon], {
radius: 7,
fillColor: s.col,
color: '#FFFFFF',
weight: 2,
opacity: 1,
fillOpacity: 0.95
}).addTo(map);

var popupHtml = "<b>" + s.flag + " " + s.call + "</b> ➔ " + s.rxCall + "<br>" +
"<b>Mode:</b> " + s.mode + " • <b>SNR:</b> " + (s.snr > 0 ? "+" : "") + s.snr + " dB<br>" +
"<b>QRG:</b> " + s.freq + " kHz • <b>Dist:</b> " + s.dist + " km<br>" +
"<b>Time:</b> " + s.time + " UTC";
m.bindPopup(popupHtml);
ray.bindPopup(popupHtml);
});

if (spots.length > 0) {
    var group = new L.featureGroup([myMarker].concat(spots.map(function(s) { return L.marker([s.lat, s.lon]); })));
    map.fitBounds(group.getBounds().pad(0.12));
}
</script>
</body>
</html>
""".trimIndent()

    // The WebView is created once when this node enters the composition. Later recompositions only
    // go through update.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // Fills the host Box, whose size the caller sets through modifier.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Leaflet and the page's inline script need JavaScript. Without it the page would
                // show only an empty map div.
                settings.javaScriptEnabled = true
                // Bypasses the HTTP cache, so the Leaflet files and tiles are fetched from the
                // network on each load.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                // Lets the page's scripts use localStorage and sessionStorage.
                settings.domStorageEnabled = true
                // With a WebViewClient set, navigation stays inside this WebView instead of being
                // handed to another app.
                webViewClient = WebViewClient()
                // tag remembers the HTML last loaded, so update can tell whether the page actually
                // changed.
                tag = html
                // Loading with an https base URL, rather than plain loadData, gives the inline
                // page that origin for its requests.
                loadDataWithBaseURL("https://openstreetmap.fr", html, "text/html", "UTF-8", null)
            }
        },
        modifier = modifier,
        update = { web ->
            if (web.tag != html) {
                // The tag is updated before loading, so a later call with identical HTML is
                // skipped. A reload rebuilds the map, so any pan or zoom the user made is lost and
                // the view is fitted to the spots again.
                web.tag = html
                web.loadDataWithBaseURL("https://openstreetmap.fr", html, "text/html", "UTF-8", null)
            }
        }
    )
}

// ---- COMPOSABLE DIALOG ----

@Composable
fun PskReporterDialog(
    currentFreqKhz: Double,
    onTuneFreq: (Double, String) -> Unit,
    onClose: () -> Unit
) {
    // Each engine flow is collected as Compose state, so any emission recomposes the whole dialog.
    val spots by PskReporterEngine.spots.collectAsState()
    val isLoading by PskReporterEngine.isLoading.collectAsState()
    val status by PskReporterEngine.statusText.collectAsState()
    val modeFilter by PskReporterEngine.selectedModeFilter.collectAsState()
    val timeWin by PskReporterEngine.selectedTimeWindowMin.collectAsState()

    // showMap lives only while the dialog is composed, so the dialog opens on the map every time.
    var showMap by remember { mutableStateOf(true) }
    // Coroutines launched from this scope, such as manual refreshes, are cancelled when the dialog
    // leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // The counts come from the list the engine currently exposes, so they follow whatever filter
    // produced that list. Modes other than FT8, FT4 and CW are counted in none of the three.
    val ft8Count = spots.count { it.mode == "FT8" }
    val ft4Count = spots.count { it.mode == "FT4" }
    val cwCount  = spots.count { it.mode == "CW" }

    // Keyed on the frequency: the fetch runs when the dialog first appears and again after each
    // frequency change. The previous effect is cancelled before the new one starts.
    LaunchedEffect(currentFreqKhz) {
        PskReporterEngine.fetchPskReporterLive(currentFreqKhz)
    }

    // usePlatformDefaultWidth = false lets the Column take 98 % of the window width and 96 % of
    // its height. Dismissing outside or with Back calls onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.98f)
                .fillMaxHeight(0.96f)
                .background(kwChassisBg, RoundedCornerShape(14.dp))
                .border(2.dp, kwVfdCyan, RoundedCornerShape(14.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // TOP BANNER HEADER
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    // The title's format argument is the number of spots currently exposed, which
                    // is not capped at the map's 150.
                    Text(
                        text = "🌐 ${stringResource(R.string.psk_dialog_title, spots.size)}",
                        color = kwVfdCyan,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                    // The format arguments are, in order: the band label from freqToBandLabel, the
                    // frequency, then the FT8, FT4 and CW counts.
                    Text(
                        text = stringResource(
                            R.string.psk_band_summary,
                            PskReporterEngine.freqToBandLabel(currentFreqKhz),
                            currentFreqKhz,
                            ft8Count,
                            ft4Count,
                            cwCount
                        ),
                        color = Color.LightGray,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The close key only calls onClose. It does not stop a fetch that is running in
                // the engine.
                KenwoodKeyButton(
                    label = "✕",
                    onClick = onClose,
                    modifier = Modifier.width(42.dp).height(36.dp),
                    style = 2
                )
            }

            // FILTERS ROW
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The first element of each pair is the id sent to setFilter and compared with
                // modeFilter to highlight the active key. The second element is only the label.
                val filters = listOf(
                    "ALL" to stringResource(R.string.dir_tab_all),
                    "FT8" to "⚡ ${stringResource(R.string.ft_mode_ft8)}",
                    "FT4" to "🟣 ${stringResource(R.string.ft_mode_ft4)}",
                    "CW"  to "🎹 ${stringResource(R.string.ws_cw)}"
                )
                filters.forEach { (filterId, label) ->
                    KenwoodKeyButton(
                        label = label,
                        onClick = { PskReporterEngine.setFilter(filterId) },
                        modifier = Modifier.weight(1f).height(34.dp),
                        style = if (modeFilter == filterId) 3 else 0,
                        fontSize = 11.sp
                    )
                }
            }

            // TIME FILTER & SYNC CONTROLS
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label names the view the key switches to: it shows the list label while the
                // map is open, and the map label while the list is open.
                KenwoodKeyButton(
                    label = if (showMap) "📋 ${stringResource(R.string.psk_btn_list)}" else "🗺️ ${stringResource(R.string.psk_btn_map)}",
                    onClick = { showMap = !showMap },
                    modifier = Modifier.weight(1f).height(38.dp),
                    style = if (showMap) 3 else 1,
                    fontSize = 11.5.sp
                )

                // A manual refresh launches PskReporterLiveFetch for the current frequency in the
                // dialog scope, separately from the LaunchedEffect. While isLoading is true the
                // label turns into an hourglass.
                KenwoodKeyButton(
                    label = if (isLoading) "⏳ ..." else "🔄 ${stringResource(R.string.btn_refresh).uppercase()} PSK",
                    onClick = { coroutineScope.launch(block = PskReporterLiveFetch(currentFreqKhz)) },
                    modifier = Modifier.weight(1.3f).height(38.dp),
                    style = if (isLoading) 2 else 3,
                    fontSize = 11.sp
                )

                // The window values are minutes: 15, 30 and 60, labelled 15m, 30m and 1h.
                val windows = listOf(15 to "15m", 30 to "30m", 60 to "1h")
                // A window choice writes selectedTimeWindowMin directly, then calls setFilter with
                // the unchanged mode, so the same engine path as a mode choice runs after the
                // window changes. The active key is the one equal to timeWin.
                windows.forEach { (minVal, labelStr) ->
                    KenwoodKeyButton(
                        label = labelStr,
                        onClick = {
                            PskReporterEngine.selectedTimeWindowMin.value = minVal
                            PskReporterEngine.setFilter(modeFilter)
                        },
                        modifier = Modifier.width(44.dp).height(38.dp),
                        style = if (timeWin == minVal) 1 else 0,
                        fontSize = 10.sp
                    )
                }

                // Clearing goes through the engine. The list, counts, title and map all update
                // from the state it then emits.
                KenwoodKeyButton(
                    label = "🗑️",
                    onClick = { PskReporterEngine.clear() },
                    modifier = Modifier.width(44.dp).height(38.dp),
                    style = 2,
                    fontSize = 12.sp
                )
            }

            // The progress bar takes space only while loading, so the content below shifts down
            // during a fetch.
            if (isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = kwVfdCyan,
                    trackColor = Color(0xFF161B22)
                )
            }

            // CONTENT HOST (Map or List)
            if (showMap) {
                // weight(1f) gives the map whatever height the header, controls and status line
                // leave. clip keeps the WebView inside the rounded corners.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(Color(0xFF040609), RoundedCornerShape(8.dp))
                        .border(1.5.dp, Color(0xFF243040), RoundedCornerShape(8.dp))
                        .clip(RoundedCornerShape(8.dp))
                ) {
                    // The receiver position is read from the engine's myLat and myLon on each
                    // recomposition. Any change to it alters the HTML and reloads the page.
                    PskReporterLeafletMap(
                        spots = spots,
                        rxLat = PskReporterEngine.myLat,
                        rxLon = PskReporterEngine.myLon,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            } else {
                // The empty message is only for the list view. The map view always shows the map,
                // centred on the receiver when there are no spots.
                if (spots.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = stringResource(R.string.psk_empty_list),
                            color = Color.Gray,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // The list shows every exposed spot, not just the first 150 the map embeds.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Rows are keyed by spot id, so ids must be unique within the list,
                        // because LazyColumn rejects duplicate keys. A tap anywhere else on a row
                        // tunes to the spot's frequency and mode.
                        items(spots, key = { it.id }) { s ->
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .background(kwPanelBg, RoundedCornerShape(6.dp))
                                    .clickable { onTuneFreq(s.freqKhz, s.mode) }
                                    .border(1.dp, kwUnselectedBorder, RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Column 1: Callsigns
                                Column(modifier = Modifier.weight(1f)) {
                                    // The first line reads: sender flag and call, an arrow, then
                                    // the receiver flag and call.
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Country flag
                                        Text(s.senderFlag, fontSize = 14.sp)
                                        Spacer(Modifier.width(4.dp))
                                        // The callsign's own clickable takes its taps, so they
                                        // open the sender's station card through OpenSenderIdCard
                                        // instead of tuning.
                                        Text(
                                            text = s.senderCall,
                                            color = Color.White,
                                            fontSize = 11.5.sp,
                                            fontWeight = FontWeight.Black,
                                            fontFamily = FontFamily.Monospace,
                                            modifier = Modifier.clickable(onClick = OpenSenderIdCard(s))
                                        )

                                        Spacer(Modifier.width(6.dp))
                                        Text("➔", color = kwVfdCyan, fontSize = 10.sp)
                                        Spacer(Modifier.width(6.dp))

                                        // The receiver call is not clickable on its own, so a tap
                                        // on it tunes like the rest of the row.
                                        Text(s.receiverFlag, fontSize = 12.sp)
                                        Spacer(Modifier.width(3.dp))
                                        Text(
                                            text = s.receiverCall,
                                            color = Color.LightGray,
                                            fontSize = 10.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = FontFamily.Monospace
                                        )
                                    }
                                    // The second line holds the mode, SNR and frequency.
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(top = 1.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Unlike the map, which falls back to cyan, this view
                                        // shows modes outside FT8, FT4 and CW in grey.
                                        Text(
                                            text = s.mode,
                                            color = when (s.mode) {
                                                "FT8" -> kwVfdCyan
                                                "FT4" -> Color(0xFFBF5AF2)
                                                "CW"  -> kwVfdAmber
                                                else  -> Color.Gray
                                            },
                                            fontSize = 9.5.sp,
                                            fontWeight = FontWeight.Black,
                                            fontFamily = FontFamily.Monospace
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        // The sign is added only above zero, but green also covers
                                        // zero. So 5 shows '+5 dB' and 0 shows '0 dB', both in
                                        // green, while -12 shows '-12 dB' in orange.
                                        Text(
                                            text = "SNR: ${if (s.snrDb > 0) "+" else ""}${s.snrDb} dB",
                                            color = if (s.snrDb >= 0) Color(0xFF30D158) else Color(0xFFFF9F0A),
                                            fontSize = 9.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = FontFamily.Monospace
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        // The frequency is printed with Double's own formatting,
                                        // for example 14074.0 kHz, not the one-decimal format used
                                        // in the map popup.
                                        Text(
                                            text = "${s.freqKhz} kHz",
                                            color = Color(0xFFFF9500),
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = FontFamily.Monospace
                                        )
                                    }
                                }

                                Spacer(Modifier.width(4.dp))

                                // Column 2: Time/Dist
                                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                    Text(
                                        text = "⏱ ${s.timeUtc}",
                                        color = Color.LightGray,
                                        fontSize = 9.5.sp,
                                        fontFamily = FontFamily.Monospace
                                    )
                                    // From 1000 km up, the distance is divided by 1000 and rounded
                                    // to the nearest whole number with a 'k' suffix. So 2540
                                    // becomes '3k km' and 1500 becomes '2k km', while 999 stays
                                    // '999 km'.
                                    Text(
                                        text = "📏 ${if (s.distanceKm >= 1000) (s.distanceKm / 1000.0).roundToInt().toString() + "k" else s.distanceKm} km",
                                        color = kwVfdAmber,
                                        fontSize = 9.5.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ACTIVE STATUS BOX
            Text(
                text = "⚡ $status",
                color = kwVfdCyan,
                fontSize = 9.5.sp,
                fontFamily = FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
