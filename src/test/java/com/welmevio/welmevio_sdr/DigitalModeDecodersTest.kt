package com.welmevio.welmevio_sdr

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each decoder gets a signal made here, fed through feedPcm in 512-sample blocks at 12 kHz. */
@RunWith(RobolectricTestRunner::class)
class DigitalModeDecodersTest {

    private val rate = 12000

    /** Collects samples; each tone keeps its phase running and ends on the ideal bit edge. */
    private class Pcm {
        val samples = ArrayList<Short>()
        private var phase = 0.0
        private var end = 0.0
        fun tone(hz: Double, seconds: Double, amplitude: Double = 16000.0) {
            end += seconds * 12000
            while (samples.size < end) {
                samples.add((amplitude * sin(phase)).toInt().toShort())
                phase += 2 * PI * hz / 12000
            }
        }
        fun silence(seconds: Double) = tone(0.0, seconds, 0.0)
        fun toArray() = samples.toShortArray()
    }

    /**
     * Feeds as KiwiClient does, in blocks; the RTTY flows are written at most every 140 ms, so the last block
     * comes later, and a pause every [pauseEvery] blocks lets them be written mid-stream too.
     */
    private fun feed(pcm: ShortArray, sink: (ShortArray) -> Unit, pauseEvery: Int = Int.MAX_VALUE) {
        var i = 0
        while (pcm.size - i > 512) {
            sink(pcm.copyOfRange(i, i + 512)); i += 512
            if (i / 512 % pauseEvery == 0) Thread.sleep(160)
        }
        Thread.sleep(160)
        sink(pcm.copyOfRange(i, pcm.size))
    }

    // ITA2 by code, as sent: letters and figures.
    private val letters = "\u0000E\nA SIU\rDRJNFCKTZLWHYPQOBG\u0000MXV\u0000"
    private val figures = "\u00003\n- '87\r\u00004\u0000,\u0000:(5+)2\u00006019?\u0000\u0000./=\u0000"

    /** Async ITA2 FSK: start bit (space), 5 bits LSB first, 1.5 stop bits (mark); FIGS/LTRS on each shift change. */
    private fun rtty(text: String, baud: Double, markHz: Double, spaceHz: Double, unshiftOnSpace: Boolean): ShortArray {
        val codes = ArrayList<Int>()
        var figs = false
        for (ch in text) {
            val l = letters.indexOf(ch)
            when {
                ch == ' ' || ch == '\n' || ch == '\r' -> { codes += l; if (ch == ' ' && unshiftOnSpace) figs = false }
                l > 0 -> { if (figs) { codes += 31; figs = false }; codes += l }
                else -> { if (!figs) { codes += 27; figs = true }; codes += figures.indexOf(ch) }
            }
        }
        val bit = 1.0 / baud
        val pcm = Pcm()
        pcm.silence(0.1)
        pcm.tone(markHz, 0.1)
        for (c in codes) {
            pcm.tone(spaceHz, bit)
            for (i in 0 until 5) pcm.tone(if ((c shr i) and 1 == 1) markHz else spaceHz, bit)
            pcm.tone(markHz, 1.5 * bit)
        }
        pcm.tone(markHz, 0.25)
        return pcm.toArray()
    }

    @Test
    fun rtty4545BaudDecodesLettersAndFiguresAndFindsTheCallsign() {
        val engine = RttyEngine(rate)
        feed(rtty("RYRYRY CQ CQ DE DL1ABC DL1ABC UR 599 73 K", 45.45, 1585.0, 1415.0, unshiftOnSpace = true), engine::feedPcm)
        assertTrue(engine.liveDecodedText.value, engine.liveDecodedText.value.contains("CQ DE DL1ABC DL1ABC UR 599 73 K"))
        assertEquals("DL1ABC", engine.monoStation.value!!.callsign)
    }

    @Test
    fun navtexMessageBetweenZczcAndNnnnLandsInMessageList() {
        val engine = NavtexEngine(rate)
        feed(rtty("RYRY ZCZC EA12\r\nGALE WARNING GERMAN BIGHT 8\r\nNNNN ", 100.0, 1585.0, 1415.0, unshiftOnSpace = true), engine::feedPcm)
        assertEquals(listOf("EA12\r\nGALE WARNING GERMAN BIGHT 8"), engine.messageList.value)

        // Tuned in at the end of a message; then the same message again, and a new one.
        val later = NavtexEngine(rate)
        val gale = "RYRYRYRY ZCZC EA12\r\nGALE WARNING GERMAN BIGHT 8\r\nNNNN "
        feed(rtty("BIGHT 8\r\nNNNN " + gale + gale + "RYRYRYRY ZCZC EA13\r\nFOG WARNING SKAGERRAK\r\nNNNN ", 100.0, 1585.0, 1415.0,
            unshiftOnSpace = true), later::feedPcm, pauseEvery = 10)
        assertEquals(listOf("EA13\r\nFOG WARNING SKAGERRAK", "EA12\r\nGALE WARNING GERMAN BIGHT 8"), later.messageList.value)
    }

