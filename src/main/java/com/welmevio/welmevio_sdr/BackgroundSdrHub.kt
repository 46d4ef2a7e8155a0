/*
 * Keeps up to four background audio decoders running (WEFAX, APRS, ACARS, NAVTEX). Each one pulls
 * audio from a remote receiver and feeds the matching headless engine. UI code calls init or
 * attachActivity first, then toggleService, setServerForService and the tune methods. Each start
 * method picks a server and then, on the main thread, tears down the old connection and opens a
 * new one. For a KIWI server that is a native OkHttp WebSocket; for any other server it is a
 * hidden WebView whose page audio is redirected through an injected JavaScript tap. The tap
 * returns base64 PCM through a JavaScript bridge. Both paths update the shared state flows and
 * skip the engine of whichever mode is currently decoded in the foreground.
 */
package com.welmevio.welmevio_sdr

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * Process-wide singleton, so its sockets, WebViews and flows outlive any single Activity; the
 * state flows are the only outward view of each worker.
 */
object BackgroundSdrHub {
    private const val TAG = ""
    /**
     * SharedPreferences file holding the per-service keys srv_<service> (server id) and
     * en_<service> (enabled flag); init reads them and the setters write them.
     */
    private const val PREFS_NAME = "WelmeVio_Background_SDR"

    /**
     * Null until init runs; setServerForService and toggleService fall back to opening the file
     * through appContext when it is still null.
     */
    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null
    /**
     * Held weakly so this long-lived object does not keep a finished Activity alive; the Activity
     * is only needed to attach hidden WebViews to a window.
     */
    private var hostActivityRef: WeakReference<Activity>? = null
    private fun getHostActivity(): Activity? = hostActivityRef?.get()

    // --- 4 DECODER MODES STATE FLOWS ---
    val isWefaxEnabled              = MutableStateFlow(false)
    /**
     * Human-readable state shown to the user: "Stopped", "Connecting to …", an active banner, or
     * the error text reported by a Kiwi socket.
     */
    val wefaxStatus                 = MutableStateFlow("Stopped")
    val selectedWefaxServerId       = MutableStateFlow("")
    /**
     * Dial frequency in kHz. It is sent to Kiwi as a 3-decimal string and to WebSDR pages as a
     * JavaScript number.
     */
    val wefaxDialKhz                = MutableStateFlow(7878.1)
    val wefaxConnected              = MutableStateFlow(false)
    val wefaxLastAudioMs            = MutableStateFlow(0L)
    /**
     * Despite the name, each audio callback adds the number of PCM samples it delivered, not the
     * number of messages.
     */
    val wefaxPacketsCount           = MutableStateFlow(0L)

    val isAprsEnabled               = MutableStateFlow(false)
    val aprsStatus                  = MutableStateFlow("Stopped")
    /**
     * Default server id, used both when no preference is stored and as the second fallback in
     * startAprs and startAcars.
     */
    val selectedAprsServerId        = MutableStateFlow("bordeaux_ham")
    val aprsConnected               = MutableStateFlow(false)
    val aprsLastAudioMs             = MutableStateFlow(0L)
    val aprsPacketsCount            = MutableStateFlow(0L)

    val isAcarsEnabled              = MutableStateFlow(false)
    val acarsStatus                 = MutableStateFlow("Stopped")
    val selectedAcarsServerId       = MutableStateFlow("bordeaux_ham")
    val acarsConnected              = MutableStateFlow(false)
    val acarsLastAudioMs            = MutableStateFlow(0L)
    val acarsPacketsCount           = MutableStateFlow(0L)

    val isNavtexEnabled             = MutableStateFlow(false)
    val navtexStatus                = MutableStateFlow("Stopped")
    val selectedNavtexServerId      = MutableStateFlow("")
    val navtexDialKhz               = MutableStateFlow(518.0)
    val navtexConnected             = MutableStateFlow(false)
    val navtexLastAudioMs           = MutableStateFlow(0L)
    val navtexPacketsCount          = MutableStateFlow(0L)

    /**
     * SupervisorJob keeps one failed keepalive coroutine from cancelling the others;
     * Dispatchers.IO suits the blocking socket sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every WebView create, destroy and evaluateJavascript call is routed through this handler
     * because WebViews must be used on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // --- 4 HEADLESS ENGINES ---
    val wefaxEngine  = WefaxEngine(12000)
    /**
     * Each engine, like the WEFAX one above, is built with 12000. That matches the rate the
     * JavaScript tap resamples to and the in=12000 the Kiwi socket requests, so PCM is fed to it
     * unchanged.
     */
    val aprsEngine   = AprsEngine(12000)
    val acarsEngine  = AcarsEngine(12000)
    val navtexEngine = NavtexEngine(12000)

