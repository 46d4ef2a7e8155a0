/*
 * Decodes PSK31 text from 16-bit PCM blocks. Each sample is mixed against a local oscillator at
 * activeCarrierHz, and I/Q is summed over one symbol period. A magnitude gate compares each symbol
 * with an adaptive noise floor; gated symbols are compared in phase with the previous one to give
 * bits, which are looked up in varicodeTable and appended to textFlow. When afcEnabled is on,
 * samples also fill afcBuf, whose sweep retunes the oscillator. All decoder state lives in fields
 * that persist across feedPcm calls, so blocks must arrive in stream order.
 */
package com.welmevio.welmevio_sdr

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class Psk31Engine(private val sampleRate: Int = 12000) {
    /**
     * At the default 12000 Hz this gives 12000 / 31.25 = 384 samples per symbol.
     */
    private val samplesPerSymbol = (sampleRate / 31.25).roundToInt()
    val textFlow = MutableStateFlow("")
    val carrierHz = MutableStateFlow(1000)
    val afcEnabled = MutableStateFlow(true)
    val isGateOpen = MutableStateFlow(false)
    val detectedCallsigns = MutableStateFlow<List<String>>(emptyList())
    private var oscPhase = 0.0
    private var symI = 0.0
    private var symQ = 0.0
    private var sampleCount = 0
    private var rxBitStream = java.lang.StringBuilder()
    /**
     * The starting reference is phase zero, so the first symbol after the gate opens is judged
     * against (1, 0).
     */
    private var prevSymI = 1.0
    private var prevSymQ = 0.0
    private var noiseFloorEst = 0.01
    
    /**
     * At 12000 Hz, 2048 samples is about 0.17 s of audio per AFC sweep.
     */
    private val afcBuf = FloatArray(2048)
    private var afcIdx = 0
    private var activeCarrierHz = 1000.0

    /**
     * PSK31 Varicode (printable ASCII and LF). Keys are codes with the "00" separator removed and
     * leading zeros trimmed, matching the lookup in feedPcm.
     */
    private val varicodeTable = mapOf(
        "1" to ' ', "111111111" to '!', "101011111" to '"', "111110101" to '#', "111011011" to '$', "1011010101" to '%', "1010111011" to '&', "101111111" to '\'',
        "11111011" to '(', "11110111" to ')', "101101111" to '*', "111011111" to '+', "1110101" to ',', "110101" to '-', "1010111" to '.', "110101111" to '/',
        "10110111" to '0', "10111101" to '1', "11101101" to '2', "11111111" to '3', "101110111" to '4', "101011011" to '5', "101101011" to '6', "110101101" to '7',
        "110101011" to '8', "110110111" to '9', "11110101" to ':', "110111101" to ';', "111101101" to '<', "1010101" to '=', "111010111" to '>', "1010101111" to '?',
        "1010111101" to '@', "1111101" to 'A', "11101011" to 'B', "10101101" to 'C', "10110101" to 'D', "1110111" to 'E', "11011011" to 'F', "11111101" to 'G',
        "101010101" to 'H', "1111111" to 'I', "111111101" to 'J', "101111101" to 'K', "11010111" to 'L', "10111011" to 'M', "11011101" to 'N', "10101011" to 'O',
        "11010101" to 'P', "111011101" to 'Q', "10101111" to 'R', "1101111" to 'S', "1101101" to 'T', "101010111" to 'U', "110110101" to 'V', "101011101" to 'W',
        "101110101" to 'X', "101111011" to 'Y', "1010101101" to 'Z', "111110111" to '[', "111101111" to '\\', "111111011" to ']', "1010111111" to '^', "101101101" to '_',
        "1011011111" to '`', "1011" to 'a', "1011111" to 'b', "101111" to 'c', "101101" to 'd', "11" to 'e', "111101" to 'f', "1011011" to 'g',
        "101011" to 'h', "1101" to 'i', "111101011" to 'j', "10111111" to 'k', "11011" to 'l', "111011" to 'm', "1111" to 'n', "111" to 'o',
        "111111" to 'p', "110111111" to 'q', "10101" to 'r', "10111" to 's', "101" to 't', "110111" to 'u', "1111011" to 'v', "1101011" to 'w',
        "11011111" to 'x', "1011101" to 'y', "111010101" to 'z', "1010110111" to '{', "110111011" to '|', "1010110101" to '}', "1011010111" to '~', "11101" to '\n'
    )

    /**
     * Once the text passes 2000 chars it keeps only the last 1500. After a space or newline it
     * scans the last 60 chars for a callsign and puts any new one first, keeping at most 8.
     */
    private fun appendChar(c: Char) {
        val cur = textFlow.value
        textFlow.value = (if (cur.length > 2000) cur.takeLast(1500) else cur) + c
        if (c == ' ' || c == '\n') {
            val tail = textFlow.value.takeLast(60)
            val call = CwHamTextNormalizer.extractBestCallsign(tail)
            if (call.isNotEmpty() && !detectedCallsigns.value.contains(call)) {
                detectedCallsigns.value = (listOf(call) + detectedCallsigns.value).take(8)
            }
        }
    }

    /**
     * Runs a Goertzel power sweep from 500 Hz in 15 Hz steps, so the last bin is 2195 Hz. The
     * carrier moves 30% toward the strongest bin, for example from 1000 and 1100 to 1030. It moves
     * only when that power exceeds 0.08.
     */
    private fun runPskAfc() {
        var bestMag = 0.0
        var bestFreq = activeCarrierHz
        for (f in 500..2200 step 15) {
            val omega = 2.0 * Math.PI * f / sampleRate
            val coeff = 2.0 * cos(omega)
            var q1 = 0.0
            var q2 = 0.0
            for (sample in afcBuf) {
                val q0 = coeff * q1 - q2 + sample
                q2 = q1
                q1 = q0
            }
            // Squared magnitude of the Goertzel bin, taken from the last two filter states.
            val mag = q1 * q1 + q2 * q2 - q1 * q2 * coeff
            if (mag > bestMag) {
                bestMag = mag
                bestFreq = f.toDouble()
            }
        }
        if (bestMag > 0.08) {
            activeCarrierHz = (activeCarrierHz * 0.7) + (bestFreq * 0.3)
            carrierHz.value = activeCarrierHz.roundToInt()
        }
    }
    
    /**
     * The offset of the tracked carrier from 1000 Hz, in kHz; a carrier at 1030 Hz gives 0.03.
     */
    fun getQsyDeltaKhz(): Double {
        val nominalHz = 1000.0
        return (activeCarrierHz - nominalHz) / 1000.0
    }
    
    fun resetCarrierTo1000Hz() {
        activeCarrierHz = 1000.0
        carrierHz.value = 1000
    }

    fun feedPcm(pcm: ShortArray) {
        for (s in pcm) {
            // Scales the sample to the range [-1, 1).
            val floatSample = s / 32768.0
            if (afcEnabled.value) {
                afcBuf[afcIdx++] = floatSample.toFloat()
                if (afcIdx >= afcBuf.size) {
                    afcIdx = 0
                    runPskAfc()
                }
            }
            // Recomputed for each sample, so a carrier change from AFC takes effect at once.
            val omega = 2.0 * Math.PI * activeCarrierHz / sampleRate
            symI += floatSample * cos(oscPhase)
            // The minus sign mixes by e^(-jφ), giving the complex baseband.
            symQ -= floatSample * sin(oscPhase)
            oscPhase += omega
            if (oscPhase > 2.0 * Math.PI) oscPhase -= 2.0 * Math.PI
            sampleCount++

            if (sampleCount >= samplesPerSymbol) {
                sampleCount = 0
                val symMag = sqrt(symI * symI + symQ * symQ) / samplesPerSymbol
                // A symbol must be both 2.2 times the noise floor and above the absolute 0.012 to
                // open the gate.
                val open = symMag > (noiseFloorEst * 2.2) && symMag > 0.012
                // Only symbols that leave the gate shut feed the noise floor, so a steady signal keeps it open.
                if (!open) noiseFloorEst = (noiseFloorEst * 0.99) + (symMag * 0.01)
                isGateOpen.value = open
                
                // A closed gate discards partial bits and the phase reference, so decoding
                // restarts cleanly.
                if (!open) {
                    rxBitStream.clear()
                    prevSymI = 1.0; prevSymQ = 0.0
                    symI = 0.0; symQ = 0.0
                } else {
                    // A negative dot product means the phase turned by more than 90° since the
                    // last symbol, which decodes as 0; otherwise it decodes as 1.
                    val dot = symI * prevSymI + symQ * prevSymQ
                    prevSymI = symI; prevSymQ = symQ
                    symI = 0.0; symQ = 0.0
                    rxBitStream.append(if (dot < 0) '0' else '1')
                    // "00" ends a character. For example, "101100" becomes "1011", which maps to
                    // 'a' and is output as 'A'. Unknown codes are dropped, and a run longer than
                    // 16 bits without a separator is discarded.
                    if (rxBitStream.endsWith("00")) {
                        val code = rxBitStream.removeSuffix("00").toString().trimStart('0')
                        rxBitStream.clear()
                        varicodeTable[code]?.let { appendChar(it.uppercaseChar()) }
                    } else if (rxBitStream.length > 16) rxBitStream.clear()
                }
            }
        }
    }

    /**
     * Clears only the text, the callsigns and the pending bits; the carrier, noise floor and AFC
     * state are left as they are.
     */
    fun clear() { textFlow.value = ""; detectedCallsigns.value = emptyList(); rxBitStream.clear() }
}
