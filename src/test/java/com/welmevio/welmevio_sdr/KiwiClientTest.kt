package com.welmevio.welmevio_sdr

import android.app.Application
import android.media.AudioTrack
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kiwisdr.ImaAdpcmEncoder
import kiwisdr.KiwiSdrStandIn
import kiwisdr.KiwiSignal
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Keeps what the app writes to its AudioTrack, which is what the speaker would play. */
@Implements(AudioTrack::class)
class CapturingAudioTrack : ShadowAudioTrack() {
    /**
     * Stands in for the native write of 16-bit samples; returning size reports every sample as
     * written.
     */
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        // All-zero blocks are skipped, so the queue holds only audible output; each kept block is
        // copied out of the caller's array.
        if (data.copyOfRange(offset, offset + size).any { it.toInt() != 0 }) played.add(data.copyOfRange(offset, offset + size))
        return size
    }

    /**
     * Shared by every shadow instance and thread; setUp and playTone clear it before each capture.
     */
    companion object { val played = LinkedBlockingQueue<ShortArray>() }
}

/**
 * The shadow is registered for this class, so every AudioTrack short write in these tests goes
 * through CapturingAudioTrack.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingAudioTrack::class])
class KiwiClientTest {

    private val server = MockWebServer()
    /**
     * Text messages that arrive on /SND sockets, in arrival order; nextCommand takes them off the
     * queue.
     */
    private val commands = LinkedBlockingQueue<String>()
    /**
     * Each /SND socket as it opens, so connectOnline can take the one the client opened.
     */
    private val sndSockets = LinkedBlockingQueue<WebSocket>()
    /**
     * Every socket the server opened, whatever its path, so tearDown can close them all.
     */
    private val serverSockets = ConcurrentLinkedQueue<WebSocket>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var client: KiwiClient

    @Before
    fun setUp() {
        // Every request is answered with a WebSocket upgrade. The listener captures request, so it
        // knows which path its socket serves.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    serverSockets.add(webSocket)
                    if (request.path!!.endsWith("/SND")) sndSockets.add(webSocket)
                }
                // Answers the client's close with code 1000, so the close handshake completes.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (request.path!!.endsWith("/SND")) commands.add(text)
                }
            })
        }
        server.start()
        // The queue is static, so audio from an earlier test would otherwise still be in it.
        CapturingAudioTrack.played.clear()
        // as MainActivity makes and attaches it
        client = KiwiClient()
        client.attachContext(app)
    }

    @After
    fun tearDown() {
        client.disconnect()
        serverSockets.forEach { it.close(1000, null) }
        server.shutdown()
    }

    /**
     * The host and port are whatever MockWebServer bound in setUp.
     */
    private fun kiwi() = SdrServer("kiwi_test", "Test Kiwi", "", "", server.hostName, server.port)

    private fun connectOnline(): WebSocket {
        client.connect(kiwi(), 14200.0, "USB", 2700)
        // Waits up to 5 s for the /SND upgrade; a null here means the client never opened that
        // path.
        val snd = sndSockets.poll(5, TimeUnit.SECONDS)
        assertNotNull("no SND socket opened", snd)
        // An open socket is not enough: the state must reach ONLINE, which waitFor polls while
        // idling the main looper.
        waitFor { client.connectionState.value == ConnectionState.ONLINE }
        return snd!!
    }

    private fun nextCommand(prefix: String): String {
        while (true) {
            // Commands with other prefixes are consumed and dropped, so a later call cannot see
            // them. The call fails after 3 s without any command.
            val cmd = commands.poll(3, TimeUnit.SECONDS) ?: throw AssertionError("no command starting with $prefix")
            if (cmd.startsWith(prefix)) return cmd
        }
    }

    /** One Kiwi SND frame: "SND", flags, 4-byte sequence, S-meter (0.1 dB above -127 dBm), payload. */
    private fun sndFrame(flags: Int, seq: Int, smeterDbm: Double, payload: ByteArray) =
        ByteBuffer.allocate(10 + payload.size).put("SND".toByteArray()).put(flags.toByte()).putInt(seq)
            .putShort(((smeterDbm + 127) * 10).toInt().toShort()).put(payload).array().toByteString()

    /**
     * An 8000-amplitude sine sampled at 12 kHz whose phase continues from sample start, so
     * consecutive blocks join without a jump; block p starts at p·512.
     */
    private fun tone(hz: Double, n: Int, start: Int) = ShortArray(n) { (8000 * sin(2 * PI * hz * (start + it) / 12000.0)).toInt().toShort() }

    /** Frequency (Hz, 50 Hz steps) that holds the most power in a block. */
    private fun dominantHz(block: ShortArray) = (300..2600 step 50).maxByOrNull { hz ->
        var re = 0.0; var im = 0.0
        // Correlates the block with a cosine and a sine at hz. re² + im² is the power at that
        // frequency, whatever the tone's phase.
        block.forEachIndexed { i, s -> re += s * cos(2 * PI * hz * i / 12000.0); im += s * sin(2 * PI * hz * i / 12000.0) }
        re * re + im * im
    }!!

    /** Streams a tone in real time, ADPCM or 16-bit big-endian PCM, and returns what the app played. */
    private fun playTone(snd: WebSocket, hz: Double, adpcm: Boolean, smeterDbm: Double): List<ShortArray> {
        // Cleared so the returned list holds only this tone's audio.
        CapturingAudioTrack.played.clear()
        // IMA ADPCM codes each sample against the previous ones, so a single encoder carries its
        // state across all 24 frames.
        val encoder = ImaAdpcmEncoder()
        for (p in 0 until 24) {
            val pcm = tone(hz, 512, p * 512)
            // Raw payload: 512 shorts in 1024 bytes, big-endian because that is ByteBuffer's
            // default order.
            val payload = if (adpcm) encoder.encode(pcm) else ByteBuffer.allocate(1024).apply { asShortBuffer().put(pcm) }.array()
            // Flag 0x10 marks an ADPCM payload and 0 marks raw PCM; the block index serves as the
            // sequence number.
            snd.send(sndFrame(if (adpcm) 0x10 else 0, p, smeterDbm, payload))
            // 512 samples at 12 kHz last about 42.7 ms, so 42 ms pacing streams in about real
            // time, and 24 frames make about 1 s.
            Thread.sleep(42)
        }
        // Gives the player time to write the last frames before the queue is read.
        Thread.sleep(400)
        return CapturingAudioTrack.played.toList()
    }

    @Test
    fun connectStreamsAdpcmAndPcmAudioToThePlayerAndTheSMeterFollows() {
        val snd = connectOnline()
        // The client's first /SND commands, in order: auth, compression on, then the mode,
        // passband and frequency passed to connect.
        assertEquals("SET auth t=kiwi p=#", nextCommand("SET auth"))
        assertEquals("SET compression=1", nextCommand("SET compression"))
        assertEquals("SET mod=usb low_cut=100 high_cut=2700 freq=14200.000", nextCommand("SET mod"))

        val adpcmPlayed = playTone(snd, 1000.0, adpcm = true, smeterDbm = -70.0)
        assertTrue("no ADPCM audio played", adpcmPlayed.size >= 4)
        // The middle played block is checked, away from the start and end of the stream.
        assertEquals(1000, dominantHz(adpcmPlayed[adpcmPlayed.size / 2]))
        // -70 dBm goes into the frame as (−70 + 127)·10 = 570; the client's reading must come out
        // above -80.
        assertTrue("S-meter ${client.sMeterDbm.value}", client.sMeterDbm.value > -80f)

        val pcmPlayed = playTone(snd, 1500.0, adpcm = false, smeterDbm = -110.0)
        assertTrue("no PCM audio played", pcmPlayed.size >= 4)
        assertEquals(1500, dominantHz(pcmPlayed[pcmPlayed.size / 2]))
        // -110 dBm goes out as 170 in the S-meter field, and the reading must drop below -100.
        assertTrue("S-meter ${client.sMeterDbm.value}", client.sMeterDbm.value < -100f)
    }

    @Test
    fun tuneSendsThePassbandTheModeRequires() {
        connectOnline()
        nextCommand("SET mod")
        fun tuned(f: Double, mode: String, bw: Int): String { Thread.sleep(60); client.tune(f, mode, bw); return nextCommand("SET mod") }
        // LSB puts the passband below the carrier at -2700..-100. CW requested at 500 Hz is sent
        // as usb 400..1200. AM at 9000 Hz is symmetric at ±4500. USB keeps its 100 Hz low cut with
        // the width as the high cut.
        assertEquals("SET mod=lsb low_cut=-2700 high_cut=-100 freq=7150.000", tuned(7150.0, "LSB", 2700))
        assertEquals("SET mod=usb low_cut=400 high_cut=1200 freq=7030.000", tuned(7030.0, "CW", 500))
        assertEquals("SET mod=am low_cut=-4500 high_cut=4500 freq=6070.000", tuned(6070.0, "AM", 9000))
        assertEquals("SET mod=usb low_cut=100 high_cut=2400 freq=14230.000", tuned(14230.0, "USB", 2400))
    }

    @Test
    fun tooBusyEndsInErrorAndDisconnectStopsTheService() {
        val snd = connectOnline()
        // A 14-byte MSG frame with the text from byte 0 and no header; the client must move to
        // ERROR on it.
        snd.send(ByteBuffer.allocate(14).put("MSG too_busy=4".toByteArray()).array().toByteString())
        waitFor { client.connectionState.value == ConnectionState.ERROR }

        client.disconnect()
        // Drains every service intent the app started, in order. The last start intent and the
        // final stop intent are checked.
        val intents = generateSequence { shadowOf(app).nextStartedService }.toList()
        val start = intents.last { it.action == "ACTION_START_SDR" }
        assertEquals("Test Kiwi", start.getStringExtra("SERVER_NAME"))
        val stop = intents.last()
        assertEquals("ACTION_STOP_SDR", stop.action)

        // The start intent is replayed into SdrAudioService, which must post a foreground
        // notification. The stop intent must then make it stop itself and leave the foreground.
        val controller = Robolectric.buildService(SdrAudioService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    // Against the KiwiSDR stand-in (stubs/kiwisdr), which computes its waterfall from its signals.

    private fun connectTo(standIn: KiwiSdrStandIn) {
        client.connect(SdrServer("standin", "Stand-in", "", "", "127.0.0.1", standIn.port), 14200.0, "USB", 2700)
        waitFor { client.connectionState.value == ConnectionState.ONLINE }
    }

    @Test
    fun waterfallBitmapShowsTheCarriersColumn() {
        KiwiSdrStandIn().start("127.0.0.1", 0, listOf(KiwiSignal.Tone(14210.0, -80.0))).use { standIn ->
            connectTo(standIn)
            // Waits for at least 30 waterfall frames, so the 20 top rows read below all carry
            // data.
            waitFor(10_000) { client.wfFrameSeq >= 30 }
            val bmp = client.activeWaterfallBitmap
            // Brightness of each column over the 20 newest lines.
            val brightness = IntArray(bmp.width) { x ->
                (0 until 20).sumOf { y -> val c = bmp.getPixel(x, y); (c shr 16 and 255) + (c shr 8 and 255) + (c and 255) }
            }
            // 10 kHz right of the centre of the default span (zoom 8: 30000/2^8 kHz).
            val carrierX = ((0.5 + 10.0 / client.getVisibleSpanKhz()) * bmp.width).toInt()
            // The column with the highest summed RGB must lie within one pixel of the carrier. For
            // example, if the bitmap were 1024 px wide with a 117.1875 kHz span, carrierX = (0.5 +
            // 10/117.1875)·1024 ≈ 599.
            val brightest = brightness.indices.maxByOrNull { brightness[it] }!!
            assertTrue("brightest column $brightest, carrier at $carrierX", abs(brightest - carrierX) <= 1)
            // The peak must exceed twice the median column, so an evenly bright waterfall cannot
            // pass.
            assertTrue("carrier column not brighter than the rest", brightness[brightest] > 2 * brightness.sorted()[bmp.width / 2])
        }
    }

    @Test
    fun droppedSocketReconnectsToOnline() {
        KiwiSdrStandIn().start("127.0.0.1", 0, emptyList()).use { standIn ->
            connectTo(standIn)
            waitFor { standIn.users == 1 }
            standIn.drop()
            waitFor { client.connectionState.value != ConnectionState.ONLINE }
            // back on a new SND socket that the receiver counts as its user
            waitFor(10_000) { client.connectionState.value == ConnectionState.ONLINE && standIn.users == 1 }
        }
    }
}