    // Dedicated Native OkHttp WebSocket backend for NATIVE KIWI SDR
    private val httpClient = OkHttpClient.Builder().build()
    /**
     * A service uses at most one of its socket or its WebView: each start path closes both before
     * opening whichever one fits the server type.
     */
    private var wefaxKiwiSocket: WebSocket? = null
    private var navtexKiwiSocket: WebSocket? = null
    /**
     * Coroutines sending "SET keepalive" every 3 s; they are created in the socket's onOpen and
     * handed back through the assignKeepAlive callback.
     */
    private var wefaxKeepAliveJob: Job? = null
    private var navtexKeepAliveJob: Job? = null

    // Launch hidden WebViews for APRS, ACARS and JS hooked WebSDR tappings
    private var aprsWebView: WebView? = null
    private var acarsWebView: WebView? = null
    private var wefaxWebView: WebView? = null
    private var navtexWebView: WebView? = null

    /**
     * Only restores the selected servers and enabled flags; it starts no workers. A flag restored
     * as true takes effect only after a later toggleService, setServerForService or tune call.
     */
    fun init(context: Context) {
        val appCtx = context.applicationContext
        appContext = appCtx
        
        // Wire appContext into WefaxEngine
        wefaxEngine.appContext = appCtx
        
        prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The keys match the "srv_" + lowercase(service) form written by setServerForService, so
        // "WEFAX" is stored under srv_wefax.
        selectedWefaxServerId.value = prefs!!.getString("srv_wefax", "") ?: ""
        selectedAprsServerId.value = prefs!!.getString("srv_aprs", "bordeaux_ham") ?: "bordeaux_ham"
        selectedAcarsServerId.value = prefs!!.getString("srv_acars", "bordeaux_ham") ?: "bordeaux_ham"
        selectedNavtexServerId.value = prefs!!.getString("srv_navtex", "") ?: ""
        
        isWefaxEnabled.value = prefs!!.getBoolean("en_wefax", false)
        isAprsEnabled.value = prefs!!.getBoolean("en_aprs", false)
        isAcarsEnabled.value = prefs!!.getBoolean("en_acars", false)
        isNavtexEnabled.value = prefs!!.getBoolean("en_navtex", false)
        
        Log.i(TAG, "📦 [INIT] BackgroundSdrHub initialized")
    }

    /**
     * Initializes lazily the first time an Activity attaches, so callers need not call init
     * separately.
     */
    fun attachActivity(activity: Activity) {
        hostActivityRef = WeakReference(activity)
        if (appContext == null) {
            init(activity)
        }
    }

    /**
     * Clears only when the same Activity detaches. An older Activity being destroyed after a newer
     * one attached does not drop the newer reference.
     */
    fun detachActivity(activity: Activity) {
        if (hostActivityRef?.get() == activity) {
            hostActivityRef?.clear()
            hostActivityRef = null
        }
    }

