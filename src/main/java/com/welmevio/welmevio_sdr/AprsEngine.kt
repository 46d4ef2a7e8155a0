/*
 * Turns blocks of 16-bit PCM audio into APRS packets that are published through a state flow.
 * feedPcm gates each block on its RMS level and correlates a one-bit sliding window against 1200
 * Hz and 2200 Hz references. It smooths the difference between the two and recovers bit timing
 * with a phase accumulator. Each recovered NRZI bit goes to processHdlcBit, which drops stuffed
 * bits, builds bytes LSB first and passes the frame to decodeAx25Frame at each closing flag. The
 * decoder state lives in plain mutable fields with no synchronization.
 */
package com.welmevio.welmevio_sdr

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * APRS Engine: Software AFSK 1200 (Bell 202) Demodulator and AX.25 Packet Decoder.
 */
class AprsEngine(private val sampleRate: Int = 12000) {

    /**
     * Newest packet first, capped at 50 entries; the whole list is replaced on each decode, so
     * collectors see a new value.
     */
    val packets = MutableStateFlow<List<AprsPacket>>(emptyList())
    /**
     * Holds the squelch result of the most recent non-empty block passed to feedPcm.
     */
    val isGateOpen = MutableStateFlow(false)

    // Samples per bit (e.g. 12000 / 1200 = 10 samples per bit)
    private val spb = (sampleRate / 1200).coerceAtLeast(8)
    /**
     * Holds the last spb normalized samples; after each write, ringIdx points at the oldest one.
     */
    private val ring = FloatArray(spb)
    private var ringIdx = 0

    // Precomputed amplitude oscillators for Mark
    private val cos1200 = FloatArray(spb) { i -> cos(2.0 * PI * 1200.0 * i / sampleRate).toFloat() }
    /**
     * The tables span exactly one bit period, so each correlation covers one symbol's worth of
     * samples.
     */
    private val sin1200 = FloatArray(spb) { i -> sin(2.0 * PI * 1200.0 * i / sampleRate).toFloat() }

    // Precomputed amplitude oscillators for Space
    private val cos2200 = FloatArray(spb) { i -> cos(2.0 * PI * 2200.0 * i / sampleRate).toFloat() }
    private val sin2200 = FloatArray(spb) { i -> sin(2.0 * PI * 2200.0 * i / sampleRate).toFloat() }

    /**
     * Smoothed mark-minus-space magnitude; its sign selects the current tone.
     */
    private var filteredDiff = 0f

    /**
     * Tone at the previous sample, used only to detect transitions for the PLL.
     */
    private var lastDemodTone = 0
    /**
     * Tone at the previous clock tick, compared against the current tone for NRZI decoding.
     */
    private var lastSampledTone = 0
    private var pllPhase = 0f
    /**
     * Fraction of a bit advanced per sample; at 12000 Hz this is 0.1, so the phase wraps every 10
     * samples.
     */
    private val pllStep = 1200f / sampleRate

    /**
     * Run of consecutive 1 bits, used to spot stuffed bits, flags and aborts.
     */
    private var onesCount = 0
    private var byteAcc = 0
    private var bitsInByte = 0
    private val frameBytes = ArrayList<Int>(512)

    private var noiseFloorRms = 400f

    fun feedPcm(pcm: ShortArray) {
        if (pcm.isEmpty()) return

        // 1. RMS level squelch
        var sumSq = 0.0
        for (s in pcm) sumSq += s.toDouble() * s.toDouble()
        // For example, a block whose samples are all ±1000 gives an RMS of 1000, which opens the
        // gate.
        val rms = sqrt(sumSq / pcm.size).toFloat()

        // Adaptive background noise floor tracker
        noiseFloorRms = (noiseFloorRms * 0.98f) + ((0.02f * rms).coerceIn(100f, 8000f))

        // Gate opens when the block RMS exceeds a fixed threshold of 350
        val gateOpened = rms > 350f
        isGateOpen.value = gateOpened

        // Dropping the partial frame here stops bits from separate transmissions being joined
        // across a quiet block.
        if (!gateOpened) {
            onesCount = 0
            bitsInByte = 0
            frameBytes.clear()
            return
        }

        // 2. Continuous ring-buffer tone correlation over one bit period
        for (s in pcm) {
            // Scales samples to roughly the range -1 to 1.
            val x = s / 32768f
            ring[ringIdx] = x
            ringIdx = (ringIdx + 1) % spb

            var i1200 = 0f
            var q1200 = 0f
            var i2200 = 0f
            var q2200 = 0f

            for (k in 0 until spb) {
                // k walks from the oldest sample to the newest, so sample k lines up with
                // reference phase k.
                val sample = ring[(ringIdx + k) % spb]
                i1200 += sample * cos1200[k]
                q1200 += sample * sin1200[k]
                i2200 += sample * cos2200[k]
                q2200 += sample * sin2200[k]
            }

            val mag1200 = sqrt(i1200 * i1200 + q1200 * q1200)
            val mag2200 = sqrt(i2200 * i2200 + q2200 * q2200)
            val rawDiff = mag1200 - mag2200

            // Low Pass EMA Filter
            filteredDiff = (filteredDiff * 0.6f) + (rawDiff * 0.4f)

            // 1 means the 1200 Hz mark tone dominates, and a tie counts as mark.
            val currentTone = if (filteredDiff >= 0f) 1 else 0
            
            // 3. Software Phase-Locked Loop (PLL)
            if (currentTone != lastDemodTone) {
                lastDemodTone = currentTone
                // Transitions before phase 0.5 push the phase forward and later ones pull it back.
                // This draws transitions toward 0.5, so the wrap at 1.0 lands midway between them.
                if (pllPhase < 0.5f) {
                    pllPhase += 0.035f
                } else {
                    pllPhase -= 0.035f
                }
            }

            pllPhase += pllStep
            if (pllPhase >= 1.0f) {
                pllPhase -= 1.0f
                // Clock trigger -> Bit detected
                val nrziBit = if (currentTone == lastSampledTone) 1 else 0
                lastSampledTone = currentTone
                processHdlcBit(nrziBit)
            }
        }
    }

