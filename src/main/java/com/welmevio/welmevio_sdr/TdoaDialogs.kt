/*
 * Builds the TDoA triangulation console: a full-screen dialog whose controls read and write
 * TdoaEngine state flows, a Leaflet map drawn in a WebView from generated HTML, and a second
 * dialog that shows a QrzTdoaDiscrepancyReport. TdoaDialog collects the engine flows, so each
 * engine update recomposes the panel and rebuilds the map page text. TdoaLeafletMapView reloads
 * the WebView only when that text differs from the page it last loaded. Text from receivers,
 * beacons and tracked stations goes through escapeForJsHtml before it is spliced into JS string
 * literals. Starting or stopping sessions, applying corrections and running the study are all
 * calls into TdoaEngine; the dialog itself keeps only visibility flags and the last study report.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welmevio.welmevio_sdr.TdoaEngine.ALL_TRIANGULATION_RECEIVERS
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Escapes text for two layers at once, since the result sits inside a single-quoted JS string
 * literal whose value Leaflet then renders as popup or tooltip HTML. HTML metacharacters become
 * entities, which the popup decodes back for display. The single quote becomes &#39; so it cannot
 * close the literal. Backslash, CR and LF become JS escape sequences, because a raw line break
 * ends a JS string. U+2028 and U+2029 are handled the same way, since older JS engines treat them
 * as line terminators inside string literals.
 */
internal fun escapeForJsHtml(value: String): String {
    // Each input char maps to one or more output chars, so the output is never shorter than the
    // input; starting capacity at the input length avoids early regrowth. For example, "a<b" (3
    // chars) becomes "a&lt;b" (6 chars).
    val sb = StringBuilder(value.length)
    // Iterates UTF-16 code units, so each half of a surrogate pair (as in emoji flags) matches no
    // branch and is copied through unchanged by the else case.
    for (c in value) {
        when (c) {
            '&' -> sb.append("&amp;")
            '<' -> sb.append("&lt;")
            '>' -> sb.append("&gt;")
            '"' -> sb.append("&quot;")
            '\'' -> sb.append("&#39;")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\u2028' -> sb.append("\\u2028")
            '\u2029' -> sb.append("\\u2029")
            else -> sb.append(c)
        }
    }
    return sb.toString()
}

/**
 * Turns the receivers, tracked stations and optional beacon into JS object literals, embeds them
 * in a complete Leaflet page, and shows that page in a WebView. Numbers are interpolated through
 * Kotlin's toString, which does not depend on locale, so decimals always use a dot that JS can
 * parse. Text fields are escaped, so a name cannot break out of its quoted literal. The map's
 * starting view is rebuilt whenever the page text changes.
 */
