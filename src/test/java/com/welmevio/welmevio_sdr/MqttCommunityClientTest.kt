/*
 * Checks the community client's MQTT wire traffic by planting a recording socket in its private
 * webSocket field and calling its private packet handlers by reflection. connected() runs the
 * handshake: the client writes CONNECT, then a CONNACK is fed back. After that the client sends
 * SUBSCRIBE and a retained presence PUBLISH by itself, so the tests poll sent until those frames
 * appear. publishOf splits each captured PUBLISH into flags, topic and JSON payload for the
 * asserts.
 */
package com.welmevio.welmevio_sdr

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * These tests stand in the broker's socket and feed the client what a broker would send, so the
 * bytes on the wire are checked without a broker (OnlineServicesTest runs the client against one).
 */
@RunWith(RobolectricTestRunner::class)
class MqttCommunityClientTest {

    /**
     * Keeps every binary frame the client writes, in order, so sent[0] is CONNECT, sent[1]
     * SUBSCRIBE and sent[2] the first presence. Text frames are refused.
     */
    private class BrokerSocket : WebSocket {
        val sent = CopyOnWriteArrayList<ByteArray>()
        override fun send(bytes: ByteString): Boolean = sent.add(bytes.toByteArray())
        override fun send(text: String) = false
        override fun request(): Request = Request.Builder().url("http://localhost/mqtt").build()
        override fun queueSize() = 0L
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }

    /**
     * Takes the first declared method with this name, whatever its visibility, so the name must
     * belong to a method that accepts the single argument given.
     */
    private fun MqttCommunityClient.call(name: String, arg: Any) {
        val m = MqttCommunityClient::class.java.declaredMethods.first { it.name == name }
        m.isAccessible = true
        m.invoke(this, arg)
    }

