package com.welmevio.welmevio_sdr

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * FT8/FT4 slots made with wsjtx's simulators go through MultiSignalDecoder in 512-sample blocks, as
 * KiwiClient hands on its audio, and come out of the welmevio_ft8 library (stubs/ft8, jt9) as ftMessages.
 * MultiSignalDecoder decodes on the wall clock, so each test waits for the decode time of a slot.
 */
@RunWith(RobolectricTestRunner::class)
class FtDecodingTest {

    @get:Rule val tmp = TemporaryFolder()

    private val dialKhz = 14074.0

    /** Runs a wsjtx simulator in a fresh directory and reads the 16-bit WAV it writes. */
    private fun simulate(vararg command: String, messages: String? = null): ShortArray {
        val dir = tmp.newFolder()
        messages?.let { File(dir, "messages.txt").writeText(it) }
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true)
            .redirectOutput(File(dir, "log.txt")).start()
        assertEquals(0, process.waitFor())
        val bytes = File(dir, "000000_000001.wav").readBytes()
        val data = ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN)
        return ShortArray((bytes.size - 44) / 2) { data.short }
    }

    /**
     * Hands [pcm] on before the slot's decode time, all but its last block, and the last block after it;
     * then waits for that slot's decode to end.
     */
    private fun decodeSlot(mode: DecoderMode, periodMs: Long, decodeAtMs: Long, pcm: ShortArray): List<FtDecodeLine> {
        val decoder = MultiSignalDecoder()
        decoder.activeMode.value = mode
        while (System.currentTimeMillis() % periodMs > decodeAtMs - 2500) Thread.sleep(10)
        val blocks = ArrayList<ShortArray>()
        PcmToneWriter.feedInBlocks(pcm) { blocks.add(it) }
        blocks.dropLast(1).forEachIndexed { i, block ->
            decoder.processAudioPcm(block, dialKhz)
            if (i % 100 == 99) Thread.sleep(60)
        }
        while (System.currentTimeMillis() % periodMs < decodeAtMs + 50) Thread.sleep(5)
        return runBlocking {
            withTimeout(20_000) {
                decoder.processAudioPcm(blocks.last(), dialKhz)
                decoder.isFtDecodingNow.first { it }
                decoder.isFtDecodingNow.first { !it }
            }
            decoder.ftMessages.value
        }
    }

    private fun assertDecoded(lines: List<FtDecodeLine>, message: String, audioHz: Int) {
        val line = lines.singleOrNull { it.message == message }
        assertTrue("$message in $lines", line != null && Math.abs(line.audioHz - audioHz) <= 10)
        assertEquals(dialKhz + line!!.audioHz / 1000.0, line.rfFreqKhz, 1e-9)
    }

    @Test
    fun ft8SlotWithTwoStationsYieldsBothMessagesAtTheirOffsets() {
        val cq = simulate("ft8sim", "CQ K1ABC FN42", "1000", "0", "0", "0", "1", "-10")
        val answer = simulate("ft8sim", "W9XYZ K1ABC -11", "1800", "0", "0", "0", "1", "-10")
        // The first 14 s of the slot, as the rolling buffer holds them at 13.5 s.
        val slot = ShortArray(14 * 12000) { (cq[it] + answer[it]).toShort() }

        val lines = decodeSlot(DecoderMode.FT8, 15_000, 13_500, slot)

        assertEquals(2, lines.size)
        assertDecoded(lines, "CQ K1ABC FN42", 1000)
        assertDecoded(lines, "W9XYZ K1ABC -11", 1800)
    }

    @Test
    fun ft4SlotWithTwoStationsYieldsBothMessagesAtTheirOffsets() {
        // ft4sim_mult reads "File n", then per signal: 34 columns, SNR (i3), DT (f5.1), f0*0.6 (i5), message.
        val messages = "File 1\n" + listOf(600 to "CQ K1ABC FN42", 1080 to "W9XYZ K1ABC -11")
            .joinToString("") { (f, msg) -> "%-34s%3d%5.1f%5d %s\n".format("", -8, 0.0, f, msg) }
        val slot = simulate("ft4sim_mult", "2", "1", messages = messages)

        val lines = decodeSlot(DecoderMode.FT4, 7_500, 6_500, slot)

        assertEquals(2, lines.size)
        assertDecoded(lines, "CQ K1ABC FN42", 1000)
        assertDecoded(lines, "W9XYZ K1ABC -11", 1800)
    }

    @Test
    fun slotOfNoiseYieldsNoMessage() {
        val random = Random(7)
        val noise = ShortArray(7 * 12000) { (random.nextGaussian() * 300).toInt().toShort() }

        val lines = decodeSlot(DecoderMode.FT4, 7_500, 6_500, noise)

        assertTrue(lines.isEmpty())
    }
}
