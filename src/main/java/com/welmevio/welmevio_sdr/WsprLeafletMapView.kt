/*
 * Builds a Leaflet map page as an HTML string from WSPR spots and the receiver position, and shows
 * it in a WebView inside Compose. Each spot whose grid converts to a latitude and longitude
 * becomes a JavaScript object literal holding a score derived from SNR, the midpoint to the
 * receiver and the distance. These objects are spliced into the page script, which paints a
 * coverage raster on a canvas, lays it over the map and adds a receiver marker. The WebView is
 * created once and reloaded only when the generated HTML differs from the copy kept in its tag.
 * Small private helpers read or write Compose state values and forward a tune request in USB mode.
 */
package com.welmevio.welmevio_sdr

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

private fun wsprSpotsOf(spotsState: State<List<WsprSpot>>): List<WsprSpot> =
    spotsState.value

private fun wsprProgressOf(progressState: State<Float>): Float =
    progressState.value

private fun wsprStatusOf(statusState: State<String>): String =
    statusState.value

private fun wsprBestRecordOf(bestRecordState: State<Long>): Long =
    bestRecordState.value

private fun wsprShowMapOf(showMapState: MutableState<Boolean>): Boolean =
    showMapState.value

private fun setWsprShowMap(showMapState: MutableState<Boolean>, value: Boolean) {
    showMapState.value = value
}

/**
 * Always passes the fixed mode string "USB" together with the given dial value to the callback.
 */
private fun tuneWsprToUsb(onSetModeAndFreq: (String, Double) -> Unit, dial: Double) {
    onSetModeAndFreq("USB", dial)
}

