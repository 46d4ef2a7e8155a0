/*
 * Drives a remote WebSDR web page inside a tiny, almost transparent WebView and turns what the
 * page plays and draws into native data. start() builds the WebView and fetches the main HTML
 * itself so a JavaScript hook can be injected. It then loads the URL with the initial tuning. The
 * hook wraps WebSocket, canvas and Web Audio so that audio leaves as 12 kHz 16-bit PCM and
 * waterfall rows leave as 1024 intensity bins, both Base64-encoded and sent through the
 * AndroidSdrBridge interface. A 500 ms timer on the main looper retries the audio start and
 * control script until both streams flow, and polls the page for the S-meter and diagnostics.
 * tune, setSquelch and setVolume post small scripts to the same WebView, while state flows expose
 * connection, status text and level.
 */
package com.welmevio.welmevio_sdr

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds at most one WebView at a time: start() tears down any previous one through stopInternal()
 * before creating the next, and every method here that touches the view does so from a block
 * posted to mainHandler.
 */
class WebSdrBridge(private val context: Context) {

    /**
     * Null between stopInternal() and the next start(); every posted script uses a safe call, so
     * commands sent while stopped are simply dropped.
     */
    private var webView: AlwaysAwakeWebView? = null
    /**
     * WebView methods must run on the thread that created the view, so every public entry point
     * posts its work here rather than calling webView directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    val isConnected = MutableStateFlow(false)
    /**
     * -121 dBm is the idle floor that the silence branch of postAudioPcmBase64 slides back toward.
     */
    val sMeterDbm = MutableStateFlow(-121f)
    val statusText = MutableStateFlow("STANDBY")

    /**
     * Invoked on the JavaScript bridge thread, not the main thread, with one freshly allocated
     * block of 12 kHz mono PCM per script-processor callback of the page.
     */
    var onAudioPcmReceived: ((ShortArray) -> Unit)? = null
    /**
     * The hook builds each line on putImageData from canvases at least 128 px wide (three analyzer
     * ids excluded). It picks the brighter of the top and bottom rows and interpolates that row to
     * 1024 bins; width 2048 maps bin 1023 to pixel 2047. Palette colours become 0–255 levels, and
     * lines with fewer than 3 bins above 2, or sent within 80 ms of the last, are dropped. The
     * same reusableWfBins array is passed on every line and overwritten in place, so a receiver
     * that keeps it must copy it.
     */
    var onWaterfallLineReceived: ((IntArray) -> Unit)? = null
    /**
     * Arguments are band minimum, maximum and tuned frequency in kHz. The hook takes them from the
     * current bandinfo entry (centre 7100, span 192 gives 7004 to 7196), else from the carrier and
     * edge marker positions scaled by the passband width, else tuned ±150 kHz.
     */
    var onSpectrumBoundsReceived: ((Double, Double, Double) -> Unit)? = null

    val activeWebSdrUsers = MutableStateFlow<List<String>>(emptyList())

    companion object {
        private const val TAG = "KIWI_SNIFFER"
        // Used both as the WebView user agent and on the HTML fetch in shouldInterceptRequest, so
        // page and subresources go out with the same desktop browser string.
        private const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
    }

    /**
     * Used only for main-frame GETs whose HTML gets the hook injected. Redirects are not followed,
     * so a 3xx response fails the 200 check and the WebView then loads that URL itself without the
     * early injection.
     */
    internal val htmlInterceptClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * Stored with trailing slashes removed; its host decides which main-frame navigations
     * shouldOverrideUrlLoading blocks.
     */
    internal var currentUrl = ""
    /**
     * Last requested tuning; the timer and onPageFinished rebuild the control script from these
     * fields, so a tune() between retries is picked up by the next retry.
     */
    private var currentFreqKhz = 7110.0
    private var currentMode = "lsb"

    @Volatile private var currentMuted = false
    /**
     * Written on the bridge thread and read by the main-thread timer, which treats 4 PCM packets
     * and 2 waterfall lines as proof that data is flowing.
     */
    private var packetCount = 0L
    private var wfLineCount = 0L
    private var lastRms = 0

    @Volatile private var isSqlGated = false
    /**
     * Inputs to computePassbandKhz: for sideband modes the bandwidth sets the outer edge and the
     * low cut the inner edge.
     */
    private var currentBwHz = 2700
    private var currentLowCutHz = 100
    private var currentVolume = 0.8f

    /**
     * Sized to the 1024 bins the hook sends per line; longer payloads are truncated to it.
     */
    private val reusableWfBins = IntArray(1024)

    /**
     * Counts timer ticks; page polling runs every third tick (1.5 s) and the diagnostic log every
     * sixth (3 s).
     */
    private var diagTick = 0
    /**
     * Caps start retries at 15, about 7.5 seconds of ticks at 500 ms each.
     */
    private var initAttempts = 0
    /**
     * Set once the control script reports RUNNING or both streams flow; after that the timer no
     * longer re-injects scripts or taps the view.
     */
    private var isPageReadyForControl = false

    /**
     * When set, it is preferred over walking the context chain, and it is the Activity that
     * receives the WebView as a content view.
     */
    var hostActivity: Activity? = null

    /**
     * Returns hostActivity if set, otherwise unwraps ContextWrapper layers until an Activity
     * appears; an application or service context yields null, and start() then builds the WebView
     * without attaching it to a window.
     */
    private fun findActivity(ctx: Context): Activity? {
        hostActivity?.let { return it }
        var c: Context? = ctx
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /**
     * Synthesizes a 40 ms tap at (2, 2) so the page's touchstart/touchend listeners from the hook
     * run unlockAllAudioFromGesture. allowProgrammaticTouch is raised only around the two
     * dispatches and is reset even when dispatch throws, because the catch swallows everything.
     */
    internal fun dispatchRealUserGesture(wv: AlwaysAwakeWebView) {
        wv.allowProgrammaticTouch = true
        try {
            val downTime = SystemClock.uptimeMillis()
            val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 2f, 2f, 0)
            val up = MotionEvent.obtain(downTime, downTime + 40, MotionEvent.ACTION_UP, 2f, 2f, 0)
            wv.dispatchTouchEvent(down)
            wv.dispatchTouchEvent(up)
            // MotionEvent instances come from a pool and have to be recycled once dispatched.
            down.recycle()
            up.recycle()
        } catch (t: Throwable) {}
        wv.allowProgrammaticTouch = false
    }