    @Test
    fun dwdSynopBulletinIsParsedIntoAReport() {
        val engine = DwdSynopEngine(rate)
        // The 333 section's maximum and minimum temperatures (10180, 21050) stay out of the observed values.
        val bulletin = "RYRY\r\nAAXX 14061\r\n10015 41560 52715 10123 20056 40264 52010 76162 333 10180 21050=\r\n\r\nNNNN RYRYRYRYRY\r\n"
        // Pinneberg keys 50 Bd, 450 Hz shift, mark on the lower tone; USOS off.
        feed(rtty(bulletin, 50.0, 1775.0, 2225.0, unshiftOnSpace = false), engine::feedPcm, pauseEvery = 30)
        val report = engine.synopReports.value.first()
        assertEquals("10015", report.stationId)
        assertTrue(report.location, report.location.contains("Helgoland"))
        assertEquals("+12.3 °C", report.tempC)
        assertEquals("1026.4 hPa", report.pressureHpa)
        assertEquals("270° (W) at 15 kt", report.windInfo)
        assertEquals("Bft 4 (Moderate)", report.beaufortLabel)
        assertEquals("🌧️ Light rain", report.weatherCondition)
        assertTrue(report.dewPointAndRh, report.dewPointAndRh.startsWith("Dew +5.6°C"))
    }

    @Test
    fun synopGroupsReceivedWithoutFiguresShiftAreReadAsTheirDigits() {
        val engine = DwdSynopEngine(rate)
        // The same groups as above with FIGS lost: each digit arrives as its letter-shift twin (Q=1 ... P=0).
        val lost = "RYRY\r\nQPPQT RQTYP TWUQT QPQWE WPPTY RPWYR TWPQP UYQYW\r\n\r\nNNNN RYRYRYRYRY\r\n"
        feed(rtty(lost, 50.0, 1775.0, 2225.0, unshiftOnSpace = false), engine::feedPcm, pauseEvery = 30)
        val report = engine.synopReports.value.first()
        assertEquals("10015 41560 52715 10123 20056 40264 52010 76162", report.rawSynop)
        assertEquals("+12.3 °C", report.tempC)
        assertEquals("1026.4 hPa", report.pressureHpa)
    }

    /** 100 Bd FSK, bit 1 = 1615 Hz, bit 0 = 1785 Hz; 10-bit symbols (7 bits LSB first, then the zero count MSB first). */
    private fun dsc(message: List<Int>): ShortArray {
        val dx = List(6) { 125 } + message
        val rx = (111 downTo 104).toList() + message
        val symbols = ArrayList<Int>()
        for (i in 0 until maxOf(dx.size, rx.size)) { dx.getOrNull(i)?.let { symbols += it }; rx.getOrNull(i)?.let { symbols += it } }
        val pcm = Pcm()
        pcm.silence(0.2)
        repeat(20) { pcm.tone(if (it % 2 == 0) 1615.0 else 1785.0, 0.01) }
        for (s in symbols) {
            val zeros = (0 until 7).count { (s shr it) and 1 == 0 }
            val bits = (0 until 7).map { (s shr it) and 1 } + listOf((zeros shr 2) and 1, (zeros shr 1) and 1, zeros and 1)
            for (b in bits) pcm.tone(if (b == 1) 1615.0 else 1785.0, 0.01)
        }
        pcm.silence(0.6)
        return pcm.toArray()
    }

