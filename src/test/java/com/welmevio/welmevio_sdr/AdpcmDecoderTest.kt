package com.welmevio.welmevio_sdr

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** IMA ADPCM encoder as a KiwiSDR sends it: two codes per byte, low nibble first. */
internal class ImaAdpcmEncoder {
    private val steps = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    )
    private val indexAdjust = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)
    private var predicted = 0
    private var index = 0

    private fun code(sample: Int): Int {
        val step = steps[index]
        var diff = sample - predicted
        var code = 0
        if (diff < 0) { code = 8; diff = -diff }
        var delta = step shr 3
        if (diff >= step) { code = code or 4; diff -= step; delta += step }
        if (diff >= step shr 1) { code = code or 2; diff -= step shr 1; delta += step shr 1 }
        if (diff >= step shr 2) { code = code or 1; delta += step shr 2 }
        predicted = (if (code and 8 != 0) predicted - delta else predicted + delta).coerceIn(-32768, 32767)
        index = (index + indexAdjust[code and 7]).coerceIn(0, 88)
        return code
    }

    fun encode(pcm: ShortArray): ByteArray =
        ByteArray(pcm.size / 2) { i -> (code(pcm[2 * i].toInt()) or (code(pcm[2 * i + 1].toInt()) shl 4)).toByte() }
}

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
