/*
 * Turns blocks of 16-bit PCM audio into ACARS text messages and publishes them through state
 * flows. feedPcm gates each block by its energy against a running noise estimate. It then compares
 * 1200 Hz and 2400 Hz energy on every sample and lets a phase accumulator emit one bit per wrap.
 * processAcarsBit hunts for a sync pattern and then builds 7-bit characters until the frame ends.
 * parseAcarsFrame cuts the characters into fixed columns. Decoder state carries over between
 * feedPcm calls, so blocks must arrive in stream order.
 */
package com.welmevio.welmevio_sdr

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow

class AcarsEngine(private val sampleRate: Int = 12000) {
    val messages   = MutableStateFlow<List<AcarsMessage>>(emptyList())
    val isGateOpen = MutableStateFlow(false)

    private var noiseRms = 800f

    // Sliding tone detector over the last spb samples, evaluated on every sample.
    private val spb  = 5
    private val ring = FloatArray(spb)
    private var ringIdx = 0

    /**
     * At 12000 Hz, five samples hold 1200*5/12000 = 0.5 cycle of 1200 Hz and one full cycle of
     * 2400 Hz.
     */
    private val cos1200 = FloatArray(spb) { cos(2.0 * PI * 1200 * it / sampleRate).toFloat() }
    private val sin1200 = FloatArray(spb) { sin(2.0 * PI * 1200 * it / sampleRate).toFloat() }
    private val cos2400 = FloatArray(spb) { cos(2.0 * PI * 2400 * it / sampleRate).toFloat() }
    private val sin2400 = FloatArray(spb) { sin(2.0 * PI * 2400 * it / sampleRate).toFloat() }

    // PLL: advances once per sample; a bit is taken each time the phase wraps
    private var pllPhase = 0f
    /**
     * 2400/12000 = 0.2, so the phase wraps every 5 samples, giving one bit per spb samples.
     */
    private val pllStep  = 2400f / sampleRate
    private var lastTone = 0
    private var lastSampledTone = 0

    private val rxBytes   = ArrayList<Int>(256)
    private var inFrame   = false
    private var bitAcc    = 0
    private var bitCount  = 0
    /**
     * Only 24 bits are kept, and the newest bit enters at bit 23.
     */
    private var shiftReg32 = 0

    fun feedPcm(pcm: ShortArray) {
        if (pcm.isEmpty()) return

        // Noise gate: open when block energy is well above EWMA noise floor
        var sumSq = 0.0
        for (s in pcm) sumSq += s.toDouble() * s
        val rms = sqrt(sumSq / pcm.size).toFloat()
        // The clamp applies to the weighted term, so each block adds between 100 and 8000. For
        // example, from 800 with rms 500: 784 + 100 = 884.
        noiseRms = noiseRms * 0.98f + (rms * 0.02f).coerceIn(100f, 8_000f)
        // This compares against the floor just updated, and it also needs an absolute 600.
        val open = rms > noiseRms * 1.8f && rms > 600f
        isGateOpen.value = open
        if (!open) {
            // A closing gate still parses a frame of at least 20 characters. The PLL and tone
            // history are kept.
            if (inFrame && rxBytes.size >= 20) parseAcarsFrame(rxBytes.toList())
            inFrame = false; rxBytes.clear(); bitCount = 0
            return
        }

        for (s in pcm) {
            ring[ringIdx] = s / 32768f
            ringIdx = (ringIdx + 1) % spb

            // Tone detection over the full ring
            var i12 = 0f; var q12 = 0f; var i24 = 0f; var q24 = 0f
            for (k in 0 until spb) {
                // Reading from ringIdx starts at the oldest sample, so sample k lines up with
                // reference index k.
                val v = ring[(ringIdx + k) % spb]
                i12 += v * cos1200[k]; q12 += v * sin1200[k]
                i24 += v * cos2400[k]; q24 += v * sin2400[k]
            }
            val mag1200 = sqrt(i12 * i12 + q12 * q12)
            val mag2400 = sqrt(i24 * i24 + q24 * q24)
            // Ties count as 2400 Hz.
            val tone = if (mag2400 >= mag1200) 1 else 0

            if (tone != lastTone) {
                lastTone = tone
                // edge detected: add small phase correction
                pllPhase += if (pllPhase < 0.5f) 0.05f else -0.05f
            }
            pllPhase += pllStep
            if (pllPhase >= 1f) {
                pllPhase -= 1f
                // An unchanged tone since the last wrap decodes as 1, and a change decodes as 0.
                val bit = if (tone == lastSampledTone) 1 else 0
                lastSampledTone = tone
                processAcarsBit(bit)
            }
        }
    }

    private fun processAcarsBit(bit: Int) {
        // Shifting right with new bits on top means each byte arrives least significant bit first.
        shiftReg32 = ((shiftReg32 ushr 1) or (bit shl 23)) and 0x00FFFFFF
        if (!inFrame) {
            // Wait for the sync pattern (SYN then SOH) in the 16 newest bits, bits 8..23
            val last16 = shiftReg32 ushr 8
            // The second test masks the top bit of each byte, so a differing eighth bit still
            // matches.
            if ((last16 and 0xFFFF) == 0x0196 || (last16 and 0x7F7F) == 0x0116) {
                inFrame = true; rxBytes.clear(); bitCount = 0; bitAcc = 0
            }
        } else {
            bitAcc = (bitAcc shr 1) or (bit shl 7)
            if (++bitCount == 8) {
                bitCount = 0
                // The eighth bit is discarded.
                val ch = bitAcc and 0x7F
                when {
                    // These characters end the frame, which is parsed only with at least 16
                    // characters.
                    ch == 0x03 || ch == 0x17 || ch == 0x7F -> {
                        if (rxBytes.size >= 16) parseAcarsFrame(rxBytes.toList())
                        inFrame = false; rxBytes.clear()
                    }
                    // At 240 characters, the next character ends the frame instead.
                    rxBytes.size < 240 -> rxBytes.add(ch)
                    else               -> { if (rxBytes.size >= 16) parseAcarsFrame(rxBytes.toList()); inFrame = false; rxBytes.clear() }
                }
            }
        }
    }

    private fun parseAcarsFrame(bytes: List<Int>) {
        // Non-printable bytes become spaces so the column offsets below stay fixed.
        val ascii    = bytes.map { if (it in 0x20..0x7E) it.toChar() else ' ' }.joinToString("")
        val reg      = ascii.drop(1).take(7).trim('.')
        val label    = ascii.drop(9).take(2).trim()
        val flightId = ascii.drop(17).take(6).trim()
        val text     = ascii.drop(23).trim()
        // Frames with a shorter registration or text are dropped without notice.
        if (reg.length >= 3 && text.length >= 3) {
            val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            // The newest message goes first, and only 50 are kept.
            messages.value = (listOf(AcarsMessage(time, flightId.ifEmpty { "---" }, reg, label, text)) + messages.value).take(50)
        }
    }

    /**
     * The shift register, PLL and noise floor are left unchanged.
     */
    fun clear() { messages.value = emptyList(); inFrame = false; rxBytes.clear() }
}