    private fun processHdlcBit(bit: Int) {
        // Bits arrive LSB first, so each one enters at bit 7 and shifts right; after 8 bits the
        // first bit sits at bit 0.
        if (bit == 1) {
            onesCount++
            if (onesCount >= 7) {
                onesCount = 0
                bitsInByte = 0
                frameBytes.clear()
                return
            }
            byteAcc = (byteAcc shr 1) or 0x80
            bitsInByte++
            if (bitsInByte == 8) {
                // Bytes beyond 512 are dropped while bit tracking continues.
                if (frameBytes.size < 512) frameBytes.add(byteAcc)
                byteAcc = 0
                bitsInByte = 0
            }
        } else {
            // A zero after six ones completes a flag; state resets for the next frame whether or
            // not the frame was long enough to decode.
            if (onesCount == 6) {
                // Valid Flag 01111110 Ended
                if (frameBytes.size >= 16) {
                    decodeAx25Frame(frameBytes.toList())
                }
                frameBytes.clear()
                byteAcc = 0
                bitsInByte = 0
                onesCount = 0
                return
            }
            // A zero after five ones is a stuffed bit and is removed without entering byteAcc.
            if (onesCount == 5) {
                // Transparency bit stuffing
                onesCount = 0
                return
            }
            onesCount = 0
            byteAcc = byteAcc shr 1
            bitsInByte++
            if (bitsInByte == 8) {
                if (frameBytes.size < 512) frameBytes.add(byteAcc)
                byteAcc = 0
                bitsInByte = 0
            }
        }
    }

    // 16-bit CRC-CCITT calculation for APRS AX.25 validation
    private fun verifyFcs(bytes: List<Int>): Boolean {
        val n = bytes.size
        if (n < 16) return false

        // The CRC runs over the whole frame including both FCS bytes, so a correct frame leaves
        // the fixed residue checked below.
        var crc = 0xFFFF
        for (byte in bytes) {
            var b = byte and 0xFF
            for (bit in 0 until 8) {
                val x = (crc and 1) xor (b and 1)
                crc = crc shr 1
                if (x != 0) {
                    crc = crc xor 0x8408 // reversed 0x1021
                }
                b = b shr 1
            }
        }
        return (crc and 0xFFFF) == 0xF0B8 // Good/Valid reversed CRC AX.25 parameter result
    }

    private fun decodeAx25Frame(bytes: List<Int>) {
        if (!verifyFcs(bytes)) return
        try {
            val dest = decodeCallsign(bytes.subList(0, 7))
            val source = decodeCallsign(bytes.subList(7, 14))

            // Find where address list ends
            var addrEnd = 14
            // Address fields are 7 bytes long, and bit 0 of each field's last byte marks the final
            // address. If index 13 has that bit set, addrEnd stays 14; otherwise index 20 is
            // checked next.
            while (addrEnd < bytes.size - 2) {
                val isLast = (bytes[addrEnd - 1] and 0x01) == 1
                if (isLast) break
                addrEnd += 7
            }

            // Control (0x03) and PID (0xF0) bytes are 1 byte each in UI Frames
            val payloadStart = addrEnd + 2
            // The payload stops before the two FCS bytes; for a 30-byte frame with addrEnd 14, it
            // covers indices 16 to 27.
            if (payloadStart < bytes.size - 2) {
                val payloadBytes = bytes.subList(payloadStart, bytes.size - 2)
                // Each byte is masked to 7 bits, and only printable ASCII is kept.
                val payload = payloadBytes.map { it.and(0x7F).toChar() }
                    .filter { it >= ' ' && it < '\u007f' }
                    .joinToString("")
                    .trim()

                if (source.length >= 3 && payload.isNotEmpty()) {
                    val timeStr = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                    val packet = AprsPacket(timeStr, source, dest, payload)
                    
                    Log.i("BG_SDR_HUB", "🎉 [APRS PACKET DECODED] $source > $dest : $payload")
                    
                    packets.value = (listOf(packet) + packets.value).take(50)
                }
            }
        } catch (e: Throwable) {
            // Ignore non-ASCII or malformed payloads
        }
    }

    private fun decodeCallsign(callBytes: List<Int>): String {
        val sb = StringBuilder()
        // First 6 bytes are the callsign chars, shift right by 1 to decode
        for (byte in callBytes.take(6)) {
            // Address characters are stored shifted left one bit; padding and other
            // non-alphanumeric characters are skipped.
            val c = (byte and 0xFF).shr(1).toChar()
            if (c.isLetterOrDigit()) {
                sb.append(c)
            }
        }
        // 7th byte contains SSID (shift right by 1, AND with 0x0F)
        val ssid = (callBytes.getOrNull(6) ?: 0).shr(1) and 0x0F
        if (ssid > 0) {
            sb.append("-$ssid")
        }
        return sb.toString().trim()
    }

    /**
     * Clears the packet list and any partial frame; the demodulator and PLL fields keep their
     * values.
     */
    fun clear() {
        packets.value = emptyList()
        frameBytes.clear()
        onesCount = 0
        bitsInByte = 0
    }
}
