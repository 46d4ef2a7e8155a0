package com.welmevio.welmevio_sdr

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.WebSocket

class KiwiClient {

    /**
     * A zero read timeout turns OkHttp's read timeout off, so a stream that is quiet for a while
     * is not closed by this client for lack of data.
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
     * Worst case for one probe is about 2 s to connect plus 2 s to read.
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
        const val CW_PITCH_HZ = 800 // CW tone pitch
        private const val SAMPLE_RATE = 12000
        private const val SNIFFER_TAG = "KIWI_SNIFFER" // Logcat tag for the sniffer log
        private const val WF_QUEUE_CAPACITY = 16
    }

    internal fun logSniffer(prefix: String, message: String) {
        // A new SimpleDateFormat is built on every call, because SimpleDateFormat is not
        // thread-safe and this may be called from several threads.
        val ts = java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US).format(java.util.Date())
        android.util.Log.i(SNIFFER_TAG, "[$ts] $prefix $message")
    }

    /**
     * Volatile so that a change made on one thread is seen by loops running on others.
     */
    @Volatile internal var isRunning = false
    private var keepAliveJob: Job? = null
    private var contextApp: Context? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var sessionStartMs = 0L
    @Volatile private var isAppInBackground = false

    internal var wfSocket: WebSocket? = null
    internal var sndSocket: WebSocket? = null

    var activeServer: SdrServer? = null
        private set

    internal var currentFreqKhz: Double = 7110.0
    internal var currentMode: String = "lsb"
    var currentBandwidthHz: Int = 2700 // active filter bandwidth

    // ── Audio pipeline ───────────────────────────────────────────────────────
    private var audioPlaybackThread: Thread? = null
    @Volatile private var isAudioStreamActive = false
    @Volatile private var isAudioThreadRunning = false
    @Volatile private var forceAudioReprime = false
    /**
     * Holds at most 64 PCM packets, the same figure as AUDIO_QUEUE_CAPACITY. When it is full,
     * offer() returns false and put() blocks.
     */
    private val audioPcmQueue = java.util.concurrent.ArrayBlockingQueue<ShortArray>(64)
    private val audioUnderrunCounter = java.util.concurrent.atomic.AtomicInteger(0)
    @Volatile private var ignoreUnderrunUntilMs = 0L
    @Volatile private var lastSndDataMs = 0L // Last SND data packet time
    @Volatile internal var currentSessionTimestamp = 0L
    @Volatile private var lastSndPacketRxMs = 0L // Last SND packet receive time
    @Volatile private var sqlHangUntilMs = 0L // Squelch hang: audio keeps flowing until this time
    @Volatile private var lastWfLineTimeNs = 0L // nanoTime of the last waterfall line
    @Volatile private var isSqlCurrentlyGated = false // live squelch-closed state
    /**
     * Starts at 6, inside the 4..18 range set by AUDIO_MIN_TARGET_PACKETS and
     * AUDIO_MAX_TARGET_PACKETS.
     */
    @Volatile private var targetAudioBufferPackets = 6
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

    val sstvEngine: SstvEngine get() = digiHub.sstvEngine
    val rttyEngine: RttyEngine get() = digiHub.rttyEngine

    // ── Web SDR ────────────────────────────────────────────────────────────────
    val isWebSdrActive = MutableStateFlow(false)
    @Volatile var hasWebSdrWfData = false

    @Volatile private var lastWebSdrFullBandMs = 0L // Last full-band packet time

    var webSdrBridge: com.welmevio.welmevio_sdr.WebSdrBridge? = null
        private set
    private var webSdrObserverJob: Job? = null
    @Volatile
    private var readyWfBitmapIndex = 0      // Bitmap index ready for drawing
    private var lastWebSdrFftMs = 0L
    /**
     * 512 points, matching wfWidth.
     */
    private val webSdrFftReal = FloatArray(512)
    private val webSdrFftImag = FloatArray(512)

    val activeWebSdrUsers = MutableStateFlow<List<String>>(emptyList())

    private var autoReconnectJob: Job? = null
    /** Scope for the client's background work. */
    private val clientScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var reconnectBackoffMs = 3000L

    private val dspAudioQueue = ConcurrentLinkedQueue<ShortArray>()
    private var dspWorkerJob: Job? = null

    private var lastTuneSentMs = 0L

    // Bounded waterfall frame queues (capacity: 16 frames)
    private val wfFrameQueue = java.util.concurrent.ArrayBlockingQueue<FloatArray>(16)
    private val wfPoolQueue = java.util.concurrent.ArrayBlockingQueue<FloatArray>(16)
    private var wfRenderJob: Job? = null

    @Volatile internal var adaptiveWfSpeed = 4

    val isAutoFpsEnabled = MutableStateFlow(true)

    val currentKiwiWfSpeed = MutableStateFlow(4)

    val measuredWfFps = MutableStateFlow(0f)

    val audioJitterBufferMs = MutableStateFlow(170)

    val customSpanKhz = MutableStateFlow<Double?>(null)

    private val wfFramesInWindow = java.util.concurrent.atomic.AtomicInteger(0)

    val connectionState = MutableStateFlow(ConnectionState.OFFLINE)

    val serverStatusDetail = MutableStateFlow<String>("")

    val isServerAlertError = MutableStateFlow<Boolean>(false)

    val connectedHost = MutableStateFlow<String>("")

    val activeServerId = MutableStateFlow<String>("")

    val sMeterDbm = MutableStateFlow(-121f)