@Composable
fun TdoaLeafletMapView(
    result: TdoaResult?,
    trackedNodes: List<TrackedQsoStation>,
    receivers: List<TdoaReceiver>,
    beacon: CalibrationBeacon?,
    modifier: Modifier = Modifier
) {
    // Collected here so that, with no result, a change of target region changes the page text and
    // so recenters the map on the next reload.
    val activeRegion by TdoaEngine.selectedTargetRegion.collectAsState()
    
    // Map center defaults to the active target region; a live result overrides it
    val defaultLat = result?.estimatedLat ?: activeRegion.centerLat
    val defaultLon = result?.estimatedLon ?: activeRegion.centerLon

    // Each receiver becomes one object literal, and the joined string is placed inside "[ ]" in
    // the script. An empty list yields "[]", so the page's forEach draws no receiver markers.
    val rxMarkersJs = receivers.joinToString(",") { rx ->
        "{name: '${escapeForJsHtml(rx.name)}', flag: '${escapeForJsHtml(rx.countryFlag)}', lat: ${rx.lat}, lon: ${rx.lon}}"
    }

    // rad is sent in metres because Leaflet's L.circle radius is in metres; the popup divides it
    // by 1000 and rounds. For example, 12.4 km becomes 12400, which the popup shows as "±12 km".
    val qsoNodesJs = trackedNodes.joinToString(",") { node ->
        val safeLoc = escapeForJsHtml(node.nearestLocation.replace("'", ""))
        // The transcript is cut to its first 40 chars before quotes are stripped and newlines
        // become spaces, so the shown text can be shorter than 40. Because of the replace, the
        // escape's newline branch is not reached for this field.
        val safeTxt = escapeForJsHtml(node.lastTranscript.take(40).replace("'", "").replace("\n", " "))
        // A Kotlin Boolean interpolates as the JS literals true or false. The page uses this value
        // to pick the single TX node, to choose colours and to decide which link lines to draw.
        val isTxJs = node.isTransmittingNow
        "{id: ${node.id}, label: '${escapeForJsHtml(node.label)}', flag: '${escapeForJsHtml(node.flag)}', lat: ${node.avgLat}, lon: ${node.avgLon}, rad: ${node.confidenceRadiusKm * 1000}, hits: ${node.hitsCount}, loc: '$safeLoc', txt: '$safeTxt', tx: $isTxJs}"
    }

    // Produces either one complete Leaflet statement that adds a purple beacon marker with a
    // popup, or an empty string that leaves a blank line in the script. The beacon's flag and name
    // go through toString before escaping, and the frequency is interpolated raw.
    val beaconJs = if (beacon != null) {
        "L.circleMarker([${beacon.lat}, ${beacon.lon}], {radius: 7, fillColor: '#BF5AF2', color: '#ffffff', weight: 2, opacity: 1, fillOpacity: 0.9}).addTo(map).bindPopup('<b>🗼 REF BEACON: ${escapeForJsHtml(beacon.flag.toString())} ${escapeForJsHtml(beacon.name.toString())}</b><br>${beacon.freqKhz} kHz');"
    } else ""

    // In the page script, a failing tile has its src swapped to a second tile server with the same
    // z/x/y. txNode ends up as the last node whose tx is true, because forEach overwrites it.
    // Dashed red link lines go from that node to every non-TX node, and only when there are at
    // least two nodes. Every node gets a dashed confidence circle of radius rad, a solid marker
    // (larger when transmitting), a popup with hit count, location and optional transcript, and a
    // permanent tooltip styled by the qso-label CSS class.
    val htmlData = """
        <!DOCTYPE html>
        <html>
        <head>
        <meta charset="utf-8" />
        <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
        <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css" />
        <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
        <style>
        html, body, #map { width: 100%; height: 100%; margin: 0; padding: 0; background: #07090D; }
        .leaflet-popup-content-wrapper { background: #121824; color: #fff; border: 1px solid #FF8000; }
        .leaflet-popup-tip { background: #121824; }
        .qso-label { background: rgba(16, 22, 32, 0.9); border: 1px solid #38F2D2; color: #fff; font-family: monospace; font-weight: bold; font-size: 11px; padding: 2px 5px; border-radius: 4px; }
        </style>
        </head>
        <body>
        <div id="map"></div>
        <script>
        var map = L.map('map', {zoomControl: false}).setView([$defaultLat, $defaultLon], 5);

        var osmFrLayer = L.tileLayer('https://a.tile.openstreetmap.fr/osmfr/{z}/{x}/{y}.png', {
        maxZoom: 18,
        attribution: 'OpenStreetMap France | OpenTopoMap'
}).addTo(map);

osmFrLayer.on('tileerror', function(error) {
error.tile.src = 'https://tile.opentopomap.org/' + error.coords.z + '/' + error.coords.x + '/' + error.coords.y + '.png';
});

var rxs = [$rxMarkersJs];
rxs.forEach(function(r) {
L.circleMarker([r.lat, r.lon], {
radius: 6,
fillColor: '#38F2D2',
color: '#ffffff',
weight: 1.5,
opacity: 1,
fillOpacity: 0.85
}).addTo(map).bindPopup("<b>" + r.flag + " " + r.name + "</b><br>GPS TDoA Sensor");
});

$beaconJs

var nodes = [$qsoNodesJs];
var txNode = null;
nodes.forEach(function(n) {
if (n.tx) txNode = n;
});

// Draw QSO Link Lines from active TX station (RED) to all listening RX stations (GREEN)
if (txNode && nodes.length > 1) {
    nodes.forEach(function(rxNode) {
    if (!rxNode.tx) {
        L.polyline([[txNode.lat, txNode.lon], [rxNode.lat, rxNode.lon]], {
        color: '#FF3322',
        weight: 3,
        opacity: 0.9,
        dashArray: '8, 6'
}).addTo(map).bindPopup("<b>⚡ QSO LINK</b><br>" + txNode.label + " (TX) ➔ " + rxNode.label + " (RX)");
}
});
}

nodes.forEach(function(n) {
var mainCol = n.tx ? '#FF3322' : '#2CE64B';
var borderCol = n.tx ? '#FFAA00' : '#FFFFFF';
var statusBadge = n.tx ? '🔴 TRANSMITTING (TX)' : '🟢 LISTENING (RX)';

L.circle([n.lat, n.lon], {
radius: n.rad,
color: mainCol,
fillColor: mainCol,
fillOpacity: n.tx ? 0.18 : 0.10,
weight: 2,
dashArray: '4, 6'
}).addTo(map);

var marker = L.circleMarker([n.lat, n.lon], {
radius: n.tx ? 12 : 9,
fillColor: mainCol,
color: borderCol,
weight: 3,
opacity: 1,
fillOpacity: 1
}).addTo(map);

var popupHtml = "<b>" + statusBadge + "</b><br>" +
"<b>" + n.flag + " " + n.label + "</b> (Averaged: " + n.hits + "x)<br>" +
n.loc + " (±" + Math.round(n.rad / 1000) + " km)";
if (n.txt && n.txt.length > 0) {
    popupHtml += "<br><i>\"" + n.txt + "\"</i>";
}
marker.bindPopup(popupHtml);
marker.bindTooltip(n.flag + " " + n.label + " (" + n.hits + "x)", {permanent: true, direction: 'top', className: 'qso-label', offset: [0, -10]});
});
</script>
</body>
</html>
""".trimIndent()

    // The factory runs once for the view, and update runs on every recomposition. A reload
    // rebuilds the whole map from scratch, so pan and zoom go back to the default center and zoom
    // 5 each time the data changes.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // JavaScript must be on or Leaflet never runs and the page stays blank.
                // LOAD_NO_CACHE makes each load ignore the WebView cache and fetch the script,
                // stylesheet and tiles from the network again.
                settings.javaScriptEnabled = true
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.domStorageEnabled = true
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to an external browser.
                webViewClient = WebViewClient()
                // The tag is set to the page before the first load, so the update call that
                // follows the factory sees an equal string and does not load the same page a
                // second time.
                tag = htmlData
                // The https base URL gives the in-memory page a network origin, instead of the
                // opaque origin a data load would have.
                loadDataWithBaseURL("https://openstreetmap.fr", htmlData, "text/html", "UTF-8", null)
            }
        },
        modifier = modifier,
        update = { webView ->
            // Reload only when the generated page content has changed
            if (webView.tag != htmlData) {
                // The tag is set before loading, so a recomposition that happens during the load,
                // with the same text, does not trigger another reload.
                webView.tag = htmlData
                webView.loadDataWithBaseURL("https://openstreetmap.fr", htmlData, "text/html", "UTF-8", null)
            }
        }
    )
}