    /**
     * Tears down a hidden WebView from any thread. Calls made off the main thread are posted to
     * it, and any WebView exception is swallowed so teardown never throws.
     */
    private fun destroyWebView(wv: WebView?) {
        if (wv == null) return
        val cleanup = {
            try {
                // Silences the page's sound object first so audio stops even before the blank page
                // replaces it.
                wv.evaluateJavascript("try { if (window.soundapplet) window.soundapplet.setvolume(0); } catch(e) {}", null)
                wv.stopLoading()
                wv.loadUrl("about:blank")
                (wv.parent as? ViewGroup)?.removeView(wv)
                wv.destroy()
            } catch (e: Throwable) {
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) cleanup()
        else mainHandler.post { cleanup() }
    }

    /**
     * Stores the new dial and, when WEFAX is enabled, retunes whichever transport exists; with
     * neither present it starts WEFAX from scratch.
     */
    fun tuneWefaxFrequency(freqKhz: Double, servers: List<SdrServer>) {
        wefaxDialKhz.value = freqKhz
        Log.i(TAG, "🎯 [WEFAX TUNE] Dedicated WEFAX frequency set to $freqKhz")
        if (isWefaxEnabled.value) {
            // Locale.US keeps the decimal point a dot whatever the device locale, so 7878.1
            // becomes "7878.100" rather than "7878,100".
            val cfStr = String.format(Locale.US, "%.3f", freqKhz)
            wefaxKiwiSocket?.send("SET mod=usb low_cut=100 high_cut=3000 freq=$cfStr")
            mainHandler.post {
                wefaxWebView?.evaluateJavascript("try { if (typeof setfreqif === 'function') setfreqif($freqKhz); else if (typeof setfreq === 'function') setfreq($freqKhz); if (typeof set_mode === 'function') set_mode('usb'); } catch(e) {}", null)
            }
            // Checked right away, before the posted JavaScript runs. A startWefax already posted
            // but not yet run still leaves both fields null here, so a second start is queued.
            if (wefaxKiwiSocket == null && wefaxWebView == null) {
                startWefax(servers)
            }
        }
    }

    /**
     * Same flow as tuneWefaxFrequency, but the Kiwi passband is 100–500 Hz instead of 100–3000 Hz.
     */
    fun tuneNavtexFrequency(freqKhz: Double, servers: List<SdrServer>) {
        navtexDialKhz.value = freqKhz
        Log.i(TAG, "🎯 [NAVTEX TUNE] Dedicated NAVTEX frequency set to $freqKhz")
        if (isNavtexEnabled.value) {
            val cfStr = String.format(Locale.US, "%.3f", freqKhz)
            navtexKiwiSocket?.send("SET mod=usb low_cut=100 high_cut=500 freq=$cfStr")
            mainHandler.post {
                navtexWebView?.evaluateJavascript("try { if (typeof setfreqif === 'function') setfreqif($freqKhz); else if (typeof setfreq === 'function') setfreq($freqKhz); if (typeof set_mode === 'function') set_mode('usb'); } catch(e) {}", null)
            }
            if (navtexKiwiSocket == null && navtexWebView == null) {
                startNavtex(servers)
            }
        }
    }

    /**
     * Saves the choice and, only if the service is enabled, restarts it on the new server. An
     * unrecognized service name still writes a preference key but changes no flow.
     */
    fun setServerForService(service: String, serverId: String, servers: List<SdrServer>) {
        Log.i(TAG, "⚙️ [CONFIG] Service $service -> Assigned server: $serverId")
        (prefs ?: appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))?.edit()?.putString("srv_${service.lowercase()}", serverId)?.apply()
        when (service) {
            "WEFAX" -> { selectedWefaxServerId.value = serverId; if (isWefaxEnabled.value) startWefax(servers) }
            "APRS" -> { selectedAprsServerId.value = serverId; if (isAprsEnabled.value) startAprs(servers) }
            "ACARS" -> { selectedAcarsServerId.value = serverId; if (isAcarsEnabled.value) startAcars(servers) }
            "NAVTEX" -> { selectedNavtexServerId.value = serverId; if (isNavtexEnabled.value) startNavtex(servers) }
        }
    }

