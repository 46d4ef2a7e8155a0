/*
 * Keeps a presence link to an MQTT broker over a WebSocket, building the MQTT packets by hand.
 * start opens the socket and a ping loop; the socket's open callback sends CONNECT, and an
 * accepted CONNACK marks the client connected, subscribes to the presence topics and republishes
 * this station's state. Outgoing presence is JSON published retained under the station's own
 * topic, and incoming presence packets are decoded into onlineBuddies keyed by callsign. The
 * active* fields remember the last published state so pings and reconnects can resend it, and
 * going offline publishes an empty retained payload after a cancellable delay.
 */
package com.welmevio.welmevio_sdr

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class MqttCommunityClient {

    companion object {
        private const val MQTT_WS_URL = "wss://community-broker.example/mqtt" // Branché en dur
    }

    /**
     * The supervisor job stops one failed coroutine, such as a send, from cancelling the ping,
     * reconnect and debounce jobs that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var webSocket: WebSocket? = null
    private var pingJob: Job? = null
    private var reconnectJob: Job? = null
    private var offlineDebounceJob: Job? = null

    /**
     * Becomes true only when CONNACK accepts the session, not when the socket opens, so publish
     * drops messages until then.
     */
    val isConnected = MutableStateFlow(false)
    /**
     * Always replaced with a new map, never mutated in place, so collectors see each change.
     */
    val onlineBuddies = MutableStateFlow<Map<String, CommunityBuddy>>(emptyMap())

    var userCallsign = "X0DEMO"
    var userName = "SDR Operator"
    var userLat = 44.8378
    var userLon = -0.5792

    private val okHttpClient: OkHttpClient by lazy { buildWebSocketClient() }

    /**
     * Last values put into a presence message; the ping loop and the post-CONNACK resend reuse
     * them, and sendStateUpdate overwrites them.
     */
    private var activeSdrNet = "SDR-STANDBY"
    private var activeFreqKhz = 7110
    private var activeState = "idle"
    private var activeRemoteTalker = ""

    // Callsign used on the broker: base callsign with an "_SDR" suffix, or empty when unset.
    private fun getMqttCallsign(): String {
        // Example: "f4abc-sdr" becomes "F4ABC-SDR", then "F4ABC", and is returned as "F4ABC_SDR";
        // "NOCALL" or a blank value yields "", which blocks presence publishing.
        val base = userCallsign.trim().uppercase().removeSuffix("_SDR").removeSuffix("-SDR").trim()
        if (base.isNotEmpty() && base != "UNKNOWN" && base != "NOCALL") return base + "_SDR"
        return ""
    }

    fun start() { connectToHost(); startPingLoop() }
    /**
     * Queues the offline publish at 50 ms, before the socket closes at 350 ms, so other stations
     * can drop this callsign.
     */
    fun stop() {
        pingJob?.cancel(); reconnectJob?.cancel()
        sendOfflineAfterDebounce(50)
        // webSocket is nulled before close, so the listener's identity check ignores the resulting
        // onClosed and no reconnect is scheduled.
        scope.launch { delay(350); val ws = webSocket; webSocket = null; try { ws?.close(1000, "Stop") } catch (_: Throwable) {}; isConnected.value = false }
    }

    /**
     * A read timeout of 0 disables it, because the socket sits idle between the 12-second pings.
     */
    private fun buildWebSocketClient(): OkHttpClient =
        OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).build()

    /**
     * Returns early while a session is up; otherwise it cancels any old socket and opens a new
     * one, whose callbacks drive the handshake.
     */
    private fun connectToHost() {
        if (isConnected.value) return
        webSocket?.cancel()
        val req = Request.Builder().url(MQTT_WS_URL).header("Sec-WebSocket-Protocol", "mqtt").build()
        webSocket = okHttpClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { sendMqttConnectPacket(webSocket) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { handleBinaryMessage(bytes.toByteArray()) }
            // Callbacks from a replaced or stopped socket fail this identity check and are
            // ignored.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (webSocket !== this@MqttCommunityClient.webSocket) return; isConnected.value = false; scheduleReconnect() }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (webSocket !== this@MqttCommunityClient.webSocket) return; isConnected.value = false; scheduleReconnect() }
        })
    }

    /**
     * Cancelling the previous job means close and failure firing together produce one attempt,
     * made 4 s later, and only if still disconnected.
     */
    private fun scheduleReconnect() { reconnectJob?.cancel(); reconnectJob = scope.launch { delay(4000); if (!isConnected.value) connectToHost() } }

    private fun startPingLoop() {
        pingJob?.cancel()
        pingJob = scope.launch {
            var tick = 0
            while (isActive) {
                // A ping every 12 s stays well inside the 60-second keep-alive declared in
                // CONNECT.
                delay(12000)
                if (isConnected.value && webSocket != null) {
                    // MQTT PINGREQ
                    webSocket?.send(ByteString.of(0xC0.toByte(), 0x00.toByte())); tick++
                    if (tick % 2 == 0 && activeState != "offline") {
                        // Sent every second tick, so presence is refreshed about every 24 s; a
                        // frequency below 100 is sent as 100.
                        sendStateUpdate(activeState, userCallsign, activeRemoteTalker, activeFreqKhz.coerceAtLeast(100), "", activeSdrNet.ifBlank { "SDR-STANDBY" })
                    }
                } else if (!isConnected.value) { connectToHost() }
            }
        }
    }

    private fun sendMqttConnectPacket(ws: WebSocket) {
        // CONNECT variable header: "MQTT", protocol level 4, clean session, keep-alive 60 s
        val varHeader = byteArrayOf(0x00, 0x04, 0x4D, 0x51, 0x54, 0x54, 0x04, 0x02, 0x00, 0x3C)
        // nextInt excludes its upper bound, so the id is SDR_ plus four digits, 1000 to 9998.
        val clientId = "SDR_${Random.nextInt(1000, 9999)}"
        val cidBytes = clientId.toByteArray(Charsets.UTF_8)
        val payload = ByteArrayOutputStream()
        // The client id carries a two-byte big-endian length; for the 8-byte id this is 00 08,
        // making the remaining length 10 + 10 = 20.
        payload.write(((cidBytes.size shr 8) and 0xFF)); payload.write((cidBytes.size and 0xFF)); payload.write(cidBytes)
        val remainLen = varHeader.size + payload.size()
        val packet = ByteArrayOutputStream()
        // 0x10 is the CONNECT fixed header byte.
        packet.write(0x10); writeVariableLength(packet, remainLen); packet.write(varHeader); packet.write(payload.toByteArray())
        ws.send(ByteString.of(*packet.toByteArray()))
    }

    private fun sendMqttSubscribePacket(ws: WebSocket, topic: String, packetId: Int) {
        val tBytes = topic.toByteArray(Charsets.UTF_8)
        val packet = ByteArrayOutputStream()
        packet.write(0x82)
        // Packet id, topic length, topic and one options byte; for "welmevio/presence/#" (19
        // bytes) this gives 24.
        writeVariableLength(packet, 2 + 2 + tBytes.size + 1)
        packet.write((packetId shr 8) and 0xFF); packet.write(packetId and 0xFF)
        packet.write((tBytes.size shr 8) and 0xFF); packet.write(tBytes.size and 0xFF)
        // The trailing 0 requests QoS 0, so incoming PUBLISH packets carry no packet id, which the
        // parser below relies on.
        packet.write(tBytes); packet.write(0)
        ws.send(ByteString.of(*packet.toByteArray()))
    }

    /**
     * Runs on the scope and silently drops the message when there is no socket or no accepted
     * session.
     */
    fun publish(topic: String, payloadBytes: ByteArray, retain: Boolean = true) {
        scope.launch {
            val socket = webSocket ?: return@launch
            if (!isConnected.value) return@launch
            val tData = topic.toByteArray(Charsets.UTF_8)
            val packet = ByteArrayOutputStream()
            // 0x30 is PUBLISH at QoS 0; its lowest bit is the retain flag.
            packet.write(if (retain) 0x31 else 0x30)
            // At QoS 0 there is no packet id, so only the topic length prefix is added.
            writeVariableLength(packet, 2 + tData.size + payloadBytes.size)
            packet.write((tData.size shr 8) and 0xFF); packet.write(tData.size and 0xFF)
            packet.write(tData); packet.write(payloadBytes)
            try { socket.send(ByteString.of(*packet.toByteArray())) } catch (_: Throwable) {}
        }
    }

    // MQTT "remaining length" encoding: 7 bits per byte, high bit marks continuation
    private fun writeVariableLength(out: ByteArrayOutputStream, length: Int) {
        var x = length
        do {
            // Example: 321 gives 65 with the continuation bit (0xC1), then 2, since 2 × 128 + 65 =
            // 321.
            var encodedByte = x % 128; x /= 128
            if (x > 0) encodedByte = encodedByte or 128
            out.write(encodedByte)
        } while (x > 0)
    }

    fun sendStateUpdate(state: String, call: String = "", rxInfo: String = "", freqKhz: Int = 0, remoteName: String = "", netLabel: String = "") {
        // A usable call given by the caller replaces the stored callsign before the broker
        // callsign is derived.
        if (call.isNotBlank() && call.uppercase() != "UNKNOWN" && call.uppercase() != "NOCALL") userCallsign = call.trim().uppercase()
        val myCall = getMqttCallsign(); if (myCall.isEmpty()) return

        val reqState = state.lowercase().trim()
        val reqNet = netLabel.trim().ifBlank { activeSdrNet }

        // An offline request only starts the 2-second timer and leaves the stored state untouched.
        if (reqState == "offline" || reqNet == "OFFLINE") { sendOfflineAfterDebounce(2000); return }
        // Any other update within those 2 s cancels a pending offline publish.
        offlineDebounceJob?.cancel()

        activeState = reqState; activeSdrNet = reqNet.ifBlank { "SDR-STANDBY" }
        // A freqKhz of 0 keeps the previous frequency; tg is then floored at 100, so 50 is sent as
        // 100.
        if (freqKhz > 0) activeFreqKhz = freqKhz
        val safeTg = activeFreqKhz.coerceAtLeast(100); activeRemoteTalker = rxInfo.trim().uppercase()

        val obj = JSONObject().apply {
            put("call", myCall)
            if (userName.isNotBlank()) put("name", userName)
            put("state", activeState)
            put("timestamp", System.currentTimeMillis().toDouble())
            put("ver", "3.0-SDR-Pro")
            put("net", activeSdrNet)
            put("tg", safeTg)

            // The talker is reported only while in rx; other states send empty strings.
            if (activeState == "rx" && activeRemoteTalker.isNotEmpty()) {
                put("receiving", activeRemoteTalker)
                if (remoteName.isNotBlank()) put("talkerName", remoteName)
            } else {
                put("receiving", "")
                put("talkerName", "")
            }

            // A coordinate of exactly 0.0 is treated as unset and replaced by the default.
            put("lat", if (userLat != 0.0) userLat else 44.8378)
            put("lon", if (userLon != 0.0) userLon else -0.5792)
        }
        publish("welmevio/presence/$myCall", obj.toString().toByteArray(Charsets.UTF_8), true)
    }

    private fun sendOfflineAfterDebounce(delayMs: Long) {
        offlineDebounceJob?.cancel()
        offlineDebounceJob = scope.launch {
            // Publishing an empty retained payload clears the broker's retained presence; nothing
            // is sent if the session dropped during the delay.
            delay(delayMs); val ws = webSocket
            if (isConnected.value && ws != null) {
                val freeCall = getMqttCallsign()
                if (freeCall.isNotEmpty()) publish("welmevio/presence/$freeCall", "".toByteArray(Charsets.UTF_8), true)
            }
        }
    }

    private fun handleBinaryMessage(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        // The packet type is the high nibble, so 0x30 and 0x31 both give 3.
        val packetType = (bytes[0].toInt() and 0xFF) shr 4
        when (packetType) {
            // CONNACK: return code 0 means accepted
            2 -> {
                // bytes[3] is the CONNACK return code, after the header byte, the length byte and
                // the flags.
                if (bytes.size >= 4 && bytes[3].toInt() == 0) {
                    isConnected.value = true
                    val ws = webSocket ?: return
                    scope.launch {
                        delay(100)
                        sendMqttSubscribePacket(ws, "welmevio/presence/#", 4)
                        delay(250)
                        // The resend turns a stored "offline" into "idle" so a reconnect announces
                        // the station again.
                        sendStateUpdate(if (activeState == "offline") "idle" else activeState, userCallsign, activeRemoteTalker, activeFreqKhz.coerceAtLeast(100), "", activeSdrNet.ifBlank { "SDR-STANDBY" })
                    }
                }
            }
            // PUBLISH: skip remaining length and topic, then parse the JSON payload
            3 -> {
                try {
                    // Skips the remaining-length bytes; for C8 01 the index stops on 01 and then
                    // moves to 3, the topic length.
                    var idx = 1; while (idx < bytes.size && (bytes[idx].toInt() and 0x80) != 0) idx++; idx++
                    if (idx + 2 <= bytes.size) {
                        val topicLen = ((bytes[idx].toInt() and 0xFF) shl 8) or (bytes[idx + 1].toInt() and 0xFF)
                        idx += (2 + topicLen)
                        if (idx <= bytes.size) {
                            // An empty payload means a cleared retained message; the buddy keyed
                            // by the topic's last segment is removed.
                            if (idx == bytes.size) {
                                val goneCall = String(bytes, idx - topicLen, topicLen, Charsets.UTF_8).substringAfterLast('/').trim()
                                if (goneCall.isNotEmpty()) onlineBuddies.value = onlineBuddies.value - goneCall
                            }
                            val payload = String(bytes, idx, bytes.size - idx, Charsets.UTF_8)
                            // Only the text between the first '{' and the last '}' is parsed, so
                            // an empty payload parses nothing.
                            val jsonStart = payload.indexOf('{'); val jsonEnd = payload.lastIndexOf('}')
                            if (jsonStart != -1 && jsonEnd > jsonStart) parsePresenceJson(payload.substring(jsonStart, jsonEnd + 1))
                        }
                    }
                } catch (_: Throwable) {
                    // If slicing fails, the whole packet is searched for a JSON object instead.
                    val str = String(bytes, Charsets.UTF_8)
                    val jsonStart = str.indexOf('{'); val jsonEnd = str.lastIndexOf('}')
                    if (jsonStart != -1 && jsonEnd > jsonStart) parsePresenceJson(str.substring(jsonStart, jsonEnd + 1))
                }
            }
        }
    }

    private fun parsePresenceJson(jsonStr: String) {
        try {
            val obj = JSONObject(jsonStr)
            // Messages without a call are ignored; missing fields fall back to the defaults below.
            val call = obj.optString("call", "").trim(); if (call.isEmpty()) return
            val state = obj.optString("state", "idle"); val net = obj.optString("net", "QLINK")
            val tg = obj.optInt("tg", 0); val receiving = obj.optString("receiving", "")
            val lat = obj.optDouble("lat", 0.0); val lon = obj.optDouble("lon", 0.0); val ver = obj.optString("ver", "")
            val updated = onlineBuddies.value.toMutableMap()

            // An explicit offline state removes the buddy; any other state adds or replaces it
            // under its call. Malformed JSON is swallowed.
            if (state == "offline") updated.remove(call)
            else updated[call] = CommunityBuddy(call, state, tg, net, receiving, lat, lon, ver)
            onlineBuddies.value = updated
        } catch (_: Throwable) {}
    }
}