/**
 * Full-screen TDoA console. It collects the engine flows into locals, so every emission recomposes
 * the panel and the map. Buttons and switches write back to the same flows or call engine
 * functions; they never keep a local copy of engine state. The calibration and study dialogs are
 * composed after the main Dialog, so each opens as its own window on top of it.
 */
@Composable
fun TdoaDialog(
    targetFreqKhz: Double,
    activeCallsigns: List<String> = emptyList(),
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so the SharedPreferences lookup happens once per composition of the dialog.
    val prefs = remember { context.getSharedPreferences("WELMEVIO_SDR_Vault", Context.MODE_PRIVATE) }
    // Read on every recomposition, not remembered, so a key saved elsewhere is picked up the next
    // time the dialog recomposes. A missing value falls back to the getString default, and
    // surrounding whitespace is trimmed before the key is passed to the engine.
    val groqApiKey = prefs.getString("groq_api_key", "")?.trim() ?: ""

    val isRunning by TdoaEngine.isRunning.collectAsState()
    val continuousTracking by TdoaEngine.continuousQsoTracking.collectAsState()
    val passCount by TdoaEngine.currentPassCount.collectAsState()
    val progress by TdoaEngine.samplingProgress.collectAsState()
    val statusText by TdoaEngine.progressStatus.collectAsState()
    val statuses by TdoaEngine.receiverStatuses.collectAsState()
    val logs by TdoaEngine.liveTerminalLogs.collectAsState()
    val result by TdoaEngine.currentResult.collectAsState()
    val trackedNodes by TdoaEngine.trackedStations.collectAsState()
    val activeSensorCount by TdoaEngine.targetSensorCount.collectAsState()
    val selectedRegion by TdoaEngine.selectedTargetRegion.collectAsState()
    val autoBeaconCalib by TdoaEngine.autoCalibrateWithBeacon.collectAsState()
    val useGroqAudioCheck by TdoaEngine.groqAudioCheckEnabled.collectAsState()
    val selectedBeacon by TdoaEngine.selectedBeacon.collectAsState()

    // These flags and the last report live in plain remember, so they are lost if the dialog
    // leaves composition; nothing here persists them.
    var showCalibDialog by remember { mutableStateOf(false) }
    var showStudyDialog by remember { mutableStateOf(false) }
    var currentStudyReport by remember { mutableStateOf<QrzTdoaDiscrepancyReport?>(null) }

    // This scope belongs to the dialog's composition and is passed to startTdoaSession; any
    // coroutine launched in it is cancelled when the dialog leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Chargement des serveurs Kiwi puis choix automatique du meilleur beacon pour la fréquence active
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the dialog enters composition, not when
        // targetFreqKhz changes. The servers are loaded before the beacon search runs, and the
        // search result overwrites whatever beacon was selected before.
        TdoaEngine.loadAllKiwiServersFromAssets(context)
        val bestBek = TdoaEngine.findBestBeaconForFrequency(targetFreqKhz)
        TdoaEngine.selectedBeacon.value = bestBek
    }

    // Keyed on the log count, so each new line restarts the effect and scrolls to the last index;
    // a newer line cancels a scroll animation still in progress. The isNotEmpty guard prevents
    // scrolling to index -1.
    LaunchedEffect(logs.size) {
        if (logs.isNotEmpty()) listState.animateScrollToItem(logs.size - 1)
    }

    // usePlatformDefaultWidth = false lifts the platform's dialog width limit, so the 0.99
    // fractions below are measured against the whole window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The header and the optional station strip take their own height, and the main row's
        // weight(1f) gets whatever height is left between them.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.99f)
                .fillMaxHeight(0.99f)
                .background(kwChassisBg, RoundedCornerShape(12.dp))
                .border(1.dp, kwAmberSurface, RoundedCornerShape(12.dp))
                .padding(2.dp)
        ) {
            // 1. Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(kwAmberSurface)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("TRIANGULATION 4-SITES (Marigny 40m / AOG)", color = kwGasOrange, fontSize = 9.5.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                    // targetFreqKhz is a Double, so it always shows a decimal part, such as
                    // "7100.0".
                    Text("VFO: $targetFreqKhz kHz • Mode SND TDoA", color = kwVfdCyan, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // This button only raises showCalibDialog; the calibration dialog itself is
                    // composed at the end of TdoaDialog.
                    KenwoodKeyButton(
                        label = "CALIB BEACON",
                        subLabel = "SYNCHRO",
                        modifier = Modifier.width(100.dp).height(32.dp),
                        style = 2,
                        fontSize = 7.5.sp,
                        subFontSize = 6.sp,
                        isActive = false
                    ) { showCalibDialog = true }
                    // Only this button stops the session before closing. Dismissing through
                    // onDismissRequest calls onClose alone and leaves the engine in whatever state
                    // it was.
                    KenwoodKeyButton(label = "EXIT", subLabel = null, modifier = Modifier.width(44.dp).height(32.dp), style = 1, fontSize = 9.sp) {
                        TdoaEngine.stopTdoaSession()
                        onClose()
                    }
                }
            }

            Spacer(Modifier.height(2.dp))

            // 2. Main Layout: Split Left Controls and Right Map
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 2.dp)
            ) {
                // LEFT SIDE
                Column(
                    modifier = Modifier
                        .weight(0.4f)
                        .fillMaxHeight()
                        .background(Color(0xFF0A0E14), RoundedCornerShape(8.dp))
                        .border(1.dp, kwAmberSurface, RoundedCornerShape(8.dp))
                        .padding(2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Target Zone Selector
                    Row(modifier = Modifier.fillMaxWidth().height(28.dp).background(kwRadioBodyLift, RoundedCornerShape(6.dp)).padding(2.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Three fixed regions. The highlighted tab is the one whose code matches
                        // selectedRegion.regionCode. A click replaces the engine's selected region
                        // with getRegionByCode's result, which also moves the map center when
                        // there is no result yet.
                        listOf(
                            TdoaEngine.REGION_SPM_FR to "St-Pierre",
                            TdoaEngine.REGION_REYKJAVIK_IS to "Islande",
                            TdoaEngine.REGION_BARROW_AK to "Alaska"
                        ).forEach { (regCode, regLabel) ->
                            val activeClr = if (selectedRegion.regionCode == regCode) kwGasOrange else Color.Transparent
                            Box(modifier = Modifier.weight(1f).fillMaxHeight().background(activeClr, RoundedCornerShape(4.dp)).clickable { TdoaEngine.selectedTargetRegion.value = TdoaEngine.getRegionByCode(regCode) }, contentAlignment = Alignment.Center) {
                                Text(regLabel, color = if (selectedRegion.regionCode == regCode) Color.Black else Color.White, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    // Configuration Options (Auto-Beacon + SND 4-Nodes filter)
                    Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF111822), RoundedCornerShape(6.dp)).border(1.dp, kwAmberSurface, RoundedCornerShape(6.dp)).padding(4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("🔄 CALIB AUTO 4-SITES SND", color = kwLedGreen, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
                            Text("Capture SND 1 min x Auto Beacon proche", color = Color.LightGray, fontSize = 7.5.sp)
                        }
                        Spacer(Modifier.width(4.dp))
                        // The switch shows the flow's value and writes straight back to it, so its
                        // position changes only once the flow emits the new value.
                        Switch(
                            checked = autoBeaconCalib,
                            onCheckedChange = { TdoaEngine.autoCalibrateWithBeacon.value = it },
                            modifier = Modifier.width(38.dp).height(20.dp)
                        )
                    }

                    // Groq Audio Signal Filtering Toggle
                    Row(modifier = Modifier.fillMaxWidth().background(kwRadioBodyLift, RoundedCornerShape(6.dp)).border(1.dp, kwVfdCyan, RoundedCornerShape(6.dp)).padding(4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("🧠 CTRL GROQ SIGNAL AUDIO", color = kwVfdCyan, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
                            Text("Filtre bruits parasites et Beacons avec l'IA", color = Color.LightGray, fontSize = 7.5.sp)
                        }
                        Spacer(Modifier.width(4.dp))
                        // Same pattern as the beacon switch: the engine flag is both the source of
                        // the checked state and the target of the change.
                        Switch(
                            checked = useGroqAudioCheck,
                            onCheckedChange = { TdoaEngine.groqAudioCheckEnabled.value = it },
                            modifier = Modifier.width(38.dp).height(20.dp),
                            colors = SwitchDefaults.colors(checkedThumbColor = kwVfdCyan, checkedTrackColor = Color(0xFF1A363E))
                        )
                    }

                    // Start / Stop Action buttons
                    Row(modifier = Modifier.fillMaxWidth().height(34.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The label, style and action all switch on isRunning: TERMINATE with
                        // style 1 while a session runs, TRIANGULATE with style 3 otherwise. The
                        // sub-label shows the engine's target sensor count.
                        KenwoodKeyButton(
                            label = if (isRunning) "TERMINATE" else "TRIANGULATE",
                            subLabel = "$activeSensorCount NODES",
                            modifier = Modifier.weight(1f).height(34.dp),
                            style = if (isRunning) 1 else 3,
                            fontSize = 9.sp,
                            subFontSize = 7.sp,
                            isActive = isRunning
                        ) {
                            // A new session gets this dialog's scope, the VFO frequency, the
                            // callsigns passed in and the API key read from prefs on this
                            // recomposition.
                            if (isRunning) TdoaEngine.stopTdoaSession() else TdoaEngine.startTdoaSession(coroutineScope, targetFreqKhz, activeCallsigns, groqApiKey)
                        }

                        // Switch réception continue live
                        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(72.dp)) {
                            Text("LIVE LINK", color = Color.White, fontSize = 6.5.sp, fontWeight = FontWeight.Bold)
                            // Turning the switch on sets continuous tracking and starts a session
                            // if none is running. Turning it off only clears the flag and does not
                            // stop a session that is already running.
                            Switch(
                                checked = continuousTracking,
                                onCheckedChange = { 
                                    TdoaEngine.continuousQsoTracking.value = it
                                    if (it && !isRunning) TdoaEngine.startTdoaSession(coroutineScope, targetFreqKhz, activeCallsigns, groqApiKey)
                                },
                                modifier = Modifier.height(18.dp),
                                colors = SwitchDefaults.colors(checkedThumbColor = kwLedRed, checkedTrackColor = Color(0xFF401015))
                            )
                        }
                    }

                    // Progress bar and status text
                    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFF0F141C), RoundedCornerShape(4.dp)).padding(3.dp)) {
                        // The status text turns orange in continuous mode and cyan otherwise, and
                        // the progress bar appears only while a session runs.
                        Text(statusText, color = if (continuousTracking) kwGasOrange else kwVfdCyan, fontSize = 7.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        if (isRunning) {
                            Spacer(Modifier.height(1.dp))
                            LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth().height(2.dp), color = kwGasOrange, trackColor = Color(0xFF1A242E))
                        }
                        Spacer(Modifier.height(2.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // 🔬 BOUTON ÉTUDE QRZ.COM (comparaison avec la position QRZ)
                            KenwoodKeyButton(
                                label = "🔬 ÉTUDE QRZ",
                                subLabel = "COMPARER GPS",
                                modifier = Modifier.weight(1.0f).height(30.dp),
                                style = 3,
                                fontSize = 7.5.sp,
                                subFontSize = 6.sp,
                                isActive = false
                            ) {
                                // The study runs in the dialog's scope. The report is stored
                                // before the flag is raised, so the study dialog below finds it
                                // non-null when it first composes. If the console closes before
                                // the call returns, the coroutine is cancelled and no study dialog
                                // appears.
                                coroutineScope.launch {
                                    val corrReport = TdoaEngine.verifyAndCorrectTriangulationResult(targetFreqKhz, groqApiKey)
                                    currentStudyReport = corrReport
                                    showStudyDialog = true
                                }
                            }
                        }
                    }

                    // RX sensor diagnostics list
                    Text("TÉLÉMÉTRIE RÉCEPTEURS SND (Audio pass=$passCount):", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                    // weight(1f) gives the sensor list the left column's remaining height. Items
                    // have no key, so rows are matched to statuses by position when the list
                    // changes.
                    LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        items(statuses) { status -> ReceiverDiagnosticRow(status) }
                    }
                }

                Spacer(Modifier.width(4.dp))

                // RIGHT SIDE: Map / Terminal
                Column(
                    modifier = Modifier
                        .weight(0.6f)
                        .fillMaxHeight()
                        .background(Color(0xFF060A0E), RoundedCornerShape(8.dp))
                        .border(1.dp, kwAmberSurface, RoundedCornerShape(8.dp))
                        .padding(2.dp)
                ) {
                    Text("\uD83C\uDF10 MAP OSM OPENSTREETMAP FR (CORS DIRECT) & 4-NODES", color = kwVfdCyan, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                    // The map always gets the full ALL_TRIANGULATION_RECEIVERS list, whatever
                    // region is selected, and the beacon chosen by the startup effect or by later
                    // engine updates.
                    TdoaLeafletMapView(
                        result = result,
                        trackedNodes = trackedNodes,
                        receivers = ALL_TRIANGULATION_RECEIVERS,
                        beacon = selectedBeacon,
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    )

                    Spacer(Modifier.height(2.dp))
                    Text("\u2325 DIAGNOSTIC DE SYNCHRO CHAMP D'ONDE", color = kwGasOrange, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                    // Shares listState with the log-size effect, which does the auto-scroll. The
                    // height is fixed at 110dp, so the map above absorbs any change in the
                    // available space.
                    LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().height(110.dp).background(Color(0xFF030508), RoundedCornerShape(6.dp)).border(1.dp, Color(0xFF1A222A), RoundedCornerShape(6.dp)).padding(3.dp)) {
                        items(logs) { line ->
                            Text(line, color = kwLedGreen, fontSize = 6.5.sp, fontFamily = FontFamily.Monospace, lineHeight = 9.sp)
                        }
                    }
                }
            }

            // Panneau des stations triangulées actives sous le plan principal
            if (trackedNodes.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                // Shown only when the engine tracks at least one station. The inner row scrolls
                // sideways, so any number of station chips fits in the fixed 80dp height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp)
                        .background(Color(0xFF0A1016), RoundedCornerShape(6.dp))
                        .border(1.dp, kwAmberSurface, RoundedCornerShape(6.dp))
                        .padding(3.dp)
                ) {
                    Text("\uD83D\uDCE1 STATIONS TRIANGULÉES ACTIVES (SURVEILLANCE CONTINUE):", color = kwVfdCyan, fontSize = 7.5.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(1.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f).horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        trackedNodes.forEach { node ->
                            Row(
                                modifier = Modifier
                                    .background(kwRadioBodyLift, RoundedCornerShape(3.dp))
                                    .border(1.dp, if (node.isTransmittingNow) kwLedRed else kwVfdCyan, RoundedCornerShape(3.dp))
                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "${if (node.isTransmittingNow) "\uD83D\uDD34" else "\uD83D\uDFE2"} ${node.flag} ${node.label}",
                                    color = Color.White,
                                    fontSize = 7.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Composed outside the main Dialog, so it opens as a separate window above the console; its
    // close callback only clears the flag.
    if (showCalibDialog) {
        TdoaCalibrationDialog(currentVfoFreqKhz = targetFreqKhz) {
            showCalibDialog = false
        }
    }

    // INTEGRATION DE L'ÉTUDE D'ÉCART QRZ.COM / GPS
    val finalReport = currentStudyReport
    // finalReport is a local copy, so the null check can smart-cast it. The study dialog needs
    // both the flag and a report, and closing it keeps the report until the next study replaces
    // it.
    if (showStudyDialog && finalReport != null) {
        // Applying corrections starts a new session right away with the same inputs as the
        // TRIANGULATE button. The study dialog then calls onClose itself, which hides this dialog.
        TdoaDiscrepancyStudyDialog(
            report = finalReport,
            onApplyCorrections = {
                TdoaEngine.applyQrzGroundTruthCorrections(currentStudyReport!!)
                // Relancer immédiatement la triangulation avec les corrections appliquées
                TdoaEngine.startTdoaSession(coroutineScope, targetFreqKhz, activeCallsigns, groqApiKey)
            },
            onClose = { showStudyDialog = false }
        )
    }
}

/**
 * Read-only view of one report: a summary row with the overall error, static diagnostic notes, one
 * detail card per receiver, and two buttons. It keeps no state; applying and closing are left to
 * the caller's callbacks.
 */
@Composable
fun TdoaDiscrepancyStudyDialog(
    report: QrzTdoaDiscrepancyReport,
    onApplyCorrections: () -> Unit,
    onClose: () -> Unit
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.98f)
                .fillMaxHeight(0.95f)
                .background(kwChassisBg, RoundedCornerShape(14.dp))
                .border(2.dp, kwGasOrange, RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Titre
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("🔬 ÉTUDE D'ÉCART TDoA vs POSITION QRZ.COM", color = kwGasOrange, fontSize = 14.sp, fontWeight = FontWeight.Black)
                    Text("Station : ${report.callsign} [${report.qrzLocator}] • Diagnostic de propagation et biais matériel", color = kwVfdCyan, fontSize = 10.5.sp)
                }
                // Positional arguments: label "✕", no sub-label, the size modifier and style 2.
                KenwoodKeyButton("✕", null, Modifier.width(42.dp).height(38.dp), 2) { onClose() }
            }

            // Résultats de précision globaux
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF141A24), RoundedCornerShape(8.dp))
                    .border(1.dp, kwVfdCyan, RoundedCornerShape(8.dp))
                    .padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("DISTANCE D'ÉCART GLOBAL :", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    // Error thresholds in km: below 45 is green, 45 up to below 150 is orange, and
                    // anything from 150 up is red. For example, 120 km shows orange.
                    val errColor = when {
                        report.totalErrorKm < 45 -> kwLedGreen
                        report.totalErrorKm < 150 -> kwGasOrange
                        else -> kwLedRed
                    }
                    // roundToInt throws IllegalArgumentException on NaN, so totalErrorKm and
                    // bearingDeg must be finite numbers when this text is composed.
                    Text("${report.totalErrorKm.roundToInt()} km (Cap ${report.bearingDeg.roundToInt()}°)", color = errColor, fontSize = 16.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // The ionosphere height is rounded to whole km, and gdopQuality is shown
                    // exactly as the report gives it.
                    Text("COUCHE F2 ESTIMÉE : ~${report.estimatedIonoHeightKm.roundToInt()} km", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    Text("GÉOMÉTRIE : ${report.gdopQuality}", color = Color.LightGray, fontSize = 9.5.sp)
                }
            }

            // Synthèse technique
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF090D14), RoundedCornerShape(6.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text("📋 DIAGNOSTIC TECHNIQUE AUTOMATISÉ :", color = kwGasOrange, fontSize = 10.sp, fontWeight = FontWeight.Black)
                // Fixed explanatory text; it does not depend on the report's values.
                Text("• Onde de sol vs Ciel : les récepteurs distants (>350 km) subissent un rebond ionosphérique qui allonge le temps de trajet.", color = Color.LightGray, fontSize = 9.sp)
                Text("• Biais de buffer KiwiSDR : les retards fixes mesurés ci-dessous sont injectables directement pour annuler l'erreur.", color = Color.LightGray, fontSize = 9.sp)
            }

            // Tableau des écarts par récepteur
            Text("DÉTAIL DES ÉCARTS PAR RÉCEPTEUR KIWISDR :", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
            // weight(1f) gives the per-receiver list the space left between the summary blocks and
            // the bottom buttons, so a long list scrolls instead of pushing the buttons off the
            // dialog.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(report.receiverDetails) { det ->
                    ReceiverDetailItem(det)
                }
            }

            // Boutons de Bas
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // onApplyCorrections runs before onClose. In TdoaDialog this applies the report
                // and restarts the session while the report is still held, and only then hides
                // this dialog.
                KenwoodKeyButton(
                    label = "⚡ APPLIQUER LA CORRECTION D'ÉTALONNAGE",
                    subLabel = "SYNCHRONISE LES HORLOGES SUR ${report.callsign}",
                    modifier = Modifier.weight(1.3f).height(44.dp),
                    style = 3,
                    fontSize = 11.sp,
                    subFontSize = 8.sp
                ) {
                    onApplyCorrections()
                    onClose()
                }
                // Closes without applying anything; the caller's report stays stored.
                KenwoodKeyButton(label = "FERMER", subLabel = null, modifier = Modifier.width(80.dp).height(44.dp), style = 1, fontSize = 11.sp) {
                    onClose()
                }
            }
        }
    }
}

