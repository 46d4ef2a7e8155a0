package com.welmevio.welmevio_sdr

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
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

class KiwiClient(private val mqttCommunity: MqttCommunityClient) {
    private var activeServer: SdrServer? = null
    private var keepAliveJob: Job? = null; private var autoReconnectJob: Job? = null
    private var webSdrObserverJob: Job? = null
    private var contextApp: Context? = null
    private var webSdrBridge: WebSdrBridge? = null
    private var sndSocket: WebSocket? = null; private var wfSocket: WebSocket? = null

    @Volatile private var isRunning = false
    @Volatile private var currentSessionTimestamp: Long = 0
    @Volatile private var forceAudioReprime = false
    @Volatile private var hasServerWfFrame = false
    @Volatile private var hasWebSdrWfData = false
    @Volatile private var ignoreUnderrunUntilMs = 0L
    @Volatile private var isAudioStreamActive = false
    @Volatile private var isSqlCurrentlyGated = false
    @Volatile private var lastSndDataMs = 0L
    @Volatile private var lastSndPacketRxMs: Long = 0L
    @Volatile private var lastWebSdrFullBandMs = 0L
    @Volatile private var lastWfControlChangeMs = 0L
    @Volatile private var lastWfLineTimeNs: Long = 0L
    private var lastWfLogMs: Long = 0L
    private var lastWfLogSec: Long = 0L
    @Volatile private var lastWfPacketRxMs: Long = 0L
    @Volatile private var maxSndGapInWindowMs = 0L
    @Volatile private var maxWfGapInWindowMs = 0L
    @Volatile private var readySpecBufferIdx = 0
    @Volatile private var readyWfBitmapIndex = 0
    @Volatile private var sessionStartMs = 0L
    @Volatile private var sndJitterEwmaMs = 0f
    @Volatile private var specResetSeq = 0L
    private var wfBytesCount = 0
    @Volatile private var wfFrameSeq = 0L
    private var wfFramesCount = 0
    @Volatile private var wfFramesSinceTune = 0
    @Volatile private var wfJitterEwmaMs = 0f
    private var wfScrollSkipParity = 0

