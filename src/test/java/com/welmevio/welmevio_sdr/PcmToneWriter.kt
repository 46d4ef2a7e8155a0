package com.welmevio.welmevio_sdr

import kotlin.math.PI
import kotlin.math.roundToLong
import kotlin.math.sin

/** Writes phase-continuous tones as 16-bit mono PCM at 12 kHz, the audio the decoders are fed. */
internal class PcmToneWriter(private val rate: Int = 12000, private val amp: Double = 16000.0) {
    private var buf = ShortArray(1 shl 16)
    private var n = 0
    private var phase = 0.0
    private var endExact = 0.0

    fun tone(hz: Double, seconds: Double, level: Double = amp): PcmToneWriter {
        endExact += seconds * rate
        while (n < endExact.roundToLong()) {
            if (n == buf.size) buf = buf.copyOf(n * 2)
            buf[n++] = (level * sin(phase)).toInt().toShort()
            phase = (phase + 2 * PI * hz / rate) % (2 * PI)
        }
        return this
    }

    fun silence(seconds: Double) = tone(0.0, seconds, 0.0)

    fun pcm(): ShortArray = buf.copyOf(n)

    companion object {
        /** Hands the audio on in 512-sample blocks, as the receiver's audio path does. */
        fun feedInBlocks(pcm: ShortArray, block: Int = 512, feed: (ShortArray) -> Unit) {
            var i = 0
            while (i < pcm.size) {
                feed(pcm.copyOfRange(i, minOf(pcm.size, i + block)))
                i += block
            }
        }
    }
}
