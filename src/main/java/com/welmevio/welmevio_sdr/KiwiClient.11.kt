package com.welmevio.welmevio_sdr

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.WebSocket

class KiwiClient {
    private val connectionState = MutableStateFlow(ConnectionState.OFFLINE)

    private val sMeterDbm = MutableStateFlow(-121f)

    private val sMeterPeakDbm = MutableStateFlow(-121f)

    private val measuredWfFps = MutableStateFlow(0f)

    private val activeWebSdrUsers = MutableStateFlow<List<String>>(emptyList())

    private var contextApp: Context? = null

    private var webSdrBridge: WebSdrBridge? = null

    private val cwSkimmer = CwSkimmerEngine()
    private val digitalDecoder = MultiSignalDecoder()
    private val digiHub = DigiModesEngine()

    private val mqttCommunity = MqttCommunityClient()

    private var sndSocket: WebSocket? = null

    private var keepAliveJob: Job? = null

    private var tuneDebounceJob: Job? = null

    private var webSdrObserverJob: Job? = null

    private val isWebSdrActive = MutableStateFlow(false)

    private var wfRenderJob: Job? = null

    @Volatile
    private var lastWfLineTimeNs: Long = 0L

    @Volatile
    private var isRunning: Boolean = false

    @Volatile
    private var hasWebSdrWfData: Boolean = false

    @Volatile
    private var lastWebSdrFullBandMs: Long = 0L

    private var webSdrFullBandBins: IntArray = IntArray(0)

    private var autoReconnectJob: Job? = null

    /**
     * Tears down the receiver: cancels the jobs, stops the waterfall and audio work,
     * closes the sockets, clears the decoders and publishes the offline state.
     */
    fun disconnect(clearStatusMessage: Boolean = true) {
        // Cleared first so any thread reading this volatile flag sees the stop before the jobs and
        // sockets below are torn down.
        isRunning = false
        isWebSdrActive.value = false
        hasWebSdrWfData = false
        webSdrFullBandBins = IntArray(0)
        lastWebSdrFullBandMs = 0L
        autoReconnectJob?.cancel()
        autoReconnectJob = null
        wfRenderJob?.cancel()
        wfRenderJob = null
        clearWaterfallBuffer()
        stopAudioPlaybackThread()
        // Fecha o WF do fluxo Kiwi
        closeKiwiWaterfallSocket()
        keepAliveJob?.cancel()
        keepAliveJob = null
        tuneDebounceJob?.cancel()
        tuneDebounceJob = null
        webSdrObserverJob?.cancel()
        webSdrObserverJob = null
        // Each external stop is wrapped so one failure cannot skip the remaining teardown steps.
        try {
            webSdrBridge?.stop()
        } catch (_: Throwable) {
        }
        // The stop request goes to the service only when a context has been stored.
        contextApp?.let { ctx ->
            try {
                val intent = Intent(ctx, SdrAudioService::class.java).apply { action = "ACTION_STOP_SDR" }
                ctx.startService(intent)
            } catch (_: Throwable) {
            }
        }
        // Read once and cleared before cancelling, so the field is already null even if cancel
        // throws.
        val snd = sndSocket
        sndSocket = null
        try {
            snd?.cancel()
        } catch (_: Throwable) {
        }
        connectionState.value = ConnectionState.OFFLINE
        // Passing false keeps the current status message visible after going offline.
        if (clearStatusMessage) publishUserStatus("", false)
        // Same floor value the meters start with.
        sMeterDbm.value = -121f
        sMeterPeakDbm.value = -121f
        measuredWfFps.value = 0f
        lastWfLineTimeNs = 0L
        activeWebSdrUsers.value = emptyList()
        cwSkimmer.clearAll()
        digitalDecoder.clearAll()
        digiHub.clearAll()
        // Failures here are swallowed so disconnect never throws from the final idle update.
        try {
            mqttCommunity.sendStateUpdate(
                state = "idle",
                spotterLocator = "SDR-STANDBY"
            )
        } catch (_: Throwable) {
        }
    }

    companion object
}
