package com.welmevio.welmevio_sdr

import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class KiwiClient {
    private var activeServer: SdrServer? = null
    /**
     * A read timeout of 0 disables it, so an idle websocket is not dropped.
     */
    private val httpClient = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).build()
    var wfSocket: WebSocket? = null
    @Volatile var isRunning: Boolean = false
    @Volatile private var isAppInBackground: Boolean = false
    @Volatile private var currentSessionTimestamp: Long = 0L
    @Volatile private var lastWfControlChangeMs: Long = 0L
    @Volatile private var hasServerWfFrame: Boolean = false
    private var wfRenderJob: Job? = null

    private val wfFrameQueue = ArrayBlockingQueue<FloatArray>(3)
    private val wfPoolQueue = ArrayBlockingQueue<FloatArray>(4)

    @Volatile private var adaptiveWfSpeed: Int = 1
    private var wfScrollSkipParity = 0

    private val cwSkimmer = CwSkimmerEngine()
    private val clientScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val isWaterfallStreamEnabled = MutableStateFlow(true)
    private val isAutoDbEnabled = MutableStateFlow(true)

    @Volatile private var lastWfLineTimeNs: Long = 0L
    @Volatile private var lastWfRowsScrolled: Int = 0 // 1 or 2

    private val wfWidth = 512
    private val wfHeight = 256
    private val wfPixels = IntArray(wfWidth * wfHeight)
    // Bitmap ring (3 deep)
    private val wfBitmapRing = Array(3) {
        android.graphics.Bitmap.createBitmap(wfWidth, wfHeight, android.graphics.Bitmap.Config.ARGB_8888)
    }
    private var writeWfBitmapIndex = 0
    @Volatile private var readyWfBitmapIndex = 0
    @Volatile var wfFrameSeq: Long = 0L
        private set
    @Volatile var wfLineIntervalNs: Long = 0L
        private set
    private val rawDbmLine = FloatArray(1024)
    private val lastServerDbm = FloatArray(1024)
    @Volatile private var wfFramesSinceTune = 0

    private val specBufferRing = Array(3) { FloatArray(1024) }
    @Volatile private var readySpecBufferIdx = 0
    private var writeSpecBufferIdx = 0

    private val wfMinDb = MutableStateFlow(-75f)
    private val wfMaxDb = MutableStateFlow(-15f)

    val wfZoom = MutableStateFlow(0)
    private val specHeightRatio = MutableStateFlow(0.55f)
    private val wfScrollSpeed = MutableStateFlow(1)

    private val agcFast = MutableStateFlow(false)
    private val attOn = MutableStateFlow(false)

    private val colorPalette = IntArray(256)

    private var currentFreqKhz: Double = 14200.0
    private var currentMode: String? = null
    private var currentBandwidthHz = 3000
    private val wfCenterKhz = MutableStateFlow(14200.0)

    private fun openKiwiWaterfallSocket(sessionTs: Long = currentSessionTimestamp) {
        val server = activeServer ?: return
        if (server.type != SdrType.KIWI || !isRunning || sessionTs != currentSessionTimestamp) return
        closeKiwiWaterfallSocket()
        lastWfControlChangeMs = System.currentTimeMillis()

        val wfUrl = "ws://${server.host}:${server.port}/kiwi/$sessionTs/W/F"
        // "#" is sent when no password is set.
        val pwdParam = if (server.password.isNotBlank()) server.password else "#"
        val wfReq = Request.Builder().url(wfUrl).header("User-Agent", "Mozilla/5.0").build()

        wfSocket = httpClient.newWebSocket(wfReq, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (webSocket != wfSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                fun sendWf(cmd: String) = webSocket.send(cmd)
                sendWf("SET auth t=kiwi p=$pwdParam")
                sendWf("SET maxdb=-20 mindb=-130")
                sendWf("SET wf_comp=0")
                // Speed 0 asks the server to stop sending lines while the stream is disabled or
                // the app is in the background.
                val wfSpeed = if (isWaterfallStreamEnabled.value && !isAppInBackground) adaptiveWfSpeed else 0
                sendWf("SET wf_speed=$wfSpeed")
                sendWaterfallZoomCommand(wfZoom.value)
                sendWf("SET keepalive")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (webSocket != wfSocket || !isRunning || sessionTs != currentSessionTimestamp || !isWaterfallStreamEnabled.value || isAppInBackground) return
                val data = bytes.toByteArray()
                if (data.size < 16 || data[0] != 'W'.code.toByte() || data[1] != '/'.code.toByte() || data[2] != 'F'.code.toByte()) return
                processSingleWfFrame(data)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket != wfSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                // 1000 is the normal close sent by closeKiwiWaterfallSocket, so it does not
                // schedule a reconnect.
                if (code == 1000) return
                clientScope.launch { onWaterfallClosedCoroutine(sessionTs) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket != wfSocket || !isRunning || sessionTs != currentSessionTimestamp) return
                // An IOException mentioning cancel is treated as a deliberate shutdown, not a
                // failure.
                if (t is IOException && t.message?.contains("cancel", ignoreCase = true) == true) return
                clientScope.launch { onWaterfallFailedCoroutine(sessionTs) }
            }
        })
    }

    private fun closeKiwiWaterfallSocket() {
        val old = wfSocket
        // wfSocket is cleared before closing, so callbacks from the old socket fail the identity
        // check and trigger no reconnect.
        wfSocket = null
        try { old?.send("SET wf_speed=0"); old?.close(1000, "Disconnect") } catch (e: Throwable) {}
    }

    private fun processSingleWfFrame(data: ByteArray) {
        if (!isWaterfallStreamEnabled.value || isAppInBackground) return
        val binsOffset = 16
        val payloadLen = data.size - binsOffset
        // Frames need the 16-byte header plus at least 256 bin bytes.
        if (payloadLen < 256) return
        val binsLen = payloadLen.coerceAtMost(1024)
        var frameDbm = wfPoolQueue.poll()
        if (frameDbm == null) frameDbm = FloatArray(1024) { -115f }
        val attOffset = if (attOn.value) 15f else 0f
        if (binsLen == 1024) {
            // Each unsigned byte maps to dBm as byte minus 255, less 15 dB while the attenuator is
            // on. For example, byte 140 gives -115 dBm, or -130 dBm with the attenuator on.
            for (x in 0 until 1024) frameDbm[x] = (data[binsOffset + x].toInt() and 0xFF) - 255f - attOffset
        } else {
            for (x in 0 until 1024) {
                // A payload shorter than 1024 bins is stretched by picking the lower source bin.
                // With 512 bins, output 512 reads bin 255 and output 1023 reads bin 511.
                val srcX = ((x * (binsLen - 1)) / 1023).coerceIn(0, binsLen - 1)
                frameDbm[x] = (data[binsOffset + srcX].toInt() and 0xFF) - 255f - attOffset
            }
        }
        // When the queue is full, the oldest frame is dropped and returned to the pool, so the
        // renderer always sees the newest frames.
        if (wfFrameQueue.remainingCapacity() == 0) wfFrameQueue.poll()?.let { wfPoolQueue.offer(it) }
        // If a concurrent producer filled the slot first, the array is recycled instead of lost.
        if (!wfFrameQueue.offer(frameDbm)) wfPoolQueue.offer(frameDbm)
    }

    /** Render loop: Default dispatcher, 38ms pacing. */
    private fun startWfRenderLoop() {
        wfRenderJob?.cancel()
        wfRenderJob = clientScope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                if (isAppInBackground || !isWaterfallStreamEnabled.value) { delay(250); continue }
                val frameDbm = wfFrameQueue.poll()
                if (frameDbm == null) { delay(15); continue }
                // The frame is copied out before its array goes back to the pool, because the
                // producer may overwrite it at once.
                System.arraycopy(frameDbm, 0, lastServerDbm, 0, 1024)
                wfPoolQueue.offer(frameDbm)
                hasServerWfFrame = true
                wfFramesSinceTune++
                updateSpectrumAndWaterfallFromServerBins(scrollWaterfall = true)
                // Render pacing of about 38 ms per line.
                delay(38)
            }
        }
    }

    @Synchronized
    private fun updateSpectrumAndWaterfallFromServerBins(scrollWaterfall: Boolean) {
        val zoom = wfZoom.value.coerceIn(0, 14)
        val serverZoom = zoom.coerceAtMost(10)
        // Zoom 0..14 is split between server and client. Zoom 12 means server 10 and client 2, a
        // 4x interpolation.
        val clientExtraZoom = zoom - serverZoom
        if (clientExtraZoom == 0) {
            System.arraycopy(lastServerDbm, 0, rawDbmLine, 0, 1024)
        } else {
            // Zoom levels above the server maximum are done here with Catmull-Rom interpolation.
            val zoomFactor = (1 shl clientExtraZoom).toDouble()
            for (x in 0 until 1024) {
                // Output pixels are mapped around bin 512 and divided by the zoom factor. At
                // factor 4, x=0 reads 384.125 and x=1023 reads 639.875, the central quarter.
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
                val catmulDb = 0.5f * ((2f * p1) + (-p0 + p2) * frac + (2f * p0 - 5f * p1 + 4f * p2 - p3) * (frac * frac) + (-p0 + 3f * p1 - 3f * p2 + p3) * (frac * frac * frac))
                rawDbmLine[x] = catmulDb.coerceIn(-160f, 10f)
            }
            // Smoothing grows with client zoom: extra zoom 1 gives 2 passes, 2 gives 4, and 3 or
            // more gives 6.
            val passes = (clientExtraZoom * 2).coerceIn(1, 6)
            smoothDbmLineInPlace(rawDbmLine, passes = passes, stride = 1)
        }
        renderRawDbmLineToSpectrumAndWaterfall(scrollWaterfall)
    }

    private fun renderRawDbmLineToSpectrumAndWaterfall(scrollWaterfall: Boolean) {
        // Starting values of 0 and -200 mean localMin never exceeds 0 and localMax never drops
        // below -200.
        var localMin = 0f
        var localMax = -200f
        for (x in 0 until 1024) {
            val db = rawDbmLine[x]
            if (db < localMin) localMin = db
            if (db > localMax) localMax = db
        }
        if (isAutoDbEnabled.value) {
            val targetMin = (localMin - 3f).coerceIn(-140f, -75f)
            // targetMin is at most -75, so targetMin + 25 stays at or below -50 and this range is
            // never empty.
            val targetMax = (localMax + 8f).coerceIn(targetMin + 25f, -15f)
            // The first two frames after a tune jump straight to the targets. After that the
            // limits move 8% toward them per frame.
            if (wfFramesSinceTune <= 2) { wfMinDb.value = targetMin; wfMaxDb.value = targetMax } else {
                wfMinDb.value = wfMinDb.value * 0.92f + targetMin * 0.08f
                wfMaxDb.value = wfMaxDb.value * 0.92f + targetMax * 0.08f
            }
        }
        val minDb = wfMinDb.value
        val maxDb = wfMaxDb.value
        // Keeping the range at least 15 dB stops the normalisation from dividing by a tiny or
        // negative span.
        val range = (maxDb - minDb).coerceAtLeast(15f)
        val targetSpecIdx = writeSpecBufferIdx
        val dst = specBufferRing[targetSpecIdx]
        for (x in 0 until 1024) {
            val db = rawDbmLine[x]
            val filled = ((db - minDb) / range).coerceIn(0.01f, 0.98f)
            dst[x] = filled
        }
        readySpecBufferIdx = targetSpecIdx
        writeSpecBufferIdx = (writeSpecBufferIdx + 1) % 2
        val wantWaterfallStrip = specHeightRatio.value < 0.98f
        if (wantWaterfallStrip && scrollWaterfall) {
            val renderSpeed = wfScrollSpeed.value.coerceIn(1, 3)
            var rowsToScroll = 1
            // At speed 1 every other line is skipped after the spectrum buffer has been published,
            // so the spectrum still updates every frame.
            if (renderSpeed == 1 && wfScrollSkipParity++ % 2 != 0) return
            if (renderSpeed == 3) rowsToScroll = 2
            val shiftPixels = wfWidth * rowsToScroll
            // The image shifts down by rowsToScroll rows. arraycopy handles the overlapping source
            // and destination.
            System.arraycopy(wfPixels, 0, wfPixels, shiftPixels, wfWidth * (wfHeight - rowsToScroll))
            for (x in 0 until wfWidth) {
                // 1024 bins fill 512 pixels by taking every second bin.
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
                val delta = (now - lastWfLineTimeNs).coerceIn(20_000_000L, 600_000_000L)
                // Smoothed line interval with 35% weight on the new delta, which is clamped to
                // 20–600 ms. Previous 76 ms and delta 100 ms give 84.4 ms.
                wfLineIntervalNs = (wfLineIntervalNs * 0.65 + delta * 0.35).toLong()
            }
            lastWfLineTimeNs = now
            lastWfRowsScrolled = rowsToScroll
            // The finished bitmap is published before the write index advances, so readers never
            // get the bitmap being drawn.
            readyWfBitmapIndex = writeWfBitmapIndex
            writeWfBitmapIndex = (writeWfBitmapIndex + 1) % 3
            wfFrameSeq++
        }
    }

    private fun sendWaterfallZoomCommand(zoom: Int) {
        val serverZoom = zoom.coerceIn(0, 14).coerceAtMost(10)
        val centerFreqKhz = if (currentMode == "cw") {
            // In CW the waterfall centre is offset by half of skimmerMaxHz in kHz (4000 Hz gives
            // +2 kHz), or by a fixed 0.8 kHz otherwise.
            if (cwSkimmer.isMultiMode.value) currentFreqKhz + (cwSkimmer.skimmerMaxHz.value.toDouble() / 2000.0) else currentFreqKhz + 0.8
        } else currentFreqKhz
        wfCenterKhz.value = centerFreqKhz
        lastWfControlChangeMs = System.currentTimeMillis()
        clientScope.launch { sendWaterfallZoomCommandCoroutine(centerFreqKhz, serverZoom) }
    }

    fun applyAgc() {
        if (!isRunning || activeServer?.type == SdrType.WEBSDR) return
        val decay = if (agcFast.value) 250 else 1000
        val thresh = if (attOn.value) -75 else -90
        clientScope.launch { applyAgcCoroutine(thresh, decay) }
    }
}
