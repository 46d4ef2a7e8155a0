package com.welmevio.welmevio_sdr

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class Psk31Engine(private val sampleRate: Int = 12000) {
    /**
     * At 12000 Hz this is 12000 / 31.25 = 384 samples per symbol.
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
    private var prevSymI = 1.0
    private var prevSymQ = 0.0
    private var noiseFloorEst = 0.01
    
    private val afcBuf = FloatArray(2048)
    private var afcIdx = 0
    private var activeCarrierHz = 1000.0

    /**
     * Keys are codes with the "00" separator removed and leading zeros trimmed, matching the
     * lookup in feedPcm.
     */
    private val varicodeTable = mapOf(
        "1010101011" to ' ', "1" to ' ', "11" to 'e', "101" to 't', "111" to 'o', "110" to 'a', "1011" to 'i', "1101" to 'n', "1110" to 's', "1111" to 'r',
        "1001" to 'h', "1010" to 'd', "1100" to 'l', "1000" to 'c', "10110" to 'u', "11010" to 'm', "11110" to 'w', "10001" to 'f', "10101" to 'g', "11001" to 'y',
        "11101" to 'p', "10011" to 'b', "10111" to 'v', "11011" to 'k', "111011" to 'j', "101111" to 'x', "110111" to 'q', "100011" to 'z', "11111" to 'E', "110110" to 'T',
        "100001" to 'A', "101001" to 'O', "101011" to 'I', "101101" to 'N', "100101" to 'S', "101010" to 'R', "100100" to 'H', "101100" to 'D', "110001" to 'L', "101110" to 'C',
        "110010" to 'U', "110100" to 'M', "100110" to 'W', "111101" to 'F', "111110" to 'G', "100010" to 'Y', "110101" to 'P', "111010" to 'B', "110011" to 'V',
        "1011111" to 'K', "1111110" to 'J', "1010111" to 'X', "1110111" to 'Q', "1000111" to 'Z', "1011011" to '0', "1011101" to '1', "1110101" to '2', "1111111" to '3',
        "1011110" to '4', "1001011" to '5', "1010011" to '6', "1101011" to '7', "1101001" to '8', "1101101" to '9', "111001" to '.', "1110100" to ',', "1010101" to '?',
        "1101111" to '/', "1010010" to '-', "100111" to '=', "11100" to '\n'
    )

    private fun appendChar(c: Char) {
        val cur = textFlow.value
        // Once the text passes 2000 chars, only the last 1500 are kept before appending.
        textFlow.value = (if (cur.length > 2000) cur.takeLast(1500) else cur) + c
        if (c == ' ' || c == '\n') {
            val tail = textFlow.value.takeLast(60)
            val call = CwHamTextNormalizer.extractBestCallsign(tail)
            if (call.isNotEmpty() && !detectedCallsigns.value.contains(call)) {
                // Newest callsign first, capped at 8, and a callsign already in the list is never
                // re-added.
                detectedCallsigns.value = (listOf(call) + detectedCallsigns.value).take(8)
            }
        }
    }

    private fun runPskAfc() {
        var bestMag = 0.0
        var bestFreq = activeCarrierHz
        // Goertzel scan of 500..2200 Hz in 15 Hz steps over the 2048 buffered samples.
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
            val mag = q1 * q1 + q2 * q2 - q1 * q2 * coeff
            if (mag > bestMag) {
                bestMag = mag
                bestFreq = f.toDouble()
            }
        }
        // Only a peak above this threshold moves the carrier, and then only 30% of the way toward
        // it.
        if (bestMag > 0.08) {
            activeCarrierHz = (activeCarrierHz * 0.7) + (bestFreq * 0.3)
            carrierHz.value = activeCarrierHz.roundToInt()
        }
    }
    
    fun getQsyDeltaKhz(): Double {
        val nominalHz = 1000.0
        // For example, a 1150 Hz carrier gives 0.15 kHz.
        return (activeCarrierHz - nominalHz) / 1000.0
    }
    
    fun resetCarrierTo1000Hz() {
        activeCarrierHz = 1000.0
        carrierHz.value = 1000
    }

    fun feedPcm(pcm: ShortArray) {
        for (s in pcm) {
            val floatSample = s / 32768.0
            if (afcEnabled.value) {
                afcBuf[afcIdx++] = floatSample.toFloat()
                if (afcIdx >= afcBuf.size) {
                    afcIdx = 0
                    runPskAfc()
                }
            }
            val omega = 2.0 * Math.PI * activeCarrierHz / sampleRate
            symI += floatSample * cos(oscPhase)
            symQ -= floatSample * sin(oscPhase)
            oscPhase += omega
            // Wrapping keeps the phase bounded so cos/sin stay precise over long runs.
            if (oscPhase > 2.0 * Math.PI) oscPhase -= 2.0 * Math.PI
            sampleCount++

            if (sampleCount >= samplesPerSymbol) {
                sampleCount = 0
                val symMag = sqrt(symI * symI + symQ * symQ) / samplesPerSymbol
                noiseFloorEst = (noiseFloorEst * 0.99) + (symMag * 0.01)
                // The symbol must beat both 2.2x the running noise floor and a fixed minimum.
                val open = symMag > (noiseFloorEst * 2.2) && symMag > 0.012
                isGateOpen.value = open
                
                if (!open) {
                    rxBitStream.clear()
                    // Reset the reference so the first symbol after the gate reopens compares
                    // against a fixed phase.
                    prevSymI = 1.0; prevSymQ = 0.0
                    symI = 0.0; symQ = 0.0
                } else {
                    val dot = symI * prevSymI + symQ * prevSymQ
                    prevSymI = symI; prevSymQ = symQ
                    symI = 0.0; symQ = 0.0
                    // Negative dot means a phase reversal from the previous symbol, which becomes
                    // 0. No reversal becomes 1.
                    rxBitStream.append(if (dot < 0) '0' else '1')
                    if (rxBitStream.endsWith("00")) {
                        // For example, "0011100" becomes "111", which maps to 'o' and is appended
                        // as 'O'. Unknown codes are dropped.
                        val code = rxBitStream.removeSuffix("00").toString().trimStart('0')
                        rxBitStream.clear()
                        varicodeTable[code]?.let { appendChar(it.uppercaseChar()) }
                    } else if (rxBitStream.length > 16) rxBitStream.clear()
                }
            }
        }
    }

    /**
     * Carrier, AFC and symbol accumulators are left as they are.
     */
    fun clear() { textFlow.value = ""; detectedCallsigns.value = emptyList(); rxBitStream.clear() }
}