@Composable
fun WsprLeafletMapView(
    spots: List<WsprSpot>,
    rxLat: Double,
    rxLon: Double,
    modifier: Modifier = Modifier
) {
    // Spots whose grid gives null from gridToLatLon are dropped. If none remain, the joined string
    // is empty, the page gets an empty pts array, and its script skips the overlay.
    val markersJs = spots.mapNotNull { spot ->
        val latLon = WsprEngine.gridToLatLon(spot.grid) ?: return@mapNotNull null
        // Maps SNR onto a 0.12 to 1.0 score: -11 dB gives (−11+32)/42 = 0.5, anything at or below
        // about -27 dB clamps to 0.12, and anything above +10 dB clamps to 1.0. In the page, a
        // score of 0.5 yields a blob radius of max(14, min(48, 21)) = 21 px and a centre alpha of
        // min(0.85, 0.475) = 0.475.
        val evalScore = ((spot.snrDb + 32.0) / 42.0).coerceIn(0.12, 1.0)
        // Passed to the page as dist. Spots farther than 600 get a second blob at the path
        // midpoint, with 0.75 of the main radius and weaker alpha.
        val hops = spot.distanceKm

        // The midpoint is the plain mean of the two coordinate pairs. For example, a receiver at
        // (40, -100) and a spot at (50, 0) give (45, -50).
        val midLat = (rxLat + latLon.first) / 2.0
        val midLon = (rxLon + latLon.second) / 2.0

        """{lat: ${latLon.first}, lon: ${latLon.second}, score: $evalScore, midLat: $midLat, midLon: $midLon, dist: $hops}"""
    }.joinToString(",")

    // Locale.US keeps a dot as the decimal separator whatever the device locale is. These strings
    // appear only in the receiver popup, for example 51.48°.
    val formattedRxLat = String.format(java.util.Locale.US, "%.2f°", rxLat)
    val formattedRxLon = String.format(java.util.Locale.US, "%.2f°", rxLon)

    // The raster is 720x360: 2 px per degree of longitude, rows spaced in Mercator over ±85°. Its alpha channel
    // is recoloured through the legend's gradient after all blobs are drawn, so overlapping spots
    // read as stronger coverage.
    val htmlString = """
    <!DOCTYPE html>
    <html>
    <head>
    <meta charset="utf-8" />
    <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
    <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css" />
    <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
    <style>
    html, body, #map { width: 100%; height: 100%; margin: 0; padding: 0; background: #06090F; }
    .leaflet-tile-pane { filter: brightness(0.65) invert(1) contrast(2.2) hue-rotate(200deg) saturate(0.25); }
    .legend-box {
    position: absolute; bottom: 12px; left: 12px; z-index: 1000;
    background: rgba(10, 14, 22, 0.88); border: 1px solid #38F2D2;
    padding: 6px 10px; border-radius: 6px; font-family: monospace; font-size: 10px; color: #fff;
}
.legend-bar { width: 110px; height: 8px; border-radius: 3px; background: linear-gradient(to right, #440066, #FF0055, #FF8000, #FFD60A, #00FF66); margin: 3px 0; }
</style>
</head>
<body>
<div id="map"></div>
<div class="legend-box">
<b>PROPAGATION COVERAGE</b>
<div class="legend-bar"></div>
<div style="display:flex; justify-content:space-between; font-size:8.5px; color:#aaa;">
<span>0% Closed</span><span>50%</span><span>100% Open</span>
</div>
</div>
<script>
var map = L.map('map', {zoomControl: false, minZoom: 2, maxZoom: 12}).setView([$rxLat, $rxLon], 4);

var osmFrLayer = L.tileLayer('https://a.tile.openstreetmap.fr/osmfr/{z}/{x}/{y}.png', {
maxZoom: 18,
attribution: 'OpenStreetMap France'
}).addTo(map);

osmFrLayer.on('tileerror', function(e) {
var tile = e.tile;
tile.src = 'https://tile.opentopomap.org/' + e.coords.z + '/' + e.coords.x + '/' + e.coords.y + '.png';
});

var pts = [$markersJs];

function mercPy(lat) {
var yMax = Math.log(Math.tan(Math.PI / 4 + 85 * Math.PI / 360));
var y = Math.log(Math.tan(Math.PI / 4 + lat * Math.PI / 360));
return (yMax - y) / (2 * yMax) * 360;
}

function generatePropagationRaster() {
var c = document.createElement('canvas');
c.width = 720;
c.height = 360;
var ctx = c.getContext('2d');

ctx.fillStyle = "rgba(0, 0, 0, 0)";
ctx.fillRect(0, 0, c.width, c.height);

pts.forEach(function(p) {
var px = (p.lon + 180) * 2.0;
var py = mercPy(p.lat);
var r = Math.max(14, Math.min(48, p.score * 42));

var g = ctx.createRadialGradient(px, py, 1, px, py, r);
var alpha = Math.min(0.85, p.score * 0.95);
g.addColorStop(0, "rgba(255, 255, 255, " + alpha + ")");
g.addColorStop(0.4, "rgba(255, 200, 0, " + (alpha * 0.75) + ")");
g.addColorStop(0.8, "rgba(255, 50, 0, " + (alpha * 0.4) + ")");
g.addColorStop(1, "rgba(80, 0, 120, 0)");
ctx.fillStyle = g;
ctx.beginPath();
ctx.arc(px, py, r, 0, Math.PI * 2);
ctx.fill();

if (p.dist > 600) {
    var mx = (p.midLon + 180) * 2.0;
    var my = mercPy(p.midLat);
    var mr = r * 0.75;
    var gm = ctx.createRadialGradient(mx, my, 1, mx, my, mr);
    gm.addColorStop(0, "rgba(255, 220, 50, " + (alpha * 0.6) + ")");
    gm.addColorStop(0.6, "rgba(200, 40, 100, " + (alpha * 0.3) + ")");
    gm.addColorStop(1, "rgba(40, 0, 80, 0)");
    ctx.fillStyle = gm;
    ctx.beginPath();
    ctx.arc(mx, my, mr, 0, Math.PI * 2);
    ctx.fill();
}
});

var imgData = ctx.getImageData(0, 0, c.width, c.height);
var d = imgData.data;
for (var i = 0; i < d.length; i += 4) {
    var val = d[i + 3] / 255.0;
    if (val > 0.02) {
        var rCol, gCol, bCol;
        if (val < 0.25) {
            var t = val / 0.25;
            rCol = Math.floor(68 * (1 - t) + 180 * t);
            gCol = 0;
            bCol = Math.floor(102 * (1 - t) + 180 * t);
} else if (val < 0.50) {
    var t = (val - 0.25) / 0.25;
    rCol = Math.floor(180 * (1 - t) + 255 * t);
    gCol = Math.floor(60 * t);
    bCol = Math.floor(180 * (1 - t));
} else if (val < 0.75) {
    var t = (val - 0.50) / 0.25;
    rCol = 255;
    gCol = Math.floor(60 * (1 - t) + 214 * t);
    bCol = Math.floor(10 * t);
} else {
    var t = (val - 0.75) / 0.25;
    rCol = Math.floor(255 * (1 - t));
    gCol = Math.floor(214 * (1 - t) + 255 * t);
    bCol = Math.floor(10 * (1 - t) + 102 * t);
}
d[i] = rCol;
d[i + 1] = gCol;
d[i + 2] = bCol;
d[i + 3] = Math.min(210, Math.floor(val * 240));
} else {
    d[i + 3] = 0;
}
}
ctx.putImageData(imgData, 0, 0);
return c.toDataURL();
}

if (pts.length > 0) {
    var overlayUrl = generatePropagationRaster();
    L.imageOverlay(overlayUrl, [[-85, -180], [85, 180]], {
    opacity: 0.80,
    interactive: false
}).addTo(map);
}

L.circleMarker([$rxLat, $rxLon], {
radius: 7,
fillColor: '#FFFFFF',
color: '#00E5FF',
weight: 3,
opacity: 1,
fillOpacity: 1
}).addTo(map).bindPopup("<b>QTH RECEIVER</b><br>Lat: $formattedRxLat<br>Lon: $formattedRxLon");
</script>
</body>
</html>
""".trimIndent()

    // The factory runs once to create the WebView. Later recompositions go through update, which
    // reloads the view only if the HTML has changed.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // The map, the tile fallback and the canvas raster are all built by the page's
                // script, so nothing draws without JavaScript.
                settings.javaScriptEnabled = true
                // Tells the WebView not to use its cache, so scripts, styles and tiles are fetched
                // from the network on each load.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.domStorageEnabled = true
                // Assigning a plain WebViewClient keeps page navigation inside this WebView
                // instead of handing it to an external browser.
                webViewClient = WebViewClient()
                // Records the loaded HTML so that update can compare it with a newly built string.
                tag = htmlString
                // The HTML comes from a string, and the https base URL gives the page that origin
                // for resolving and loading its resources.
                loadDataWithBaseURL("https://openstreetmap.fr", htmlString, "text/html", "UTF-8", null)
            }
        },
        modifier = modifier,
        update = { webView ->
            // The loaded page is kept in the tag so the view reloads only when the HTML changes.
            if (webView.tag != htmlString) {
                // The tag is set before reloading, so the next update call with the same HTML sees
                // a match and does nothing.
                webView.tag = htmlString
                webView.loadDataWithBaseURL("https://openstreetmap.fr", htmlString, "text/html", "UTF-8", null)
            }
        }
    )
}