    @Test
    fun hfDscIndividualCallYieldsAMessageWithTheSendersCountry() {
        val engine = HfDscEngine(rate)
        // Individual call (120) to 232345670, routine (100), from 211234560, test (118), no frequency (126), EOS RQ (117).
        val info = listOf(120, 23, 23, 45, 67, 0, 100, 21, 12, 34, 56, 0, 118, 126, 126, 126, 126, 126, 126, 126, 117)
        val ecc = info.reduce { a, b -> a xor b }
        feed(dsc(listOf(120) + info + listOf(ecc, 117, 117, 117)), engine::feedPcm)
        val msg = engine.messages.value.single()
        assertEquals("INDIVIDUAL CALL", msg.formatSpec)
        assertEquals("211234560", msg.senderMmsi)
        assertEquals("Germany", msg.senderCountry)
        assertEquals("🇩🇪", msg.senderFlag)
        assertEquals("232345670", msg.targetMmsi)
        assertEquals("United Kingdom", msg.targetCountry)
        assertEquals("Test (Routine Check) (ACK RQ)", msg.telecommand)

        // Distress alert (112) from 211234560: flooding (101), position 51°30'N 001°23'E, 12:30 UTC, F3E (100), EOS (127).
        val distress = listOf(112, 21, 12, 34, 56, 0, 101, 5, 13, 0, 1, 23, 12, 30, 100, 127)
        val other = HfDscEngine(rate)
        feed(dsc(listOf(112) + distress + listOf(distress.reduce { a, b -> a xor b }, 127, 127, 127)), other::feedPcm)
        val alert = other.messages.value.single()
        assertEquals("211234560", alert.senderMmsi)
        assertEquals("51°30'N 001°23'E", alert.coordinates)

        // Between two British ships the IDs share their first digits; the sender's still comes out whole.
        val british = listOf(120, 23, 23, 45, 68, 0, 100, 23, 23, 45, 67, 0, 118, 126, 126, 126, 126, 126, 126, 126, 117)
        val third = HfDscEngine(rate)
        feed(dsc(listOf(120) + british + listOf(british.reduce { a, b -> a xor b }, 117, 117, 117)), third::feedPcm)
        assertEquals("232345670", third.messages.value.single().senderMmsi)
    }

    /** BPSK31 at 1000 Hz: a 0 bit reverses the phase; Varicode characters end in "00". */
    private fun psk31(text: String): ShortArray {
        val varicode = mapOf(' ' to "1", 'c' to "101111", 'q' to "110111111", 'd' to "101101", 'e' to "11", 'l' to "11011",
            '1' to "10111101", 'a' to "1011", 'b' to "1011111", 'p' to "111111", 's' to "10111", 'k' to "10111111")
        val bits = "0".repeat(32) + text.map { varicode.getValue(it) + "00" }.joinToString("") + "1".repeat(16)
        val out = ShortArray(bits.length * 384)
        var phase = 0.0
        bits.forEachIndexed { i, b ->
            if (b == '0') phase += PI
            for (n in 0 until 384) out[i * 384 + n] = (16000 * cos(2 * PI * 1000 * (i * 384 + n) / rate + phase)).toInt().toShort()
        }
        return out
    }

    @Test
    fun psk31TextDecodes() {
        val engine = Psk31Engine(rate)
        feed(psk31("cq cq de dl1abc dl1abc pse k"), engine::feedPcm)
        assertTrue(engine.textFlow.value, engine.textFlow.value.contains("DE DL1ABC DL1ABC PSE K"))
    }

    /** DCF77 seconds: carrier at full level, cut to 15 % for 100 ms (0) or 200 ms (1); second 59 has no cut. */
    @Test
    fun dcf77MinuteOfAmplitudeDipsYieldsTheEncodedTime() {
        val bits = IntArray(59)
        fun bcd(value: Int, from: Int, count: Int) { for (i in 0 until count) bits[from + i] = ((value / 10 shl 4) or (value % 10)) shr i and 1 }
        bits[18] = 1; bits[20] = 1   // CET, start of time
        bcd(37, 21, 7); bcd(13, 29, 6); bcd(14, 36, 6); bcd(6, 42, 3); bcd(3, 45, 5); bcd(26, 50, 8)
        bits[28] = (21..27).sumOf { bits[it] } % 2; bits[35] = (29..34).sumOf { bits[it] } % 2; bits[58] = (36..57).sumOf { bits[it] } % 2
        val pcm = Pcm()
        pcm.tone(1000.0, 2.0, 12000.0)
        for (b in bits) { pcm.tone(1000.0, if (b == 1) 0.2 else 0.1, 1800.0); pcm.tone(1000.0, if (b == 1) 0.8 else 0.9, 12000.0) }
        pcm.tone(1000.0, 1.0, 12000.0)
        pcm.tone(1000.0, 0.1, 1800.0); pcm.tone(1000.0, 0.4, 12000.0)
        val engine = Dcf77Engine(rate)
        feed(pcm.toArray(), engine::feedPcm)
        assertTrue(engine.isSynced.value)
        assertEquals("🇩🇪 MAINFLINGEN DCF77 (BCD LOCKED)\n13:37:00 CET\n2026-03-14", engine.liveTimeText.value)
    }
}
