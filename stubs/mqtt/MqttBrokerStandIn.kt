// Community MQTT broker stand-in: wss://community-broker.example/mqtt, MQTT 3.1.1 over a TLS
// WebSocket (subprotocol "mqtt"), written from MqttCommunityClient. Debian's mosquitto serves MQTT
// over WebSocket, but its WebSocket listener binds every interface, which the other stand-ins on
// port 443 of other loopback addresses rule out; so this small broker runs on MockWebServer's
// WebSocket. It does the subset the client uses, for real: CONNECT (protocol level 4) -> CONNACK,
// SUBSCRIBE (+ and # filters) -> SUBACK and the retained messages that match, PUBLISH at QoS 0
// routed to every matching subscription (retained when flagged; an empty retained payload clears
// it), PINGREQ -> PINGRESP, DISCONNECT. Packets may span or share WebSocket frames.
package mqtt

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import standins.StandInServer

class MqttBrokerStandIn : StandInServer(listOf("community-broker.example")) {
    /** Retained messages: topic -> payload. */
    val retained = ConcurrentHashMap<String, ByteArray>()
    private val sessions = CopyOnWriteArrayList<Session>()

    override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.requestUrl?.encodedPath == "/mqtt" && request.getHeader("Upgrade").equals("websocket", true))
            MockResponse().setHeader("Sec-WebSocket-Protocol", "mqtt").withWebSocketUpgrade(Session())
        else text(404, "Not Found", "text/plain")

    private inner class Session : WebSocketListener() {
        var socket: WebSocket? = null
        var connected = false
        val filters = CopyOnWriteArrayList<String>()
        private val pending = ByteArrayOutputStream()

        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket; sessions += this }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sessions -= this }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sessions -= this }

        @Synchronized
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            pending.write(bytes.toByteArray())
            var buf = pending.toByteArray()
            while (buf.size >= 2) {
                var len = 0; var mul = 1; var i = 1
                while (true) {
                    if (i >= buf.size) return
                    val b = buf[i++].toInt() and 0xFF
                    len += (b and 0x7F) * mul; mul *= 128
                    if (b and 0x80 == 0) break
                }
                if (buf.size < i + len) return
                handle(buf[0].toInt() and 0xFF, buf.copyOfRange(i, i + len))
                buf = buf.copyOfRange(i + len, buf.size)
                pending.reset(); pending.write(buf)
            }
        }

        private fun handle(first: Int, body: ByteArray) {
            val type = first shr 4
            if (!connected && type != 1) { socket?.close(1002, "CONNECT first"); return }
            when (type) {
                1 -> { // CONNECT: "MQTT", level 4
                    val ok = body.size >= 10 && String(body, 2, 4) == "MQTT" && body[6].toInt() == 4
                    send(byteArrayOf(0x20, 0x02, 0x00, if (ok) 0x00 else 0x01))
                    if (ok) connected = true else socket?.close(1000, "unacceptable protocol version")
                }
                3 -> { // PUBLISH
                    val qos = (first shr 1) and 3
                    val tLen = u16(body, 0)
                    val topic = String(body, 2, tLen, Charsets.UTF_8)
                    var at = 2 + tLen
                    if (qos > 0) { send(byteArrayOf(0x40, 0x02, body[at], body[at + 1])); at += 2 }
                    val payload = body.copyOfRange(at, body.size)
                    if (first and 1 == 1) { if (payload.isEmpty()) retained.remove(topic) else retained[topic] = payload }
                    sessions.filter { s -> s.filters.any { matches(it, topic) } }.forEach { it.send(publish(topic, payload, retain = false)) }
                }
                8 -> { // SUBSCRIBE: packet id, then (filter, qos)…
                    var at = 2
                    val granted = ByteArrayOutputStream()
                    val added = mutableListOf<String>()
                    while (at + 2 <= body.size) {
                        val fLen = u16(body, at)
                        added += String(body, at + 2, fLen, Charsets.UTF_8)
                        at += 2 + fLen + 1
                        granted.write(0)
                    }
                    filters += added
                    send(byteArrayOf(0x90.toByte(), (2 + granted.size()).toByte(), body[0], body[1]) + granted.toByteArray())
                    retained.forEach { (topic, payload) -> if (added.any { matches(it, topic) }) send(publish(topic, payload, retain = true)) }
                }
                12 -> send(byteArrayOf(0xD0.toByte(), 0x00)) // PINGREQ -> PINGRESP
                14 -> socket?.close(1000, "DISCONNECT")
            }
        }

        fun send(packet: ByteArray) { socket?.send(packet.toByteString()) }
    }

    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    private fun publish(topic: String, payload: ByteArray, retain: Boolean): ByteArray {
        val t = topic.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        out.write(if (retain) 0x31 else 0x30)
        var x = 2 + t.size + payload.size
        do { var b = x % 128; x /= 128; if (x > 0) b = b or 128; out.write(b) } while (x > 0)
        out.write(t.size shr 8); out.write(t.size and 0xFF); out.write(t); out.write(payload)
        return out.toByteArray()
    }

    /** MQTT topic filter matching: + is one level, # the rest. */
    private fun matches(filter: String, topic: String): Boolean {
        val f = filter.split('/'); val t = topic.split('/')
        for (i in f.indices) {
            if (f[i] == "#") return true
            if (i >= t.size || (f[i] != "+" && f[i] != t[i])) return false
        }
        return f.size == t.size
    }
}