    /**
     * Returns passband edges in kHz relative to the carrier. Example: lsb with 2700 Hz bandwidth
     * and 100 Hz low cut gives hiCutK 2.7 and loCutK 0.1, so (-2.7, -0.1); usb gives (0.1, 2.7);
     * any mode other than lsb, usb or cw gives a symmetric (-1.35, 1.35).
     */
    private fun computePassbandKhz(mode: String, bwHz: Int, lowCutHz: Int): Pair<Double, Double> {
        val loCutK = lowCutHz.coerceIn(0, 1200) / 1000.0
        // The 150 Hz floor keeps hiCutK - 0.1 at 0.05 or more, so the coerceIn ranges below are
        // never empty.
        val hiCutK = bwHz.coerceIn(150, 10000) / 1000.0
        return when (mode.lowercase(Locale.ROOT)) {
            "lsb" -> Pair(-hiCutK, -loCutK.coerceIn(0.05, hiCutK - 0.1))
            "usb" -> Pair(loCutK.coerceIn(0.05, hiCutK - 0.1), hiCutK)
            "cw" -> {
                // CW ignores the low cut and centres a window of bwHz (clamped to 100–1200 Hz) on
                // -0.75 kHz; 500 Hz gives (-1.0, -0.5).
                val half = bwHz.coerceIn(100, 1200) / 2000.0
                Pair(-0.75 - half, -0.75 + half)
            }
            else -> Pair(-hiCutK / 2.0, hiCutK / 2.0)
        }
    }

