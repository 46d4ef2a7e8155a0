/*
 * Builds APRS and ACARS transmissions bit by bit, turns them into 12 kHz AFSK audio with
 * PcmToneWriter and feeds that audio to each decoder in 512-sample blocks. The APRS path runs
 * body, then withFcs, then bell202, then AprsEngine. The ACARS burst is built inline with its own
 * parity and tones.
 */
package com.welmevio.welmevio_sdr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PacketDecodersTest {

    /**
     * Each character is shifted left one bit and padded with spaces to six. The SSID byte sets
     * bits 5–6, holds the SSID in bits 1–4 and marks the last address in bit 0, so N0CALL-9 as
     * last gives 0x60 | 0x12 | 1 = 0x73.
     */
    private fun ax25Address(call: String, ssid: Int, last: Boolean) =
        call.padEnd(6).map { it.code shl 1 } + (0x60 or (ssid shl 1) or (if (last) 1 else 0))

    /** CRC-16/X.25 over the frame, sent low byte first. */
    private fun withFcs(body: List<Int>): List<Int> {
        // Reflected form: start at 0xFFFF, take each byte low bit first, shift right and xor with
        // 0x8408 when the outgoing bit differs, and invert at the end.
        var crc = 0xFFFF
        for (b in body) {
            var x = b
            repeat(8) {
                crc = if (((crc xor x) and 1) != 0) (crc shr 1) xor 0x8408 else crc shr 1
                x = x shr 1
            }
        }
        crc = crc xor 0xFFFF
        return body + listOf(crc and 0xFF, crc shr 8)
    }

    /** Bell 202 AFSK: HDLC flags, bit stuffing after five ones, NRZI (a 0 changes the tone). */
    private fun bell202(frame: List<Int>): ShortArray {
        val bits = ArrayList<Int>()
        fun flag() = repeat(8) { bits += (0x7E shr it) and 1 }
        // The 24 opening and 3 closing flags are added outside the stuffing loop, so their six
        // consecutive ones stay unstuffed.
        repeat(24) { flag() }
        var ones = 0
        // Bytes go out least significant bit first.
        for (b in frame) for (i in 0 until 8) {
            val bit = (b shr i) and 1
            bits += bit
            ones = if (bit == 1) ones + 1 else 0
            if (ones == 5) { bits += 0; ones = 0 }
        }
        repeat(3) { flag() }
        val w = PcmToneWriter()
        var mark = true
        for (bit in bits) {
            if (bit == 0) mark = !mark
            // Each bit lasts 1/1200 s, which is 10 samples at 12 kHz. Mark is 1200 Hz and space is
            // 2200 Hz.
            w.tone(if (mark) 1200.0 else 2200.0, 1.0 / 1200)
        }
        return w.silence(0.1).pcm()
    }

    @Test
    fun aprsFrameYieldsItsPacketAndABadFcsYieldsNone() {
        val body = ax25Address("APRS", 0, false) + ax25Address("N0CALL", 9, true) + listOf(0x03, 0xF0) +
            "!4903.50N/07201.75W-Test 123".map { it.code }
        val frame = withFcs(body)

        val engine = AprsEngine()
        PcmToneWriter.feedInBlocks(bell202(frame)) { engine.feedPcm(it) }
        val packet = engine.packets.value.single()
        assertEquals("N0CALL-9", packet.sourceCall)
        assertEquals("APRS", packet.dest)
        assertEquals("!4903.50N/07201.75W-Test 123", packet.payload)

        // Byte 20 lies in the information field, after 14 address bytes, the control byte and the
        // PID. Flipping bit 2 there makes the FCS fail, so no packet may be reported.
        val corrupted = frame.toMutableList().also { it[20] = it[20] xor 0x04 }
        val other = AprsEngine()
        PcmToneWriter.feedInBlocks(bell202(corrupted)) { other.feedPcm(it) }
        assertTrue(other.packets.value.isEmpty())
    }

    @Test
    fun acarsBurstYieldsItsMessage() {
        // Pre-key, "+*", SYN SYN SOH, mode, address, NAK, label, block id, STX, message number, flight, text, ETX,
        // BCS, DEL.
        val chars = "+*".map { it.code } + listOf(0x16, 0x16, 0x01) + "2.N12345".map { it.code } + 0x15 +
            "H15".map { it.code } + 0x02 + "M01ABA0123POSITION REPORT".map { it.code } + listOf(0x03, 0x41, 0x42, 0x7F)
        // Bit 7 is set when the 7-bit character has an even number of ones, which gives odd
        // parity. Bits then go out low bit first after 32 ones of pre-key.
        val bits = List(32) { 1 } + chars.flatMap { c ->
            val odd = if (Integer.bitCount(c) % 2 == 0) c or 0x80 else c
            (0 until 8).map { (odd shr it) and 1 }
        }
        val w = PcmToneWriter().silence(0.05)
        var high = true
        for (bit in bits) {
            // A 0 switches between 2400 and 1200 Hz and a 1 keeps the tone. Each bit lasts 1/2400
            // s, which is 5 samples.
            if (bit == 0) high = !high
            w.tone(if (high) 2400.0 else 1200.0, 1.0 / 2400)
        }

        val engine = AcarsEngine()
        PcmToneWriter.feedInBlocks(w.silence(0.1).pcm()) { engine.feedPcm(it) }
        val msg = engine.messages.value.single()
        // The 7-character address ".N12345" yields the registration without its leading dot. After
        // STX, "M01A" comes before the flight "BA0123" and the text.
        assertEquals("N12345", msg.aircraftReg)
        assertEquals("H1", msg.label)
        assertEquals("BA0123", msg.flightNum)
        assertEquals("POSITION REPORT", msg.blockText)
    }
}