    private val httpClient = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).build()
    private var adpcmState = AdpcmDecoder.State()
    private val aiDenoiser = AiDenoiserBridge()
    @Volatile private var targetAudioBufferPackets = 6
    private val audioUnderrunCounter = AtomicInteger(0)
    @Volatile private var adaptiveWfSpeed = 4
    private val wfFramesInWindow = AtomicInteger(0)
    private val currentKiwiWfSpeed = MutableStateFlow(4)
    private val measuredWfFps = MutableStateFlow(0f)
    private val audioJitterBufferMs = MutableStateFlow(0)
    private val customSpanKhz = MutableStateFlow<Double?>(null)
    private val isWebSdrActive = MutableStateFlow(false)
    private val activeWebSdrUsers = MutableStateFlow<List<String>>(emptyList())
    private val clientScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile private var reconnectBackoffMs = 3000L
    val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    private val connectedHost = MutableStateFlow("")
    private val activeServerId = MutableStateFlow<String?>(null)

    private val wfPixels = IntArray(1024)
    private val wfBitmapRing = Array(2) { Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888) }
    private var writeWfBitmapIndex = 1
    @Volatile private var wfLineIntervalNs: Long = 80_000_000L
    @Volatile private var lastWfRowsScrolled = 1
    private val lastServerDbm = FloatArray(1024)
    private var webSdrFullBandBins = IntArray(0)
    private val specBufferRing = Array(2) { FloatArray(1024) }
    private var writeSpecBufferIdx = 1

    private val afVolume = MutableStateFlow(0.7f); private val isMuted = MutableStateFlow(false)
    private val isSqlOpen = MutableStateFlow(false)
    private val wfCenterKhz = MutableStateFlow(14100.0)

    private var currentFreqKhz = 0.0; private lateinit var currentMode: String
    var currentBandwidthHz: Int = 2700
        private set

    fun connect(server: SdrServer, freqKhz: Double, mode: String, bwHz: Int) {
        autoReconnectJob?.cancel(); autoReconnectJob = null
        try { sndSocket?.cancel() } catch (e: Throwable) {}; sndSocket = null
        try { wfSocket?.cancel() } catch (e: Throwable) {}; wfSocket = null

        // Ne reset reconnectBackoffMs que si c'est VRAIMENT un nouveau serveur.
        val isSameServer = activeServer?.id == server.id
        if (!isSameServer) reconnectBackoffMs = 3000L

        disconnect(); isRunning = true
        isAudioStreamActive = false
        wfFramesSinceTune = 0; wfFramesCount = 0; lastWfLogSec = 0L
        wfBytesCount = 0; lastWfLogMs = 0L; wfPixels.fill(0)
        lastServerDbm.fill(-115f)
        webSdrFullBandBins = IntArray(0); lastWebSdrFullBandMs = 0L
        hasServerWfFrame = false
        hasWebSdrWfData = false
        for (arr in specBufferRing) { java.util.Arrays.fill(arr, 0.01f) }; readySpecBufferIdx = 0; writeSpecBufferIdx = 1
        specResetSeq++; wfScrollSkipParity = 0
        for (bmp in wfBitmapRing) { bmp.eraseColor(0xFF000000.toInt()) }
        readyWfBitmapIndex = 0; writeWfBitmapIndex = 1
        wfFrameSeq = 0L; lastWfLineTimeNs = 0L; wfLineIntervalNs = 80_000_000L
        lastWfRowsScrolled = 1
        val connectNowMs = System.currentTimeMillis()
        clearWaterfallBuffer()
        targetAudioBufferPackets = if (server.type == SdrType.KIWI) 4 else 5
        audioJitterBufferMs.value = targetAudioBufferPackets * 42
        forceAudioReprime = true
        ignoreUnderrunUntilMs = connectNowMs + 1200L
        lastSndPacketRxMs = 0L; sndJitterEwmaMs = 0f; maxSndGapInWindowMs = 0L; audioUnderrunCounter.set(0)
        adaptiveWfSpeed = 4; currentKiwiWfSpeed.value = 4; measuredWfFps.value = 0f
        lastWfPacketRxMs = 0L; lastWfControlChangeMs = connectNowMs
        wfJitterEwmaMs = 0f; maxWfGapInWindowMs = 0L; wfFramesInWindow.set(0)
        isSqlCurrentlyGated = false
        isSqlOpen.value = true
        adpcmState = AdpcmDecoder.State(); aiDenoiser.reset()
        activeServer = server; activeServerId.value = server.id
        isWebSdrActive.value = server.type != SdrType.KIWI
        activeWebSdrUsers.value = emptyList()
        currentFreqKhz = freqKhz; currentMode = mode.lowercase(); currentBandwidthHz = bwHz
        wfCenterKhz.value = freqKhz; customSpanKhz.value = null
        connectedHost.value = server.name; connectionState.value = ConnectionState.CONNECTING
        publishUserStatus("🔄 Connexion à ${server.name} (${server.host}:${server.port})...", false)

        logSniffer("🚀 [CONNECT]", "Connecting to ${server.name} (${server.host}:${server.port}" + "" + freqKhz + "" + mode)
        contextApp?.let { ctx ->
            try {
                val intent = Intent(ctx, SdrAudioService::class.java).apply {
                    action = "ACTION_START_SDR"; putExtra("SERVER_NAME", server.name)
                    putExtra("FREQ", String.format(Locale.US, "", freqKhz, mode.uppercase()))
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
            } catch (_: Throwable) {}
        }
        startAudioPlaybackThread()

        if (server.type == SdrType.KIWI) {
            startWfRenderLoop()
        }

        if (server.type == SdrType.WEBSDR || server.type == SdrType.OPENWEBRX) {
            val bridge = webSdrBridge
            if (bridge != null) {
                val isHttps = server.useHttps || server.port == 443 || server.host.startsWith("https://")
                val proto = if (isHttps) "https" else "http"
                val cleanHost = server.host.removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
                val portSuffix = if (server.port != 80 && server.port != 443) ":${server.port}" else ""
                val pathSuffix = server.basePath.trimEnd(*charArrayOf())
                val fullUrl = "$proto://$cleanHost$portSuffix$pathSuffix"

                bridge.start(fullUrl, currentFreqKhz, currentMode, currentBandwidthHz)
                bridge.setMute(isMuted.value)
                bridge.setVolume(if (isMuted.value) 0f else afVolume.value)
                bridge.applyRemoteDnr(0)

                webSdrObserverJob?.cancel()
                webSdrObserverJob = clientScope.launch {
                    webSdrObserver(bridge, this@KiwiClient)
                }
            } else {
                connectionState.value = ConnectionState.ERROR
                publishUserStatus("❌ Pont WebSDR indisponible", true)
            }
        } else {
            webSdrBridge?.stop(); sessionStartMs = connectNowMs; lastSndDataMs = connectNowMs
            currentSessionTimestamp = (connectNowMs / 1000) + (1..999).random()
            val sessionTs = currentSessionTimestamp
            val sndUrl = "" + server.host + ":" + server.port + "" + sessionTs + ""
            val pwdParam = if (server.password.isNotBlank()) server.password else "#"
            val userIdent = mqttCommunity.userCallsign.removeSuffix("").trim().ifEmpty { "" }
            val sndReq = Request.Builder().url(sndUrl).header("User-Agent", "Mozilla/5.0").build()

            logSniffer("", sndUrl)

            sndSocket = httpClient.newWebSocket(sndReq, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (webSocket !== sndSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                    logSniffer("", "Socket SND ouvert. Handshake en cours...")
                    lastSndDataMs = System.currentTimeMillis(); connectionState.value = ConnectionState.ONLINE
                    publishUserStatus("" + server.name, false)
                    notifyMqttDashboardPresence("")
                    fun sendSnd(cmd: String) { webSocket.send(cmd) }

                    sendSnd("" + pwdParam); sendSnd("SET ident_user=$userIdent")
                    sendSnd("SET AR OK in=12000 out=44100")
                    sendSnd("SET compression=1")
                    sendSnd("SET squelch=0 max=0")
                    sendSnd("SET genattn=0"); sendSnd("SET gen=0 mix=-1")
                    sendSnd("SET agc=1 hang=1 thresh=-90 slope=6 decay=1000 manGain=0")
                    sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
                    sendSnd("SET keepalive")
                    openKiwiWaterfallSocket(sessionTs)
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (webSocket !== sndSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                    lastSndDataMs = System.currentTimeMillis()
                    if (lastSndDataMs - sessionStartMs > 20_000L) reconnectBackoffMs = 3000L
                    // Les messages texte du serveur commencent par "MSG", le reste est de l'audio
                    val b = bytes.toByteArray(); val isMsg = b.size >= 4 && b[0] == 0x4D.toByte() && b[1] == 0x53.toByte() && b[2] == 0x47.toByte()
                    if (isMsg) {
                        val msgText = String(b, 4, b.size - 4, Charsets.UTF_8).trim()
                        if (msgText.startsWith("load_cfg=") || msgText.startsWith("") || msgText.startsWith("load_dxcomm_cfg=")) return
                        logSniffer("", msgText)
                        val isError = msgText.startsWith("badp=") && msgText != "badp=0"
                        val isBusy = msgText.startsWith("too_busy=") && msgText != "too_busy=0"
                        val isDown = msgText == "down" || msgText.startsWith("down=")
                        val isIpLimit = msgText.startsWith("ip_limit=") || msgText.startsWith("inactivity_timeout=") || msgText == "inactivity_timeout" || msgText.startsWith("kick=") || msgText == "kicked"

                        if (msgText.startsWith("redirect=")) {
                            val target = msgText.substringAfter("redirect=").trim()
                            publishUserStatus("" + server.name + " surchargé — Redirection : " + target, true)
                        } else if (msgText.contains("") || msgText.contains("overload", ignoreCase = true)) {
                            publishUserStatus("⚠️ Surcharge RF/CPU sur ${server.name} (${msgText})", true)
                        }

                        if (isError || isBusy || isDown || isIpLimit) {
                            try { webSocket.cancel() } catch (_: Throwable) {}
                            closeKiwiWaterfallSocket(); val status = when { isBusy -> { val slots = msgText.substringAfter("too_busy=").trim(); "🚫 Serveur saturé ($slots/$slots occupées) sur ${server.name}" }; isError -> "🔑 Mot de passe requis ou incorrect sur ${server.name}"; isDown -> "⛔ Serveur ${server.name} hors ligne / en maintenance"; msgText.startsWith("ip_limit=") -> "🚫 Limite de connexions IP atteinte (${server.name})"; else -> "⛔ Déconnecté par ${server.name} ($msgText)" }
                            publishUserStatus(status, true)
                            if (!isError && !isBusy) { val wait = reconnectBackoffMs.coerceAtLeast(6000L); reconnectBackoffMs = (wait * 2L).coerceAtMost(30_000L); triggerAutoReconnect(status, wait) } else { disconnect(false); connectionState.value = ConnectionState.ERROR }
                        }
                    } else {
                        try { handleSoundPacket(b) } catch (e: Throwable) {}
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (webSocket !== sndSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                    if (code == 1000) return; connectionState.value = ConnectionState.CONNECTING
                    val disconnectMsg = "" + code + ")"
                    publishUserStatus("" + disconnectMsg + " — Reconnexion...", true)
                    triggerAutoReconnect(disconnectMsg, 3000L)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (webSocket !== sndSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                    if (t is IOException && t.message?.contains("cancel", ignoreCase = true) == true) return
                    connectionState.value = ConnectionState.ERROR
                    val humanErr = when (t) { is UnknownHostException -> "Serveur introuvable (DNS / hors ligne)"; is SocketTimeoutException -> "Délai dépassé (serveur injoignable)"; is ConnectException -> "Connexion refusée"; else -> t.message ?: "Perte de connexion" }
                    publishUserStatus("" + server.name + " : " + humanErr, true)
                    triggerAutoReconnect(humanErr, 3000L)
                }
            })

            // Keep-alive toutes les 2 s ; relance si aucun audio reçu depuis 15 s
            keepAliveJob = clientScope.launch {
                try {
                    while (isActive && isRunning && sessionTs == currentSessionTimestamp) { delay(2000); sndSocket?.send("SET keepalive"); wfSocket?.send("SET keepalive"); val now = System.currentTimeMillis(); if (connectionState.value == ConnectionState.ONLINE && now - lastSndDataMs > 15_000L) { publishUserStatus("⚠️ Flux audio coupé 15s sur ${server.name} — Reconnexion...", true); triggerAutoReconnect("Flux audio muet depuis 15s", 3000L); break } }
                } catch (e: Throwable) {}
            }
        }
    }
}