    /**
     * Returns the page hook. It can be evaluated many times per page: inside the served HTML, at
     * page start, at page finish and on each retry tick. After the first run the
     * __qsoWebSdrTapInstalled flag returns early, so only the two AudioContext alias lines repeat.
     * currentFreqKhz is baked in as the tuned frequency for pages with no numeric window.freq. The
     * hook presets squelch=0 in a cookie and localStorage, mutes audio elements every 1.5 s and
     * rewrites squelch=1 to squelch=0 in outgoing socket text. WebGL context requests return null,
     * leaving only 2D canvases.
     */
    private fun buildHookScript(): String {
        // Any node connected directly to its context's destination is rerouted into one master
        // gain per context. That gain feeds a 2048-frame ScriptProcessor and then a zero-gain node
        // to the destination, so the WebView plays nothing while the processor keeps running. Each
        // block is averaged to mono and linearly resampled with step sampleRate/12000. At 48 kHz
        // the step is 4, so 2048 frames give 512 samples, and the leftover phase carries into the
        // next block. Samples are scaled by 24000, clamped to ±32767 and sent low byte first.
        return """
                                                            (function() {
                                                            if (!window.AudioContext && window.webkitAudioContext) window.AudioContext = window.webkitAudioContext;
                                                            if (!window.webkitAudioContext && window.AudioContext) window.webkitAudioContext = window.AudioContext;
                                                            if (window.__qsoWebSdrTapInstalled) return;
                                                            window.__qsoWebSdrTapInstalled = true;
    window.__qsoAudioContexts = window.__qsoAudioContexts || [];
    window.__qsoSockets = window.__qsoSockets || [];
    window.__qsoConnectCount = 0;
    window.__qsoLastWfPushMs = 0;
    window.__qsoSqlConfirmedOff = false;
    window.__qsoAppInBackground = false;
    window.__qsoBandInitDone = false;

    try {
    document.cookie = 'squelch=0; path=/';
    if (window.localStorage) window.localStorage.setItem('squelch', '0');
} catch(e) {}

function muteNativeHtml5Audio() {
try {
var audios = document.getElementsByTagName('audio');
for (var i = 0; i < audios.length; i++) {
    audios[i].muted = true;
    audios[i].volume = 0.0;
}
} catch(e) {}
}
setInterval(muteNativeHtml5Audio, 1500);

if (window.HTMLCanvasElement && HTMLCanvasElement.prototype.getContext) {
    var origGetContext = HTMLCanvasElement.prototype.getContext;
    HTMLCanvasElement.prototype.getContext = function(type, attrs) {
    if (type === 'webgl' || type === 'experimental-webgl' || type === 'webgl2') {
        return null;
}
return origGetContext.apply(this, arguments);
};
}

if (window.WebSocket && !window.WebSocket.__qsoWrapped) {
    var OrigWS = window.WebSocket;
    var WrappedWS = function(url, protocols) {
    var ws = protocols ? new OrigWS(url, protocols) : new OrigWS(url);
    var info = { url: String(url), rx: 0, ws: ws };
    window.__qsoSockets.push(info);
    var origSend = ws.send.bind(ws);
    ws.send = function(data) {
    try {
    if (typeof data === 'string' && data.indexOf('squelch=1') !== -1) {
        data = data.replace(/squelch=1/g, 'squelch=0');
}
} catch(e) {}
return origSend(data);
};
ws.addEventListener('open', function() {
if (String(url).indexOf('stream') !== -1) {
    window.__qsoSqlConfirmedOff = false;
}
});
ws.addEventListener('message', function() { info.rx++; });
return ws;
};
WrappedWS.prototype = OrigWS.prototype;
WrappedWS.CONNECTING = OrigWS.CONNECTING;
WrappedWS.OPEN = OrigWS.OPEN;
WrappedWS.CLOSING = OrigWS.CLOSING;
WrappedWS.CLOSED = OrigWS.CLOSED;
WrappedWS.__qsoWrapped = true;
window.WebSocket = WrappedWS;
}

window.__qsoGetFullBandBounds = function(canvasWidth) {
var tuned = (typeof window.freq === 'number' && !isNaN(window.freq)) ? window.freq : $currentFreqKhz;
try {
if (typeof window.bandinfo !== 'undefined' && Array.isArray(window.bandinfo) && window.bandinfo.length > 0) {
    var b = (typeof window.band === 'number' && window.band >= 0 && window.band < window.bandinfo.length) ? window.band : 0;
    var bi = window.bandinfo[b];
    if (bi && typeof bi === 'object') {
        var cf = Number(bi.centerfreq || bi.vfo || bi.cf || 0);
        var rawSpan = Number(bi.span || bi.samplerate || 0);
        if (rawSpan > 50000 && cf > 0 && rawSpan > cf) rawSpan = rawSpan / 1000.0;
        if (cf > 0 && rawSpan > 0) {
            return [cf - rawSpan * 0.5, cf + rawSpan * 0.5, tuned];
}
}
}
} catch(e) {}

try {
var cEl = document.getElementById('carrier');
var lEl = document.getElementById('edgelower');
var uEl = document.getElementById('edgeupper');
var cw = canvasWidth || 1024;
if (cEl && lEl && uEl && typeof window.lo === 'number' && typeof window.hi === 'number') {
    var cx = parseFloat(cEl.style.left);
    var lx = parseFloat(lEl.style.left);
    var ux = parseFloat(uEl.style.left);
    var bwPx = Math.abs(ux - lx);
    var bwKhz = Math.abs(window.hi - window.lo);
    if (bwPx > 1.5 && bwKhz > 0.05 && !isNaN(cx)) {
        var khzPerPx = bwKhz / bwPx;
        var minK = tuned - (cx * khzPerPx);
        var maxK = minK + (cw * khzPerPx);
        return [minK, maxK, tuned];
}
}
} catch(e) {}

return [tuned - 150.0, tuned + 150.0, tuned];
};

function rgbToWfIntensity(r, g, b) {
var maxC = Math.max(r, g, b);
var minC = Math.min(r, g, b);
if (maxC <= 2) return 0;
if (minC > 140) {
    return Math.min(255, Math.round(215 + (minC - 140) * 40 / 115));
}
if (r >= g && r > b) {
    var base = r / 255.0;
    var redness = (r - g) / 255.0;
    return Math.min(224, Math.round(95 + base * 75 + redness * 54));
}
if (g >= b) {
    return Math.min(170, Math.round(45 + (g / 255.0) * 60.0 + (r / 255.0) * 65.0));
}
return Math.min(115, Math.round((b / 255.0) * 68.0 + (g / 255.0) * 42.0 + (r / 255.0) * 5.0));
}

var staticOutBins = new Uint8Array(1024);

window.__qsoPushWfRgba = function(rgbaData, width, offsetY) {
try {
if (window.__qsoAppInBackground) return;
if (!window.AndroidSdrBridge || !window.AndroidSdrBridge.postWaterfallLineBase64) return;
var now = Date.now();
if (now - window.__qsoLastWfPushMs < 80) return;

var outBins = 1024;
var rowBase = (offsetY || 0) * width * 4;
var nonZero = 0;

for (var i = 0; i < outBins; i++) {
    var srcF = (i * (width - 1)) / (outBins - 1);
    var x0 = Math.floor(srcF);
    var x1 = Math.min(width - 1, x0 + 1);
    var frac = srcF - x0;
    var p0 = rowBase + x0 * 4;
    var p1 = rowBase + x1 * 4;

    var r = rgbaData[p0] + (rgbaData[p1] - rgbaData[p0]) * frac;
    var g = rgbaData[p0 + 1] + (rgbaData[p1 + 1] - rgbaData[p0 + 1]) * frac;
    var b = rgbaData[p0 + 2] + (rgbaData[p1 + 2] - rgbaData[p0 + 2]) * frac;

    var v = rgbToWfIntensity(r, g, b);
    if (v > 2) nonZero++;
    staticOutBins[i] = v;
}
if (nonZero < 3) return;

window.__qsoLastWfPushMs = now;
var binStr = '';
for (var j = 0; j < 1024; j += 512) {
    var sub = staticOutBins.subarray(j, j + 512);
    binStr += String.fromCharCode.apply(null, sub);
}
var bounds = window.__qsoGetFullBandBounds(width);
window.AndroidSdrBridge.postWaterfallLineBase64(btoa(binStr), bounds[0], bounds[1], bounds[2]);
} catch(e) {}
};

function pickBestRowOffset(rgba, w, h) {
if (h <= 1) return 0;
var sumTop = 0, sumBot = 0;
var step = Math.max(1, Math.floor(w / 16));
var botBase = (h - 1) * w * 4;
for (var x = 0; x < w; x += step) {
    var p0 = x * 4;
    var p1 = botBase + x * 4;
    sumTop += rgba[p0] + rgba[p0 + 1] + rgba[p0 + 2];
    sumBot += rgba[p1] + rgba[p1 + 1] + rgba[p1 + 2];
}
return (sumTop >= sumBot && sumTop > 0) ? 0 : (sumBot > 0 ? h - 1 : 0);
}

function isIgnoredCanvasId(cid) {
return cid === 'sgraph' || cid === 'audio_analyzer' || cid === 'cw-spectre';
}

if (window.CanvasRenderingContext2D && CanvasRenderingContext2D.prototype.putImageData) {
    var origPutImageData = CanvasRenderingContext2D.prototype.putImageData;
    CanvasRenderingContext2D.prototype.putImageData = function(imgData, dx, dy) {
    try {
    if (window.__qsoAppInBackground) return;
    if (imgData && imgData.width >= 128 && this.canvas) {
        var cid = (this.canvas.id || '').toLowerCase();
        if (!isIgnoredCanvasId(cid)) {
            var rowY = pickBestRowOffset(imgData.data, imgData.width, imgData.height || 1);
            window.__qsoPushWfRgba(imgData.data, imgData.width, rowY);
}
}
} catch(e) {}
return origPutImageData.apply(this, arguments);
};
}

function trackCtx(ctx) {
if (ctx && window.__qsoAudioContexts.indexOf(ctx) === -1) {
    window.__qsoAudioContexts.push(ctx);
}
}

function unlockAllAudioFromGesture() {
try {
if (window.__qsoAudioContexts) {
    for (var i = 0; i < window.__qsoAudioContexts.length; i++) {
        var c = window.__qsoAudioContexts[i];
        if (c && c.state !== 'running' && typeof c.resume === 'function') {
            c.resume().catch(function(){});
}
}
}
if (typeof window.iOS_audio_start === 'function') {
    try { window.iOS_audio_start(); } catch(e) {}
}
if (typeof window.start_audio === 'function') {
    try { window.start_audio(); } catch(e) {}
}
if (!window.soundapplet && typeof window.prep_html5sound === 'function') {
    try { window.prep_html5sound(); } catch(e) {}
}
if (window.soundapplet && typeof window.soundapplet.audioresume === 'function') {
    try { window.soundapplet.audioresume(); } catch(e) {}
}
} catch(e) {}
}

document.addEventListener('touchstart', unlockAllAudioFromGesture, true);
document.addEventListener('touchend', unlockAllAudioFromGesture, true);
document.addEventListener('mousedown', unlockAllAudioFromGesture, true);
document.addEventListener('click', function(e) {
if (e && e.target && e.target.closest && e.target.closest('a')) {
    e.preventDefault();
    e.stopPropagation();
}
unlockAllAudioFromGesture();
}, true);

function wrapAudioCtx(OrigCtor) {
if (!OrigCtor || OrigCtor.__qsoWrapped) return OrigCtor;
var Wrapped = function() {
var ctx = arguments.length ? new OrigCtor(arguments[0]) : new OrigCtor();
trackCtx(ctx);
try {
if (ctx.state === 'suspended' && typeof ctx.resume === 'function') {
    ctx.resume().catch(function(){});
}
} catch(e) {}
return ctx;
};
Wrapped.prototype = OrigCtor.prototype;
Wrapped.__qsoWrapped = true;
return Wrapped;
}
if (window.AudioContext) window.AudioContext = wrapAudioCtx(window.AudioContext);
if (window.webkitAudioContext) window.webkitAudioContext = wrapAudioCtx(window.webkitAudioContext);

var origConnect = AudioNode.prototype.connect;
var origDisconnect = AudioNode.prototype.disconnect;

AudioNode.prototype.connect = function(destination) {
try {
var ctx = this.context || (destination && destination.context);
trackCtx(ctx);

if (ctx && destination === ctx.destination && !this.__qsoInternalNode) {
    if (!ctx.__qsoMasterTapGain) {
        var masterGain = ctx.createGain();
        masterGain.__qsoInternalNode = true;
        masterGain.gain.value = 1.0;

        var sp = ctx.createScriptProcessor(2048, 2, 2);
        sp.__qsoInternalNode = true;
        var resamplePhaseAcc = 0.0;

        sp.onaudioprocess = function(e) {
        try {
        var in0 = e.inputBuffer.getChannelData(0);
        var in1 = (e.inputBuffer.numberOfChannels > 1) ? e.inputBuffer.getChannelData(1) : in0;
        var len = in0.length;
        if (!len) return;

        var inRate = ctx.sampleRate || 48000;
    var step = inRate / 12000.0;
    var available = len - resamplePhaseAcc;
    if (available <= 0) {
        resamplePhaseAcc -= len;
        return;
}
var outSamples = Math.floor(available / step);
if (outSamples <= 0) return;

var byteBuf = new Uint8Array(outSamples * 2);
var bIdx = 0;
var pos = resamplePhaseAcc;

for (var i = 0; i < outSamples; i++) {
    var i0 = Math.floor(pos);
    var frac = pos - i0;
    var i1 = (i0 + 1 < len) ? i0 + 1 : len - 1;

    var m0 = 0.5 * (in0[i0] + in1[i0]);
    var m1 = 0.5 * (in0[i1] + in1[i1]);
    var mono = m0 + frac * (m1 - m0);

    var pcm16 = Math.max(-32767, Math.min(32767, Math.round(mono * 24000)));
    byteBuf[bIdx++] = pcm16 & 0xFF;
    byteBuf[bIdx++] = (pcm16 >> 8) & 0xFF;
    pos += step;
}
resamplePhaseAcc = pos - len;

var binStr = '';
for (var j = 0; j < byteBuf.length; j += 1024) {
    var sub = byteBuf.subarray(j, Math.min(j + 1024, byteBuf.length));
    binStr += String.fromCharCode.apply(null, sub);
}
if (window.AndroidSdrBridge && window.AndroidSdrBridge.postAudioPcmBase64) {
    window.AndroidSdrBridge.postAudioPcmBase64(btoa(binStr));
}
} catch(err) {}
};

var dummyGain = ctx.createGain();
dummyGain.__qsoInternalNode = true;
dummyGain.gain.value = 0.0;

origConnect.call(masterGain, sp);
origConnect.call(sp, dummyGain);
origConnect.call(dummyGain, ctx.destination);

ctx.__qsoMasterTapGain = masterGain;
}

window.__qsoConnectCount = 1;
return origConnect.call(this, ctx.__qsoMasterTapGain);
}
} catch(err) {}
return origConnect.apply(this, arguments);
};

AudioNode.prototype.disconnect = function() {
try {
if (this.context && this.context.__qsoMasterTapGain) {
    try { origDisconnect.call(this, this.context.__qsoMasterTapGain); } catch(e) {}
}
} catch(e) {}
return origDisconnect.apply(this, arguments);
};
})();
""".trimIndent()
    }

