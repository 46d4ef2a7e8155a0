// KiwiSDR stand-in: a small working replacement for a KiwiSDR receiver (a device behind a web
// server), written from what the app's KiwiClient, BackgroundSdrHub and TDoA code send and read.
// It serves, on OkHttp's MockWebServer at a loopback address and port:
//   GET /status            users=, users_max=, offline=, fixes= lines (as the clients parse them);
//   ws /kiwi/<ts>/SND      after "SET auth", real-time 12 kHz audio of what the tuned passband holds
//                          ("SND" frames: flags, sequence, S-meter, then IMA ADPCM after
//                          "SET compression=1", else 16-bit big-endian PCM; I/Q pairs with a GPS
//                          tag in mod=iq), and "MSG" frames (badp, too_busy, down);
//   ws /kiwi/<ts>/W/F      "W/F" frames of 1024 bins centred on cf over 30000/2^zoom kHz at wf_speed.
// The air is a list of KiwiSignal (carriers, Morse, WAV recordings in USB/LSB/AM) over a noise floor.
// Each instance keeps its own state, so several can run at once (TDoA).
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=kiwisdr.KiwiSdrStandIn
//        -Dexec.args="127.0.0.1 8073 tone:14200.8:-73 cw:7030:-80:20:CQ_TEST"   (or @signals.txt, one a line;
//        users_max=N, password=P, fixes=N set the receiver)
package kiwisdr

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.LockSupport
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString

class KiwiSdrStandIn(
    val usersMax: Int = 4,
    val password: String? = null,
    val gpsFixes: Int = 0
) : Closeable {
    /** The signals on the air; may change while running. */
    val signals = CopyOnWriteArrayList<KiwiSignal>()
    /** Listeners on other clients, counted in users= and against users_max. */
    @Volatile var otherUsers = 0
    /** When set, /status says offline=1 and a new SND socket gets "MSG down" and is closed. */
    @Volatile var offline = false
    /** Every text frame received, as "SND <text>" or "W/F <text>", in order. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())

    private var server = MockWebServer()
    private lateinit var dispatcher: Dispatcher
    private lateinit var address: InetAddress
    private val sessions = CopyOnWriteArrayList<Session>()
    val port get() = server.port
    val users get() = otherUsers + sessions.count { it.isSound && it.streaming }

    fun start(host: String, port: Int, signals: List<KiwiSignal>): KiwiSdrStandIn {
        this.signals.addAll(signals)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().substringBefore('?')
                if (path == "/status") return MockResponse().setBody(
                    "status=active\noffline=${if (offline) 1 else 0}\nusers=$users\nusers_max=$usersMax\nfixes=$gpsFixes\n"
                )
                val kind = Regex("/kiwi/\\d+/(SND|W/F)$").find(path)?.groupValues?.get(1)
                    ?: return MockResponse().setResponseCode(404)
                return MockResponse().withWebSocketUpgrade(if (kind == "SND") SoundSession() else WaterfallSession())
            }
        }
        address = InetAddress.getByName(host)
        server.dispatcher = dispatcher
        // An explicit port lets MockWebServer reuse the address, so that drop() can listen again at once.
        server.start(address, if (port != 0) port else java.net.ServerSocket(0, 1, address).use { it.localPort })
        return this
    }

    /** Drops every connection at once, as a network fault would, and listens again on the same address. */
    fun drop() {
        val boundPort = port
        close()
        server = MockWebServer().apply { dispatcher = this@KiwiSdrStandIn.dispatcher; start(address, boundPort) }
    }

    override fun close() {
        sessions.forEach { it.stop() }
        // Its sockets are closed first; MockWebServer then waits 5 s for its socket tasks and throws
        // when one is still winding down, which leaves nothing open.
        runCatching { server.shutdown() }
    }

    /** One socket; a thread streams its frames once authenticated. */
    private abstract inner class Session(val isSound: Boolean) : WebSocketListener() {
        @Volatile var streaming = false
        protected var seq = 0
        protected val rnd = Random()

        override fun onOpen(webSocket: WebSocket, response: Response) { sessions.add(this) }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add((if (isSound) "SND " else "W/F ") + text)
            if (!text.startsWith("SET ")) return
            val args = text.removePrefix("SET ").trim().split(Regex("\\s+")).associate { it.substringBefore('=') to it.substringAfter('=', "") }
            if ("auth" in args) auth(webSocket, args["p"]) else synchronized(this) { set(args) }
        }

        private fun auth(webSocket: WebSocket, p: String?) {
            if (streaming) return
            if (isSound) {
                when {
                    offline -> { msg(webSocket, "down"); webSocket.close(1000, null); return }
                    password != null && p != password -> { msg(webSocket, "badp=1"); return }
                    users >= usersMax -> { msg(webSocket, "too_busy=$usersMax"); webSocket.close(1000, null); return }
                }
                msg(webSocket, "badp=0")
            }
            streaming = true
            Thread({ stream(webSocket) }, "kiwi-standin-$port-" + (if (isSound) "SND" else "WF")).apply { isDaemon = true; start() }
        }

        private fun msg(webSocket: WebSocket, text: String) = webSocket.send(("MSG $text").toByteArray().toByteString())

        protected abstract fun set(args: Map<String, String>)
        /** The next frame, or null to send nothing; [frameNs] is then the time to the next one. */
        protected abstract fun frame(): ByteArray?
        protected abstract val frameNs: Long

        private fun stream(webSocket: WebSocket) {
            var next = System.nanoTime()
            while (streaming) {
                val f = synchronized(this) { frame() }
                if (f != null && !webSocket.send(f.toByteString())) break
                next += frameNs
                LockSupport.parkNanos(next - System.nanoTime())
            }
        }

        fun stop() { streaming = false; sessions.remove(this) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { stop(); webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = stop()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = stop()

        protected fun header(tag: String, size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(tag.toByteArray())
        }
    }

    /** The audio channel: demodulates the passband of the last "SET mod" every 512 samples. */
    private inner class SoundSession : Session(true) {
        private var mode = "usb"; private var lo = 300.0; private var hi = 2700.0; private var dialKhz = 10000.0
        private var compression = false
        private var agcOn = true; private var threshDbm = -90.0; private var decayMs = 1000.0; private var agcMw = 0.0
        private val encoder = ImaAdpcmEncoder()
        private var n = System.currentTimeMillis() * 12  // sample index at 12 kHz since the epoch
        private val noiseRe = DoubleArray(FRAME + 2 * 127); private val noiseIm = DoubleArray(FRAME + 2 * 127)
        private var amDc = 0.0; private var lastRe = 1.0; private var lastIm = 0.0
        override val frameNs = (FRAME * 1e9 / KIWI_FS).toLong()

        override fun set(args: Map<String, String>) {
            args["mod"]?.let { mode = it.lowercase() }
            args["low_cut"]?.toDoubleOrNull()?.let { lo = it }
            args["high_cut"]?.toDoubleOrNull()?.let { hi = it }
            args["freq"]?.toDoubleOrNull()?.let { dialKhz = it }
            args["compression"]?.let { compression = it == "1" }
            if ("agc" in args) {
                agcOn = args["agc"] == "1"
                args["thresh"]?.toDoubleOrNull()?.let { threshDbm = it }
                args["decay"]?.toDoubleOrNull()?.let { decayMs = it }
            }
        }

        override fun frame(): ByteArray {
            val a = lo.coerceIn(-NYQ, NYQ); val b = hi.coerceIn(-NYQ, NYQ)
            val re = DoubleArray(FRAME); val im = DoubleArray(FRAME)
            // Noise: complex white noise of NOISE_DBM_HZ over the 12 kHz channel, through the passband.
            val sigma = sqrt(Math.pow(10.0, NOISE_DBM_HZ / 10) * KIWI_FS / 2)
            val hist = noiseRe.size - FRAME
            System.arraycopy(noiseRe, FRAME, noiseRe, 0, hist); System.arraycopy(noiseIm, FRAME, noiseIm, 0, hist)
            for (i in hist until noiseRe.size) { noiseRe[i] = rnd.nextGaussian() * sigma; noiseIm[i] = rnd.nextGaussian() * sigma }
            if (b > a) {
                val (hr, hq) = bandPassTaps(a, b)
                for (i in 0 until FRAME) for (k in hr.indices) {
                    val xr = noiseRe[i + hist - k]; val xi = noiseIm[i + hist - k]
                    re[i] += hr[k] * xr - hq[k] * xi; im[i] += hr[k] * xi + hq[k] * xr
                }
                for (s in signals) s.mix(re, im, n, dialKhz, a, b)
            }
            var mw = 0.0
            for (i in 0 until FRAME) mw += re[i] * re[i] + im[i] * im[i]
            mw /= FRAME
            val dbm = 10 * log10(max(mw, 1e-30))
            // AGC: fast attack, decay as asked, fixed gain below the threshold.
            val frameMs = FRAME * 1000 / KIWI_FS
            agcMw = if (!agcOn) 0.0 else if (mw > agcMw) mw else agcMw + (mw - agcMw) * (1 - exp(-frameMs / decayMs))
            val gain = TARGET / sqrt(max(agcMw, Math.pow(10.0, threshDbm / 10)))
            val iq = mode == "iq"
            val pcm = ShortArray(if (iq) 2 * FRAME else FRAME)
            for (i in 0 until FRAME) {
                val v = when {
                    iq -> { pcm[2 * i] = clip(re[i] * gain); im[i] * gain }
                    mode.startsWith("am") || mode == "sam" -> {
                        val e = sqrt(re[i] * re[i] + im[i] * im[i]); amDc += (e - amDc) * 0.002; (e - amDc) * gain
                    }
                    mode == "nfm" -> {
                        val d = atan2(im[i] * lastRe - re[i] * lastIm, re[i] * lastRe + im[i] * lastIm)
                        lastRe = re[i]; lastIm = im[i]; d / Math.PI * TARGET
                    }
                    else -> re[i] * gain
                }
                pcm[if (iq) 2 * i + 1 else i] = clip(v)
            }
            val sMeter = ((dbm + 127) * 10).toInt().coerceIn(0, 0xFFFF)
            val payload: ByteArray = if (compression && !iq) encoder.encode(pcm) else {
                ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.BIG_ENDIAN).apply { asShortBuffer().put(pcm) }.array()
            }
            val tag = if (iq) 10 else 0
            val out = header("SND", 10 + tag + payload.size)
            out.put(((if (compression && !iq) 0x10 else 0) or (if (iq) 0x08 else 0)).toByte()).putInt(seq++)
            out.order(ByteOrder.BIG_ENDIAN).putShort(sMeter.toShort()).order(ByteOrder.LITTLE_ENDIAN)
            if (iq) {
                // GPS tag: last solution age (0 = locked, 255 = none), GPS week seconds and nanoseconds of the first sample.
                val gpsSec = n / 12000 - 315_964_800L + 18
                out.putShort((if (gpsFixes > 0) 0 else 255).toShort())
                out.putInt((gpsSec % 604_800L).toInt()).putInt((n % 12000 * 250_000 / 3).toInt())
            }
            out.put(payload)
            n += FRAME
            return out.array()
        }

        private fun clip(v: Double) = v.coerceIn(-32768.0, 32767.0).toInt().toShort()
    }

    /** The waterfall channel: 1024 bins over 30000/2^zoom kHz centred on cf, wf_speed lines a second. */
    private inner class WaterfallSession : Session(false) {
        private var zoom = 0; private var cfKhz = 15000.0; private var speed = 0
        override val frameNs get() = if (speed == 0) 100_000_000L else 1_000_000_000L / WF_FPS[speed]

        override fun set(args: Map<String, String>) {
            args["zoom"]?.toIntOrNull()?.let { zoom = it.coerceIn(0, 14) }
            args["cf"]?.toDoubleOrNull()?.let { cfKhz = it }
            args["wf_speed"]?.toIntOrNull()?.let { speed = it.coerceIn(0, WF_FPS.size - 1) }
        }

        override fun frame(): ByteArray? {
            if (speed == 0) return null
            val spanKhz = 30000.0 / (1 shl zoom); val binKhz = spanKhz / 1024; val startKhz = cfKhz - spanKhz / 2
            // Noise floor per bin (NOISE_DBM_HZ over the bin width), averaged over four looks.
            val noiseMw = Math.pow(10.0, NOISE_DBM_HZ / 10) * binKhz * 1000
            val p = DoubleArray(1024) { noiseMw * (0 until 4).sumOf { -Math.log(1 - rnd.nextDouble()) } / 4 }
            val n = System.currentTimeMillis() * 12
            for (s in signals) s.spectrum(p, n, startKhz, binKhz)
            val out = header("W/F", 16 + 1024)
            out.put(0.toByte()).putInt(floor(startKhz / binKhz).toInt()).putInt(zoom).putInt(seq++)
            for (mw in p) out.put((10 * log10(mw) + 255).toInt().coerceIn(0, 255).toByte())
            return out.array()
        }
    }

    companion object {
        private const val FRAME = 512
        private const val NYQ = 5800.0
        /** Noise density at the antenna: about -116 dBm in a 2.7 kHz passband. */
        private const val NOISE_DBM_HZ = -150.0
        /** RMS audio level that the AGC holds a strong signal at. */
        private const val TARGET = 8000.0
        /** Waterfall lines per second for wf_speed 0..4. */
        private val WF_FPS = intArrayOf(0, 1, 5, 10, 23)

        /** Command line: host port [users_max=N] [password=P] [fixes=N] [signal | @file]... */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 2) { "usage: host port [users_max=N] [password=P] [fixes=N] [tone:kHz:dBm | cw:kHz:dBm:wpm:text | wav:kHz:dBm:usb|lsb|am:file | @file]..." }
            val specs = args.drop(2).flatMap { a -> if (a.startsWith("@")) File(a.substring(1)).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") } else listOf(a) }
            val settings = specs.filter { it.substringBefore('=') in setOf("users_max", "password", "fixes") }.associate { it.substringBefore('=') to it.substringAfter('=') }
            val standIn = KiwiSdrStandIn(settings["users_max"]?.toInt() ?: 4, settings["password"], settings["fixes"]?.toInt() ?: 0)
            standIn.start(args[0], args[1].toInt(), (specs - settings.map { "${it.key}=${it.value}" }.toSet()).map { KiwiSignal.parse(it) })
            println("KiwiSDR stand-in on http://${args[0]}:${standIn.port}/ with ${standIn.signals.size} signal(s)")
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
