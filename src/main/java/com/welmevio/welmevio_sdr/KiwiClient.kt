/*
 * Connects the app to one remote receiver at a time and turns its stream into audio, a spectrum
 * line, a scrolling waterfall and input for the decoders. For KIWI servers, connect opens an SND
 * websocket whose onOpen handshake tunes the receiver and then opens the W/F waterfall socket. SND
 * packets go through handleSoundPacket into a bounded PCM queue that a dedicated AudioTrack thread
 * drains, and waterfall frames go through a pooled frame queue that a render coroutine drains.
 * Other server types feed PCM and full-band bins through WebSdrBridge callbacks into the same
 * filter, decoder and render paths. Each session has a timestamp that every socket callback and
 * loop checks along with isRunning, so late events from a replaced socket are dropped.
 */
package com.welmevio.welmevio_sdr

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

class KiwiClient {

    /**
     * Used for the long-lived SND and W/F websockets. A read timeout of zero means OkHttp never
     * gives up waiting for the next frame, so a quiet stream stays open and the keep-alive loop in
     * connect decides liveness instead.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // no read timeout
        .build()

    /**
     * Short-lived REST client with bounded timeouts.
     * Separate from httpClient, which has no read timeout.
     */
    private val restClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Two-second connect and read limits keep a reachability sweep short. A dead host fails after
     * about 2 s, and pingAndFilterServers runs these probes in parallel, so a whole list costs
     * roughly the slowest single probe.
     */
    private val fastPingClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val AUDIO_MAX_BUFFERED_PACKETS = 48
        private const val AUDIO_MAX_TARGET_PACKETS = 18
        private const val AUDIO_MIN_TARGET_PACKETS = 4
        private const val AUDIO_QUEUE_CAPACITY = 64
        // Audio frequency that CW passbands are centred on in getPassbandOffsetsHz. With a 600 Hz
        // filter width the offsets come out as 500 to 1100 Hz.
        private const val CW_IF_OFFSET_HZ = 800
        const val CW_PITCH_HZ = 800 // CW tone pitch
        // Passed to DigiModesEngine. It matches the 12000 Hz rate that the audio thread, the SND
        // jitter maths and the audio FFT bin width all assume.
        private const val SAMPLE_RATE = 12000
        private const val SNIFFER_TAG = "KIWI_SNIFFER" // Logcat tag for the sniffer log
        private const val WF_QUEUE_CAPACITY = 16
    }

    /**
     * Stamps each line with wall-clock time to the millisecond, so the order of socket, buffer and
     * reconnect events can be read back from logcat. A new formatter is built per call, so no
     * formatter is shared between the socket, audio and coroutine threads.
     */
    internal fun logSniffer(prefix: String, message: String) {
        val ts = java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US).format(java.util.Date())
        android.util.Log.i(SNIFFER_TAG, "[$ts] $prefix $message")
    }

    /**
     * Master switch for a session: connect sets it true only after its own disconnect, and
     * disconnect sets it false. Socket callbacks, the keep-alive, render and DSP loops and the
     * audio thread all stop or ignore input once it is false. It is volatile so those threads see
     * the change without locking.
     */
    @Volatile internal var isRunning = false
    private var keepAliveJob: Job? = null
    private var contextApp: Context? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Start of the current KIWI session. Once SND data arrives more than 20 s after it, the
     * reconnect backoff returns to 3 s.
     */
    @Volatile private var sessionStartMs = 0L
    /**
     * While true, waterfall frames, full-band projection, the audio FFT preview and S-meter
     * updates are skipped, but audio keeps playing. It is set before the isRunning checks in the
     * lifecycle methods, so it stays correct even when no session is running.
     */
    @Volatile private var isAppInBackground = false

    /**
     * Each listener compares its own socket with these fields by identity. Clearing or replacing a
     * field therefore silences every later callback from the old socket.
     */
    internal var wfSocket: WebSocket? = null
    internal var sndSocket: WebSocket? = null

    var activeServer: SdrServer? = null
        private set

    /**
     * Dial state read by tune commands, filters, decoders and waterfall centring. connect and tune
     * overwrite it, and the mode is always stored lower-case so the string comparisons elsewhere
     * work.
     */
    internal var currentFreqKhz: Double = 7110.0
    internal var currentMode: String = "lsb"
    var currentBandwidthHz: Int = 2700 // active filter bandwidth

    // ── Audio pipeline ───────────────────────────────────────────────────────
    private var audioPlaybackThread: Thread? = null
    /**
     * Set true whenever audio arrives, even while muted or gated. stopAudioPlaybackThread clears
     * it.
     */
    @Volatile private var isAudioStreamActive = false
    @Volatile private var isAudioThreadRunning = false
    /**
     * One-shot request that the audio thread reads and clears. It makes the thread buffer up to
     * its target again before playing, as after connect or un-mute.
     */
    @Volatile private var forceAudioReprime = false
    /**
     * Holds up to 64 decoded PCM blocks. The network threads are the producers and the audio
     * thread is the only consumer. Producers trim the oldest blocks when the queue grows, so
     * latency stays bounded, and offer silently drops a block when the queue is full.
     */
    private val audioPcmQueue = java.util.concurrent.ArrayBlockingQueue<ShortArray>(64)
    private val audioUnderrunCounter = java.util.concurrent.atomic.AtomicInteger(0)
    /**
     * Underruns before this wall-clock time do not grow the jitter buffer, and the SND jitter
     * check does not raise the target either. connect sets it 1.2 s ahead and un-muting sets it
     * 0.8 s ahead.
     */
    @Volatile private var ignoreUnderrunUntilMs = 0L
    @Volatile private var lastSndDataMs = 0L // Last SND data packet time
    @Volatile internal var currentSessionTimestamp = 0L
    @Volatile private var lastSndPacketRxMs = 0L // Last SND packet receive time
    @Volatile private var sqlHangUntilMs = 0L // Squelch hang: audio keeps flowing until this time
    @Volatile private var lastWfLineTimeNs = 0L // nanoTime of the last waterfall line
    @Volatile private var isSqlCurrentlyGated = false // live squelch-closed state
    /**
     * Number of queued PCM blocks the audio thread waits for before playing. connect starts it at
     * 4 (KIWI) or 5. Jitter and underruns can raise it to 18, but the audio thread only uses it
     * clamped to 3..8.
     */
    @Volatile private var targetAudioBufferPackets = 6
    /**
     * Predictor state carried from one SND packet to the next, so compressed audio decodes as one
     * continuous stream. connect replaces it with a fresh state for each session.
     */
    private var adpcmState = AdpcmDecoder.State()

    // AI noise reduction bridge
    private val aiDenoiser = AiDenoiserBridge()

    // Digital-mode decoder
    val digitalDecoder = MultiSignalDecoder()
    // CW skimmer decoder
    val cwSkimmer = CwSkimmerEngine()
    // SSB voice skimmer
    val voiceSkimmer = SsbVoiceSkimmerEngine()
    val mqttCommunity = MqttCommunityClient()  // Community MQTT client
    // Digital modes hub: SSTV and RTTY engines
    val digiHub = DigiModesEngine(SAMPLE_RATE)

    /**
     * Both are getters over digiHub, so they always return the hub's current engines rather than a
     * copy taken when the client was built.
     */
    val sstvEngine: SstvEngine get() = digiHub.sstvEngine
    val rttyEngine: RttyEngine get() = digiHub.rttyEngine

    // ── Web SDR ────────────────────────────────────────────────────────────────
    val isWebSdrActive = MutableStateFlow(false)
    /**
     * True once a full-band line or an audio-derived spectrum has been drawn in this session.
     * connect and disconnect clear it.
     */
    @Volatile var hasWebSdrWfData = false

    /**
     * Time of the last full-band line. When it is more than 800 ms old, the audio callback starts
     * computing spectrum previews from PCM instead.
     */
    @Volatile private var lastWebSdrFullBandMs = 0L // Last full-band packet time

    var webSdrBridge: com.welmevio.welmevio_sdr.WebSdrBridge? = null
        private set
    private var webSdrObserverJob: Job? = null
    /**
     * Index in wfBitmapRing of the last bitmap that was fully written. The getters only hand out
     * this bitmap while the renderer writes another one.
     */
    @Volatile
    private var readyWfBitmapIndex = 0      // Bitmap index ready for drawing
    /**
     * Throttle stamp that allows at most one audio FFT preview every 120 ms.
     */
    private var lastWebSdrFftMs = 0L
    /**
     * Reused 512-point work arrays for computeWebSdrLiveSpectrumFromAudio. That method is
     * synchronized, so only one call at a time writes them.
     */
    private val webSdrFftReal = FloatArray(512)
    private val webSdrFftImag = FloatArray(512)

    val activeWebSdrUsers = MutableStateFlow<List<String>>(emptyList())

    private var autoReconnectJob: Job? = null
    /** Scope for the client's background work. */
    private val clientScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Wait used after a server-requested disconnect. Each such event waits at least 6 s and
     * doubles the stored value up to 30 s, so successive waits run 6, 12, 24, 30 s. It returns to
     * 3 s when connecting to a different server or after 20 s of streaming.
     */
    @Volatile private var reconnectBackoffMs = 3000L

    /**
     * Unbounded lock-free hand-off from handleSoundPacket to the DSP worker coroutine. The
     * producer stops adding at 180 blocks, so slow CW or digi decoding drops audio instead of
     * blocking the network thread.
     */
    private val dspAudioQueue = ConcurrentLinkedQueue<ShortArray>()
    private var dspWorkerJob: Job? = null

    /**
     * Time of the last tune command sent. tune sends at once only when at least 45 ms have passed
     * since then.
     */
    private var lastTuneSentMs = 0L

    // Bounded waterfall frame queues (capacity: 16 frames)
    private val wfFrameQueue = java.util.concurrent.ArrayBlockingQueue<FloatArray>(16)
    /**
     * Spare 1024-float arrays. processSingleWfFrame takes one from here, or allocates one when
     * this is empty, fills it and queues it in wfFrameQueue. The render loop copies the frame out
     * and offers the array back here, so steady streaming allocates nothing.
     */
    private val wfPoolQueue = java.util.concurrent.ArrayBlockingQueue<FloatArray>(16)
    private var wfRenderJob: Job? = null

    /**
     * wf_speed sent to KIWI while the waterfall is streaming in the foreground. It is reset to 4
     * on connect and when auto-FPS is switched off, and resent on return to the foreground.
     */
    @Volatile internal var adaptiveWfSpeed = 4

    val isAutoFpsEnabled = MutableStateFlow(true)

    val currentKiwiWfSpeed = MutableStateFlow(4)

    val measuredWfFps = MutableStateFlow(0f)

    /**
     * Displayed jitter buffer depth. Most writers compute target packets × 42 ms, so 4 packets
     * shows 168 ms.
     */
    val audioJitterBufferMs = MutableStateFlow(170)

    val customSpanKhz = MutableStateFlow<Double?>(null)

    private val wfFramesInWindow = java.util.concurrent.atomic.AtomicInteger(0)

    val connectionState = MutableStateFlow(ConnectionState.OFFLINE)

    val serverStatusDetail = MutableStateFlow<String>("")

    val isServerAlertError = MutableStateFlow<Boolean>(false)

    val connectedHost = MutableStateFlow<String>("")

    val activeServerId = MutableStateFlow<String>("")

    /**
     * Smoothed S-meter in dBm. -121 is the idle value that disconnect writes.
     */
    val sMeterDbm = MutableStateFlow(-121f)

    val sMeterPeakDbm = MutableStateFlow(-121f)

    /**
     * Limits S-meter and squelch updates to one every 80 ms, whatever the packet rate.
     */
    private var lastSmeterUiUpdateMs = 0L

    val cwFilterWidthHz = MutableStateFlow(800)

    val filterLowCutHz = MutableStateFlow(100)

    val isPingingServers = MutableStateFlow(false)

    val pingProgressText = MutableStateFlow("")

    val isWaterfallStreamEnabled = MutableStateFlow(true) // stream WF data by default

    val isAutoDbEnabled = MutableStateFlow(true)

    /**
     * The waterfall image is 512 × 100 pixels. Its 512 columns take every second one of the 1024
     * spectrum bins.
     */
    private val wfWidth = 512
    private val wfHeight = 100
    /**
     * Pixel buffer with row 0 as the newest line. Each scrolled line shifts the whole array down
     * and then copies it into a bitmap.
     */
    private val wfPixels = IntArray(wfWidth * wfHeight)
    
    // Triple-buffered waterfall bitmaps
    private val wfBitmapRing = Array(3) { android.graphics.Bitmap.createBitmap(wfWidth, wfHeight, android.graphics.Bitmap.Config.ARGB_8888) }
    /**
     * Three bitmaps keep apart the one being shown, the one just finished and the one being
     * written. This index walks 1, 2, 0, 1, and readyWfBitmapIndex takes its value after each
     * write.
     */
    private var writeWfBitmapIndex = 1 // Ready idx is 0 by default

    /**
     * Both getters return the same ready bitmap, which can change between two reads as new lines
     * arrive.
     */
    val sharedWaterfallBitmap: Bitmap
        get() = wfBitmapRing[readyWfBitmapIndex]

    val activeWaterfallBitmap: Bitmap
        get() = wfBitmapRing[readyWfBitmapIndex]

    private var lastWfLogSec = 0L
    private var wfFramesCount = 0
    private var wfBytesCount = 0
    private var lastWfLogMs = 0L
    /**
     * Counts drawn frames since connect or a band change. While it is 2 or less, auto-dB jumps
     * straight to its target instead of easing toward it.
     */
    @Volatile private var wfFramesSinceTune = 0
    /**
     * At scroll speed 1 it alternates, so only every second line scrolls the waterfall.
     */
    private var wfScrollSkipParity = 0
    @Volatile private var maxWfGapInWindowMs = 0L
    @Volatile private var maxSndGapInWindowMs = 0L
    @Volatile private var lastWfPacketRxMs = 0L

    // Rolling jitter accumulators
    @Volatile private var sndJitterEwmaMs = 0f   // EWMA of SND arrival jitter
    @Volatile private var wfJitterEwmaMs = 0f    // EWMA of WF arrival jitter

    @Volatile private var lastWfControlChangeMs = 0L
    private var wfMicroSeed = 1337
    /**
     * Smoothed time between scrolled lines: 65% of the old value plus 35% of the newest gap,
     * clamped to 20..600 ms. A gap of 40 ms against 80 ms gives 66 ms.
     */
    @Volatile var wfLineIntervalNs: Long = 80_000_000L // waterfall line interval
        private set
    @Volatile var lastWfRowsScrolled: Int = 1 // rows scrolled by the last waterfall update
        private set

    /**
     * The 1024-bin dBm line for the current view after client-side zoom. The synchronized
     * projection and update methods write it, and snapToSignal and autoScaleSpectrum read it.
     */
    val rawDbmLine = FloatArray(1024) { -115f }
    /**
     * Kept at server zoom, so zoom changes and refreshes can redraw without waiting for a new
     * frame. For non-KIWI sessions the audio-derived spectrum fills it.
     */
    private val lastServerDbm = FloatArray(1024) { -115f } // last waterfall line from the server
    private val webSdrSmoothScratch = FloatArray(1024) // spectrum smoothing scratch, allocated once

    val wfTick = MutableStateFlow(0L)

    /**
     * Incremented once per scrolled waterfall line and reset by connect. A reader can compare it
     * with the value it last saw to tell that a new bitmap is ready.
     */
    @Volatile var wfFrameSeq = 0L
        private set

    /**
     * Set once lastServerDbm holds a real frame. Refresh and zoom redraw from it only when this is
     * true.
     */
    @Volatile private var hasServerWfFrame = false

    /**
     * Incremented on connect, on a tune of more than 250 kHz and on every zoom change. A reader
     * can compare it to know the spectrum history no longer matches.
     */
    @Volatile var specResetSeq = 0L
        private set

    /**
     * Frequency limits of the full-band line. They are accepted from the bridge only when max is
     * above min during a non-KIWI session.
     */
    private var webSdrBandMinKhz = 7000.0
    private var webSdrBandMaxKhz = 7300.0
    /**
     * Latest full-band line, replaced whole on each callback. An empty array means no full-band
     * data, and refresh and zoom then fall back to the audio-derived line.
     */
    private var webSdrFullBandBins = IntArray(0)

    // ── Spectrum double buffer ──────────────────────────────────────────────────
    private val specBufferRing = Array(2) { FloatArray(1024) { 0.01f } } // double-buffered ring
    /**
     * Double buffer: the renderer fills this buffer with normalised 0.01..0.98 values, publishes
     * its index as ready, then flips to the other one. A reader of activeSpecBuffer sees a whole
     * line as long as it finishes before the next-but-one render.
     */
    private var writeSpecBufferIdx = 1
    @Volatile private var readySpecBufferIdx = 0
    /**
     * Returns whichever buffer was published last, so two reads can return different arrays.
     */
    val activeSpecBuffer: FloatArray
        get() = specBufferRing[readySpecBufferIdx]

    /**
     * Display range in dBm. Levels at or below the minimum map to palette index 0, and levels at
     * or above the maximum map to 255.
     */
    val wfMinDb = MutableStateFlow(-115f)
    val wfMaxDb = MutableStateFlow(-45f)
    /**
     * Zoom runs 0..14 and the visible span is 30000 / 2^zoom kHz, so 8 gives 117.19 kHz. The
     * server handles up to 10, and levels above that are done on the client.
     */
    val wfZoom = MutableStateFlow(8) // 8x zoom by default
    val specHeightRatio = MutableStateFlow(0.45f) // spectrum panel height ratio
    val specDisplayBins = MutableStateFlow(256) // 256 bins by default
    val specAveraging = MutableStateFlow(0.7f)
    val specFillEnabled = MutableStateFlow(true)
    /**
     * At 1 only every second line scrolls. At 2 each line scrolls one row, and at 3 each line
     * scrolls two rows.
     */
    val wfScrollSpeed = MutableStateFlow(2) // scroll speed multiplier
    /**
     * Filled by fetchDxCluster, deduplicated by frequency and call and sorted newest first.
     */
    val dxSpots = MutableStateFlow<List<DxSpot>>(emptyList())
    val isDxLoading = MutableStateFlow(false)
    val showDxOnSpectrum = MutableStateFlow(true)
    val lastDxUpdateLabel = MutableStateFlow("Waiting")
    private var dxRefreshJob: Job? = null
    val wfCenterKhz = MutableStateFlow(currentFreqKhz) // waterfall center frequency

    // ── Audio gain, squelch and filters ─────────────────────────────────────────
    val afVolume = MutableStateFlow(0.8f) // AF gain
    /**
     * While true, no KIWI audio is queued and the audio thread writes nothing. Non-KIWI sources
     * are also squelched remotely through the bridge.
     */
    val isMuted = MutableStateFlow(false)
    /**
     * Clamped to -127..-35 dBm. Any value at or below -126 switches the squelch off completely.
     */
    val sqlThresholdDbm = MutableStateFlow(-127f)
    val isSqlOpen = MutableStateFlow(true) // open by default
    /**
     * Local denoiser strength from 0 to 3. Non-KIWI sources keep their remote denoiser at 0.
     */
    val dnrLevel = MutableStateFlow(0) // 0 = off
    /**
     * Selects an AGC decay of 250 ms instead of 1000 ms when applyAgc is called.
     */
    val agcFast = MutableStateFlow(false)
    /**
     * Subtracts 15 dB from S-meter, waterfall and full-band readings, and raises the AGC threshold
     * from -90 to -75.
     */
    val attOn = MutableStateFlow(false)
    val nbOn = MutableStateFlow(false)

    // ── Tune-request debouncing ─────────────────────────────────────────────────
    private var tuneDebounceJob: Job? = null

    // ── Color Palettes ──────────────────────────────────────────────────────────
    private val colorPalette = IntArray(256)

    // =========================================================================
    // STATUT & REPORTING
    // =========================================================================
    internal fun publishUserStatus(message: String, isError: Boolean = false) {
        // The text and the error flag are written one after the other. An empty message with false
        // clears the banner, which is what disconnect does by default.
        serverStatusDetail.value = message
        isServerAlertError.value = isError
    }

    /**
     * Builds a short presence line from the dial state. Without a call, 7074.4 kHz in usb gives
     * "7074.4k USB". With one it gives "CALL (7074k USB)". The server name is cut to 22 characters
     * and the integer frequency is at least 100.
     */
    internal fun notifyMqttDashboardPresence(state: String = "rx", decodedCall: String = "") {
        val netLabel = activeServer?.name?.take(22) ?: "SDR-STANDBY"
        val freqKhzInt = currentFreqKhz.roundToInt().coerceAtLeast(100)
        val rxInfo = if (decodedCall.isNotBlank()) {
            "$decodedCall (${currentFreqKhz.roundToInt()}k ${currentMode.uppercase(Locale.ROOT)})"
        } else {
            "${String.format(Locale.US, "%.1f", currentFreqKhz)}k ${currentMode.uppercase(Locale.ROOT)}"
        }
        mqttCommunity.sendStateUpdate(
            state = state,
            rxInfo = rxInfo,
            freqKhz = freqKhzInt,
            netLabel = netLabel
        )
    }

    /**
     * Drops both sockets and the keep-alive loop at once, then waits delayMs before calling
     * autoReconnect on the main thread. Replacing autoReconnectJob means a burst of failures
     * leaves one pending reconnect. The job gives up if the session stopped or a different server
     * became active during the wait.
     */
    fun triggerAutoReconnect(reason: String, delayMs: Long = 3000L) {
        val server = activeServer ?: return
        if (!isRunning) return

        // KILL LE SOCKET SATELLITE CASSÉ
        sndSocket?.let { old ->
            sndSocket = null
            // The field is cleared before closing, so this socket's own closing callbacks fail the
            // identity check and cannot queue another reconnect.
            runCatching { old.close(1000, "Reconnect") }
        }
        closeKiwiWaterfallSocket()
        keepAliveJob?.cancel()
        keepAliveJob = null

        autoReconnectJob?.cancel()
        // Runs on the client scope's IO dispatcher. Cancelling the previous job also cancels its
        // pending delay.
        autoReconnectJob = clientScope.launch {
            logSniffer("⚠️ [RECONNECT]", "Reason: $reason (Delay: ${delayMs}ms)")
            connectionState.value = ConnectionState.CONNECTING
            publishUserStatus("🔄 Reconnexion dans ${delayMs / 1000}s : $reason", true)
            delay(delayMs)
            // Both checks are repeated after the delay, because a disconnect or a connect to
            // another server may have happened meanwhile.
            if (!isRunning) return@launch
            val srv = activeServer
            if (srv?.id != server.id) return@launch

            // autoReconnect is called on the main thread, and the launching coroutine waits there
            // until it returns.
            withContext(Dispatchers.Main) {
                autoReconnect(this@KiwiClient, server)
            }
        }
    }

    // =========================================================================
    // SURVEILLANCE RÉSEAU
    // =========================================================================
    private fun setupNetworkMonitor(ctx: Context) {
        // Registers at most once per client. Later attachContext calls keep the first callback.
        if (networkCallback != null) return
        runCatching {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // A shared mutable flag, created as true, that is handed to the callback together with
            // this client and the manager.
            val isInitial = Ref.BooleanRef().apply { element = true }
            networkCallback = NetworkMonitorCallback(isInitial, this, cm)
            cm.registerNetworkCallback(networkRequest, networkCallback!!)
        }.onFailure {
            Log.w("SDR_NET", "NetworkCallback warning: ${it.message}")
        }
    }

    /**
     * Picks a bandpass from the mode and workspace, then optionally denoises, changing pcm in
     * place. Callers pass the same array on to decoders and playback, so both get filtered audio.
     * An empty block returns untouched.
     */
    private fun applySourceFilterAndDspInPlace(pcm: ShortArray) {
        if (pcm.isEmpty()) return

        val isCw = currentMode.equals("cw", ignoreCase = true)
        val isCwMulti = cwSkimmer.isMultiMode.value
        val isFtActive = digitalDecoder.activeMode.value != DecoderMode.OFF
        val fgMode = BackgroundSdrHub.foregroundMode
        val isAnalogImageMode = fgMode == DigiModeId.WEFAX || fgMode == DigiModeId.SSTV
        val isRttyMode = fgMode == DigiModeId.RTTY
        val isDwdSynopMode = fgMode == DigiModeId.DWD_SYNOP
        // Any foreground digi workspace except the analog image modes (WEFAX/SSTV) counts as digital.
        val isDigiWorkspace = fgMode != null && !isAnalogImageMode
        val isDigital = isFtActive || isDigiWorkspace

        // Branches are tried in order, so CW settings win even when an FT decoder is active. RTTY
        // and DWD come before FT.
        val (filterLowHz, filterHighHz) = when {
            isCw && !isCwMulti -> {
                // Mono CW with a 500 Hz width gives 550..1050 Hz around the 800 Hz tone. The low
                // edge never goes below 100 Hz.
                val bw = cwFilterWidthHz.value.coerceIn(150, 1200)
                val half = bw / 2
                (800 - half).coerceAtLeast(100) to 800 + half
            }
            isCw && isCwMulti -> {
                // Multi-signal CW opens a wide window from 150 Hz up to the skimmer limit, clamped
                // to 1000..6000 Hz.
                val maxHz = cwSkimmer.skimmerMaxHz.value.coerceIn(1000, 6000)
                150 to maxHz
            }
            // RTTY : bandpass locked around the shift (mono) or a wide window (multi).
            isRttyMode -> {
                val isMulti   = digiHub.rttyEngine.isMultiMode.value
                if (isMulti) {
                    300 to 3000
                } else {
                    // Mono RTTY with a 1500 Hz centre and 170 Hz shift gives 1500 - 85 - 120 =
                    // 1295 to 1705 Hz.
                    val monoFreq  = digiHub.rttyEngine.monoCenterHz.value
                    val shiftHz   = digiHub.rttyEngine.shiftHz.value
                    val margin = 120
                    (monoFreq - (shiftHz / 2) - margin).coerceAtLeast(100) to (monoFreq + (shiftHz / 2) + margin)
                }
            }
            // DWD is FSK through the Rtty engine of DwdSynopEngine.
            isDwdSynopMode -> {
                val monoFreq = digiHub.dwdSynopEngine.rtty.monoCenterHz.value
                val shiftHz  = digiHub.dwdSynopEngine.rtty.shiftHz.value
                val margin = 160
                (monoFreq - (shiftHz / 2) - margin).coerceAtLeast(100) to (monoFreq + (shiftHz / 2) + margin)
            }
            isFtActive -> {
                val noiseFloorHz = 100
                noiseFloorHz to maxOf(currentBandwidthHz, 3200)
            }
            else -> {
                // The voice default: the low cut is clamped to 0..1200 Hz.
                val lowCut = filterLowCutHz.value.coerceIn(0, 1200)
                // The high edge is kept at least 150 Hz above the low cut. With a 300 Hz low cut,
                // a 2700 Hz bandwidth gives 300..2700, and a 200 Hz bandwidth becomes 300..450.
                val highCut = currentBandwidthHz.coerceIn(lowCut + 150, 10000)
                lowCut to highCut
            }
        }

        // Bandpass always on KiWi, otherwise only when the passband is narrower than 50–2600 Hz.
        if (activeServer?.type == SdrType.KIWI ||
            filterLowHz > 50 || filterHighHz < 2600) {
            aiDenoiser.applyBandpassFilterInPlace(pcm, filterLowHz, filterHighHz)
        }

        val dnr = dnrLevel.value
        // The WEFAX and SSTV image modes never go through the denoiser, whatever the DNR level.
        if (dnr > 0 && !isAnalogImageMode) {
            aiDenoiser.processMasterSourceDsp(pcm, dnr, isCw, isCwMulti, isDigital, 800f)
        }
    }

    // =========================================================================
    // WEBSDR — LISSAGE
    // =========================================================================
    private fun smoothDbmLineInPlace(buf: FloatArray, passes: Int, stride: Int = 1) {
        // Each pass applies a 0.25 / 0.5 / 0.25 kernel with clamped edges and copies the result
        // back, so passes compound. In one pass, a lone bin 20 dB above flat neighbours ends up 10
        // dB above them, and its neighbours 5 dB above. The shared scratch array means it must
        // only run inside the synchronized render methods.
        val n = buf.size
        if (n < 4 || passes <= 0) return
        val s = webSdrSmoothScratch
        // The input is left untouched when it has fewer than 4 bins or when passes is zero or
        // less.
        repeat(passes) {
            for (i in 0 until n) {
                val iL = (i - stride).coerceAtLeast(0)
                val iR = (i + stride).coerceAtMost(n - 1)
                s[i] = buf[iL] * 0.25f + buf[i] * 0.50f + buf[iR] * 0.25f
            }
            System.arraycopy(s, 0, buf, 0, n)
        }
    }

    /**
     * Maps the full-band byte line onto the 1024 view columns around the dial. It is synchronized
     * because the bridge callback, tune, zoom and refresh can all call it while the render loop
     * uses the same buffers.
     */
    @Synchronized
    private fun projectWebSdrFullBandToLocalView(scrollWaterfall: Boolean) {
        if (!isWaterfallStreamEnabled.value || isAppInBackground) return
        val bins = webSdrFullBandBins
        val binsN = bins.size
        val rangeKhz = webSdrBandMaxKhz - webSdrBandMinKhz
        // A line with fewer than 16 bins, or a band narrower than 0.1 kHz, is ignored.
        if (binsN < 16 || rangeKhz <= 0.1) return

        // CW : recentre le spectre sur le milieu de la plage du skimmer (multi)
        // ou sur la fréquence affichée +800 Hz (mono).
        val center = when {
            currentMode == "cw" && cwSkimmer.isMultiMode.value ->
                currentFreqKhz + (cwSkimmer.skimmerMaxHz.value / 2.0) / 1000.0
            // Mono CW moves the view centre up by the 800 Hz tone offset, so 7020.0 kHz centres at
            // 7020.8. Multi CW with a 3000 Hz limit moves it up 1.5 kHz.
            currentMode == "cw" -> currentFreqKhz + 0.800
            else -> currentFreqKhz
        }
        wfCenterKhz.value = center
        customSpanKhz.value = null

        // The span comes from the current zoom, and the projection itself resets any custom span
        // to null.
        val spanKhz = getVisibleSpanKhz(wfZoom.value)

        val viewMinKhz = center - 0.5 * spanKhz
        val offset = if (attOn.value) 15f else 0f

        // Column x sits at viewMin + x/1023 of the span. Each column is placed fractionally within
        // the band and interpolated between the two nearest bins. For a 7000..7300 kHz band with
        // 301 bins, a column at 7150 kHz lands on bin 150.
        for (x in 0 until 1024) {
            val fKhz = viewMinKhz + (x / 1023.0) * spanKhz
            val ratio = ((fKhz - webSdrBandMinKhz) / rangeKhz).toFloat()
            if (ratio < 0f || ratio > 1f) {
                rawDbmLine[x] = -124f - offset
                continue
            }
            // The source position is clamped, so a ratio of exactly 1 reads the last bin rather
            // than one past it.
            val srcPos = (ratio * (binsN - 1)).coerceIn(0f, (binsN - 1).toFloat())
            val i0 = srcPos.toInt()
            val i1 = minOf(i0 + 1, binsN - 1)
            val t = srcPos - i0
            val uSample = bins[i0] + (bins[i1] - bins[i0]) * t
            // Bytes 0..255 map linearly onto -126..-30 dBm, less 15 dB with ATT. Columns outside
            // the band were set to -124 dBm above.
            rawDbmLine[x] = -126f + (uSample / 255f) * 96f - offset
        }
        hasServerWfFrame = true
        hasWebSdrWfData = true
        wfFramesSinceTune++
        renderRawDbmLineToSpectrumAndWaterfall(scrollWaterfall)
    }

    /**
     * Builds a spectrum line from audio when no full-band data is flowing. It takes a windowed
     * 512-point FFT of the first samples and maps each view column to its audio offset from the
     * dial. The result is written into lastServerDbm and rendered like a KIWI frame. Blocks under
     * 256 samples are ignored.
     */
    @Synchronized
    internal fun computeWebSdrLiveSpectrumFromAudio(pcm: ShortArray) {
        // The work is skipped when the waterfall is off or the app is in the background, so hidden
        // sessions spend no CPU on it.
        if (!isWaterfallStreamEnabled.value || isAppInBackground || pcm.size < 256) return

        val n = 512
        val copyN = minOf(pcm.size, n)
        // A Hann window is built over the copied samples only, and the rest up to 512 is
        // zero-padded. A 300-sample block gets its window over 300 points.
        for (i in 0 until n) {
            // Hann window over the copied samples, zero padding beyond
            if (i < copyN) {
                val hann = (0.5 - 0.5 * cos(2.0 * PI * i / (copyN - 1))).toFloat()
                webSdrFftReal[i] = (pcm[i] / 32768f) * hann
            } else {
                webSdrFftReal[i] = 0f
            }
            webSdrFftImag[i] = 0f
        }

        // Bit-reversal permutation: the in-place butterflies below expect their input in
        // bit-reversed index order.
        var j = 0
        for (i in 0 until n - 1) {
            if (i < j) {
                val tr = webSdrFftReal[i]; val ti = webSdrFftImag[i]
                webSdrFftReal[i] = webSdrFftReal[j]; webSdrFftImag[i] = webSdrFftImag[j]
                webSdrFftReal[j] = tr; webSdrFftImag[j] = ti
            }
            var k = n shr 1
            while (k <= j) { j -= k; k = k shr 1 }
            j += k
        }

        // Radix-2 stages with len 2, 4 … 512. In each group the twiddle starts at 1 and is
        // advanced by multiplying it by the stage's base rotation.
        var len = 2
        while (len <= n) {
            val half = len shr 1
            val ang = (-2.0 * PI / len).toFloat()
            val wlenR = cos(ang.toDouble()).toFloat(); val wlenI = sin(ang.toDouble()).toFloat()
            for (i in 0 until n step len) {
                var wR = 1f; var wI = 0f
                for (k in 0 until half) {
                    val pos = i + k; val match = pos + half
                    val uR = webSdrFftReal[pos]; val uI = webSdrFftImag[pos]
                    val vR = webSdrFftReal[match] * wR - webSdrFftImag[match] * wI
                    val vI = webSdrFftReal[match] * wI + webSdrFftImag[match] * wR
                    webSdrFftReal[pos] = uR + vR; webSdrFftImag[pos] = uI + vI
                    webSdrFftReal[match] = uR - vR; webSdrFftImag[match] = uI - vI
                    val nR = wR * wlenR - wI * wlenI; wI = wR * wlenI + wI * wlenR; wR = nR
                }
            }
            len = len shl 1
        }

        val halfBins = n / 2
        // Each bin spans 12000 / 512 = 23.4375 Hz, and only the first 256 bins (0..6 kHz) are
        // used.
        val binHz = 12000.0 / n
        val spanKhz = getVisibleSpanKhz(wfZoom.value.coerceIn(0, 10))
        val isLsb = currentMode.equals("lsb", ignoreCase = true)
        val isSymmetric = currentMode.equals("am", ignoreCase = true) || currentMode.equals("fm", ignoreCase = true)
        
        val localRawDbm = FloatArray(halfBins) { b ->
            val mag = sqrt(webSdrFftReal[b] * webSdrFftReal[b] + webSdrFftImag[b] * webSdrFftImag[b])
            // Magnitude is converted to dB with a fixed offset and clamped to -122..-20. A
            // magnitude of 1 gives 20·log10(8) - 65 ≈ -46.9.
            val logVal = 20f * log10((mag * 8f).coerceAtLeast(1e-5f)) + (-120f) + 55f
            logVal.coerceIn(-122f, -20f)
        }

        for (x in 0 until 1024) {
            // Offset of the column from the dial in kHz. At zoom 10 the span is 29.297 kHz, so
            // column 600 sits 2.534 kHz above the centre, which is about bin 108.1.
            val fOffset = (x - 511.5) / 1023.0 * spanKhz + (wfCenterKhz.value - currentFreqKhz)
            val hzFromDialVector = fOffset * 1000.0
            // LSB mirrors the offset so audio below the dial is drawn below it. AM and FM fold
            // both sides onto the same audio bins.
            val hzFromDial = when {
                isSymmetric -> kotlin.math.abs(hzFromDialVector)
                isLsb -> -hzFromDialVector
                else -> hzFromDialVector
            }

            // Only offsets from 0 up to 6000 - 240 = 5760 Hz are drawn from the FFT. The limit
            // keeps interpolation inside the 256 bins, since the index is capped at 254 so hi
            // stays valid.
            if (hzFromDial in 0.0..(halfBins * binHz - 240.0)) {
                val exactIdx = (hzFromDial / binHz).toFloat().coerceIn(0f, (halfBins - 2).toFloat())
                val lo = exactIdx.toInt()
                val hi = lo + 1
                val frac = exactIdx - lo
                lastServerDbm[x] = localRawDbm[lo] * (1f - frac) + localRawDbm[hi] * frac
            } else {
                // Columns outside the audio passband get a near-floor level with a fixed
                // per-column ripple of 0, 0.25 or 0.5 dB.
                lastServerDbm[x] = -120f + ((x * 7) % 3) * 0.25f
            }
        }
        hasServerWfFrame = true
        hasWebSdrWfData = true
        wfFramesSinceTune++
        updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = true)
    }


    /**
     * Stores the application context and passes it to every engine, then starts network
     * monitoring. The WebSDR bridge is created only on the first call; later calls only move it to
     * the new host Activity. Its callbacks check isRunning and the server type, so they do nothing
     * during KIWI sessions.
     */
    fun attachContext(context: Context) {
        val appCtx = context.applicationContext
        this.contextApp = appCtx

        // Inietta il contesto negli engine client-side
        digitalDecoder.attachContext(appCtx)
        cwSkimmer.attachContext(appCtx)
        voiceSkimmer.attachContext(appCtx)
        digiHub.attachContext(appCtx)
        sstvEngine.appContext = appCtx

        // anche il motore SSTV in background dell'hub riceve il contesto
        digiHub.sstvEngine.appContext = appCtx

        setupNetworkMonitor(appCtx)

        // ==============================================================
        // BRIDGE WEB-SDR: creato una sola volta, poi si aggiorna solo l'Activity ospite
        // ==============================================================
        if (webSdrBridge == null) {
            // The bridge is built with the context as passed, which may be an Activity, while the
            // engines get the application context.
            val bridge = WebSdrBridge(context)
            (context as? Activity)?.let { activity ->
                bridge.hostActivity = activity
            }

            // limiti di banda della linea full-band WebSDR
            bridge.onSpectrumBoundsReceived = { min, max, _ ->
                if (isRunning && activeServer?.type != SdrType.KIWI && max > min) {
                    webSdrBandMinKhz = min
                    webSdrBandMaxKhz = max
                }
            }
            // Each full-band line replaces the stored bins, is stamped for the 800 ms fallback
            // test and is projected with a scroll.
            bridge.onWaterfallLineReceived = { fullBandBins ->
                if (isRunning && !isAppInBackground && activeServer?.type != SdrType.KIWI) {
                    if (fullBandBins.isNotEmpty()) {
                        webSdrFullBandBins = fullBandBins
                        lastWebSdrFullBandMs = System.currentTimeMillis()
                        projectWebSdrFullBandToLocalView(scrollWaterfall = true)
                    }
                }
            }

            // Runs once per PCM block from a non-KIWI source. It does an optional spectrum
            // preview, then filtering, then the decoder taps, then playback queueing. The filter
            // changes the block in place, so every tap after it sees filtered audio.
            bridge.onAudioPcmReceived = setOnAudioPcmReceived@{ shortArrayPcm ->
                if (!isRunning || activeServer?.type == SdrType.KIWI) return@setOnAudioPcmReceived

                // --- Anteprima spettrale calcolata dall'audio quando la linea full-band WebSDR
                // manca da oltre 800ms (al massimo una ogni 120ms)
                val nowMs = System.currentTimeMillis()
                // The preview starts only when full-band lines have stopped for over 800 ms, and
                // runs at most every 120 ms.
                if (nowMs - lastWebSdrFullBandMs > 800L && nowMs - lastWebSdrFftMs > 120L && !isAppInBackground) {
                    // throttle FFT
                    lastWebSdrFftMs = nowMs
                    // The FFT gets a copy taken before filtering, because it runs on another
                    // dispatcher while this block is changed in place below.
                    val fftPcm = shortArrayPcm.copyOf()
                    clientScope.launch(Dispatchers.Default) {
                        WebSdrAudioSpectrumAction(this@KiwiClient, fftPcm)()
                    }
                }

                // --- 1. FILTRO SORGENTE + DSP AUDIO (in place) ---
                applySourceFilterAndDspInPlace(shortArrayPcm)

                // ==========================================================
                // 🔥 TEE 1: INGRESSO VOICE SKIMMER (SSB / AM FONIA)
                // ==========================================================
                if (voiceSkimmer.isEnabled.value && currentMode != "cw") {
                    // Non-CW modes feed the voice skimmer with the dial, mode and current S-meter.
                    voiceSkimmer.feedAudioPcm(
                        pcm = shortArrayPcm,
                        dialKhz = currentFreqKhz,
                        mode = currentMode,
                        sMeterDbm = sMeterDbm.value
                    )
                }

                // ==========================================================
                // 🔥 TEE 2: INGRESSO CW CLIENT-SIDE SKIMMER
                // ==========================================================
                if (currentMode == "cw") {
                    // In this path the CW skimmer runs on the callback thread. KIWI audio instead
                    // reaches it through the DSP worker.
                    cwSkimmer.processAudioBlock(shortArrayPcm, currentFreqKhz, voiceSkimmer.groqApiKey)
                }

                // ==========================================================
                // 🔥 TEE 3: INGRESSO DECODER DIGITALI
                // ==========================================================

                // solo se un decoder digitale e' attivo
                if (digitalDecoder.activeMode.value != DecoderMode.OFF) {
                    digitalDecoder.processAudioPcm(shortArrayPcm, currentFreqKhz)
                }

                // Tee feed al demodulatore in background (solo con una modalita' attiva dell'hub)
                if (BackgroundSdrHub.foregroundMode != null) {
                    // Also fed directly here, whereas KIWI audio is handed over through
                    // dspAudioQueue.
                    digiHub.feedPcm(shortArrayPcm)
                }

                // ---- 4. INSTRADAMENTO ALLA CODA DI RIPRODUZIONE AUDIO ----
                if (!isMuted.value) {
                    // coda troppo piena: si scartano i blocchi piu' vecchi per contenere la latenza
                    if (audioPcmQueue.size >= 12) {
                        // With 12 or more blocks queued, the oldest are dropped down to 5 before
                        // adding. With 14 queued, 9 are dropped and the queue ends at 6.
                        while (audioPcmQueue.size > 5) {
                            audioPcmQueue.poll()
                        }
                    }
                    // A copy is queued, so later changes to the callback's array cannot reach
                    // playback. The stream counts as active whether or not the block was queued.
                    audioPcmQueue.offer(shortArrayPcm.copyOf())
                    isAudioStreamActive = true
                } else {
                    isAudioStreamActive = true
                }
            }
            webSdrBridge = bridge
        } else {
            (context as? Activity)?.let { activity ->
                webSdrBridge?.hostActivity = activity
            }
        }
    }

    /**
     * Un-muting turns on an 800 ms underrun grace and a reprime, so the audio thread buffers again
     * instead of counting the empty queue as an underrun.
     */
    fun setMuteState(muted: Boolean) {
        val wasMuted = isMuted.value
        isMuted.value = muted

        // All'UN-MUTE: per 800ms si ignorano gli underrun e si forza il re-priming dell'audio.
        if (!muted && wasMuted) {
            ignoreUnderrunUntilMs = System.currentTimeMillis() + 800L
            forceAudioReprime = true
        }

        // Non-KIWI sources are muted through the bridge's squelch. The KIWI branch only adjusts
        // the bridge, since KIWI audio stops locally through isMuted.
        if (activeServer?.type != SdrType.KIWI) {
            // Sulle fonti non Kiwi il mute passa dallo squelch del bridge
            webSdrBridge?.toggleSquelchAsMute(muted)
        } else {
            webSdrBridge?.setMute(muted)
            webSdrBridge?.setVolume(if (muted) 0f else afVolume.value)
        }
    }


    /**
     * Clamps the threshold and applies it at once. At -126 or below the gate opens and any remote
     * gating is cleared. Otherwise the current S-meter reading is compared straight away, so the
     * gate state follows without waiting for a packet.
     */
    fun setSqlThreshold(dbm: Float) {
        val clampedDbm = dbm.coerceIn(-127.0f, -35.0f)
        sqlThresholdDbm.value = clampedDbm

        // Entering the off range also clears the bridge squelch for non-KIWI sources, not just the
        // gate.
        if (clampedDbm <= -126.0f) {
            // Squelch completamente aperto
            isSqlCurrentlyGated = false
            isSqlOpen.value = true
            if (activeServer?.type != SdrType.KIWI) {
                webSdrBridge?.setSqlGated(false)
                webSdrBridge?.setSquelch(false)
            }
        } else {
            // Verifichiamo la soglia con isteresi (3dB totali) sul livello attuale
            evaluateSquelchGate(sMeterDbm.value)
        }
    }

    // 🔥 CIRCUITO COMPARATORE: Isteresi 3dB + Hang Time 450ms
    internal fun evaluateSquelchGate(curDbm: Float) {
        // Two thresholds 1.5 dB either side of the setting, plus a 450 ms hang. With -100 dBm, a
        // gated squelch reopens at -98.5 or above. An open one closes only after readings below
        // -101.5 outlast 450 ms from the last reading at or above it. KIWI calls it every 80 ms
        // from handleSoundPacket.
        val thresh = sqlThresholdDbm.value

        if (thresh <= -126.0f) {
            // squelch disattivato: l'audio remoto deve sentirsi ininterrottamente.
            if (isSqlCurrentlyGated) {
                isSqlCurrentlyGated = false
                isSqlOpen.value = true
                if (activeServer?.type != SdrType.KIWI) {
                    webSdrBridge?.setSqlGated(false)
                }
            }
            return
        }

        // Comparing wall-clock time with sqlHangUntilMs means the hang is measured between calls,
        // not counted in packets.
        val now     = System.currentTimeMillis()
        val openTh  = thresh + 1.5f   // Soglia di apertura
        val closeTh = thresh - 1.5f   // Soglia di rilascio

        if (!isSqlCurrentlyGated) {
            // ----------------------------------------------------------------
            // STATO APERTO: l'hang time si rinnova finche' il segnale resta sopra la soglia di rilascio
            // ----------------------------------------------------------------
            if (curDbm >= closeTh) {
                // Il segnale è sopra la soglia: rinnoviamo l'hang timeout
                sqlHangUntilMs = now + 450L
                isSqlOpen.value = true
            } else {
                // Il segnale è caduto: controlliamo se l'Hang Time di 450ms è scaduto
                if (now > sqlHangUntilMs) {
                    // Closing the gate stops KIWI audio being queued and silences the audio
                    // thread. Non-KIWI sources are gated remotely as well.
                    isSqlCurrentlyGated = true
                    isSqlOpen.value = false
                    if (activeServer?.type != SdrType.KIWI) {
                        webSdrBridge?.setSqlGated(true)
                    }
                }
            }
        } else {
            // ----------------------------------------------------------------
            // STATO GATED: si riapre solo sopra la soglia di apertura
            // ----------------------------------------------------------------
            if (curDbm >= openTh) {
                // La portante è salita decisamente: riapriamo il gate remoto!
                sqlHangUntilMs = now + 450L
                // Reopening restarts the hang, so a signal that just crossed the open threshold is
                // not cut off by the next weak reading.
                isSqlCurrentlyGated = false
                isSqlOpen.value = true
                if (activeServer?.type != SdrType.KIWI) {
                    webSdrBridge?.setSqlGated(false)
                }
            }
        }
    }

    /**
     * Stores a clamped level for the local denoiser only.
     */
    fun setDnrLevel(level: Int) {
        val clamped = level.coerceIn(0, 3)
        dnrLevel.value = clamped
        if (activeServer?.type != SdrType.KIWI) {
            // sulle fonti non Kiwi la DNR remota resta a 0
            webSdrBridge?.applyRemoteDnr(0)
        }
    }

    // ============================================================
    // GESTIONE CARICA CPU & TRAFFICO WATERFALL (WF)
    // ============================================================

    fun setWaterfallStreamEnabled(enabled: Boolean) {
        // Unchanged values return early. For KIWI the change is applied to the socket in a
        // coroutine. Non-KIWI sessions only stop local drawing, because projection and the audio
        // FFT check this flag.
        if (isWaterfallStreamEnabled.value == enabled) return
        isWaterfallStreamEnabled.value = enabled
        if (!isRunning) return
        // The change time is recorded before the server is told.
        if (activeServer?.type == SdrType.KIWI) {
            lastWfControlChangeMs = System.currentTimeMillis()
            clientScope.launch { applyWaterfallStreamEnabled(this@KiwiClient, enabled) }
        }
    }

    /**
     * Switching auto-FPS off forces wf_speed 4 on a streaming foreground KIWI session. Switching
     * it on only records the flag.
     */
    fun setAutoFpsEnabled(enabled: Boolean) {
        isAutoFpsEnabled.value = enabled
        // auto-FPS disattivato: reset immediato dello speed WF a 4
        if (!enabled && isRunning) {
            // The speed is sent only when KIWI is streaming in the foreground, since background or
            // disabled streams run at speed 0.
            if (activeServer?.type == SdrType.KIWI && isWaterfallStreamEnabled.value && !isAppInBackground) {
                adaptiveWfSpeed = 4
                currentKiwiWfSpeed.value = 4
                lastWfControlChangeMs = System.currentTimeMillis()
                clientScope.launch {
                    try { wfSocket?.send("SET wf_speed=4") } catch (_: Throwable) {}
                }
            }
        }
    }

    // ============================================================
    // BACKGROUND LIFECYCLE
    // ============================================================

    /**
     * L'applicazione passa in background.
     * Con un Kiwi attivo invia wf_speed=0 per fermare il waterfall remoto.
     */
    fun onAppBackgrounded() {
        // Background state is set and the bridge told before the isRunning check, so it is correct
        // even with no session.
        isAppInBackground = true
        webSdrBridge?.onAppBackgrounded()
        webSdrBridge?.keepAwakeInBackground()
        if (!isRunning) return
        // KIWI is asked for wf_speed 0, so no waterfall data is sent while hidden. Frames that
        // still arrive are dropped by the listener.
        if (activeServer?.type == SdrType.KIWI) {
            clientScope.launch {
                try {
                    wfSocket?.send("SET wf_speed=0")
                } catch (_: Throwable) {}
            }
        }
    }

    /** Ritorno in primo piano. */
    fun onAppForegrounded() {
        // Cleared before the isRunning check, the same way onAppBackgrounded sets it.
        isAppInBackground = false
        webSdrBridge?.onAppForegrounded()
        if (!isRunning) return

        // The adaptive speed and the current zoom are resent, since the server may have moved on
        // while it was at speed 0.
        if (activeServer?.type == SdrType.KIWI && isWaterfallStreamEnabled.value) {
            lastWfControlChangeMs = System.currentTimeMillis()
            clientScope.launch {
                try {
                    // all'uscita dal background ripristiniamo lo speed adattivo
                    wfSocket?.send("SET wf_speed=$adaptiveWfSpeed")
                    // assicura insieme lo zoom aggiornato
                    sendWaterfallZoomCommand(wfZoom.value)
                } catch (_: Throwable) {}
            }
        }
    }

    // ---- Spectrum Auto-Scaling ----
    /**
     * Calcola automaticamente l'escursione ottimale della linea spettrale in dBm
     * basandosi sulla distribuzione dei bin dell'ultima linea grezza.
     */
    fun autoScaleSpectrum() {
        // copia ordinata dell'ultima linea dBm grezza
        val values = rawDbmLine.copyOf().apply { sort() }

        // Uses the 20th and 98th percentiles of the sorted 1024 bins, at indexes 204 and 1003. A
        // -110 floor and a -70 peak give a minimum of -116 and a maximum of max(-86, -60) = -60
        // dBm.
        val noiseFloor = values[(values.size * 0.20f).toInt()].coerceIn(-135.0f, -65.0f)
        val peakFloor  = values[(values.size * 0.98f).toInt()].coerceIn(noiseFloor + 15.0f, -10.0f)

        // The minimum is 6 dB below the floor, and the maximum is at least 30 dB above the minimum
        // and 10 dB above the peak.
        val targetMin = (noiseFloor - 6.0f).coerceIn(-140.0f, -75.0f)
        val targetMax = max(targetMin + 30.0f, peakFloor + 10.0f).coerceIn(-95.0f, -15.0f)

        // The minimum is kept at least 20 dB below the maximum.
        wfMinDb.value = targetMin.coerceAtMost(targetMax - 20.0f)
        wfMaxDb.value = targetMax
    }

    /** Ridisegna spettro e waterfall dall'ultimo frame disponibile, senza scorrere il waterfall. */
    fun refreshSpectrumDisplay() {
        // The redraw never scrolls, so settings changes update the picture without adding
        // waterfall rows.
        if (!isRunning) return
        if (activeServer?.type != SdrType.KIWI) {
            // Non-KIWI sessions prefer the full-band line and fall back to the last audio-derived
            // line.
            if (webSdrFullBandBins.isNotEmpty()) {
                projectWebSdrFullBandToLocalView(scrollWaterfall = false)
            } else if (hasServerWfFrame) {
                updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = false)
            }
        } else {
            if (hasServerWfFrame) updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = false)
        }
    }


    /**
     * Returns a frequency near the tap adjusted to the strongest signal in the drawn spectrum. The
     * search differs by mode: a tone peak for CW, a carrier peak for AM/FM/FT, and a sideband edge
     * search for everything else.
     */
    fun snapToSignal(tappedKhz: Double, mode: String): Double {
        val centerKhz = wfCenterKhz.value
        val spanKhz = getVisibleSpanKhz(wfZoom.value)

        val minKhz = centerKhz - (spanKhz / 2.0)
        val maxKhz = centerKhz + (spanKhz / 2.0)
        val m = mode.uppercase()

        // A tap outside the view is only rounded, to 10 Hz in CW and to 0.5 kHz in the other
        // modes.
        if (tappedKhz !in minKhz..maxKhz) {
            return if (m == "CW") (Math.round(tappedKhz * 100.0) / 100.0) else roundToHalfKhz(tappedKhz)
        }

        val binWidthKhz = spanKhz / 1024.0
        // The tap is turned into a bin of the 1024-column view. At zoom 8 each bin is 117.19 /
        // 1024 ≈ 0.114 kHz.
        val centerBin = ((tappedKhz - minKhz) / binWidthKhz).toInt().coerceIn(0, 1023)

        // --- 1. CW MODE (Finds exact morse tip) ---
        if (m == "CW") {
            val radiusKhz = 0.3
            // The search covers ±0.3 kHz, clamped to 2..45 bins, and stays within bins 1..1022 so
            // both neighbours of the peak exist.
            val radiusBins = (radiusKhz / binWidthKhz).toInt().coerceIn(2, 45)
            val startIndex = (centerBin - radiusBins).coerceAtLeast(1)
            val endIndex = (centerBin + radiusBins).coerceAtMost(1022)

            var peakIndex = centerBin
            var localPeakPower = -140f
            var localNoiseSum = 0f
            var samples = 0

            for (i in startIndex..endIndex) {
                val pwr = rawDbmLine[i]
                if (pwr > localPeakPower) { localPeakPower = pwr; peakIndex = i }
                localNoiseSum += pwr; samples++
            }

            val localAverage = if (samples > 0) localNoiseSum / samples else -140f

            // A peak needs to stand 3 dB above the window mean. Otherwise the tap is returned
            // rounded to 10 Hz.
            if (localPeakPower > (localAverage + 3.0f)) {
                // Parabolic interpolation over the neighbouring bins in linear power
                val alpha = rawDbmLine[peakIndex - 1]; val gamma = rawDbmLine[peakIndex + 1]
                // Neighbour levels are converted to linear power relative to the peak, so the peak
                // is 1 and a neighbour 3 dB down is about 0.5.
                val lAlpha = 10.0.pow((alpha - localPeakPower) / 10.0); val lBeta = 1.0; val lGamma = 10.0.pow((gamma - localPeakPower) / 10.0)

                val denominator = (lAlpha + lBeta + lGamma).coerceAtLeast(1e-6)
                // The shift is less than one bin. Equal neighbours give 0, and one neighbour equal
                // to the peak with the other far down gives about half a bin toward it.
                val delta = (lGamma - lAlpha) / denominator

                val exactPeakKhz = minKhz + ((peakIndex + delta) * binWidthKhz)
                return (Math.round(exactPeakKhz * 100.0) / 100.0)
            }
            return (Math.round(tappedKhz * 100.0) / 100.0)
        }

        // --- 2. AM, FM, FT8 & FT4 MODES (Finds the strongest peak nearby) ---
        if (m == "AM" || m == "FM" || m == "FT8" || m == "FT4") {
            val radiusKhz = 1.5
            // The search covers ±1.5 kHz, capped at 60 bins and clamped to the view.
            val radiusBins = (radiusKhz / binWidthKhz).toInt().coerceIn(2, 60)
            val startIndex = (centerBin - radiusBins).coerceAtLeast(0)
            val endIndex = (centerBin + radiusBins).coerceAtMost(1023)

            var peakIndex = centerBin
            var localPeakPower = -140f
            var localNoiseSum = 0f
            var samples = 0

            for (i in startIndex..endIndex) {
                val pwr = rawDbmLine[i]
                if (pwr > localPeakPower) { localPeakPower = pwr; peakIndex = i }
                localNoiseSum += pwr; samples++
            }

            val localAverage = if (samples > 0) localNoiseSum / samples else -140f

            // Higher threshold than CW: the peak must stand 5 dB above the local average
            if (localPeakPower > (localAverage + 5.0f)) {
                // With a 5 dB peak the carrier is locked to the half-kHz grid. A peak at 7074.3
                // kHz returns 7074.5.
                val exactPeakKhz = minKhz + (peakIndex * binWidthKhz)
                val nearestHalf = roundToHalfKhz(exactPeakKhz)

                // Within 250 Hz of a half-kHz step: lock to that step
                if (abs(exactPeakKhz - nearestHalf) < 0.25) {
                    return nearestHalf
                }

                // Otherwise round the peak to 100 Hz
                return Math.round(exactPeakKhz * 10.0) / 10.0
            }

            // No clear signal: snap to the nearest 0.5 kHz step
            return roundToHalfKhz(tappedKhz)
        }

        // --- 3. USB & OTHER MODES (non-USB modes are searched on the lower side) ---
        val radiusKhz = 2.0
        // The SSB candidates cover ±2 kHz around the tap, at least one bin on each side.
        val radiusBins = (radiusKhz / binWidthKhz).toInt().coerceAtLeast(1)

        val mainBwKhz = 2.7 // Standard SSB Voice filter
        val mainBwBins = (mainBwKhz / binWidthKhz).toInt().coerceAtLeast(1)

        // Sample a third of the filter width for the out-of-band noise floor
        val sideBwBins = (mainBwBins / 3).coerceAtLeast(1)

        var bestCarrierIndex = centerBin
        var maxAnomalyScore = -Float.MAX_VALUE

        val startIndex = (centerBin - radiusBins).coerceAtLeast(0)
        val endIndex = (centerBin + radiusBins).coerceAtMost(1023)

        // Each candidate averages the 2.7 kHz above it (USB) or below it (other modes), and a
        // third-width noise sample on the opposite side. A -90 dBm band against a -110 dBm noise
        // sample scores -90 + 165 = 75, so quieter noise beyond the edge scores higher.
        for (candidateIndex in startIndex..endIndex) {
            var signalEnergySum = 0f
            var noiseEnergySum = 0f

            // 1. SUM THE SIGNAL ON THE CARRIER
            if (m == "USB") {
                val endSig = (candidateIndex + mainBwBins).coerceAtMost(1023)
                for (i in candidateIndex..endSig) signalEnergySum += rawDbmLine[i] // Incoming USB energy
                val startNoise = (candidateIndex - sideBwBins).coerceAtLeast(0)
                for (i in startNoise until candidateIndex) noiseEnergySum += rawDbmLine[i] // Noise sample
            } else {
                val startSig = (candidateIndex - mainBwBins).coerceAtLeast(0)
                for (i in startSig..candidateIndex) signalEnergySum += rawDbmLine[i] // Incoming LSB energy
                val endNoise = (candidateIndex + sideBwBins).coerceAtMost(1023)
                for (i in candidateIndex + 1..endNoise) noiseEnergySum += rawDbmLine[i] // Noise sample
            }

            // Both averages divide by the full window widths, even where the view edge shortened
            // the sums.
            val averageSignalStrength = signalEnergySum / mainBwBins
            val averageNoiseFloor = noiseEnergySum / sideBwBins

            // Score = in-band average minus 1.5 times the out-of-band average
            val score = averageSignalStrength - (averageNoiseFloor * 1.5f)

            if (score > maxAnomalyScore) {
                maxAnomalyScore = score
                bestCarrierIndex = candidateIndex
            }
        }

        // Average across the search window as the local noise reference
        var localNoiseSum = 0f
        for (i in startIndex..endIndex) localNoiseSum += rawDbmLine[i]
        val localNoiseAvg = localNoiseSum / (endIndex - startIndex + 1).coerceAtLeast(1)

        // Get the average strength of the final carrier
        var finalPeakSum = 0f
        if (m == "USB") {
            val endSig = (bestCarrierIndex + mainBwBins).coerceAtMost(1023)
            for (i in bestCarrierIndex..endSig) finalPeakSum += rawDbmLine[i]
        } else {
            val startSig = (bestCarrierIndex - mainBwBins).coerceAtLeast(0)
            for (i in startSig..bestCarrierIndex) finalPeakSum += rawDbmLine[i]
        }
        // The chosen carrier's in-band mean must beat the mean of the whole search window by 3 dB
        // before it is used.
        val finalPeakAvg = finalPeakSum / mainBwBins

        // FINAL LOCK VERDICT
        if (finalPeakAvg > (localNoiseAvg + 3.0f)) {
            // The edge found is converted back to kHz and snapped to the half-kHz grid.
            val exactCarrierKhz = minKhz + (bestCarrierIndex * binWidthKhz)
            val nearestHalf = roundToHalfKhz(exactCarrierKhz)

            // Lock to the half-kHz step when within 400 Hz, else round to 100 Hz
            if (abs(exactCarrierKhz - nearestHalf) < 0.4) return nearestHalf
            return Math.round(exactCarrierKhz * 10.0) / 10.0
        }

        return roundToHalfKhz(tappedKhz)
    }

    /**
     * Rounds half up to 0.5 kHz, so 7074.3 gives 14148.6 → 14149 → 7074.5.
     */
    private fun roundToHalfKhz(khz: Double): Double = Math.round(khz * 2.0) / 2.0

    /**
     * Fills the 256-entry palette in five linear segments: dark blue, then blue to cyan, then cyan
     * to yellow, then yellow to red-orange, then red toward magenta. Index 0 is near black and 255
     * is the strongest level.
     */
    private fun buildPalette() {
        for (i in 0..255) {
            val r: Int; val g: Int; val b: Int
            when {
                i < 40 -> { r = 0; g = (i * 0.4f).toInt(); b = (i * 2.2f).toInt() }
                i < 95 -> { val p = (i - 40) / 55f; r = 0; g = (190 * p).toInt() + 16; b = (140 * p).toInt() + 88 }
                i < 155 -> { val p = (i - 95) / 60f; r = (255 * p).toInt(); g = (49 * p).toInt() + 206; b = (228 * (1f - p)).toInt() }
                i < 210 -> { val p = (i - 155) / 55f; r = 255; g = (255 * (1f - 0.72f * p)).toInt(); b = 0 }
                else -> { val p = (i - 210) / 45f; r = 255; g = (70 * (1f - p)).toInt(); b = (160 * p).toInt() }
            }
            // Every channel is clamped and alpha is forced opaque, so rounding at a segment edge
            // cannot spill into another channel.
            colorPalette[i] = (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
        }
    }

    /**
     * Pings all servers with the shared fastPingClient and reports the reachable ones.
     */
    fun pingAndFilterServers(serverList: List<SdrServer>, onUpdated: (List<SdrServer>) -> Unit) {
        // Only one sweep runs at a time, and an empty list starts nothing.
        if (isPingingServers.value || serverList.isEmpty()) return
        isPingingServers.value = true

        clientScope.launch {
            try {
                // Each probe runs in its own IO task and the sweep waits for all of them. Probes
                // mutate the server objects, so the filter sees their new flags.
                serverList.map { srv -> async(Dispatchers.IO) { testSingleServerSync(srv) } }.awaitAll()
                onUpdated(serverList.filter { it.isReachable })
            } finally {
                // The busy flag is cleared even if the sweep is cancelled. The callback runs on
                // the IO dispatcher, not the main thread.
                isPingingServers.value = false
            }
        }
    }

    /**
     * Blocking probe that records ping, slot text and reachability on srv and returns
     * reachability. It must not run on the main thread.
     */
    fun testSingleServerSync(srv: SdrServer): Boolean {
        // The server in use by the running session is reported as reachable without a probe
        val isCurrentlyConnected = isRunning && activeServer?.host.equals(srv.host, ignoreCase = true)

        // The server of the running session is reported as reachable with a fixed 25 ms and
        // ACTIVE, without a probe.
        if (isCurrentlyConnected) {
            srv.pingMs = 25
            srv.userSlots = "ACTIVE"
            srv.isReachable = true
            return true
        }

        val t0 = System.currentTimeMillis()
        return try {
            // Kiwi servers expose /status; other servers are probed at the root
            val testUrl = if (srv.type == SdrType.KIWI) {
                "http://${srv.host}:${srv.port}/status"
            } else {
                "http://${srv.host}:${srv.port}/"
            }

            val req = Request.Builder()
                .url(testUrl)
                .header("User-Agent", "Mozilla/5.0")
                .build()

            // The round trip is measured from before the request to the response headers, and the
            // body is read afterwards.
            fastPingClient.newCall(req).execute().use { r ->
                val realRoundTripMs = (System.currentTimeMillis() - t0).toInt()

                if (r.isSuccessful) {
                    val bodyText = r.body?.string() ?: ""

                    // A body with users=2 and users_max=4 and offline=0 gives slots "2/4" and
                    // reachable. A full 4/4 server answers but counts as unreachable. Missing
                    // fields default to 0 users, 4 maximum and online.
                    if (srv.type == SdrType.KIWI && bodyText.contains("users=")) {
                        val currentUsers = Regex("users=(\\d+)")
                            .find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                        val maxUsers = Regex("users_max=(\\d+)")
                            .find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 4
                        val offline = Regex("offline=(\\d+)")
                            .find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0

                        srv.pingMs = realRoundTripMs
                        srv.userSlots = "$currentUsers/$maxUsers"
                        // A server is reachable only when it is online and has a free slot.
                        srv.isReachable = (offline == 0) && (currentUsers < maxUsers)
                    } else {
                        // Without user counts any successful response counts as online
                        srv.pingMs = realRoundTripMs
                        srv.userSlots = "ONLINE"
                        srv.isReachable = true
                    }

                    srv.isReachable
                } else {
                    // Non-2xx answers and exceptions both mark the server unreachable with a ping
                    // of -1.
                    srv.isReachable = false
                    srv.pingMs = -1
                    false
                }
            }
        } catch (e: Throwable) {
            // Every exception ends here, so a probe never throws into the sweep.
            srv.isReachable = false
            srv.pingMs = -1
            false
        }
    }

    /**
     * Reports the preferred server through the callback before connecting to it, so the caller's
     * selection matches the session being opened.
     */
    fun connectWithSmartFailover(
        preferredServer: SdrServer,
        allServers: List<SdrServer>,
        freqKhz: Double,
        mode: String,
        bwHz: Int,
        onServerSelected: (SdrServer) -> Unit
    ) {
        onServerSelected.invoke(preferredServer)
        connect(preferredServer, freqKhz, mode, bwHz)
    }

    // Refreshes the DX cluster every 30 seconds until cancelled
    private fun startAutoDxFeed() {
        // Started from init, so it runs for the client's lifetime whether or not a receiver is
        // connected. fetchDxCluster works in its own coroutine, so the 30 s delay counts from each
        // launch, not from each finish.
        dxRefreshJob?.cancel()
        dxRefreshJob = clientScope.launch {
            while (isActive) {
                fetchDxCluster()
                delay(30_000)
            }
        }
    }

    /**
     * Picks the band from the current frequency, then the usual frequency and sideband for the
     * target workspace on that band. 14100 kHz is the 20 m band, so FT8 gives 14074.0 USB.
     * Frequencies outside every range count as 40 m.
     */
    fun getBandFrequencyForMode(currentKhz: Double, targetWorkspace: String): Pair<Double, String> {
        // Ranges are checked in order, so 27900 kHz, which lies in both the 11 and 10 m ranges,
        // counts as 11 m.
        val targetBand = when (currentKhz) {
            in 1700.0..2100.0 -> 160; in 3400.0..4100.0 -> 80; in 5200.0..5500.0 -> 60; in 6900.0..7400.0 -> 40
            in 10000.0..10200.0 -> 30; in 13900.0..14500.0 -> 20; in 18000.0..18250.0 -> 17; in 20900.0..21550.0 -> 15
            in 24800.0..25050.0 -> 12; in 26000.0..27900.0 -> 11; in 27900.0..29800.0 -> 10; else -> 40
        }
        // The workspace name is upper-cased first. DCF77, ACARS, APRS, WEFAX and NAVTEX return
        // fixed frequencies whatever the band.
        return when (targetWorkspace.uppercase()) {
            "FT8" -> when (targetBand) { 160->1840.0; 80->3573.0; 60->5357.0; 40->7074.0; 30->10136.0; 20->14074.0; 17->18100.0; 15->21074.0; 12->24915.0; 11->27245.0; 10->28074.0; else->7074.0 } to "USB"
            "FT4" -> when (targetBand) { 80->3575.0; 40->7047.5; 30->10140.0; 20->14080.0; 17->18104.0; 15->21140.0; 12->24919.0; 10->28180.0; else->7047.5 } to "USB"
            "PSK31" -> when (targetBand) { 160->1838.0; 80->3580.0; 40->7070.0; 30->10140.0; 20->14070.0; 17->18100.0; 15->21070.0; 12->24920.0; 10->28120.0; else->14070.0 } to "USB"
            "SSTV" -> when (targetBand) { 160->1890.0 to "LSB"; 80->3730.0 to "LSB"; 60->5360.0 to "USB"; 40->7171.0 to "LSB"; 30->10132.0 to "USB"; 20->14230.0 to "USB"; 17->18117.0 to "USB"; 15->21340.0 to "USB"; 12->24927.0 to "USB"; 11->27700.0 to "USB"; 10->28680.0 to "USB"; else->14230.0 to "USB" }
            "RTTY" -> when (targetBand) { 160->1838.0; 80->3590.0; 60->5362.0; 40->7040.0; 30->10142.0; 20->14080.0; 17->18102.0; 15->21080.0; 12->24922.0; 11->27245.0; 10->28080.0; else->14080.0 } to "USB"
            "CW" -> when (targetBand) { 160->1820.0; 80->3520.0; 60->5352.0; 40->7020.0; 30->10112.0; 20->14020.0; 17->18072.0; 15->21020.0; 12->24892.0; 10->28020.0; else->7020.0 } to "CW"
            "DCF77" -> 77.5 to "AM"
            "ACARS" -> 131525.0 to "AM"
            "APRS" -> 144800.0 to "FM"
            "WEFAX" -> 7880.0 to "USB"
            "NAVTEX" -> 518.0 to "USB"
            else -> when (targetBand) { 160->1850.0 to "LSB"; 80->3650.0 to "LSB"; 60->5360.0 to "USB"; 40->7110.0 to "LSB"; 30->10120.0 to "CW"; 20->14200.0 to "USB"; 17->18130.0 to "USB"; 15->21250.0 to "USB"; 12->24940.0 to "USB"; 11->27555.0 to "USB"; 10->28500.0 to "USB"; else->7110.0 to "LSB" }
        }
    }

    /**
     * Zoom 0 shows 30000 kHz, 10 shows about 29.3 kHz and 14 about 1.83 kHz. Values outside 0..14
     * are clamped.
     */
    fun getVisibleSpanKhz(zoom: Int = wfZoom.value): Double {
        val clampedZoom = zoom.coerceIn(0, 14)
        return 30000.0 / 2.0.pow(clampedZoom)
    }

    /**
     * Passband edges in Hz relative to the dial. With a 100 Hz low cut and 2700 Hz bandwidth, USB
     * is 100..2700 and LSB is -2700..-100. Multi CW starts at 800 - 650 = 150 Hz. Unlisted modes
     * are symmetric.
     */
    fun getPassbandOffsetsHz(mode: String, bwHz: Int): Pair<Int, Int> {
        val lowCut = filterLowCutHz.value.coerceIn(0, 1500)
        return when (mode.lowercase(Locale.ROOT)) {
            "usb" -> lowCut to bwHz
            "lsb" -> -bwHz to -lowCut
            "cw" -> {
                // Multi CW's upper edge is clamped to 2000..6000 here, while the filter code
                // allows down to 1000.
                if (cwSkimmer.isMultiMode.value) Pair(CW_IF_OFFSET_HZ - 650, cwSkimmer.skimmerMaxHz.value.coerceIn(2000, 6000))
                else { val w = cwFilterWidthHz.value.coerceIn(300, 1200); CW_IF_OFFSET_HZ - (w / 2) to CW_IF_OFFSET_HZ + (w / 2) }
            }
            else -> -bwHz / 2 to bwHz / 2
        }
    }

    /**
     * The CW setters clamp and resend the tune only while in CW, so the server passband follows
     * the slider.
     */
    fun setCwFilterWidth(widthHz: Int) {
        cwFilterWidthHz.value = widthHz.coerceIn(300, 1200)
        if (isRunning && currentMode == "cw") sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
    }

    /**
     * A low-cut change resends the tune in every mode, since USB and LSB passbands use it too.
     */
    fun setLowCut(newLowCutHz: Int) {
        val clampedLowCut = newLowCutHz.coerceIn(0, 1200)
        filterLowCutHz.value = clampedLowCut
        if (isRunning) sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
    }

    fun setSkimmerBandwidth(maxHz: Int) {
        cwSkimmer.skimmerMaxHz.value = maxHz.coerceIn(1000, 6000)
        if (isRunning && currentMode == "cw") sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
    }

    /**
     * Resends the current tune unchanged, for passband settings changed through other paths.
     */
    fun refreshCwPassband() {
        if (isRunning) sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
    }

    // Returns every queued waterfall frame to the pool.
    internal fun clearWaterfallBuffer() { while (true) wfFrameQueue.poll()?.let { wfPoolQueue.offer(it) } ?: break }

    /**
     * Outside the grace period each underrun raises the target by 2 packets, up to 18, so 4 goes
     * to 6 and 6 to 8. The displayed depth is 42 ms per packet, so 6 shows 252 ms.
     */
    private fun onAudioUnderrunDetected() {
        val now = System.currentTimeMillis(); if (now < ignoreUnderrunUntilMs) return
        audioUnderrunCounter.incrementAndGet()
        // Once the target is at 18 nothing changes except the underrun counter.
        val newBuffer = (targetAudioBufferPackets + 2).coerceAtMost(18)
        if (newBuffer != targetAudioBufferPackets) { targetAudioBufferPackets = newBuffer; audioJitterBufferMs.value = newBuffer * 42 }
    }

    /**
     * Starts a session on server. It cancels pending reconnects and sockets, runs disconnect, then
     * sets isRunning and resets every per-session buffer, counter and display before any socket
     * opens. The KIWI branch opens SND now and W/F from its onOpen. WEBSDR and OPENWEBRX go
     * through the bridge.
     */
    fun connect(server: SdrServer, freqKhz: Double, mode: String, bwHz: Int) {
        autoReconnectJob?.cancel(); autoReconnectJob = null
        try { sndSocket?.cancel() } catch (e: Throwable) {}; sndSocket = null
        try { wfSocket?.cancel() } catch (e: Throwable) {}; wfSocket = null

        // Ne reset reconnectBackoffMs que si c'est VRAIMENT un nouveau serveur.
        val isSameServer = activeServer?.id == server.id
        // The backoff is kept when reconnecting to the same server, so repeated kicks keep
        // lengthening the wait.
        if (!isSameServer) reconnectBackoffMs = 3000L

        // disconnect clears isRunning, and it is set again at once so the threads started below
        // see a live session.
        disconnect(); isRunning = true
        isAudioStreamActive = false
        wfFramesSinceTune = 0; wfFramesCount = 0; lastWfLogSec = 0L
        wfBytesCount = 0; lastWfLogMs = 0L; wfPixels.fill(0)
        lastServerDbm.fill(-115f)
        webSdrFullBandBins = IntArray(0); lastWebSdrFullBandMs = 0L
        hasServerWfFrame = false
        hasWebSdrWfData = false
        // Both spectrum buffers are cleared to the floor value, and the indexes are reset to read
        // 0 and write 1.
        for (arr in specBufferRing) { java.util.Arrays.fill(arr, 0.01f) }; readySpecBufferIdx = 0; writeSpecBufferIdx = 1
        specResetSeq++; wfScrollSkipParity = 0
        for (bmp in wfBitmapRing) { bmp.eraseColor(0xFF000000.toInt()) }
        readyWfBitmapIndex = 0; writeWfBitmapIndex = 1
        wfFrameSeq = 0L; lastWfLineTimeNs = 0L; wfLineIntervalNs = 80_000_000L
        lastWfRowsScrolled = 1
        val connectNowMs = System.currentTimeMillis()
        clearWaterfallBuffer()
        // KIWI starts from 4 packets (168 ms shown) and other sources from 5 (210 ms).
        targetAudioBufferPackets = if (server.type == SdrType.KIWI) 4 else 5
        audioJitterBufferMs.value = targetAudioBufferPackets * 42
        forceAudioReprime = true
        // Underruns in the first 1.2 s do not grow the buffer, while the stream is still starting.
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
        // Starts the audio service. API 26 and above use startForegroundService. Failures are
        // ignored, and the session continues without the service.
        contextApp?.let { ctx ->
            try {
                val intent = Intent(ctx, SdrAudioService::class.java).apply {
                    action = "ACTION_START_SDR"; putExtra("SERVER_NAME", server.name)
                    putExtra("FREQ", String.format(Locale.US, "", freqKhz, mode.uppercase()))
                }
                // The service gets a start action and the server name with each connect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
            } catch (_: Throwable) {}
        }
        // The audio thread is started for every source type. The waterfall render loop is only
        // needed for KIWI, whose frames arrive on a queue; other sources render straight from
        // their callbacks.
        startAudioPlaybackThread()

        // Only KIWI frames arrive through wfFrameQueue, so only KIWI needs the render loop.
        if (server.type == SdrType.KIWI) {
            startWfRenderLoop()
        }

        // Only WEBSDR and OPENWEBRX use the bridge; every other type takes the websocket branch
        // below.
        if (server.type == SdrType.WEBSDR || server.type == SdrType.OPENWEBRX) {
            val bridge = webSdrBridge
            if (bridge != null) {
                // The scheme is https when useHttps is set, the port is 443 or the host carries an
                // https prefix. The port is omitted for 80 and 443, and trailing slashes are
                // trimmed from host and base path.
                val isHttps = server.useHttps || server.port == 443 || server.host.startsWith("https://")
                val proto = if (isHttps) "https" else "http"
                val cleanHost = server.host.removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf('/'))
                val portSuffix = if (server.port != 80 && server.port != 443) ":${server.port}" else ""
                val pathSuffix = server.basePath.trimEnd(*charArrayOf('/'))
                val fullUrl = "$proto://$cleanHost$portSuffix$pathSuffix"

                bridge.start(fullUrl, currentFreqKhz, currentMode, currentBandwidthHz)
                bridge.setMute(isMuted.value)
                bridge.setVolume(if (isMuted.value) 0f else afVolume.value)
                bridge.applyRemoteDnr(0)

                // Any previous observer is cancelled before starting one bound to this bridge, so
                // only one set of collectors runs.
                webSdrObserverJob?.cancel()
                webSdrObserverJob = clientScope.launch {
                    WebSdrBridgeCollectors(bridge, this@KiwiClient)(this)
                }
            } else {
                connectionState.value = ConnectionState.ERROR
                publishUserStatus("❌ Pont WebSDR indisponible", true)
            }
        } else {
            // The bridge is stopped, and session start and last-data times are set to now, so the
            // 15 s silence check starts from the connect.
            webSdrBridge?.stop(); sessionStartMs = connectNowMs; lastSndDataMs = connectNowMs
            // Seconds plus a random 1..999, so two connects in the same second almost always
            // differ. The value is part of the socket paths and is the staleness token every
            // callback checks.
            currentSessionTimestamp = (connectNowMs / 1000) + (1..999).random()
            val sessionTs = currentSessionTimestamp
            val sndUrl = "ws://" + server.host + ":" + server.port + "/kiwi/" + sessionTs + "/SND"
            // A blank password is sent as #.
            val pwdParam = if (server.password.isNotBlank()) server.password else "#"
            val userIdent = mqttCommunity.userCallsign.removeSuffix("_SDR").trim().ifEmpty { "" }
            val sndReq = Request.Builder().url(sndUrl).header("User-Agent", "Mozilla/5.0").build()

            logSniffer("", sndUrl)

            // The returned socket is stored at once, so the identity checks inside the listener
            // match only this socket.
            sndSocket = httpClient.newWebSocket(sndReq, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Every callback first checks socket identity, isRunning and session
                    // timestamp. Any mismatch means the event belongs to an older session and is
                    // ignored.
                    if (webSocket !== sndSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                    logSniffer("", "Socket SND ouvert. Handshake en cours...")
                    lastSndDataMs = System.currentTimeMillis(); connectionState.value = ConnectionState.ONLINE
                    publishUserStatus("" + server.name, false)
                    notifyMqttDashboardPresence("rx")
                    fun sendSnd(cmd: String) { webSocket.send(cmd) }

                    // The handshake goes out in this order: auth, identity, audio rate,
                    // compression, squelch, generator, then AGC. handleSoundPacket accepts both
                    // compressed (flag 0x10) and raw packets.
                    sendSnd("SET auth t=kiwi p=" + pwdParam); sendSnd("SET ident_user=$userIdent")
                    sendSnd("SET AR OK in=12000 out=44100")
                    sendSnd("SET compression=1")
                    sendSnd("SET squelch=0 max=0")
                    sendSnd("SET genattn=0"); sendSnd("SET gen=0 mix=-1")
                    sendSnd("SET agc=1 hang=1 thresh=-90 slope=6 decay=1000 manGain=0")
                    // The tune is sent inside the handshake, so the server starts on the stored
                    // dial frequency and mode.
                    sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
                    sendSnd("SET keepalive")
                    // The waterfall socket is opened only after SND is open, under the same
                    // session timestamp.
                    openKiwiWaterfallSocket(sessionTs)
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (webSocket !== sndSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                    lastSndDataMs = System.currentTimeMillis()
                    // After 20 s of received data the backoff drops back to 3 s, so a later
                    // problem starts from a short wait.
                    if (lastSndDataMs - sessionStartMs > 20_000L) reconnectBackoffMs = 3000L
                    // Les messages texte du serveur commencent par "MSG", le reste est de l'audio
                    val b = bytes.toByteArray(); val isMsg = b.size >= 4 && b[0] == 0x4D.toByte() && b[1] == 0x53.toByte() && b[2] == 0x47.toByte()
                    if (isMsg) {
                        // The text starts at byte 4, after the three-letter marker and one more
                        // byte.
                        val msgText = String(b, 4, b.size - 4, Charsets.UTF_8).trim()
                        // Configuration blobs are skipped before logging, since they are neither
                        // status nor errors.
                        if (msgText.startsWith("load_cfg=") || msgText.startsWith("load_dxcfg=") || msgText.startsWith("load_dxcomm_cfg=")) return
                        logSniffer("", msgText)
                        // A non-zero badp is a password failure and a non-zero too_busy means
                        // full. down is maintenance, and ip_limit, inactivity and kick messages
                        // are limits.
                        val isError = msgText.startsWith("badp=") && msgText != "badp=0"
                        val isBusy = msgText.startsWith("too_busy=") && msgText != "too_busy=0"
                        val isDown = msgText == "down" || msgText.startsWith("down=")
                        val isIpLimit = msgText.startsWith("ip_limit=") || msgText.startsWith("inactivity_timeout=") || msgText == "inactivity_timeout" || msgText.startsWith("kick=") || msgText == "kicked"

                        if (msgText.startsWith("redirect=")) {
                            val target = msgText.substringAfter("redirect=").trim()
                            publishUserStatus("" + server.name + " surchargé — Redirection : " + target, true)
                        } else if (msgText.contains("ovfl") || msgText.contains("overload", ignoreCase = true)) {
                            publishUserStatus("⚠️ Surcharge RF/CPU sur ${server.name} (${msgText})", true)
                        }

                        // Any of these stops the SND socket and closes the waterfall.
                        if (isError || isBusy || isDown || isIpLimit) {
                            try { webSocket.cancel() } catch (_: Throwable) {}
                            closeKiwiWaterfallSocket(); val status = when { isBusy -> { val slots = msgText.substringAfter("too_busy=").trim(); "🚫 Serveur saturé ($slots/$slots occupées) sur ${server.name}" }; isError -> "🔑 Mot de passe requis ou incorrect sur ${server.name}"; isDown -> "⛔ Serveur ${server.name} hors ligne / en maintenance"; msgText.startsWith("ip_limit=") -> "🚫 Limite de connexions IP atteinte (${server.name})"; else -> "⛔ Déconnecté par ${server.name} ($msgText)" }
                            publishUserStatus(status, true)
                            // Password and busy errors stop the session with state ERROR and no
                            // retry. The others reconnect after at least 6 s and double the stored
                            // backoff up to 30 s: from 3000 the wait is 6000 and the next starts
                            // at 12000.
                            if (!isError && !isBusy) { val wait = reconnectBackoffMs.coerceAtLeast(6000L); reconnectBackoffMs = (wait * 2L).coerceAtMost(30_000L); triggerAutoReconnect(status, wait) } else { disconnect(false); connectionState.value = ConnectionState.ERROR }
                        }
                    } else {
                        // A packet that fails to decode is dropped alone, so one bad frame does
                        // not close the socket.
                        try { handleSoundPacket(b) } catch (e: Throwable) {}
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (webSocket !== sndSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                    // A normal 1000 close is not retried.
                    if (code == 1000) return; connectionState.value = ConnectionState.CONNECTING
                    val disconnectMsg = "" + code + ")"
                    publishUserStatus("" + disconnectMsg + " — Reconnexion...", true)
                    triggerAutoReconnect(disconnectMsg, 3000L)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (webSocket !== sndSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                    // A failure caused by cancelling the socket is not counted as a network fault.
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
                    // Every 2 s both sockets get a keepalive. When ONLINE with no SND data for 15
                    // s, a reconnect is triggered and the loop ends. The session timestamp check
                    // stops the loop after a new connect even if its job is not cancelled.
                    while (isActive && isRunning && sessionTs == currentSessionTimestamp) { delay(2000); sndSocket?.send("SET keepalive"); wfSocket?.send("SET keepalive"); val now = System.currentTimeMillis(); if (connectionState.value == ConnectionState.ONLINE && now - lastSndDataMs > 15_000L) { publishUserStatus("⚠️ Flux audio coupé 15s sur ${server.name} — Reconnexion...", true); triggerAutoReconnect("Flux audio muet depuis 15s", 3000L); break } }
                } catch (e: Throwable) {}
            }
        }
    }

    /**
     * Does nothing unless a KIWI session with this timestamp is running. Any previous waterfall
     * socket is closed first, so only one W/F socket exists per client.
     */
    internal fun openKiwiWaterfallSocket(sessionTs: Long = currentSessionTimestamp) {
        val server = activeServer ?: return
        if (server.type != SdrType.KIWI || !isRunning || sessionTs != currentSessionTimestamp) return
        // Closing first clears wfSocket, so the old socket's callbacks are ignored once the new
        // one is stored.
        closeKiwiWaterfallSocket()
        lastWfControlChangeMs = System.currentTimeMillis()

        val wfUrl = "ws://${server.host}:${server.port}/kiwi/$sessionTs/W/F"
        val pwdParam = if (server.password.isNotBlank()) server.password else "#"
        val wfReq = Request.Builder().url(wfUrl).header("User-Agent", "Mozilla/5.0").build()

        wfSocket = httpClient.newWebSocket(wfReq, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The waterfall handshake asks for a -130..-20 dB range and sets speed and zoom.
                if (webSocket != wfSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                fun sendWf(cmd: String) = webSocket.send(cmd)
                sendWf("SET auth t=kiwi p=$pwdParam")
                sendWf("SET maxdb=-20 mindb=-130")
                sendWf("SET wf_comp=0")
                // The speed is 0 when the stream is off or the app is hidden, so the server sends
                // no lines that would be dropped anyway.
                val wfSpeed = if (isWaterfallStreamEnabled.value && !isAppInBackground) adaptiveWfSpeed else 0
                sendWf("SET wf_speed=$wfSpeed")
                sendWaterfallZoomCommand(wfZoom.value)
                sendWf("SET keepalive")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Frames are dropped at the socket while the stream is off or hidden, on top of
                // the usual session checks.
                if (webSocket != wfSocket || !isRunning || sessionTs != currentSessionTimestamp || !isWaterfallStreamEnabled.value || isAppInBackground) return
                val data = bytes.toByteArray()
                // Only messages of at least 16 bytes starting with W/F are treated as waterfall
                // frames.
                if (data.size < 16 || data[0] != 'W'.code.toByte() || data[1] != '/'.code.toByte() || data[2] != 'F'.code.toByte()) return
                processSingleWfFrame(data)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket != wfSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                if (code == 1000) return
                // An abnormal close reopens the waterfall alone, and the SND socket keeps running.
                clientScope.launch { KiwiWaterfallReopenJob(this@KiwiClient, sessionTs)() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket != wfSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                if (t is IOException && t.message?.contains("cancel", ignoreCase = true) == true) return
                // A real failure starts a retry coroutine for this session's waterfall socket.
                clientScope.launch { retryOpenKiwiWaterfallSocket(sessionTs) }
            }
        })
    }

    /**
     * Asks the server to stop the waterfall, then closes with 1000. Send and close errors are
     * ignored.
     */
    private fun closeKiwiWaterfallSocket() {
        val old = wfSocket
        // The field is cleared before closing, so the old socket's callbacks fail the identity
        // check.
        wfSocket = null
        try { old?.send("SET wf_speed=0"); old?.close(1000, "Disconnect") } catch (e: Throwable) {}
    }

    /**
     * Turns one W/F message into a 1024-bin dBm frame and queues it for the render loop. The
     * payload after the 16-byte header must be 256 bytes or more. Bytes beyond 1024 are ignored.
     */
    private fun processSingleWfFrame(data: ByteArray) {
        if (!isWaterfallStreamEnabled.value || isAppInBackground) return
        val binsOffset = 16
        val payloadLen = data.size - binsOffset
        if (payloadLen < 256) return
        // Shorter payloads are stretched by nearest index: with 512 bytes, column 1023 reads byte
        // 511 and column 512 reads byte 255.
        val binsLen = payloadLen.coerceAtMost(1024)
        var frameDbm = wfPoolQueue.poll()
        if (frameDbm == null) frameDbm = FloatArray(1024) { -115f }
        val attOffset = if (attOn.value) 15f else 0f
        if (binsLen == 1024) {
            // Each byte b becomes b - 255 dBm, so 255 is 0 dBm and 125 is -130 dBm. ATT subtracts
            // a further 15 dB.
            for (x in 0 until 1024) frameDbm[x] = (data[binsOffset + x].toInt() and 0xFF) - 255f - attOffset
        } else {
            for (x in 0 until 1024) {
                // Integer maths truncates the column position, so each source byte covers whole
                // columns.
                val srcX = ((x * (binsLen - 1)) / 1023).coerceIn(0, binsLen - 1)
                frameDbm[x] = (data[binsOffset + srcX].toInt() and 0xFF) - 255f - attOffset
            }
        }
        // When the queue is full the oldest frame goes back to the pool, so the renderer always
        // shows the newest lines.
        if (wfFrameQueue.remainingCapacity() == 0) wfFrameQueue.poll()?.let { wfPoolQueue.offer(it) }
        if (!wfFrameQueue.offer(frameDbm)) wfPoolQueue.offer(frameDbm)
    }

    /** Render loop: Default dispatcher, 38ms pacing. */
    private fun startWfRenderLoop() {
        // Replaces any earlier loop, so at most one render job runs.
        wfRenderJob?.cancel()
        wfRenderJob = clientScope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                // While hidden or disabled the loop only idles every 250 ms, keeping the job alive
                // for when display resumes.
                if (isAppInBackground || !isWaterfallStreamEnabled.value) { delay(250); continue }
                val frameDbm = wfFrameQueue.poll()
                if (frameDbm == null) { delay(15); continue }
                // The frame is copied into lastServerDbm before its array returns to the pool,
                // because processSingleWfFrame may reuse that array straight away.
                System.arraycopy(frameDbm, 0, lastServerDbm, 0, 1024)
                wfPoolQueue.offer(frameDbm)
                hasServerWfFrame = true
                wfFramesSinceTune++
                updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = true)
                // The 38 ms pause plus render time limits the loop to about 26 lines per second.
                // Faster servers fill the queue, and the oldest frames are dropped.
                delay(38)
            }
        }
    }

    /**
     * Applies client-side zoom to lastServerDbm and renders the result. It is synchronized because
     * the render loop, tune, zoom and refresh may call it from different threads.
     */
    @Synchronized
    private fun updateSpectrumAndWaterfallFromServerBins(scrollWaterfall: Boolean) {
        val zoom = wfZoom.value.coerceIn(0, 14)
        // The server covers zooms 0..10, and anything above is stretched here.
        val serverZoom = zoom.coerceAtMost(10)
        val clientExtraZoom = zoom - serverZoom
        if (clientExtraZoom == 0) {
            System.arraycopy(lastServerDbm, 0, rawDbmLine, 0, 1024)
        } else {
            // Zoom levels above the server maximum are done here with Catmull-Rom interpolation.
            val zoomFactor = (1 shl clientExtraZoom).toDouble()
            for (x in 0 until 1024) {
                // Column x reads the centre part of the server line magnified by 2^extra. At zoom
                // 12 the factor is 4, and columns 0..1023 read 384.1..639.9, the middle quarter.
                val centerX = (x - 511.5) / zoomFactor + 512.0
                val fX = centerX.toFloat().coerceIn(0f, 1023f)
                val x1 = fX.toInt().coerceIn(0, 1023)
                val frac = fX - x1
                val x0 = (x1 - 1).coerceAtLeast(0)
                val x2 = (x1 + 1).coerceAtMost(1023)
                val x3 = (x1 + 2).coerceAtMost(1023)
                val p0 = lastServerDbm[x0]
                val p1 = lastServerDbm[x1]
                val p2 = lastServerDbm[x2]
                val p3 = lastServerDbm[x3]
                // Catmull-Rom through four neighbouring bins gives a curve without corners between
                // bins. The result is clamped to -160..10 dB, since the curve can overshoot.
                val catmulDb = 0.5f * ((2f * p1) + (-p0 + p2) * frac + (2f * p0 - 5f * p1 + 4f * p2 - p3) * (frac * frac) + (-p0 + 3f * p1 - 3f * p2 + p3) * (frac * frac * frac))
                rawDbmLine[x] = catmulDb.coerceIn(-160f, 10f)
            }
            // Smoothing runs twice the extra zoom, at most 6 passes, so zoom 12 gets 4 passes.
            val passes = (clientExtraZoom * 2).coerceIn(1, 6)
            smoothDbmLineInPlace(rawDbmLine, passes = passes, stride = 1)
        }
        renderRawDbmLineToSpectrumAndWaterfall(scrollWaterfall)
    }

    /**
     * Normalises rawDbmLine into the spectrum buffer and, when asked, scrolls one or two new
     * waterfall rows into the next bitmap. Both outputs are published by index only after they are
     * complete.
     */
    private fun renderRawDbmLineToSpectrumAndWaterfall(scrollWaterfall: Boolean) {
        // The minimum starts at 0 and the maximum at -200, so a normal dBm line replaces both.
        var localMin = 0f
        var localMax = -200f
        for (x in 0 until 1024) {
            val db = rawDbmLine[x]
            if (db < localMin) localMin = db
            if (db > localMax) localMax = db
        }
        if (isAutoDbEnabled.value) {
            // The auto-dB target runs from 3 dB below the lowest bin (-140..-75) to 8 dB above the
            // highest, at least 25 dB above the minimum and at most -15. A -118..-60 line gives
            // -121..-52.
            val targetMin = (localMin - 3f).coerceIn(-140f, -75f)
            val targetMax = (localMax + 8f).coerceIn(targetMin + 25f, -15f)
            // The first frames after a tune jump to the target, and later frames move 8% toward
            // it. From -115 toward -121 the next minimum is -115.48.
            if (wfFramesSinceTune <= 2) { wfMinDb.value = targetMin; wfMaxDb.value = targetMax } else {
                wfMinDb.value = wfMinDb.value * 0.92f + targetMin * 0.08f
                wfMaxDb.value = wfMaxDb.value * 0.92f + targetMax * 0.08f
            }
        }
        val minDb = wfMinDb.value
        val maxDb = wfMaxDb.value
        // The range is never under 15 dB, so a flat line does not saturate the colours.
        val range = (maxDb - minDb).coerceAtLeast(15f)
        val targetSpecIdx = writeSpecBufferIdx
        val dst = specBufferRing[targetSpecIdx]
        for (x in 0 until 1024) {
            val db = rawDbmLine[x]
            // The spectrum is clamped to 0.01..0.98, so the trace never sits exactly on either
            // edge of its panel.
            val filled = ((db - minDb) / range).coerceIn(0.01f, 0.98f)
            dst[x] = filled
        }
        // The ready index changes only after the whole buffer is written, then the write index
        // flips.
        readySpecBufferIdx = targetSpecIdx
        writeSpecBufferIdx = (writeSpecBufferIdx + 1) % 2
        // The waterfall is not drawn when the spectrum fills 98% or more of the panel.
        val wantWaterfallStrip = specHeightRatio.value < 0.98f
        if (wantWaterfallStrip && scrollWaterfall) {
            val renderSpeed = wfScrollSpeed.value.coerceIn(1, 3)
            var rowsToScroll = 1
            // At speed 1 every second call returns here, so the spectrum updates but the waterfall
            // does not scroll.
            if (renderSpeed == 1 && wfScrollSkipParity++ % 2 != 0) return
            if (renderSpeed == 3) rowsToScroll = 2
            val shiftPixels = wfWidth * rowsToScroll
            // System.arraycopy handles the overlap as if through a temporary copy. Rows move down
            // and the bottom rows fall off.
            System.arraycopy(wfPixels, 0, wfPixels, shiftPixels, wfWidth * (wfHeight - rowsToScroll))
            for (x in 0 until wfWidth) {
                // Waterfall column x takes bin 2x, so 512 columns cover the full 1024-bin line.
                val srcX = (x * 2).coerceAtMost(1023)
                val db = rawDbmLine[srcX]
                val norm = ((db - minDb) / range).coerceIn(0f, 1f)
                val scaled = (norm * 255f).toInt().coerceIn(0, 255)
                val color = colorPalette[scaled]
                wfPixels[x] = color
                if (rowsToScroll == 2) wfPixels[wfWidth + x] = color
            }
            val targetBmp = wfBitmapRing[writeWfBitmapIndex]
            targetBmp.setPixels(wfPixels, 0, wfWidth, 0, 0, wfWidth, wfHeight)
            val now = System.nanoTime()
            if (lastWfLineTimeNs > 0) {
                // Gaps are clamped to 20..600 ms before blending, so a pause or a burst barely
                // moves the estimate.
                val delta = (now - lastWfLineTimeNs).coerceIn(20_000_000L, 600_000_000L)
                wfLineIntervalNs = (wfLineIntervalNs * 0.65 + delta * 0.35).toLong()
            }
            lastWfLineTimeNs = now
            lastWfRowsScrolled = rowsToScroll
            // The bitmap is published after setPixels completes, and the write index then moves to
            // the third bitmap.
            readyWfBitmapIndex = writeWfBitmapIndex
            writeWfBitmapIndex = (writeWfBitmapIndex + 1) % 3
            wfFrameSeq++
        }
    }

    /**
     * Works out the waterfall centre, with the same CW offsets as the projection, and the server
     * zoom capped at 10. It then hands both to the two-argument overload on the client scope. The
     * centre is published at once, before the command is sent.
     */
    internal fun sendWaterfallZoomCommand(zoom: Int) {
        val serverZoom = zoom.coerceIn(0, 14).coerceAtMost(10)
        val centerFreqKhz = if (currentMode == "cw") {
            if (cwSkimmer.isMultiMode.value) currentFreqKhz + (cwSkimmer.skimmerMaxHz.value.toDouble() / 2000.0) else currentFreqKhz + 0.8
        } else currentFreqKhz
        wfCenterKhz.value = centerFreqKhz
        lastWfControlChangeMs = System.currentTimeMillis()
        // Sending happens off the calling thread, so this can be called from UI and socket
        // callbacks.
        clientScope.launch { sendWaterfallZoomCommand(centerFreqKhz, serverZoom) }
    }

    /**
     * Sends AGC settings for every running session except WEBSDR: decay 250 ms when fast, else
     * 1000, and a -75 threshold with ATT, else -90.
     */
    fun applyAgc() {
        // Only WEBSDR is skipped, so OPENWEBRX sessions still get the command.
        if (!isRunning || activeServer?.type == SdrType.WEBSDR) return
        val decay = if (agcFast.value) 250 else 1000
        val thresh = if (attOn.value) -75 else -90
        clientScope.launch { KiwiAgcCommandAction(thresh, decay, this@KiwiClient)() }
    }

    /**
     * Stores the new dial state, resets buffers when the change is large enough, then sends the
     * tune with a 45 ms throttle. The state is stored before the isRunning check, even with no
     * session.
     */
    fun tune(freqKhz: Double, mode: String, bwHz: Int) {
        val freqChanged = Math.abs(freqKhz - currentFreqKhz) > 0.02
        val bandChanged = Math.abs(freqKhz - currentFreqKhz) > 250.0 
        val modeChanged = mode.lowercase() != currentMode
        
        currentFreqKhz = freqKhz
        currentMode = mode.lowercase()
        currentBandwidthHz = bwHz
        
        // A move of more than 20 Hz, or a mode change, drops queued audio, so old-frequency audio
        // does not play after the jump.
        if (freqChanged || modeChanged) {
            audioPcmQueue.clear()
        }
        
        // A jump of more than 250 kHz clears queued waterfall frames, lets auto-dB snap again and
        // marks the spectrum history as reset.
        if (bandChanged) {
            wfFramesSinceTune = 0
            clearWaterfallBuffer()
            specResetSeq++
        }
        
        if (!isRunning) return
        
        // Non-KIWI sessions recentre the view locally and reproject at once, without waiting for
        // the next full-band line.
        if (activeServer?.type != SdrType.KIWI) {
            wfCenterKhz.value = freqKhz
            if (webSdrFullBandBins.isNotEmpty()) {
                projectWebSdrFullBandToLocalView(scrollWaterfall = false)
            }
        }
        
        val now = System.currentTimeMillis()
        // The first tune in a burst goes out at once. Tunes within 45 ms of it cancel one another,
        // and only the last goes out, 45 ms after it. Scroll events at 0, 10, 20 and 30 ms send at
        // 0 and at about 75 ms.
        if (now - lastTuneSentMs >= 45L) {
            // Immediate if enough time passed since last frame
            lastTuneSentMs = now
            tuneDebounceJob?.cancel()
            sendTuneCommandNow(freqKhz, currentMode, bwHz)
        } else {
            // Debounce rapid scroll bursts: wait 45ms after the LAST intent before sending
            tuneDebounceJob?.cancel()
            // The delayed send reads the fields at send time, so it always carries the newest dial
            // state.
            tuneDebounceJob = clientScope.launch {
                delay(45)
                lastTuneSentMs = System.currentTimeMillis()
                sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
            }
        }
    }

    /**
     * Parses one SND packet: the S-meter from the header, then decoded audio. The audio is
     * filtered, given to the decoders, and queued for playback unless muted or gated. Packets
     * under 10 bytes or without the SND marker are ignored.
     */
    private fun handleSoundPacket(data: ByteArray) {
        if (!isRunning || data.size < 10) return
        if (data[0] != 'S'.code.toByte() || data[1] != 'N'.code.toByte() || data[2] != 'D'.code.toByte()) return
        
        val flags = data[3].toInt() and 0xFF
        
        // Parse S-Meter from header bytes 8 & 9
        val smRaw = ((data[8].toInt() and 0xFF) shl 8) or (data[9].toInt() and 0xFF)
        val attAdj = if (attOn.value) 15f else 0f
        // Bytes 8..9 are a big-endian value in tenths of a dB above -127. A raw value of 470 reads
        // 47.0 - 127 = -80 dBm, less 15 with ATT.
        val rawDbm = (smRaw * 0.1f) - 127f - attAdj
        
        val now = System.currentTimeMillis()
        
        // Throttle S-Meter and Squelch UI/Logic updates to one every 80ms
        if (!isAppInBackground && now - lastSmeterUiUpdateMs >= 80L) {
            // Every 80 ms the meter moves 55% toward the newest reading. The squelch is evaluated
            // from that smoothed value, not from the raw one.
            lastSmeterUiUpdateMs = now
            
            // Apply exponential moving average (EMA) smoothed S-Meter display value
            val nextSm = (sMeterDbm.value * 0.45f) + (rawDbm * 0.55f)
            // The peak follows any higher reading at once.
            sMeterDbm.value = nextSm
            
            // Peak tracking: follow new peaks at once, otherwise decay slowly
            if (nextSm > sMeterPeakDbm.value) {
                sMeterPeakDbm.value = nextSm
            } else {
                // Otherwise the peak falls 0.5 dB per update, about 6 dB per second, never below
                // -121.
                sMeterPeakDbm.value = (sMeterPeakDbm.value - 0.5f).coerceAtLeast(-121f)
            }
            
            // Evaluate the squelch gate
            evaluateSquelchGate(nextSm)
        }
        
        // Audio payload starts after the 10-byte SND header
        val audioOffset = 10
        val audioLen = data.size - audioOffset
        if (audioLen <= 0) return
        
        // Flag bit 0x10 selects the ADPCM decoder with the persistent state. Otherwise the payload
        // is read as big-endian 16-bit samples, and an odd trailing byte is ignored.
        val pcm: ShortArray = if ((flags and 0x10) != 0) {
            // Continuous ADPCM decoding with persistent state to avoid predictor index desync/ticking
            AdpcmDecoder.decode(data, audioOffset, audioLen, adpcmState)
        } else {
            // If it is standard uncompressed PCM, parse it raw
            val shortArr = ShortArray(audioLen / 2)
            // The wrap starts at the audio offset, so the header is not read as samples.
            val byteBuffer = ByteBuffer.wrap(data, audioOffset, audioLen).order(ByteOrder.BIG_ENDIAN)
            byteBuffer.asShortBuffer().get(shortArr)
            shortArr
        }
        
        // 1. Check jitter/arrival patterns for dynamic buffer priming
        val expectedMs = pcm.size * 1000f / 12000f
        // A 512-sample block should arrive every 42.7 ms at 12 kHz. The jitter is the gap minus
        // that, taken positive, folded into an average at 12% per packet.
        if (lastSndPacketRxMs > 0) {
            val gapMs = (now - lastSndPacketRxMs).coerceAtLeast(0L)
            if (gapMs > maxSndGapInWindowMs) maxSndGapInWindowMs = gapMs
            
            val jitter = Math.abs(gapMs - expectedMs)
            // Recording the largest gap first keeps the window maximum even when the smoothed
            // jitter stays low.
            sndJitterEwmaMs = (sndJitterEwmaMs * 0.88f) + (jitter * 0.12f)
            
            // Dynamically adjust target buffer based on arrival variance (Jitter)
            if (sndJitterEwmaMs > 38f && targetAudioBufferPackets < 18 && now >= ignoreUnderrunUntilMs) {
                // Above 38 ms of smoothed jitter the target rises one packet per packet received,
                // outside the grace period, up to 18.
                targetAudioBufferPackets = (targetAudioBufferPackets + 1).coerceAtMost(18)
                audioJitterBufferMs.value = (targetAudioBufferPackets * expectedMs).roundToInt()
            }
        }
        lastSndPacketRxMs = now
        
        // 2. Apply source filtering and DSP in place
        applySourceFilterAndDspInPlace(pcm)
        
        // 3. Pass demodulated audio to the Voice Skimmer & Multi-Signal Decoder
        if (voiceSkimmer.isEnabled.value && currentMode != "cw") {
            voiceSkimmer.feedAudioPcm(pcm, currentFreqKhz, currentMode, sMeterDbm.value)
        }
        if (digitalDecoder.activeMode.value != DecoderMode.OFF) {
            digitalDecoder.processAudioPcm(pcm, currentFreqKhz)
        }
        val needCwDsp = currentMode == "cw"
        val needDigiDsp = BackgroundSdrHub.foregroundMode != null
        if (needCwDsp || needDigiDsp) {
            // CW and digi decoding get a copy on the worker queue. When the queue already holds
            // 180 blocks, this block is skipped for them.
            if (dspAudioQueue.size < 180) {
                val ss = pcm.copyOf() // Allocate copy to safely pass to background thread
                dspAudioQueue.offer(ss)
            }
        }
        
        // Squelch gating:
        val isGated = isSqlCurrentlyGated
        
        // Queued blocks are trimmed once 8 or more are waiting, down to the target plus 4 (at most
        // 40). With target 4 and 12 queued, 4 are dropped before adding.
        if (!isMuted.value && !isGated) {
            // Prevent infinite queue accumulation due to target drift or CPU jitter:
            if (audioPcmQueue.size >= 8) {
                // The same array the decoders just saw is queued, since the audio thread scales it
                // in place later.
                val keepTarget = (targetAudioBufferPackets + 4).coerceAtMost(40)
                while (audioPcmQueue.size > keepTarget) {
                    audioPcmQueue.poll()
                }
            }
            // Feed decoded pcm samples into adaptive queue
            audioPcmQueue.offer(pcm)
        } else {
            // Muted or gated: still mark the stream as active
            isAudioStreamActive = true
        }
    }

    /**
     * Replaces any running audio thread with a fresh one and starts the DSP worker that drains
     * dspAudioQueue. The audio thread owns its AudioTrack from creation to release.
     */
    private fun startAudioPlaybackThread() {
        stopAudioPlaybackThread()
        isAudioThreadRunning = true
        audioPcmQueue.clear()
        
        // 1. Initial priming is handled dynamically inside the audio loop

        val thread = Thread {
            // Urgent audio priority lowers the chance of the track running dry while other threads
            // are busy.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            var track: AudioTrack? = null
            try {
                val sampleRate = 12000
                val bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                
                // At least twice the minimum buffer, and no less than 4096 bytes
                val smoothBufferBytes = Math.max(bufferSize * 2, 4096)
                
                // The track plays 12 kHz mono 16-bit audio in streaming mode. Its buffer is at
                // least twice the platform minimum and never under 4096 bytes.
                track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setBufferSizeInBytes(smoothBufferBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .apply {
                        // The low-latency performance mode is requested only on API 26 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        }
                    }
                    .build()

                track.play()
                
                var emptyPolls = 0
                
                // Zero-filled keep-alive frame written while priming or starved
                val silentKeepAliveFrame = ShortArray(128)
                
                // Playback starts in priming: silence is written until enough audio is queued.
                var isPriming = true
                var primeStartMs = System.currentTimeMillis()
                var wasUnderrun = false
                var lastDiagLogMs = 0L
                val resampledBuffer = ShortArray(1024)
                
                while (isAudioThreadRunning && isRunning) {
                    val isWebSdr = activeServer?.type != SdrType.KIWI

                    // A reprime request is taken once per loop, and resets the priming clock and
                    // the empty-poll count.
                    if (forceAudioReprime) {
                        forceAudioReprime = false
                        isPriming = true
                        primeStartMs = System.currentTimeMillis()
                        emptyPolls = 0
                    }
                    
                    // The thread uses the target clamped to 3..8, so a target raised to 18 still
                    // primes at 8.
                    val targetPkts = targetAudioBufferPackets.coerceIn(3, 8)

                    val qSize = audioPcmQueue.size
                    if (isPriming) {
                        // Priming waits while the queue is below target. Once anything is queued
                        // it stops waiting after 350 ms: with target 6 and 2 queued at 400 ms,
                        // playback starts. An empty queue keeps priming, with 128 silent samples
                        // about every 12 ms.
                        val waitedMs = System.currentTimeMillis() - primeStartMs
                        // Keep priming until the target is reached, or give up waiting after 350ms once data is queued
                        if (qSize < targetPkts && (audioPcmQueue.isEmpty() || waitedMs < 350L)) {
                            // Play silent keep-alive frame to keep AudioFlinger AP alive
                            track.write(silentKeepAliveFrame, 0, silentKeepAliveFrame.size)
                            Thread.sleep(12) // short sleep to reduce CPU utilization during priming
                            continue
                        }
                        isPriming = false
                        emptyPolls = 0
                    }

                    // Non-KIWI audio is resampled to steer the queue depth: the ratio is 0.925 +
                    // 0.015 × (queue − target), with the difference clamped to ±4. Two extra
                    // blocks give 0.955, and a 512-sample block becomes 536 samples; a fuller
                    // queue shortens the output and drains faster.
                    val driftRatio: Double = if (isWebSdr) {
                        val driftPkts = qSize - targetPkts
                        val deadband = 0
                        val err = if (driftPkts > deadband) {
                            driftPkts - deadband
                        } else if (driftPkts < -deadband) {
                            driftPkts + deadband
                        } else {
                            0
                        }
                        // The clamp on the queue difference bounds how far one loop can change the
                        // rate.
                        val safeErr = err.coerceIn(-4, 4)
                        // Resampling ratio, clamped to 0.85..1.05
                        (0.925 + safeErr * 0.015).coerceIn(0.85, 1.05)
                    } else {
                        1.0
                    }

                    val nowMsPos = System.currentTimeMillis()
                    // Queue depth and ratio are logged at most every 2.5 s, at about 42.6 ms per
                    // block.
                    if (nowMsPos - lastDiagLogMs > 2500L) {
                        lastDiagLogMs = nowMsPos
                        val bufMs = (qSize * 42.6f).roundToInt()
                        val sdrTag = if (isWebSdr) "WEBSDR" else "KIWISDR"
                        logSniffer("🎧 [$sdrTag BUFFER]", "File: $qSize paquets (~${bufMs} ms) | Ratio: ${String.format(Locale.US, "%.3f", driftRatio)} | Target: $targetPkts")
                    }
                    
                    // Wait up to 150ms for the next packet
                    val pcm = audioPcmQueue.poll(150, TimeUnit.MILLISECONDS)
                    
                    if (pcm != null) {
                        emptyPolls = 0
                        // Muted or gated audio is taken from the queue but not played, so the
                        // queue does not build up.
                        if (!isMuted.value && !isSqlCurrentlyGated) {
                            // KiwiSDR audio gets extra gain
                            val amplificationFactor = if (isWebSdr) 1.0f else 1.8f
                            val gain = afVolume.value * amplificationFactor
                            // After an underrun, the first 64 samples fade in from zero to avoid a
                            // click.
                            val fadeSamples = if (wasUnderrun) 64.coerceAtMost(pcm.size) else 0
                            if (driftRatio == 1.0) {
                                for (i in pcm.indices) {
                                    // Anti-crackling fade-in on first samples resuming from underrun silence
                                    var boosted = (pcm[i] / 32768f) * gain
                                    if (i < fadeSamples) {
                                        boosted *= i.toFloat() / fadeSamples
                                    }
                                    // Samples are clipped at ±0.95 and scaled by 32000, so output
                                    // never exceeds ±30400.
                                    boosted = boosted.coerceIn(-0.95f, 0.95f)
                                    pcm[i] = (boosted * 32000f).toInt().toShort()
                                }
                                track.write(pcm, 0, pcm.size)
                            } else {
                                // The output length is the block length divided by the ratio,
                                // capped to the 1024-sample work buffer.
                                val outLen = (pcm.size / driftRatio).roundToInt().coerceIn(1, resampledBuffer.size)
                                val maxIdx = pcm.size - 1
                                for (j in 0 until outLen) {
                                    val srcPos = j * driftRatio
                                    val i0 = srcPos.toInt().coerceIn(0, maxIdx)
                                    val i1 = (i0 + 1).coerceAtMost(maxIdx)
                                    val frac = (srcPos - i0).toFloat()
                                    // Linear interpolation between the two source samples on
                                    // either side of each output position.
                                    val interped = pcm[i0] + (pcm[i1] - pcm[i0]) * frac
                                    var boosted = (interped / 32768f) * gain
                                    if (j < fadeSamples) {
                                        boosted *= j.toFloat() / fadeSamples
                                    }
                                    boosted = boosted.coerceIn(-0.95f, 0.95f)
                                    resampledBuffer[j] = (boosted * 32000f).toInt().toShort()
                                }
                                track.write(resampledBuffer, 0, outLen)
                            }
                            wasUnderrun = false
                            // Update stream active state
                            isAudioStreamActive = true
                        }
                    } else {
                        if (isAudioThreadRunning && isRunning) {
                            // Each poll waits up to 150 ms. Three empty polls in a row, about 450
                            // ms, count as an underrun unless muted or gated, and restart priming
                            // with a fade-in.
                            emptyPolls++
                            if (emptyPolls >= 3) {
                                // Muted or gated silence is not counted as an underrun, since no
                                // audio is expected then.
                                if (!isMuted.value && !isSqlCurrentlyGated) {
                                    onAudioUnderrunDetected()
                                    wasUnderrun = true
                                    isPriming = true
                                    primeStartMs = System.currentTimeMillis()
                                }
                                // Write silence to keep the audio route active
                                track.write(silentKeepAliveFrame, 0, silentKeepAliveFrame.size)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
            }
            // Release the track whether the loop ended normally or failed
            try {
                // The track is released after the loop whether it ended normally or by an
                // exception.
                track?.pause()
                track?.flush()
                track?.release()
            } catch (e: Throwable) {
            }
        }
        // The thread starts before the field is set, so stopAudioPlaybackThread can only find it
        // after this line.
        thread.start()
        audioPlaybackThread = thread

        // 4. Launch fully decoupled background DSP compute processing coroutine!
        dspWorkerJob = clientScope.launch(Dispatchers.Default) {
            // The worker pauses 8 ms when the queue is empty. It feeds the CW skimmer and the digi
            // hub off the network thread, and an error drops only that block.
            while (isActive && isRunning) {
                val pcm = dspAudioQueue.poll()
                if (pcm == null) {
                    delay(8)
                    continue
                }
                try {
                    if (currentMode == "cw") {
                        cwSkimmer.processAudioBlock(pcm, currentFreqKhz, voiceSkimmer.groqApiKey)
                    }
                    if (BackgroundSdrHub.foregroundMode != null) {
                        digiHub.feedPcm(pcm)
                    }
                } catch (ex: Throwable) {
                    // Ignore
                }
            }
        }
    }


    /**
     * Clears the flags, so the loop stops at its next check. The interrupt cuts short a poll or
     * sleep. It waits at most 150 ms, so the old track may still be releasing after this returns.
     */
    private fun stopAudioPlaybackThread() {
        isAudioThreadRunning = false
        isAudioStreamActive = false
        val t = audioPlaybackThread
        audioPlaybackThread = null
        // An interrupt during a blocking poll or sleep ends the loop through the catch and
        // releases the track.
        t?.interrupt()
        t?.let {
            try {
                // join errors are ignored, and the thread is left to finish on its own.
                it.join(150)
            } catch (_: Throwable) {
            }
        }
        // Both queues are emptied, so no stale audio reaches the next thread or worker.
        audioPcmQueue.clear()
        dspWorkerJob?.cancel()
        dspWorkerJob = null
        dspAudioQueue.clear()
    }

    /**
     * Non-KIWI sources are tuned through the bridge, with CW bandwidth taken from the CW settings.
     * KIWI gets a SET mod line with the frequency to three decimals, followed by a waterfall
     * recentre when needed and a presence update.
     */
    private fun sendTuneCommandNow(dialKhz: Double, mode: String, bwHz: Int) {
        val lowCut = filterLowCutHz.value.toInt().coerceIn(0, 1200)
        val effectiveServer = activeServer
        // The non-KIWI path returns here, with no waterfall or presence update.
        if (effectiveServer?.type != SdrType.KIWI) {
            val effectiveBw = if (mode.equals("cw", ignoreCase = true)) {
                if (cwSkimmer.isMultiMode.value) {
                    val maxHz = cwSkimmer.skimmerMaxHz.value.toInt().coerceIn(1000, 6000)
                    maxHz
                } else {
                    cwFilterWidthHz.value.toInt().coerceIn(150, 1200)
                }
            } else {
                bwHz
            }
            wfCenterKhz.value = dialKhz
            webSdrBridge?.tune(dialKhz, mode, effectiveBw, lowCut)
            return
        }


        // The frequency always has three decimals with a dot, whatever the device locale.
        val cfStr = String.format(Locale.US, "%.3f", dialKhz)
        val maxAudioHz = 10000
        when (mode.lowercase()) {
            "am" -> {
                // AM with 10000 Hz bandwidth sends -5000..5000, with each half between 500 and
                // 10000 Hz.
                val hc = (bwHz / 2).coerceIn(500, maxAudioHz)
                sendCmd("SET mod=am low_cut=-$hc high_cut=$hc freq=$cfStr")
            }
            "fm" -> {
                val hc = (bwHz / 2).coerceIn(1000, maxAudioHz)
                sendCmd("SET mod=nfm low_cut=-$hc high_cut=$hc freq=$cfStr")
            }
            "cw" -> {
                if (cwSkimmer.isMultiMode.value) {
                    // Skimmer window: 150..maxHz on the server passband.
                    val maxHz = cwSkimmer.skimmerMaxHz.value.toInt().coerceIn(1000, 6000)
                    sendCmd("SET mod=usb low_cut=150 high_cut=$maxHz freq=$cfStr")
                } else {
                    // Mono CW keeps 300..1200 Hz here, so a 500 Hz width sends 550..1050 Hz in
                    // USB.
                    val usableCwWidth = cwFilterWidthHz.value.toInt().coerceIn(300, 1200)
                    val half = usableCwWidth / 2
                    // Passband centered on an 800 Hz CW pitch
                    val centerHz = 800
                    val low = (centerHz - half).coerceAtLeast(100)
                    val high = centerHz + half
                    sendCmd("SET mod=usb low_cut=$low high_cut=$high freq=$cfStr")
                }
            }
            "lsb" -> {
                // LSB with 2700 Hz and a 100 Hz low cut sends low_cut=-2700 high_cut=-100. The low
                // cut stays 100 Hz inside the bandwidth.
                val lc = -bwHz.coerceIn(100, maxAudioHz)
                val hc = -lowCut.coerceAtMost(bwHz - 100)
                sendCmd("SET mod=lsb low_cut=$lc high_cut=$hc freq=$cfStr")
            }
            "usb" -> {
                // With an FT8 or FT4 decoder active, USB opens at least 3200 Hz. Modes not listed
                // here send no SET mod line.
                val minBw = if (digitalDecoder.activeMode.value == DecoderMode.FT8 || digitalDecoder.activeMode.value == DecoderMode.FT4) 3200 else 0
                val hc = bwHz.coerceAtLeast(minBw).coerceIn(100, maxAudioHz)
                val lc = lowCut.coerceAtMost(hc - 100)
                sendCmd("SET mod=usb low_cut=$lc high_cut=$hc freq=$cfStr")
            }
        }
        // The waterfall is recentred only when the dial has moved more than 40% of the span from
        // its centre. At zoom 8 that is about 46.9 kHz.
        if (isWaterfallStreamEnabled.value && !isAppInBackground) {
            val curWfCenter = wfCenterKhz.value
            val span = getVisibleSpanKhz(wfZoom.value.toInt())

            val driftKhz = abs(dialKhz - curWfCenter)
            if (driftKhz > span * 0.40) {
                sendWaterfallZoomCommand(wfZoom.value.toInt())
            }
        }

        // Presence is published after every KIWI tune, including the debounced ones.
        notifyMqttDashboardPresence("rx")
    }

    /**
     * Commands are sent on the SND socket and do nothing when it is null.
     */
    private fun sendCmd(cmd: String) { sndSocket?.send(cmd) }

    /**
     * Clamps zoom to 0..14 and returns early when it is unchanged. Only then does it touch the
     * view or the server.
     */
    fun setZoom(newZoom: Int) {
        val oldZoom = wfZoom.value.toInt()
        val z = newZoom.coerceIn(0, 14)
        if (z == oldZoom) return
        wfZoom.value = z
        if (!isRunning) return

        // Non-KIWI sessions zoom entirely on the client, from whichever local line exists.
        if (activeServer?.type != SdrType.KIWI) {
            specResetSeq += 1L
            if (webSdrFullBandBins.isNotEmpty()) projectWebSdrFullBandToLocalView(scrollWaterfall = false)
            else if (hasServerWfFrame) updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = false)
        } else {
            // Logic: 0-10 are hardware, 11-14 are software puffing
            val oldServerZ = oldZoom.coerceAtMost(10)
            val newServerZ = z.coerceAtMost(10)

            specResetSeq += 1L
            lastWfControlChangeMs = System.currentTimeMillis()

            // The server is told only when its part of the zoom changes. 11 to 13 stays at server
            // zoom 10 and is a local redraw, while 9 to 11 sends zoom 10 and drops queued frames
            // of the old scale.
            if (newServerZ != oldServerZ) {
                clearWaterfallBuffer() // Only clear history if hardware scale actually changed
                sendWaterfallZoomCommand(z)
            } else if (hasServerWfFrame) {
                // Just update the view (software puff)
                updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = false)
            }
        }
    }

    fun adjustWaterfallGain(deltaDb: Float) {
        // Adjust both min and max by the same delta to preserve the dynamic range (contrast)
        // whilst shifting the "brightness" threshold.
        val currentMin = wfMinDb.value
        val currentMax = wfMaxDb.value

        // Shifting by 5 dB moves -115..-45 to -120..-50. The minimum stays in -140..-70 and the
        // maximum at least 20 dB above it, up to -15.
        val newMin = (currentMin - deltaDb).coerceIn(-140f, -70f)
        val newMax = (currentMax - deltaDb).coerceIn(newMin + 20f, -15f)

        wfMinDb.value = newMin
        wfMaxDb.value = newMax
    }

    /**
     * The update label is set to Cleared so the display shows that the list was emptied on
     * purpose.
     */
    fun clearDxCluster() { dxSpots.value = emptyList(); lastDxUpdateLabel.value = "Cleared" }

    // --- DX Cluster Helpers ---

    /**
     * Parses an ISO 8601 UTC timestamp into Epoch MS.
     */
    private fun parseIsoTimestamp(isoStr: String): Long {
        // Blank or unparseable text returns the current time, so such spots count as fresh and
        // pass the one-hour filter.
        if (isoStr.isBlank()) return System.currentTimeMillis()
        return try {
            // Fractional seconds and Z are removed, and the rest is parsed as UTC to whole
            // seconds.
            val cleanStr = isoStr.substringBefore(".").replace("Z", "")
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            fmt.parse(cleanStr)?.time ?: System.currentTimeMillis()
        } catch (_: Throwable) { System.currentTimeMillis() }
    }

    /**
     * Parses DX Summit timestamps ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddTHH:mm:ss", "HH:mm" or "HHmm", UTC) into Epoch MS.
     */
    private fun parseDxSummitTimestamp(rawTime: String, nowMs: Long): Long {
        // Dated text is parsed as UTC. HH:mm and HHmm are placed on today's UTC date and moved
        // back a day when more than a minute ahead. At 00:10 UTC, 23:55 becomes yesterday 23:55.
        if (rawTime.isBlank()) return nowMs
        val clean = rawTime.trim()
        return try {
            if (clean.contains("-")) {
                // Handle absolute ISO / SQL date. 
                // CLEANUP: Strip anything after the seconds (like .000Z or .0)
                val noMS = clean.substringBefore(".")
                // The T separator picks the ISO pattern, and a space picks the SQL-style one.
                val pattern = if (clean.contains("T")) "yyyy-MM-dd'T'HH:mm:ss" else "yyyy-MM-dd HH:mm:ss"
                val sdf = SimpleDateFormat(pattern, Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                sdf.parse(noMS)?.time ?: nowMs
            } else if (clean.contains(":")) {
                // Handle "14:52" -> Set to today's date at this time
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                calendar.timeInMillis = nowMs
                val parts = clean.split(":")
                calendar.set(Calendar.HOUR_OF_DAY, parts[0].trim().toInt())
                calendar.set(Calendar.MINUTE, parts[1].trim().take(2).toInt())
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                // Minutes come from the first two characters after the colon, so 14:52:30 reads as
                // 14:52.
                var spotTime = calendar.timeInMillis
                // If the result is in the future > 1min, it was yesterday
                if (spotTime > nowMs + 60000) spotTime -= TimeUnit.DAYS.toMillis(1)
                spotTime
            } else if (clean.length == 4 && clean.all { it.isDigit() }) {
                // Handle "1452" -> HHMM
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // Four digits are read as HHmm.
                calendar.timeInMillis = nowMs
                calendar.set(Calendar.HOUR_OF_DAY, clean.take(2).toInt())
                calendar.set(Calendar.MINUTE, clean.takeLast(2).toInt())
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                var spotTime = calendar.timeInMillis
                if (spotTime > nowMs + 60000) spotTime -= TimeUnit.DAYS.toMillis(1)
                spotTime
            } else {
                nowMs
            }
        } catch (_: Throwable) {
            nowMs
        }
    }


    /**
     * Downloads recent spots from a primary service and falls back to a second one only if the
     * first gives nothing. It keeps spots under one hour old, deduplicates them and publishes them
     * newest first. A fetch already in progress blocks another unless forced.
     */
    fun fetchDxCluster(forceRefresh: Boolean = false) {
        if (isDxLoading.value && !forceRefresh) return

        isDxLoading.value = true

        clientScope.launch {
            val nowMs = System.currentTimeMillis()
            // The cutoff is fixed when the fetch starts, and spots older than an hour are skipped.
            val oneHourCutoffMs = nowMs - (60L * 60L * 1000L)

            val list = mutableListOf<DxSpot>()
            var success = false

            // ==========================================================
            // ATTEMPT 1: dxc.jo30.de (Primary)
            // ==========================================================
            try {
                // A timestamp query parameter and no-cache headers make the request bypass any
                // cached copy.
                val jo30Url = "https://dxc.jo30.de/dxcache/spots?_=$nowMs"
                val req = Request.Builder()
                    .url(jo30Url)
                    .header("User-Agent", "Mozilla/5.0")
                    .header("Cache-Control", "no-cache, no-store, must-revalidate")
                    .header("Pragma", "no-cache")
                    .build()

                restClient.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val bodyStr = resp.body?.string() ?: "[]"
                        val jsonArray = JSONArray(bodyStr)

                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            val freq = obj.optDouble("frequency", 0.0)
                            if (freq <= 0.0) continue

                            val isoTs = obj.optString("when", "")
                            val spotTsMs = parseIsoTimestamp(isoTs)

                            // Parse failures count as now and therefore pass this filter.
                            if (spotTsMs < oneHourCutoffMs) {
                                continue
                            }

                            // Values above 1,000,000 are divided by 1000, and smaller ones are
                            // taken as kHz.
                            val formattedFreq = if (freq > 1_000_000.0) freq / 1000.0 else freq

                            var dxCall = obj.optString("spotted", "").uppercase().trim()
                            if (dxCall.length < 3) continue

                            val spotter = obj.optString("spotter", "").uppercase().trim()
                            val info = obj.optString("message", "").trim()

                            val seg = HfBandPlan.findSegment(formattedFreq)
                            // Spots are CW when the text says so, or when they fall within 65 kHz
                            // above a 1000 kHz boundary in an amateur segment: 14025 kHz gives 25,
                            // so CW. FT8 and FT4 are shown as USB; otherwise the band plan
                            // decides.
                            val mode = if (info.contains("CW", ignoreCase = true) || (formattedFreq % 1000 < 65 && seg.isAmateur)) {
                                "CW"
                            } else {
                                if (info.contains("FT8", ignoreCase = true) || info.contains("FT4", ignoreCase = true)) "USB"
                                else if (info.contains("AM", ignoreCase = true)) "AM"
                                else if (info.contains("FM", ignoreCase = true)) "FM"
                                else seg.mode
                            }

                            // Frequencies are rounded to 0.1 kHz, so two spots of one station a
                            // few Hz apart merge when deduplicated.
                            val alignedFreq = (Math.round(formattedFreq * 10.0) / 10.0)
                            val emojiFlag = CallsignResolver.resolveFlag(dxCall)
                            val utcTimeFormatter = SimpleDateFormat("HH:mm", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }
                            val timeStr = utcTimeFormatter.format(Date(spotTsMs)) + "Z"
                            val dateStrFormatter = SimpleDateFormat("dd/MM", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }
                            val dateStr = dateStrFormatter.format(Date(spotTsMs))

                            list.add(DxSpot(alignedFreq, dxCall, spotter, emojiFlag, info, timeStr, mode, spotTsMs, dateStr))
                        }
                        if (list.isNotEmpty()) success = true
                    }
                }
            } catch (e: Throwable) {
                // Silent
            }

            // ==========================================================
            // ATTEMPT 2: DXSummit Fallback API (v1)
            // ==========================================================
            if (!success) {
                // The fallback is used only when the primary failed or produced no spots.
                try {
                    val summitUrl = "https://www.dxsummit.fi/api/v1/spots?limit=100&_=$nowMs"
                    val reqSummit = Request.Builder()
                        .url(summitUrl)
                        .header("User-Agent", "Mozilla/5.0")
                        .header("Cache-Control", "no-cache, no-store, must-revalidate")
                        .header("Pragma", "no-cache")
                        .build()

                    restClient.newCall(reqSummit).execute().use { resp ->
                        if (resp.isSuccessful) {
                            val bodyStr = resp.body?.string() ?: ""
                            var jsonArray: JSONArray

                            // The response may be a bare array or an object holding a spots array.
                            // A missing array gives no spots.
                            if (bodyStr.trim().startsWith("{")) {
                                val rootObj = JSONObject(bodyStr)
                                jsonArray = rootObj.optJSONArray("spots") ?: JSONArray()
                            } else {
                                jsonArray = JSONArray(bodyStr)
                            }

                            for (i in 0 until jsonArray.length()) {
                                val obj = jsonArray.getJSONObject(i)
                                val freq = obj.optDouble("frequency", 0.0)
                                if (freq <= 0.0) continue

                                val timeRaw = obj.optString("time", "").trim()
                                // Times are parsed relative to the same nowMs, so both sources
                                // share one cutoff.
                                val spotTsMs = parseDxSummitTimestamp(timeRaw, nowMs)

                                if (spotTsMs < oneHourCutoffMs) {
                                    continue
                                }

                                val formattedFreq = if (freq > 1_000_000.0) freq / 1000.0 else freq

                                var dxCall = obj.optString("dx_call", "").uppercase().trim()
                                if (dxCall.length < 3) continue

                                val spotter = obj.optString("de_call", "").uppercase().trim()
                                val info = obj.optString("info", "").trim()

                                val utcTimeFormatter = SimpleDateFormat("HH:mm", Locale.US).apply {
                                    timeZone = TimeZone.getTimeZone("UTC")
                                }
                                val timeStr = utcTimeFormatter.format(Date(spotTsMs)) + "Z"
                                val dateStrFormatter = SimpleDateFormat("dd/MM", Locale.US).apply {
                                    timeZone = TimeZone.getTimeZone("UTC")
                                }
                                val dateStr = dateStrFormatter.format(Date(spotTsMs))

                                val seg = HfBandPlan.findSegment(formattedFreq)
                                val mode = if (info.contains("CW", ignoreCase = true) || (formattedFreq % 1000 < 65 && seg.isAmateur)) {
                                    "CW"
                                } else {
                                    if (info.contains("FT8", ignoreCase = true) || info.contains("FT4", ignoreCase = true)) "USB"
                                    else if (info.contains("AM", ignoreCase = true)) "AM"
                                    else if (info.contains("FM", ignoreCase = true)) "FM"
                                    else seg.mode
                                }

                                val alignedFreq = (Math.round(formattedFreq * 10.0) / 10.0)
                                val emojiFlag = CallsignResolver.resolveFlag(dxCall)

                                list.add(DxSpot(alignedFreq, dxCall, spotter, emojiFlag, info, timeStr, mode, spotTsMs, dateStr))
                            }
                            if (list.isNotEmpty()) success = true
                        }
                    }
                } catch (e: Throwable) {
                    // Silent
                }
            }

            // Deduplicate (loop over unique pairs of Freq and Call) and update
            if (list.isNotEmpty()) {
                // When both sources give nothing, the spots and label stay as they were.
                var dedupedList: List<DxSpot>

                val seen = mutableSetOf<String>()
                // The first spot for each frequency and call pair is kept.
                dedupedList = list.filter { seen.add("${it.freqKhz}_${it.dxCall}") }
                dxSpots.value = dedupedList.sortedByDescending { it.timestampMs }

                // Advance the display timestamp to the current UTC time
                // whenever we successfully collect and update the spot list!
                val utcTimeFormatter = SimpleDateFormat("HH:mm", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                val updateTimeStr = utcTimeFormatter.format(Date(nowMs))
                // The label shows the fetch time in UTC, not the newest spot time.
                lastDxUpdateLabel.value = "$updateTimeStr UTC"
            }
            
            // Release Lock
            isDxLoading.value = false
        }
    }

    /**
     * Tears down the receiver: cancels the jobs, stops the waterfall and audio work,
     * closes the sockets, clears the decoders and publishes the offline state.
     */
    fun disconnect(clearStatusMessage: Boolean = true) {
        // isRunning is cleared first, so callbacks and loops stop acting before the teardown
        // below. activeServer is kept, which lets connect compare the next server with it.
        isRunning = false
        isWebSdrActive.value = false
        hasWebSdrWfData = false
        webSdrFullBandBins = IntArray(0)
        lastWebSdrFullBandMs = 0L
        // Any pending reconnect is cancelled before the sockets close, so it cannot reopen a
        // stopped session.
        autoReconnectJob?.cancel()
        autoReconnectJob = null
        wfRenderJob?.cancel()
        wfRenderJob = null
        clearWaterfallBuffer()
        // The audio thread and DSP worker stop before the sockets close, and their queues are
        // emptied.
        stopAudioPlaybackThread()
        // Fecha o WF do fluxo Kiwi
        closeKiwiWaterfallSocket()
        keepAliveJob?.cancel()
        keepAliveJob = null
        tuneDebounceJob?.cancel()
        tuneDebounceJob = null
        webSdrObserverJob?.cancel()
        webSdrObserverJob = null
        try {
            webSdrBridge?.stop()
        } catch (_: Throwable) {
        }
        // The service is asked to stop. Errors are ignored, as at start.
        contextApp?.let { ctx ->
            try {
                val intent = Intent(ctx, SdrAudioService::class.java).apply { action = "ACTION_STOP_SDR" }
                ctx.startService(intent)
            } catch (_: Throwable) {
            }
        }
        val snd = sndSocket
        sndSocket = null
        try {
            snd?.cancel()
        } catch (_: Throwable) {
        }
        // The displays are reset to their idle values: offline state, -121 dBm meters and zero
        // FPS.
        connectionState.value = ConnectionState.OFFLINE
        if (clearStatusMessage) publishUserStatus("", false)
        sMeterDbm.value = -121f
        sMeterPeakDbm.value = -121f
        measuredWfFps.value = 0f
        lastWfLineTimeNs = 0L
        activeWebSdrUsers.value = emptyList()
        // The decoders are cleared, so old decodes do not carry over into the next session.
        cwSkimmer.clearAll()
        digitalDecoder.clearAll()
        digiHub.clearAll()
        // The community bus is told the receiver is idle, and failures are ignored.
        try {
            mqttCommunity.sendStateUpdate(
                state = "idle",
                netLabel = "SDR-STANDBY"
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * The palette is built before any frame can be drawn. The DX feed and the community client
     * start with the object, independent of any receiver session.
     */
    init {
        buildPalette()
        // Start the DX auto-refresh loop
        startAutoDxFeed()
        // Start the community real-time bus
        mqttCommunity.start()
    }

}