    /**
     * Builds a script that resumes tracked AudioContexts and starts the page audio through
     * whichever start function the page defines. It then selects the band, applies frequency, mode
     * and passband, forces squelch off, sets the volume slider and turns off noise reduction. The
     * script evaluates to 'RUNNING' when a soundapplet exists or any context was already running,
     * and to 'WAIT' otherwise, which is what the timer looks for.
     */
    internal fun buildApplyControlScript(
        initSquashSquelch: Boolean,
        tryStartAudio: Boolean
    ): String {
        // Rounded to two decimals before being embedded in the script; 7110.456 becomes 7110.46.
        val cleanFreq = Math.round(currentFreqKhz * 100.0) / 100.0
        val modeLower = currentMode.lowercase(Locale.ROOT)
        val modeUpper = currentMode.uppercase(Locale.ROOT)
        val (loKhz, hiKhz) = computePassbandKhz(modeLower, currentBwHz, currentLowCutHz)
        // Locale.US keeps '.' as the decimal mark; a comma would split the value into two
        // JavaScript arguments.
        val loStr = String.format(Locale.US, "%.3f", loKhz)
        val hiStr = String.format(Locale.US, "%.3f", hiKhz)

        // The first bandinfo entry whose centre ± half span contains the frequency is chosen, and
        // bandchoice runs only if it differs from window.band or no band was set yet on this page.
        // A slider whose range spans zero is set to 0, one with max above 1 to 70% of its range,
        // otherwise to 0.80. The setsquelch wrapper is installed once and always passes false to
        // the page function.
        return """
    (function() {
    var anyRunning = false;
    try {
    window.__qsoSqlConfirmedOff = false;

    if (window.__qsoAudioContexts) {
        for (var i = 0; i < window.__qsoAudioContexts.length; i++) {
            var ctx = window.__qsoAudioContexts[i];
            if (ctx) {
                if (ctx.state === 'running') anyRunning = true;
                else if (typeof ctx.resume === 'function') ctx.resume().catch(function(){});
}
}
}

if (!window.soundapplet) {
    var autoBtn = document.getElementById('autoplay-start') || document.querySelector('#html5choice input');
    if (autoBtn) { try { autoBtn.click(); } catch(e) {} }
    if (typeof window.iOS_audio_start === 'function') {
        try { window.iOS_audio_start(); } catch(e) {}
} else if (typeof window.start_audio === 'function') {
    try { window.start_audio(); } catch(e) {}
} else if (typeof window.prep_html5sound === 'function') {
    try { window.prep_html5sound(); } catch(e) {}
}
}

if (window.soundapplet) {
    if (typeof window.soundapplet.audioresume === 'function') {
        try { window.soundapplet.audioresume(); } catch(e) {}
}
if (typeof window.soundapplet.setparam === 'function') {
    // ⚡ LATENCE RÉDUITE : 150 ms au lieu de 650 ms !
    window.soundapplet.setparam('buffertime=150');
    window.soundapplet.setparam('squelch=0');
}
if (typeof window.soundapplet.setvolume === 'function') {
    window.soundapplet.setvolume(0.80);
}
}

// Initialisation de la bande uniquement au démarrage ou lors d'un vrai changement de bande
if (typeof window.bandinfo !== 'undefined' && Array.isArray(window.bandinfo)) {
    for (var bi = 0; bi < window.bandinfo.length; bi++) {
        var bObj = window.bandinfo[bi];
        if (bObj && typeof bObj === 'object') {
            var cf = Number(bObj.centerfreq || bObj.vfo || 0);
            var sp = Number(bObj.span || bObj.samplerate || 0);
            if (sp > 50000 && cf > 0) sp = sp / 1000.0;
            if (cf > 0 && sp > 0) {
                if ($cleanFreq >= (cf - sp * 0.5) && $cleanFreq <= (cf + sp * 0.5)) {
                    if (typeof window.band === 'number' && (window.band !== bi || !window.__qsoBandInitDone)) {
                        window.__qsoBandInitDone = true;
                        if (typeof window.bandchoice === 'function') {
                            try { window.bandchoice(bi); } catch(e) {}
}
}
break;
}
}
}
}
}

if (typeof window.setfreqif === 'function') {
    window.setfreqif($cleanFreq);
} else if (typeof window.setfreq === 'function') {
    window.setfreq($cleanFreq);
}

if (typeof window.setmf === 'function') {
    window.setmf('$modeLower', $loStr, $hiStr);
} else if (typeof window.set_mode === 'function') {
    window.set_mode('$modeLower');
    if (typeof window.lo !== 'undefined' && typeof window.hi !== 'undefined') {
        window.lo = $loStr;
        window.hi = $hiStr;
        if (typeof window.updbw === 'function') window.updbw();
}
}
if (typeof window.MakeModebox === 'function') {
    try { window.MakeModebox('$modeUpper'); } catch(e) {}
}

try {
if (typeof window.setsquelch === 'function' && !window.setsquelch.__qsoWrapped) {
    var origSetSq = window.setsquelch;
    var wrappedSetSq = function(on) {
    var sqEl = document.getElementById('squelchcheckbox');
    if (sqEl) sqEl.checked = false;
    return origSetSq.call(this, false);
};
wrappedSetSq.__qsoWrapped = true;
window.setsquelch = wrappedSetSq;
}
var sq = document.getElementById('squelchcheckbox');
if (sq) sq.checked = false;
if (typeof window.setsquelch === 'function') window.setsquelch(false);
if (window.soundapplet && typeof window.soundapplet.setparam === 'function') {
    window.soundapplet.setparam('squelch=0');
}
} catch(e) {}

var fIn = (document.freqform && document.freqform.frequency) || document.getElementById('f_in');
if (fIn) fIn.value = $cleanFreq;

var vSlider = document.getElementById('volumecontrol2') || document.getElementById('volumeslider');
if (vSlider) {
    var minVal = parseFloat(vSlider.min);
    var maxVal = parseFloat(vSlider.max);
    if (!isNaN(minVal) && !isNaN(maxVal)) {
        if (minVal < 0 && maxVal > 0) {
            vSlider.value = 0;
} else if (maxVal > 1) {
    vSlider.value = (minVal + (maxVal - minVal) * 0.70);
} else {
    vSlider.value = 0.80;
}
} else {
    vSlider.value = 0;
}
if (typeof vSlider.oninput === 'function') vSlider.oninput();
if (typeof vSlider.onchange === 'function') vSlider.onchange();
}

if (typeof window.setnoise === 'function') window.setnoise(0);
if (typeof window.setlmsnr === 'function') window.setlmsnr(0);
} catch(e) {}

return (!!window.soundapplet || anyRunning) ? 'RUNNING' : 'WAIT';
})();
""".trimIndent()
    }

