package com.welmevio.welmevio_sdr

import kiwisdr.ImaAdpcmEncoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class AdpcmDecoderTest {

    @Test
    fun toneSurvivesRoundTripAcrossPacketsWithCarriedState() {
        val tone = ShortArray(4096) { (12000 * sin(2 * PI * 1000.0 * it / 12000.0)).toInt().toShort() }
        val encoder = ImaAdpcmEncoder()
        val packets = (0 until 8).map { p -> encoder.encode(tone.copyOfRange(p * 512, p * 512 + 512)) }

        val state = AdpcmDecoder.State()
        val decoded = packets.flatMap { pkt ->
            // each packet sits behind a 10-byte SND header, as KiwiClient hands it on
            val frame = ByteArray(10) + pkt
            AdpcmDecoder.decode(frame, 10, pkt.size, state).toList()
        }.toShortArray()

        // after the first few samples the decoder has caught up with the encoder
        val maxErr = (64 until tone.size).maxOf { abs(decoded[it] - tone[it]) }
        assertTrue("max error $maxErr", maxErr < 1200)

        // one packet holding everything decodes to the same samples: the state runs on across packets
        val whole = AdpcmDecoder.decode(packets.reduce { a, b -> a + b }, 0, 2048, AdpcmDecoder.State())
        assertArrayEquals(whole, decoded)
    }
}