    private fun connected(client: MqttCommunityClient): BrokerSocket {
        val ws = BrokerSocket()
        // The field is set before CONNECT is written, because the client sends through its
        // webSocket.
        MqttCommunityClient::class.java.getDeclaredField("webSocket").apply { isAccessible = true }.set(client, ws)
        client.call("sendMqttConnectPacket", ws)
        // Remaining length 2, then session-present 0 and return code 0. After this frame the test
        // expects isConnected to be true.
        client.call("handleBinaryMessage", byteArrayOf(0x20, 0x02, 0x00, 0x00)) // CONNACK, accepted
        return ws
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 5 s, because the frames after CONNECT may
     * not be written yet when connected() returns.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /** Splits a PUBLISH into (flags byte, topic, payload), reading the variable remaining length. */
    private fun publishOf(p: ByteArray): Triple<Int, String, String> {
        var idx = 1; var len = 0; var mul = 1
        // Each byte of the remaining length adds its low 7 bits times 128 to the power of its
        // position, and a set top bit means another byte follows. For example, 0xC8 0x01 gives 72
        // + 1×128 = 200.
        do { val b = p[idx++].toInt() and 0xFF; len += (b and 0x7F) * mul; mul *= 128 } while (b and 0x80 != 0)
        assertEquals(p.size - idx, len)
        // The topic length is two bytes, high byte first. No packet identifier follows the topic
        // because the PUBLISH frames checked here are QoS 0, so the payload is everything after
        // the topic.
        val tLen = ((p[idx].toInt() and 0xFF) shl 8) or (p[idx + 1].toInt() and 0xFF)
        val topic = String(p, idx + 2, tLen)
        return Triple(p[0].toInt() and 0xFF, topic, String(p, idx + 2 + tLen, p.size - idx - 2 - tLen))
    }

    @Test
    fun connectSubscribeAndPresenceArePublishedAsTheBrokerExpects() {
        val client = MqttCommunityClient().apply { userCallsign = "f4abc" }
        val ws = connected(client)

        val connect = ws.sent[0]
        assertEquals(0x10, connect[0].toInt())
        // The remaining length is read as a single byte, which holds only while the CONNECT body
        // is under 128 bytes.
        assertEquals(connect.size - 2, connect[1].toInt())
        // Protocol name "MQTT" with its 2-byte length, level 4, connect flags 2 (clean session
        // only, no credentials or will) and a keep-alive of 0·256+60 = 60 s.
        assertArrayEquals(byteArrayOf(0, 4, 'M'.code.toByte(), 'Q'.code.toByte(), 'T'.code.toByte(), 'T'.code.toByte(), 4, 2, 0, 60), connect.copyOfRange(2, 12))
        // connect[12], the high byte of the client-id length, is not checked. The low byte, 8,
        // matches "SDR_" plus four digits.
        assertEquals(8, connect[13].toInt())
        assertTrue(Regex("SDR_\\d{4}").matches(String(connect, 14, 8)))
        assertTrue(client.isConnected.value)

        waitFor { ws.sent.size >= 3 }
        val topic = "welmevio/presence/#".toByteArray()
        // SUBSCRIBE with its fixed flag bits 0010, packet id 4, the 19-byte wildcard topic and
        // requested QoS 0. The remaining length is 2 + 2 + 19 + 1 = 24.
        assertArrayEquals(byteArrayOf(0x82.toByte(), (5 + topic.size).toByte(), 0, 4, 0, topic.size.toByte()) + topic + byteArrayOf(0), ws.sent[1])
        val (flags, presenceTopic, first) = publishOf(ws.sent[2])
        // 0x31 is PUBLISH with the retain bit set and QoS 0. The lowercase callsign goes out as
        // F4ABC_SDR.
        assertEquals(0x31, flags)
        assertEquals("welmevio/presence/F4ABC_SDR", presenceTopic)
        JSONObject(first).let {
            assertEquals("F4ABC_SDR", it.getString("call"))
            assertEquals("idle", it.getString("state"))
            assertEquals("3.0-SDR-Pro", it.getString("ver"))
            assertEquals("SDR-STANDBY", it.getString("net"))
            assertEquals(44.8378, it.getDouble("lat"), 0.0)
        }

        // The receiver's report while it listens (KiwiClient's presence call).
        client.sendStateUpdate(state = "rx", rxInfo = "7110.0k LSB", freqKhz = 7110, netLabel = "Kiwi Bordeaux")
        waitFor { ws.sent.size >= 4 }
        JSONObject(publishOf(ws.sent[3]).third).let {
            assertEquals("rx", it.getString("state"))
            // rxInfo comes back upper-cased under "receiving", and freqKhz is sent as "tg".
            assertEquals("7110.0K LSB", it.getString("receiving"))
            assertEquals(7110, it.getInt("tg"))
            assertEquals("Kiwi Bordeaux", it.getString("net"))
        }
    }

    @Test
    fun buddiesComeAndGoWithTheirPresenceAndStopClearsOurs() {
        val client = MqttCommunityClient().apply { userCallsign = "F4ABC" }
        val ws = connected(client)
        fun incoming(json: String) {
            val t = "welmevio/presence/K1ABC_SDR".toByteArray()
            val body = byteArrayOf(0, t.size.toByte()) + t + json.toByteArray()
            // Bodies of 128 bytes or more take the two-byte form. For example, 150 gives 150 % 128
            // = 22 with the top bit set (0x96), then 150 / 128 = 1. The first JSON below needs two
            // bytes and the offline one fits in one.
            val len = if (body.size < 128) byteArrayOf(body.size.toByte()) else byteArrayOf((body.size % 128 or 128).toByte(), (body.size / 128).toByte())
            client.call("handleBinaryMessage", byteArrayOf(0x31) + len + body)
        }
        incoming("""{"call":"K1ABC_SDR","state":"rx","net":"Kiwi","tg":14074,"receiving":"F4ABC","lat":42.5,"lon":-71.0,"ver":"3.0-SDR-Pro"}""")
        // The buddy is keyed by its call. The JSON fields land in CommunityBuddy in the order
        // call, state, tg, net, receiving, lat, lon, ver.
        assertEquals(CommunityBuddy("K1ABC_SDR", "rx", 14074, "Kiwi", "F4ABC", 42.5, -71.0, "3.0-SDR-Pro"), client.onlineBuddies.value["K1ABC_SDR"])
        incoming("""{"call":"K1ABC_SDR","state":"offline"}""")
        // A state of "offline" removes the buddy instead of storing it.
        assertTrue(client.onlineBuddies.value.isEmpty())

        // Waiting for the SUBSCRIBE and the first presence keeps those frames apart from what
        // stop() sends.
        waitFor { ws.sent.size >= 3 }
        client.stop()
        // stop() clears our retained presence by publishing an empty payload to our own topic. The
        // last such frame is the one whose topic is checked.
        waitFor { ws.sent.any { it[0].toInt() == 0x31 && publishOf(it).third.isEmpty() } }
        assertEquals("welmevio/presence/F4ABC_SDR", publishOf(ws.sent.filter { it[0].toInt() == 0x31 }.last { publishOf(it).third.isEmpty() }).second)
    }
}