    /**
     * All work happens later in one posted block on the main thread, so the call returns before
     * anything changes. The block tears down the old session, resets state and counters, builds
     * and attaches the WebView, loads the tune URL and starts the 500 ms timer.
     */
    fun start(
        url: String,
        initialFreqKhz: Double,
        initialMode: String,
        initialBwHz: Int = 2700
    ) {
        mainHandler.post {
            stopInternal()

            // Trailing slashes are removed so the URL built below gets exactly one slash before
            // the query.
            currentUrl = url.trimEnd('/')
            currentFreqKhz = initialFreqKhz
            currentMode = initialMode.lowercase(Locale.ROOT)
            currentBwHz = initialBwHz
            isPageReadyForControl = false
            initAttempts = 0

            packetCount = 0L
            wfLineCount = 0L
            lastRms = 0
            diagTick = 0
            activeWebSdrUsers.value = emptyList()
            statusText.value = "CONNECTING WEBSDR..."
            Log.i(TAG, "🚀 [WEBSDR START] Connexion à $currentUrl sur $currentFreqKhz kHz ($currentMode)")

            val act = findActivity(context)
            val attachTarget = act ?: context
            val hookScript = buildHookScript()

            // A 320x240 view at alpha 0.005 that takes neither focus nor clicks; the page still
            // lays out at that size.
            val wv = AlwaysAwakeWebView(attachTarget).apply {
                layoutParams = ViewGroup.LayoutParams(320, 240)
                alpha = 0.005f
                isFocusable = false
                isClickable = false

                settings.apply {
                    javaScriptEnabled = true
                    userAgentString = DESKTOP_UA
                    useWideViewPort = false
                    loadWithOverviewMode = false
                    // Lets page audio start without a real tap; the synthetic tap and the hook's
                    // unlock listeners cover pages that still wait for a gesture.
                    mediaPlaybackRequiresUserGesture = false
                    domStorageEnabled = true
                    databaseEnabled = true
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    // Lets an https page load http resources.
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }

                // The name must match window.AndroidSdrBridge, which the hook checks before each
                // post.
                addJavascriptInterface(UniversalJsBridgeInterface(), "AndroidSdrBridge")

                webViewClient = object : WebViewClient() {
                    // Runs on a WebView background thread, so the blocking OkHttp call does not
                    // stall the UI. Only main-frame http(s) GETs are fetched. The hook goes right
                    // after the first <head> tag (six characters), or in front of the HTML when
                    // there is none, so it precedes the page's own head scripts. Any non-200,
                    // non-HTML or failing fetch falls back to the default loader.
                    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                        if (request == null) return null
                        val reqUrl = request.url?.toString() ?: return null
                        if (request.isForMainFrame && request.method.equals("GET", true) && reqUrl.startsWith("http")) {
                            try {
                                val okReq = Request.Builder().url(reqUrl).header("User-Agent", DESKTOP_UA).build()
                                htmlInterceptClient.newCall(okReq).execute().use { resp ->
                                    val contentType = resp.header("Content-Type") ?: ""
                                    if (resp.code == 200 && contentType.contains("text/html", ignoreCase = true)) {
                                        val html = resp.body?.string() ?: return null
                                        val scriptTagBlock = "<script>\n$hookScript\n</script>"
                                        // The case-insensitive search matches only a bare <head>;
                                        // a head tag carrying attributes takes the prepend branch.
                                        val headIdx = html.indexOf("<head>", ignoreCase = true)
                                        val injectedHtml = if (headIdx != -1) {
                                            html.substring(0, headIdx + 6) + scriptTagBlock + html.substring(headIdx + 6)
                                        } else scriptTagBlock + html
                                        return WebResourceResponse(
                                            "text/html", "utf-8",
                                            ByteArrayInputStream(injectedHtml.toByteArray(Charsets.UTF_8))
                                        )
                                    }
                                }
                            } catch (_: Throwable) {}
                        }
                        return super.shouldInterceptRequest(view, request)
                    }

                    // Returning true cancels the navigation. Main-frame moves to index2.html, to a
                    // path ending in /m.html, or to any other host are blocked so the session
                    // stays on the tuned page; when either host is empty, only the two page names
                    // are checked.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        if (request == null) return false
                        val nextUrl = request.url?.toString() ?: return false
                        if (request.isForMainFrame) {
                            val curHost = Uri.parse(currentUrl).host?.lowercase(Locale.ROOT) ?: ""
                            val nextHost = Uri.parse(nextUrl).host?.lowercase(Locale.ROOT) ?: ""
                            if (nextUrl.contains("index2.html", ignoreCase = true) ||
                                nextUrl.endsWith("/m.html", ignoreCase = true) ||
                                (curHost.isNotEmpty() && nextHost.isNotEmpty() && nextHost != curHost)) {
                                Log.w(TAG, "🛑 [WEBSDR BLOCKED NAV] $nextUrl (reste sur $curHost)")
                                return true
                            }
                        }
                        return false
                    }

                    // Cleared at each page start and set by onReceivedError, so a failed load
                    // never reports online.
                    private var mainFrameLoadFailed = false

                    // Evaluating the hook at page start covers loads that skipped the HTML
                    // injection; the install flag stops a second install.
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        mainFrameLoadFailed = false
                        view?.evaluateJavascript(hookScript, null)
                    }

                    // Certificate errors are logged and the load is refused.
                    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                        Log.w(TAG, "⚠️ [WEBSDR SSL ERROR] ${error?.url}")
                        handler?.cancel()
                    }