/** One capture node of the TDoA console: LEDs for connected / stabilized / verified, its samples and status. */
@Composable
fun ReceiverDiagnosticRow(status: TdoaReceiverStatus) {
    // Order sets priority: rejected beats audio-verified, which beats stabilized or connected. For
    // example, a receiver that is both connected and rejected shows red, and one with none of the
    // four flags shows grey.
    val led = when {
        status.isRejected -> kwLedRed
        status.isAudioVerified -> kwLedGreen
        status.isStabilized || status.isConnected -> kwVfdCyan
        else -> Color.Gray
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(kwRadioBodyLift, RoundedCornerShape(3.dp)).border(1.dp, led, RoundedCornerShape(3.dp)).padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A small rounded box that uses the same colour as the row border, acting as the LED.
        Box(Modifier.width(6.dp).height(6.dp).background(led, RoundedCornerShape(3.dp)))
        Text("${status.receiver.countryFlag} ${status.receiver.name}", color = Color.White, fontSize = 7.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f), maxLines = 1)
        // Both counts are divided by 1000 to show the progress as thousands of collected samples
        // against the target.
        Text("${status.samplesCollected / 1000}k/${status.targetSamples / 1000}k", color = kwVfdCyan, fontSize = 7.sp, fontFamily = FontFamily.Monospace)
        // The status text takes the LED colour, so a rejected node shows red text as well as a red
        // border.
        Text(status.statusText, color = led, fontSize = 7.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

/** One receiver of the QRZ study: theoretical against measured delay, the error and its cause. */
@Composable
fun ReceiverDetailItem(det: ReceiverDiscrepancyDetail) {
    // One card per receiver in the study list, with its colour driven by the error distance.
    Column(
        modifier = Modifier.fillMaxWidth().background(kwRadioBodyLift, RoundedCornerShape(6.dp)).border(1.dp, kwAmberSurface, RoundedCornerShape(6.dp)).padding(6.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${det.rxFlag} ${det.rxName} (${det.distanceToQrzKm.roundToInt()} km)", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // Locale.US keeps the decimal separator a dot whatever the device locale, for example
            // "Q=0.8".
            Text("Q=${"%.1f".format(java.util.Locale.US, det.correlationQuality)}", color = kwVfdCyan, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        }
        // "%+" always prints a sign, so -12.6 µs shows "-13" and 3.2 µs shows "+3". The line is
        // green when the absolute error distance is under 45 km, so both +44.9 and -44.9 are green
        // while -50 is orange.
        Text(
            "${det.theoreticalDelayUs.roundToInt()} µs / ${det.measuredDelayUs.roundToInt()} µs • ${"%+.0f".format(java.util.Locale.US, det.errorUs)} µs (${"%+.1f".format(java.util.Locale.US, det.errorDistanceKm)} km)",
            color = if (kotlin.math.abs(det.errorDistanceKm) < 45) kwLedGreen else kwGasOrange, fontSize = 9.sp, fontFamily = FontFamily.Monospace
        )
        // primaryCause is shown exactly as the report provides it, with no formatting or line
        // limit.
        Text(det.primaryCause, color = Color.LightGray, fontSize = 9.sp)
    }
}