    val sMeterPeakDbm = MutableStateFlow(-121f)

    private var lastSmeterUiUpdateMs = 0L

    val cwFilterWidthHz = MutableStateFlow(800)

    val filterLowCutHz = MutableStateFlow(100)

    val isPingingServers = MutableStateFlow(false)

    val pingProgressText = MutableStateFlow("")

    val isWaterfallStreamEnabled = MutableStateFlow(true) // stream WF data by default

    val isAutoDbEnabled = MutableStateFlow(true)

    private val wfWidth = 512
    private val wfHeight = 100
    /**
     * 512 * 100 = 51,200 pixels, one full waterfall bitmap.
     */
    private val wfPixels = IntArray(wfWidth * wfHeight)
    
    // Triple-buffered waterfall bitmaps
    private val wfBitmapRing = Array(3) { android.graphics.Bitmap.createBitmap(wfWidth, wfHeight, android.graphics.Bitmap.Config.ARGB_8888) }
    /**
     * Starts at 1 so it differs from readyWfBitmapIndex, which starts at 0.
     */
    private var writeWfBitmapIndex = 1 // Ready idx is 0 by default

    /**
     * Reads the volatile index once per access. A caller that reads this twice may get two
     * different bitmaps if a swap happens in between.
     */
    val sharedWaterfallBitmap: Bitmap
        get() = wfBitmapRing[readyWfBitmapIndex]

    val activeWaterfallBitmap: Bitmap
        get() = wfBitmapRing[readyWfBitmapIndex]

    private var lastWfLogSec = 0L
    private var wfFramesCount = 0
    private var wfBytesCount = 0
    private var lastWfLogMs = 0L
    @Volatile private var wfFramesSinceTune = 0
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
     * 80,000,000 ns is 80 ms, about 12.5 lines per second.
     */
    @Volatile var wfLineIntervalNs: Long = 80_000_000L // waterfall line interval
        private set
    @Volatile var lastWfRowsScrolled: Int = 1 // rows scrolled by the last waterfall update
        private set

    /**
     * Seeded at -115f, equal to the default wfMinDb, so the line starts at the display floor.
     */
    val rawDbmLine = FloatArray(1024) { -115f }
    private val lastServerDbm = FloatArray(1024) { -115f } // last waterfall line from the server
    private val webSdrSmoothScratch = FloatArray(1024) // spectrum smoothing scratch, allocated once

    val wfTick = MutableStateFlow(0L)

    @Volatile var wfFrameSeq = 0L
        private set

    @Volatile private var hasServerWfFrame = false

    @Volatile var specResetSeq = 0L
        private set

    private var webSdrBandMinKhz = 7000.0
    private var webSdrBandMaxKhz = 7300.0
    private var webSdrFullBandBins = IntArray(0)

    // ── Spectrum double buffer ──────────────────────────────────────────────────
    private val specBufferRing = Array(2) { FloatArray(1024) { 0.01f } } // double-buffered ring
    /**
     * Starts at 1, opposite readySpecBufferIdx, so writer and reader begin on different arrays.
     */
    private var writeSpecBufferIdx = 1
    @Volatile private var readySpecBufferIdx = 0
    val activeSpecBuffer: FloatArray
        get() = specBufferRing[readySpecBufferIdx]

    val wfMinDb = MutableStateFlow(-115f)
    val wfMaxDb = MutableStateFlow(-45f)
    val wfZoom = MutableStateFlow(8) // 8x zoom by default
    val specHeightRatio = MutableStateFlow(0.45f) // spectrum panel height ratio
    val specDisplayBins = MutableStateFlow(256) // 256 bins by default
    val specAveraging = MutableStateFlow(0.7f)
    val specFillEnabled = MutableStateFlow(true)
    val wfScrollSpeed = MutableStateFlow(2) // scroll speed multiplier
    val dxSpots = MutableStateFlow<List<DxSpot>>(emptyList())
    val isDxLoading = MutableStateFlow(false)
    val showDxOnSpectrum = MutableStateFlow(true)
    val lastDxUpdateLabel = MutableStateFlow("Waiting")
    private var dxRefreshJob: Job? = null
    /**
     * Takes currentFreqKhz once, at construction (7110.0). Later changes to currentFreqKhz do not
     * update this flow.
     */
    val wfCenterKhz = MutableStateFlow(currentFreqKhz) // waterfall center frequency

    // ── Audio gain, squelch and filters ─────────────────────────────────────────
    val afVolume = MutableStateFlow(0.8f) // AF gain
    val isMuted = MutableStateFlow(false)
    val sqlThresholdDbm = MutableStateFlow(-127f)
    val isSqlOpen = MutableStateFlow(true) // open by default
    val dnrLevel = MutableStateFlow(0) // 0 = off
    val agcFast = MutableStateFlow(false)
    val attOn = MutableStateFlow(false)
    val nbOn = MutableStateFlow(false)

    // ── Tune-request debouncing ─────────────────────────────────────────────────
    private var tuneDebounceJob: Job? = null

    // ── Color Palettes ──────────────────────────────────────────────────────────
    private val colorPalette = IntArray(256)

    /**
     * This block runs after every property initializer above it, so colorPalette and the flows
     * already exist. If it were moved above those declarations, it would run while they are still
     * null.
     */
    init {
        buildPalette()
        // Start the DX auto-refresh loop
        startAutoDxFeed()
        // Start the community real-time bus
        mqttCommunity.start()
    }

}