                    // Marks the load as failed and shows the code and description in statusText.
                    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                        Log.e(TAG, "❌ [WEBSDR ERROR] $errorCode ($description) sur $failingUrl")
                        mainFrameLoadFailed = true
                        statusText.value = "❌ Erreur WebSDR ($errorCode) : ${description ?: "inconnue"}"
                    }

                    // about:blank also finishes when stopInternal blanks the view, and that load
                    // is ignored. On a good load the view is marked online and woken, then sent a
                    // synthetic tap. After that the hook and a full control script run, in that
                    // order, since the control script reads the AudioContexts the hook tracks.
                    override fun onPageFinished(view: WebView?, loadedUrl: String?) {
                        if (loadedUrl == "about:blank") return
                        if (mainFrameLoadFailed) return
                        Log.i(TAG, "🌐 [WEBSDR LOADED] En ligne : $loadedUrl")
                        isConnected.value = true
                        statusText.value = "WEBSDR ONLINE"
                        view?.onResume()
                        view?.resumeTimers()
                        (view as? AlwaysAwakeWebView)?.let { dispatchRealUserGesture(it) }
                        view?.evaluateJavascript(hookScript, null)
                        view?.evaluateJavascript(buildApplyControlScript(true, true), null)
                    }
                }

                webChromeClient = object : WebChromeClient() {
                    // Returning true marks the message as handled once it is copied to logcat.
                    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                        Log.d(TAG, "💬 [JS] ${consoleMessage?.message()}")
                        return true
                    }
                }
            }

            // Without an Activity the view is never attached to a window, though it is still
            // created and loaded.
            act?.addContentView(wv, ViewGroup.LayoutParams(320, 240))
            wv.onResume()
            wv.resumeTimers()
            webView = wv

            val modeParam = currentMode.lowercase(Locale.ROOT)
            val baseUrl = if (!currentUrl.startsWith("http://") && !currentUrl.startsWith("https://")) "http://$currentUrl" else currentUrl
            val separator = if (baseUrl.contains("?")) "&" else "?"
            
            val fullUrl = "$baseUrl/$separator" + "tune=$currentFreqKhz$modeParam"

            Log.i(TAG, "🌐 [WEBSDR URL] $fullUrl")
            wv.loadUrl(fullUrl)

            // Removing first keeps a single timer chain when start() is called repeatedly.
            mainHandler.removeCallbacks(smTimerRunnable)
            mainHandler.postDelayed(smTimerRunnable, 500L)
        }
    }

    /**
     * Reposts itself every 500 ms until stopInternal removes it, or until webView is null, in
     * which case it returns without reposting. Each tick wakes the WebView, retries the start
     * sequence while not ready, and on every third tick polls the page.
     */
    private val smTimerRunnable = object : Runnable {
        override fun run() {
            val wv = webView ?: return
            wv.onResume()
            wv.resumeTimers()

            // Thresholds are counts since start(); they never reset within a session.
            val isAudioFlowing = packetCount >= 4L
            val isWfFlowing = wfLineCount >= 2L

            // Retries run only while the page is not ready, at least one stream is missing and
            // fewer than 15 attempts were made. Once both streams flow, retries stop even if
            // RUNNING was never seen.
            if (!isPageReadyForControl && (!isAudioFlowing || !isWfFlowing) && initAttempts < 15) {
                initAttempts++
                if (initAttempts <= 5 || initAttempts % 3 == 0) {
                    dispatchRealUserGesture(wv)
                }
                wv.evaluateJavascript(buildHookScript(), null)
                val controlScript = buildApplyControlScript(initSquashSquelch = true, tryStartAudio = true)
                wv.evaluateJavascript(controlScript) { result ->
                    val isRunning = result?.contains("RUNNING") == true || (isAudioFlowing && isWfFlowing)
                    if (isRunning && !isPageReadyForControl) {
                        isPageReadyForControl = true
                        isConnected.value = true
                        statusText.value = "WEBSDR ONLINE"
                        Log.i(TAG, "✅ [WEBSDR READY] Audio et Spectre opérationnels après $initAttempts tentative(s)")
                    }
                }
            }

            // The polling script unchecks squelch if the page turned it on and resumes suspended
            // contexts. It returns six pipe-separated fields: S-meter, readyState, soundapplet
            // presence, context states, connect count, and a path:state:received list per socket.
            // smeter_cur minus 127 is taken as dBm; without it the meter element's text is
            // stripped of its unit.
            diagTick++
            if (diagTick % 3 == 0) {
                val js = """
    (function() {
    var states = [];
    var wsList = [];
    try {
    var sq = document.getElementById('squelchcheckbox');
    if (sq && sq.checked) {
        sq.checked = false;
        if (typeof window.setsquelch === 'function') window.setsquelch(false);
}
if (window.__qsoAudioContexts) {
    for (var i = 0; i < window.__qsoAudioContexts.length; i++) {
        var ctx = window.__qsoAudioContexts[i];
        if (ctx) {
            states.push(ctx.state);
            if (ctx.state === 'suspended' && typeof ctx.resume === 'function') {
                ctx.resume().catch(function(){});
}
}
}
}
if (window.__qsoSockets) {
    for (var j = 0; j < window.__qsoSockets.length; j++) {
        var s = window.__qsoSockets[j];
        var shortUrl = s.url.split('?')[0].replace(/^wss?:\/\/[^\/]+/, '');
        wsList.push(shortUrl + ':st=' + s.ws.readyState + ':rx=' + s.rx);
}
}
var sm = '';
if (typeof window.smeter_cur !== 'undefined' && !isNaN(window.smeter_cur)) {
    sm = (window.smeter_cur - 127).toFixed(1);
} else {
    var el = document.getElementById('numericalsmeter') || document.getElementById('smeter');
    if (el && el.innerText && el.innerText !== '?') {
        sm = el.innerText.replace('dBm', '').replace('dB', '').trim();
}
}
return sm + '|' + document.readyState + '|' + (!!window.soundapplet) + '|' + states.join(',') + '|' + (window.__qsoConnectCount || 0) + '|' + wsList.join(';');
} catch(e) {}
return '||||0|';
})();
""".trimIndent()
                wv.evaluateJavascript(js) { rawResult ->
                    val clean = if (rawResult == null) "" else rawResult.trim().removeSurrounding("\"")
                    val parts = clean.split("|")
                    val valDbm = parts.getOrNull(0)?.trim()?.toFloatOrNull()
                    // Readings that are unparsable or outside -145 to 15 dBm keep the previous
                    // value, which the PCM path also updates.
                    if (valDbm != null && valDbm in -145f..15f) {
                        sMeterDbm.value = valDbm
                    }
                    // The log is built inside the callback, so it reports counters as they stand
                    // when the script result arrives.
                    if (diagTick % 6 == 0) {
                        val readySt = parts.getOrNull(1) ?: "?"
                        val hasApplet = parts.getOrNull(2) ?: "?"
                        val ctxStates = parts.getOrNull(3)?.ifEmpty { "none" } ?: "none"
                        val connCnt = parts.getOrNull(4) ?: "0"
                        val s3raw = parts.getOrNull(5)
                        val s3 = s3raw?.ifEmpty { "none" } ?: "none"
                        Log.i(TAG, "🔍 [WEBSDR DIAG] doc=$readySt | soundapplet=$hasApplet | ctx=[$ctxStates] | conn=$connCnt | pcm=$packetCount | rms=$lastRms | wf=$wfLineCount | sm=${valDbm ?: "?"} | ws=[$s3]")
                    }
                }
            }

            // Reposting last means a tick that returned early at the webView check ends the chain.
            mainHandler.postDelayed(this, 500L)
        }
    }

    /**
     * The hook checks this flag in putImageData and the waterfall push, so backgrounding stops
     * waterfall traffic; the audio processor does not check it and PCM keeps flowing.
     */
    fun onAppBackgrounded() {
        mainHandler.post {
            webView?.evaluateJavascript("window.__qsoAppInBackground = true;", null)
        }
    }

    /**
     * Clears the flag and wakes the view so waterfall lines resume.
     */
    fun onAppForegrounded() {
        mainHandler.post {
            webView?.evaluateJavascript("window.__qsoAppInBackground = false;", null)
            webView?.onResume()
            webView?.resumeTimers()
        }
    }

    /**
     * Only wakes the WebView; the background flag is left as it is.
     */
    fun keepAwakeInBackground() {
        mainHandler.post {
            webView?.onResume()
            webView?.resumeTimers()
        }
    }

    /**
     * Stores the tuning first, so later retries and onPageFinished rebuild with it. It then posts
     * a short script that sets frequency and, through setmf, mode and passband, leaving band
     * choice, squelch and volume alone. Pages without setmf get the frequency only, since the
     * set_mode fallback of the control script is not tried here.
     */
    fun tune(freqKhz: Double, mode: String, bwHz: Int = currentBwHz, lowCutHz: Int = currentLowCutHz) {
        currentFreqKhz = freqKhz
        currentMode = mode.lowercase(Locale.ROOT)
        currentBwHz = bwHz
        currentLowCutHz = lowCutHz

        val cleanFreq = Math.round(currentFreqKhz * 100.0) / 100.0
        val (loKhz, hiKhz) = computePassbandKhz(currentMode, currentBwHz, currentLowCutHz)
        val loStr = String.format(Locale.US, "%.3f", loKhz)
        val hiStr = String.format(Locale.US, "%.3f", hiKhz)

        // Réglage rapide : seulement fréquence et mode, sans toucher à la carte de bandes ni au volume.
        val fastTuneJs = """
    (function() {
    try {
    if (typeof window.setfreqif === 'function') window.setfreqif($cleanFreq);
    else if (typeof window.setfreq === 'function') window.setfreq($cleanFreq);
    if (typeof window.setmf === 'function') window.setmf('$currentMode', $loStr, $hiStr);
    var fIn = (document.freqform && document.freqform.frequency) || document.getElementById('f_in');
    if (fIn) fIn.value = $cleanFreq;
} catch(e) {}
})();
""".trimIndent()
        mainHandler.post {
            webView?.evaluateJavascript(fastTuneJs, null)
        }
    }

    /**
     * Applies squelch on or off through the checkbox, setsquelch and the applet parameter. Once
     * the control script has installed its setsquelch wrapper, that wrapper passes false whatever
     * it is given, and the timer's poll unchecks a checked box every third tick.
     */
    fun setSquelch(active: Boolean) {
        val js = """
    (function() {
    try {
    var sq = document.getElementById('squelchcheckbox');
    if (sq) sq.checked = ${if (active) "true" else "false"};
    if (typeof window.setsquelch === 'function') window.setsquelch(${if (!active) "false" else "true"});
    if (window.soundapplet && typeof window.soundapplet.setparam === 'function') {
        window.soundapplet.setparam('squelch=${if (active) 1 else 0}');
}
} catch(e) {}
})();
""".trimIndent()
        mainHandler.post {
            webView?.evaluateJavascript(js, null)
        }
    }

    fun setSqlGated(gated: Boolean) { isSqlGated = gated }
    fun toggleSquelchAsMute(isMuted: Boolean) { setMute(isMuted) }
    
    fun setMute(muted: Boolean) {
        currentMuted = muted
    }

    /**
     * Clamped to 0..1 and scaled by 0.8 for the applet, so 1.0 sends 0.8 and 0.5 sends 0.4; pages
     * without a soundapplet are unaffected.
     */
    fun setVolume(vol: Float) {
        currentVolume = vol.coerceIn(0f, 1f)
        val jsVol = (currentVolume * 0.8f).coerceIn(0f, 0.8f)
        mainHandler.post {
            webView?.evaluateJavascript("try { if (window.soundapplet && typeof window.soundapplet.setvolume === 'function') window.soundapplet.setvolume($jsVol); } catch(e) {}", null)
        }
    }

    fun setWaterfallZoom(zoomIn: Boolean) {}
    fun applyRemoteDnr(level: Int) {}

    /**
     * Must run on the main thread. The timer is cancelled first so no tick touches a view being
     * destroyed. The view is then blanked, detached and destroyed, with any failure swallowed so
     * the state below is still reset.
     */
    private fun stopInternal() {
        mainHandler.removeCallbacks(smTimerRunnable)
        isPageReadyForControl = false
        isSqlGated = false
        webView?.let { wv ->
            try {
                wv.stopLoading()
                wv.loadUrl("about:blank")
                (wv.parent as? ViewGroup)?.removeView(wv)
                wv.destroy()
            } catch (_: Throwable) {}
        }
        webView = null
        isConnected.value = false
        statusText.value = "OFFLINE"
    }

    fun stop() {
        mainHandler.post {
            stopInternal()
        }
    }

    /**
     * Its methods are called from page JavaScript under the AndroidSdrBridge name on a WebView
     * background thread, not the main thread.
     */
    private inner class UniversalJsBridgeInterface {
        /**
         * Limits the audio log line to one per 2.5 s.
         */
        private var lastLogMs = 0L

        @JavascriptInterface
        fun postAudioPcmBase64(base64Data: String) {
            if (base64Data.isBlank()) return
            try {
                // NO_WRAP matches btoa output, which has no line breaks.
                val bytes = Base64.decode(base64Data, Base64.NO_WRAP)
                if (bytes.size < 2) return

                // Integer division drops an odd trailing byte.
                val shorts = ShortArray(bytes.size / 2)
                // Little-endian matches the low-byte-first order the hook writes.
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
                var sumSq = 0.0
                for (s in shorts) sumSq += s.toDouble() * s.toDouble()
                // coerceAtLeast guards the division, though shorts is never empty after the size
                // check above.
                val rms = sqrt(sumSq / shorts.size.coerceAtLeast(1))
                lastRms = rms.toInt()

                // Below RMS 2 the block counts as silence, and each silent block moves the meter
                // 15% toward -121, so -81 becomes -87.
                if (rms > 2.0) {
                    // Estimation du niveau en dBm à partir du RMS du flux PCM
                    val analogFactor = 1.5
                    // Example: RMS 1000 gives 20*log10(1500/32768) ≈ -26.8, so -127 - 26.8 + 72 ≈
                    // -81.8 dBm, inside the -125 to -15 clamp.
                    val targetDbm = (-127.0 + 20.0 * log10((rms * analogFactor) / 32768.0) + 72.0).toFloat().coerceIn(-125f, -15f)
                    // Moyenne glissante pour un affichage fluide sans sauts
                    val smoothFactor = 0.50f
                    // Half-weight blend: from -121 with a target of -81.8 the next value is about
                    // -101.4.
                    sMeterDbm.value = (sMeterDbm.value * (1.0f - smoothFactor)) + (targetDbm * smoothFactor)
                } else {
                    // Si le silence revient (RMS trop faible), le S-Meter redescend doucement vers -121 dBm
                    sMeterDbm.value = sMeterDbm.value * 0.85f + (-121f * 0.15f)
                }

                // Counts blocks whatever their level, so silent audio still satisfies the timer's
                // flow check.
                packetCount++
                val now = System.currentTimeMillis()
                // Wall-clock throttle; a backward clock change only delays the next log.
                if (now - lastLogMs > 2500L) {
                    lastLogMs = now
                    Log.i(TAG, "🔊 [WEBSDR RX AUDIO] +${shorts.size} samples | RMS: $lastRms | S-Meter: ${sMeterDbm.value.toInt()} dBm (Total: $packetCount)")
                }

                // The array is freshly allocated per block, so receivers may keep it.
                onAudioPcmReceived?.invoke(shorts)
            } catch (t: Throwable) {
                Log.e(TAG, "❌ [WEBSDR PCM ERROR] ${t.message}")
            }
        }

        /**
         * Decodes one line of byte levels into reusableWfBins as ints from 0 to 255. Bounds are
         * forwarded only when max exceeds min and the span lies between 0.5 and 40000 kHz, and
         * they are sent before the line itself. The hook's 300 kHz fallback span passes this
         * check.
         */
        @JavascriptInterface
        fun postWaterfallLineBase64(binsBase64: String, minKhz: Double, maxKhz: Double, tunedKhz: Double) {
            if (binsBase64.isBlank()) return
            try {
                val bytes = Base64.decode(binsBase64, Base64.NO_WRAP)
                // A payload shorter than 1024 updates only its first len bins; the rest keep
                // values from earlier lines.
                val len = minOf(bytes.size, reusableWfBins.size)
                if (len == 0) return
                for (i in 0 until len) {
                    // Masking with 0xFF undoes Kotlin's signed byte, so 200 stays 200 instead of
                    // -56.
                    reusableWfBins[i] = bytes[i].toInt() and 0xFF
                }
                // Counted before the bounds check, so lines with rejected bounds still count
                // toward the timer's flow threshold.
                wfLineCount++
                if (maxKhz > minKhz && (maxKhz - minKhz) in 0.5..40000.0) {
                    onSpectrumBoundsReceived?.invoke(minKhz, maxKhz, tunedKhz)
                }
                onWaterfallLineReceived?.invoke(reusableWfBins)
            } catch (_: Throwable) {}
        }
    }
}