    /**
     * Saves the flag, updates the flow, then starts or stops the worker. Calling it with
     * enabled=true while running restarts the connection, because every start method tears down
     * first.
     */
    fun toggleService(service: String, enabled: Boolean, servers: List<SdrServer>) {
        Log.i(TAG, "👉 [CLICK] toggleService: service=$service -> enabled=$enabled")
        (prefs ?: appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))?.edit()?.putBoolean("en_${service.lowercase()}", enabled)?.apply()
        when (service) {
            "WEFAX" -> { isWefaxEnabled.value = enabled; if (enabled) startWefax(servers) else stopWefax() }
            "APRS" -> { isAprsEnabled.value = enabled; if (enabled) startAprs(servers) else stopAprs() }
            "ACARS" -> { isAcarsEnabled.value = enabled; if (enabled) startAcars(servers) else stopAcars() }
            "NAVTEX" -> { isNavtexEnabled.value = enabled; if (enabled) startNavtex(servers) else stopNavtex() }
        }
    }

    // --- HEADLESS WEFAX STARTUP ---
    private fun startWefax(servers: List<SdrServer>) {
        // Server choice falls back in order: the selected id, a fixed id, then the first server.
        // With an empty list it returns without touching status or flags.
        val srv = servers.find { it.id == selectedWefaxServerId.value } ?: servers.find { it.id == "" } ?: servers.firstOrNull() ?: return
        val dial = wefaxDialKhz.value
        Log.i(TAG, "🚀 [WEFAX START] Connecting to '${srv.name}' (${srv.host}:${srv.port}$dial")
        
        // Reset on the caller's thread so the UI shows "connecting" at once, before the posted
        // teardown and reconnect run.
        wefaxConnected.value = false
        wefaxStatus.value = "Connecting to ${srv.name}..."

        // Teardown and reconnect share one main-thread post, so the old WebView and socket are
        // always gone before the new one is created.
        mainHandler.post {
            destroyWebView(wefaxWebView)
            wefaxWebView = null
            wefaxKiwiSocket?.close(1000, "Restart")
            wefaxKiwiSocket = null
            wefaxKeepAliveJob?.cancel()

            if (srv.type == SdrType.KIWI) {
                // The keepalive Job only exists once the socket opens, so it is returned through
                // this callback rather than as a return value.
                wefaxKiwiSocket = startKiwiAudio(srv, dial, "usb", 3000, { job -> wefaxKeepAliveJob = job }, { pcm ->
                    wefaxLastAudioMs.value = System.currentTimeMillis()
                    wefaxConnected.value = true
                    wefaxPacketsCount.value += pcm.size
                    // Throttle logcat to about one line per 24000 samples
                    if ((wefaxPacketsCount.value % 24000L) < pcm.size) {
                        Log.i(TAG, "${pcm.size} samples (Total=${wefaxPacketsCount.value / 1000}")
                    }
                    // Only feed the headless WEFAX engine when WEFAX is NOT the active foreground mode.
                    if (foregroundMode != DigiModeId.WEFAX) wefaxEngine.feedPcm(pcm)
                }, { err ->
                    wefaxConnected.value = false
                    wefaxStatus.value = "$err"
                })
                // Set as soon as the socket is requested, before it opens; a later failure or
                // abnormal close replaces it through the onError callback.
                wefaxStatus.value = "🟢 Kiwi Active (${srv.name}) $dial"
            } else {
                wefaxWebView = createSilentTappedWebView(srv, dial, "usb", "WEFAX") { pcm ->
                    wefaxLastAudioMs.value = System.currentTimeMillis()
                    wefaxConnected.value = true
                    wefaxPacketsCount.value += pcm.size
                    // Throttle logcat to about one line per 24000 samples
                    if ((wefaxPacketsCount.value % 24000L) < pcm.size) {
                        Log.i(TAG, "${pcm.size} samples (Total=${wefaxPacketsCount.value / 1000}")
                    }
                    // Only feed the headless WEFAX engine when WEFAX is NOT the active foreground mode.
                    if (foregroundMode != DigiModeId.WEFAX) wefaxEngine.feedPcm(pcm)
                }
                wefaxStatus.value = "🟢 WebSDR Active (${srv.name}) $dial"
            }
        }
    }

    /**
     * Closing with code 1000 means onClosed reports no error, so the "Stopped" status is not
     * overwritten.
     */
    private fun stopWefax() {
        Log.i(TAG, "⏹ [WEFAX STOP] Stopping WEFAX worker")
        wefaxKiwiSocket?.close(1000, "Stop")
        wefaxKiwiSocket = null
        wefaxKeepAliveJob?.cancel()
        wefaxConnected.value = false
        wefaxStatus.value = "Stopped"
        destroyWebView(wefaxWebView)
        wefaxWebView = null
    }

    // --- HEADLESS APRS STARTUP ---
    private fun startAprs(servers: List<SdrServer>) {
        // APRS is only supported through WebView pages; a KIWI server leaves the worker idle with
        // an empty status and no connection.
        val srv = servers.find { it.id == selectedAprsServerId.value } ?: servers.find { it.id == "bordeaux_ham" } ?: servers.firstOrNull() ?: return
        if (srv.type == SdrType.KIWI) {
            aprsStatus.value = ""
            aprsConnected.value = false
            return
        }
        Log.i(TAG, "🚀 [APRS START] Connecting to '${srv.name}' (${srv.host}:${srv.port}")
        
        aprsConnected.value = false
        aprsStatus.value = "Connecting to ${srv.name}..."
        mainHandler.post {
            destroyWebView(aprsWebView)
            aprsWebView = null
            // APRS always uses a fixed 144800 kHz dial in FM mode; there is no APRS tune method.
            aprsWebView = createSilentTappedWebView(srv, 144800.0, "fm", "APRS") { pcm ->
                aprsLastAudioMs.value = System.currentTimeMillis()
                aprsConnected.value = true
                aprsPacketsCount.value += pcm.size
                // Throttle verbose logging from continuous callback pulses
                if ((aprsPacketsCount.value % 24000L) < pcm.size) {
                    Log.i(TAG, "📍 [APRS RX] +${pcm.size} samples from ${srv.name} (Total=${aprsPacketsCount.value / 1000}k, Decoded=${aprsEngine.packets.value.size})")
                }
                // Only feed when APRS is NOT the active foreground mode.
                if (foregroundMode != DigiModeId.APRS) aprsEngine.feedPcm(pcm)
            }
            aprsStatus.value = "🟢 APRS Active (${srv.name}"
        }
    }

    private fun stopAprs() {
        Log.i(TAG, "⏹ [APRS STOP] Stopping APRS worker")
        aprsConnected.value = false
        aprsStatus.value = "Stopped"
        destroyWebView(aprsWebView)
        aprsWebView = null
    }

    // --- HEADLESS ACARS STARTUP ---
    private fun startAcars(servers: List<SdrServer>) {
        // Same server fallback and KIWI rejection as startAprs.
        val srv = servers.find { it.id == selectedAcarsServerId.value } ?: servers.find { it.id == "bordeaux_ham" } ?: servers.firstOrNull() ?: return
        if (srv.type == SdrType.KIWI) {
            acarsStatus.value = ""
            acarsConnected.value = false
            return
        }
        Log.i(TAG, "🚀 [ACARS START] Connecting to '${srv.name}")
        
        acarsConnected.value = false
        acarsStatus.value = "Connecting to ${srv.name}..."
        mainHandler.post {
            destroyWebView(acarsWebView)
            acarsWebView = null
            // ACARS uses a fixed 131525 kHz dial in AM mode.
            acarsWebView = createSilentTappedWebView(srv, 131525.0, "am", "ACARS") { pcm ->
                acarsLastAudioMs.value = System.currentTimeMillis()
                acarsConnected.value = true
                acarsPacketsCount.value += pcm.size
                if ((acarsPacketsCount.value % 24000L) < pcm.size) {
                    Log.i(TAG, "✈️ [ACARS RX] +${pcm.size} samples from ${srv.name}")
                }
                // Only feed when ACARS is NOT the active foreground mode.
                if (foregroundMode != DigiModeId.ACARS) acarsEngine.feedPcm(pcm)
            }
            acarsStatus.value = "🟢 ACARS Active (${srv.name}"
        }
    }

    private fun stopAcars() {
        Log.i(TAG, "⏹ [ACARS STOP] Stopping ACARS worker")
        acarsConnected.value = false
        acarsStatus.value = "Stopped"
        destroyWebView(acarsWebView)
        acarsWebView = null
    }

    // --- HEADLESS NAVTEX STARTUP ---
    private fun startNavtex(servers: List<SdrServer>) {
        // Mirrors startWefax, except the Kiwi passband is 500 Hz and received audio is not logged.
        val srv = servers.find { it.id == selectedNavtexServerId.value } ?: servers.find { it.id == "" } ?: servers.firstOrNull() ?: return
        val dial = navtexDialKhz.value
        Log.i(TAG, "🚀 [NAVTEX START] Connecting to '${srv.name}$dial")
        
        navtexConnected.value = false
        navtexStatus.value = "Connecting to ${srv.name}..."

        mainHandler.post {
            destroyWebView(navtexWebView)
            navtexWebView = null
            navtexKiwiSocket?.close(1000, "Restart")
            navtexKiwiSocket = null
            navtexKeepAliveJob?.cancel()

            if (srv.type == SdrType.KIWI) {
                // high_cut=500 narrows the Kiwi passband to 100–500 Hz for this service.
                navtexKiwiSocket = startKiwiAudio(srv, dial, "usb", 500, { job -> navtexKeepAliveJob = job }, { pcm ->
                    navtexLastAudioMs.value = System.currentTimeMillis()
                    navtexConnected.value = true
                    navtexPacketsCount.value += pcm.size
                    // Only feed when NAVTEX is NOT the active foreground mode.
                    if (foregroundMode != DigiModeId.NAVTEX) navtexEngine.feedPcm(pcm)
                }, { err ->
                    navtexConnected.value = false
                    navtexStatus.value = "$err"
                })
                navtexStatus.value = "🟢 Kiwi Active (${srv.name}) $dial"
            } else {
                navtexWebView = createSilentTappedWebView(srv, dial, "usb", "NAVTEX") { pcm ->
                    navtexLastAudioMs.value = System.currentTimeMillis()
                    navtexConnected.value = true
                    navtexPacketsCount.value += pcm.size
                    // Only feed when NAVTEX is NOT the active foreground mode.
                    if (foregroundMode != DigiModeId.NAVTEX) navtexEngine.feedPcm(pcm)
                }
                navtexStatus.value = "🟢 WebSDR Active (${srv.name}) $dial"
            }
        }
    }

    private fun stopNavtex() {
        Log.i(TAG, "⏹ [NAVTEX STOP] Stopping NAVTEX worker")
        navtexKiwiSocket?.close(1000, "Stop")
        navtexKiwiSocket = null
        navtexKeepAliveJob?.cancel()
        navtexConnected.value = false
        navtexStatus.value = "Stopped"
        destroyWebView(navtexWebView)
        navtexWebView = null
    }

    // =========================================================================
    // SHARED NATIVE RESAMPLING & PCM BRIDGE HYBRID ARCHITECTURE FOR WEBSDR
    // =========================================================================
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun createSilentTappedWebView(
        srv: SdrServer,
        dialKhz: Double,
        mode: String,
        serviceTag: String,
        onAudio: (ShortArray) -> Unit
    ): WebView? {
        // Prefers the application context so the WebView does not depend on the Activity; with
        // neither available no WebView is made and the caller stores null.
        val ctx = appContext ?: getHostActivity() ?: return null
        val act = getHostActivity()

        // Injected page script. It wraps AudioContext so every context is tracked and resumed. It
        // also overrides AudioNode.connect: any node connected to the speaker output is redirected
        // into one ScriptProcessor per context. That processor drains into a zero-gain node, so
        // audio is captured but never heard. Each 4096-sample block is decimated to 12000 Hz by
        // taking the sample at floor(phase + i*step). With a 48000 Hz context, step=4, giving 1024
        // samples and zero carried phase. Samples are clamped to 16-bit, packed little-endian,
        // built into a string in 1024-byte chunks to limit apply() arguments, then base64-encoded
        // and posted to the bridge.
        val hookScript = """
    (function() {
    if (window.__qsoSilentTapInstalled) return;
    window.__qsoSilentTapInstalled = true;
    window.__qsoAudioContexts = window.__qsoAudioContexts || [];

    function trackCtx(ctx) {
    if (ctx && window.__qsoAudioContexts.indexOf(ctx) === -1) {
        window.__qsoAudioContexts.push(ctx);
}
}
function wrapAudioCtx(OrigCtor) {
if (!OrigCtor || OrigCtor.__qsoWrapped) return OrigCtor;
var Wrapped = function() {
var c = arguments.length ? new OrigCtor(arguments[0]) : new OrigCtor();
trackCtx(c);
try { if (c.state === 'suspended') c.resume().catch(function(){}); } catch(e) {}
return c;
};
Wrapped.prototype = OrigCtor.prototype;
Wrapped.__qsoWrapped = true;
return Wrapped;
}
if (window.AudioContext) window.AudioContext = wrapAudioCtx(window.AudioContext);
if (window.webkitAudioContext) window.webkitAudioContext = wrapAudioCtx(window.webkitAudioContext);

var origConnect = AudioNode.prototype.connect;
    AudioNode.prototype.connect = function(destination) {
    try {
    var ctx = this.context || (destination && destination.context);
    trackCtx(ctx);
    if (ctx && destination === ctx.destination && !this.__qsoInternalNode) {
        if (!ctx.__qsoTapNode) {
            var inRate = ctx.sampleRate || 48000;
            var step = inRate / 12000.0;
            var phaseAcc = 0.0;
            var sp = ctx.createScriptProcessor(4096, 1, 1);
            sp.__qsoInternalNode = true;
            var silentSink = ctx.createGain();
            silentSink.__qsoInternalNode = true;
            silentSink.gain.value = 0.0; // 🔇 STRICT 0.0 GAIN TO SPEAKER

            sp.onaudioprocess = function(e) {
            try {
            var inBuf = e.inputBuffer.getChannelData(0);
            var outLen = Math.ceil((inBuf.length - phaseAcc) / step);
            var byteBuf = new Uint8Array(outLen * 2);
            var bIdx = 0;
            for (var i = 0; i < outLen; i++) {
                var s = inBuf[Math.floor(phaseAcc + i * step)];
                var pcm16 = Math.max(-32768, Math.min(32767, Math.floor(s * 32767)));
                byteBuf[bIdx++] = pcm16 & 0xFF;
                byteBuf[bIdx++] = (pcm16 >> 8) & 0xFF;
}
phaseAcc += outLen * step - inBuf.length;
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

origConnect.call(sp, silentSink);
origConnect.call(silentSink, ctx.destination);
ctx.__qsoTapNode = sp;
}
origConnect.call(this, ctx.__qsoTapNode);
return destination;
}
} catch(err) {}
return origConnect.apply(this, arguments);
};
})();
        """.trimIndent()

        // A 1x1, nearly transparent view keeps the page loaded and running while staying
        // effectively invisible.
        val view = WebView(ctx).apply {
            setLayoutParams(ViewGroup.LayoutParams(1, 1))
            alpha = 0.01f
            settings.javaScriptEnabled = true
            // Replaces the default WebView user-agent string with a fixed one.
            settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
            settings.mediaPlaybackRequiresUserGesture = false
            settings.domStorageEnabled = true
            settings.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
            // Allows http audio streams inside https pages, since some receivers serve them that
            // way.
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // Receives the base64 PCM posted by the hook script; the method runs on a WebView
            // background thread, not the main thread.
            addJavascriptInterface(object : Any() {
                @JavascriptInterface
                fun postAudioPcmBase64(base64: String) {
                    try {
                        val bytes = Base64.decode(base64, Base64.NO_WRAP)
                        // Little-endian matches the byte order the script packs. An odd trailing
                        // byte is dropped by the size / 2 division, and a payload under 2 bytes is
                        // ignored.
                        if (bytes.size >= 2) {
                            val shorts = ShortArray(bytes.size / 2)
                            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
                            onAudio(shorts)
                        }
                    } catch (e: Throwable) {
                        Log.e(TAG, "[$serviceTag] PCM decode error: ${e.message}")
                    }
                }
            }, "AndroidSdrBridge")

            webViewClient = object : WebViewClient() {
                // Injects early so the page's own AudioContext and connect calls are hooked; the
                // script's install flag makes repeat injections do nothing.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    view?.evaluateJavascript(hookScript, null)
                }

                // Pages with certificate errors are refused rather than loaded.
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    handler?.cancel()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    Log.i(TAG, "$serviceTag${srv.name} ($dialKhz$mode) -> Starting silent capture...")
                    
                    // 💡 RESUME TIMERS & WEBVIEW AFTER ADD TO VIEW
                    view?.onResume()
                    // Resumes again after load, because JavaScript timers are shared across
                    // WebViews and may have been paused elsewhere.
                    view?.resumeTimers()

                    val modeLower = mode.lowercase()
                    // Re-runs the hook (ignored if already installed), then repeats the setup up
                    // to 20 times, 400 ms apart. Each pass resumes tracked contexts, clicks start
                    // buttons, clears squelch, sets frequency and mode, and mutes any audio
                    // element. It stops early once the page's sound object and setfreqif both
                    // exist, so at most about 7.6 s is spent retrying.
                    val startCaptureScript = """
                        $hookScript
                        (function() {
                        var tries = 0;
                        function applySilentSetup() {
                        tries++;
                        try {
                        if (window.__qsoAudioContexts) {
                            for (var c = 0; c < window.__qsoAudioContexts.length; c++) {
                                var ac = window.__qsoAudioContexts[c];
                                if (ac && ac.state === 'suspended') ac.resume().catch(function(){});
                    }
                    }
                    if (window.soundapplet) {
                        if (typeof window.soundapplet.audioresume === 'function') window.soundapplet.audioresume();
                        if (typeof window.soundapplet.setparam === 'function') {
                            window.soundapplet.setparam('squelch=0');
                            window.soundapplet.setparam('buffertime=450');
                    }
                    if (typeof window.soundapplet.setvolume === 'function') window.soundapplet.setvolume(1.0);
                    }
                    if (typeof window.iOS_audio_start === 'function' && !window.__qsoIosStarted) {
                        window.__qsoIosStarted = true;
                        try { window.iOS_audio_start(); } catch(e) {}
                    }
                    var startBtns = document.querySelectorAll('#audiostartbutton input, #audiostartbutton button, #autoplay-start');
                    for (var b = 0; b < startBtns.length; b++) {
                        try { startBtns[b].click(); } catch(e) {}
                    }
                    var sq = document.getElementById('squelchcheckbox');
                    if (sq && sq.checked) {
                        sq.checked = false;
                        if (typeof window.setsquelch === 'function') window.setsquelch(false);
                    }
                    if (typeof window.setfreqif === 'function') window.setfreqif($dialKhz);
                    else if (typeof window.setfreq === 'function') window.setfreq($dialKhz);
                    if (typeof window.set_mode === 'function') window.set_mode('$modeLower');
                    if (typeof window.setfreqif === 'function') window.setfreqif($dialKhz);

                    var audios = document.getElementsByTagName('audio');
                        for (var i = 0; i < audios.length; i++) {
                            audios[i].muted = true;
                            audios[i].volume = 0.0;
                            audios[i].pause();
                    }
                    } catch(e) {}
                    if (tries < 20 && (typeof window.soundapplet === 'undefined' || typeof window.setfreqif !== 'function')) {
                        setTimeout(applySilentSetup, 400);
                    }
                    }
                    applySilentSetup();
                    })();
                    """.trimIndent()
                    // Runs after each page finish; a reload installs a fresh retry loop.
                    view?.evaluateJavascript(startCaptureScript, null)
                }
            }
        }
        // Without a host Activity the view is never attached to a window but is still resumed and
        // loaded.
        act?.addContentView(view, ViewGroup.LayoutParams(1, 1))
        // 💡 GUARANTEE WEBVIEW RUNNING STATUS AFTER ADD TO VIEW
        view.onResume()
        view.resumeTimers()
        val cleanHost = srv.host.removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf('/'))
        val portPart = if (srv.port != 80 && srv.port != 443) ":${srv.port}" else ""
        val scheme = if (srv.useHttps || srv.port == 443) "https" else "http"
        val basePath = srv.basePath.trimEnd(*charArrayOf('/'))
        view.loadUrl("$scheme://$cleanHost$portPart$basePath/?tune=$dialKhz$mode")
        return view
    }

    private fun startKiwiAudio(
        srv: SdrServer,
        dialKhz: Double,
        mode: String,
        bwHz: Int,
        assignKeepAlive: (Job) -> Unit,
        onAudio: (ShortArray) -> Unit,
        onError: (String) -> Unit = {}
    ): WebSocket {
        // Current epoch seconds plus a random 1–999 forms the per-connection path segment in the
        // URL.
        val ts = System.currentTimeMillis() / 1000L + (1..999).random()
        val sndUrl = "ws://${srv.host}:${srv.port}/kiwi/$ts/SND"
        val adpcm = AdpcmDecoder.State()
        Log.i(TAG, "🥝 [KIWI WS] Connecting to $sndUrl...")

        return httpClient.newWebSocket(
            Request.Builder().url(sndUrl).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.i(TAG, "🥝 [KIWI WS OPEN] Connected to ${srv.name}!")
                    // "#" is sent as the password when the server has none configured.
                    val pwd = if (srv.password.isNotBlank()) srv.password else "#"
                    webSocket.send("SET auth t=kiwi p=$pwd")
                    // Requests 12000 Hz input audio, matching the engines' rate, before the mode
                    // and frequency are set.
                    webSocket.send("SET AR OK in=12000 out=44100")
                    webSocket.send("SET agc=1 hang=1 thresh=-90 slope=6 decay=1000 manGain=0")
                    val cfStr = String.format(Locale.US, "%.3f", dialKhz)
                    webSocket.send("SET mod=$mode low_cut=100 high_cut=$bwHz freq=$cfStr")
                    // Keeps sending every 3 s until the Job is cancelled by stop or restart; a
                    // send on a closed socket fails quietly.
                    val job = scope.launch {
                        while (isActive) { delay(3000); try { webSocket.send("SET keepalive") } catch (_: Throwable) {} }
                    }
                    assignKeepAlive(job)
                }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    val data = bytes.toByteArray()
                    // Only binary frames starting with "SND" and at least 10 bytes long are audio;
                    // the first 10 bytes are a header, and byte 3 holds flags.
                    if (data.size >= 10 && data[0].toInt() == 'S'.code && data[1].toInt() == 'N'.code && data[2].toInt() == 'D'.code) {
                        val flags = data[3].toInt() and 0xFF
                        val offset = 10
                        val len = data.size - offset
                        if (len > 0) {
                            // Flag bit 0x10 marks ADPCM data, decoded with a State kept for the
                            // whole connection; otherwise the payload is read as big-endian 16-bit
                            // samples, and an odd trailing byte is dropped.
                            onAudio(if (flags and 0x10 != 0) AdpcmDecoder.decode(data, offset, len, adpcm) else ShortArray(len / 2).also { ByteBuffer.wrap(data, offset, len).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(it) })
                        }
                    }
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Runs on an OkHttp thread; the error text becomes the service status through
                    // onError.
                    Log.e(TAG, "${t.message}")
                    onError(t.message ?: "Kiwi WebSocket failure")
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // Code 1000 is the normal close used by stop and restart, so only other codes
                    // are reported as errors.
                    if (code != 1000) { Log.w(TAG, "⚠️ [KIWI WS CLOSED] Code=$code Reason=$reason"); onError("Kiwi closed ($code)") }
                }
            }
        )
    }

    // Mode currently decoded in the foreground; background workers don't feed that mode's engine.
    @Volatile var foregroundMode: DigiModeId? = null
}
