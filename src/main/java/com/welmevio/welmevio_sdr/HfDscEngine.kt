/*
 * Decodes HF DSC calls from 16-bit PCM audio carrying 100-baud FSK on two tones. feedPcm
 * correlates a one-symbol ring buffer against both tones, opens a hold-open gate on level and tone
 * contrast, slices bits, and clocks them with a phase accumulator into processDscBit.
 * processDscBit hunts for phasing symbols in both bit polarities, then collects 10-bit symbols
 * until an end marker or 96 symbols. decodeDscFrame strips phasing and repeated symbols, reads
 * format, category, MMSIs, position and telecommand, and prepends a DscMessage to messages. All of
 * this shares mutable fields that feedPcm and clear both change.
 */
package com.welmevio.welmevio_sdr

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class HfDscEngine(private val sampleRate: Int = 12000) {
    /**
     * Newest message first, capped at 50 entries by decodeDscFrame.
     */
    val messages = MutableStateFlow<List<DscMessage>>(emptyList())
    val isGateOpen = MutableStateFlow(false)
    val statusText = MutableStateFlow("STANDBY (100 Bd • 170 Hz FSK)")

    // FSK tone frequencies
    private val toneLowHz = 1615.0  // LOW TONE representing '1' bit
    private val toneHighHz = 1785.0 // HIGH TONE representing '0' bit
    private val baud = 100.0
    /**
     * One symbol window in samples; the division truncates, so 11025 Hz would give 110.
     */
    private val spb = (sampleRate / baud).toInt() // exactly 120 samples @ 12kHz

    // DFT Reference Tables
    private val cosL = FloatArray(spb) { cos(2 * PI * toneLowHz * it / sampleRate).toFloat() }
    private val sinL = FloatArray(spb) { sin(2 * PI * toneLowHz * it / sampleRate).toFloat() }
    private val cosH = FloatArray(spb) { cos(2 * PI * toneHighHz * it / sampleRate).toFloat() }
    private val sinH = FloatArray(spb) { sin(2 * PI * toneHighHz * it / sampleRate).toFloat() }

    // State Machine Variables
    private val ring = FloatArray(spb)
    private var ringPos = 0
    private var pllPhase = 0f
    /**
     * Phase gained per sample: at 12 kHz it is 1/120, so the phase wraps once per bit.
     */
    private val pllStep = (baud / sampleRate.toDouble()).toFloat() // 100.0 / 12000.0
    private var lastBit = 0
    private var smoothedDiff = 0f

    private var bitCount = 0
    /**
     * Last 10 received bits as sent and bit-flipped, so either tone-to-bit mapping can lock.
     */
    private var shiftRegNorm = 0
    private var shiftRegInv = 0
    private var inFrame = false
    private var phasingCount = 0
    /**
     * Chooses which register's symbols are stored once locked; set by the latest phasing match.
     */
    private var lockedPolarity = 0 // 0 = Normal, 1 = Inverted

    /**
     * Symbols of the current frame in arrival order, including -1 for characters that failed their
     * check.
     */
    private val rxRawSymbols = ArrayList<Int>(160)
    /**
     * Samples left before the gate closes.
     */
    private var hangCounter = 0
    /**
     * Only the rising branch in feedPcm clamps this value to 0.002..0.35.
     */
    private var noiseFloor = 0.005f

    // DSC frequency presets
    companion object {
        val PRESET_FREQS = listOf(
            DscFreqPreset("2 MHz", 2187.5, 2185.8),
            DscFreqPreset("4 MHz", 4207.5, 4205.8),
            DscFreqPreset("6 MHz", 6312.0, 6310.3),
            DscFreqPreset("8 MHz", 8414.5, 8412.8),
            DscFreqPreset("12 MHz", 12577.0, 12575.3),
            DscFreqPreset("16 MHz", 16804.5, 16802.8)
        )

        /**
         * Keys are received symbol values; decodeDscFrame skips 100 here because 100 also marks
         * the routine category.
         */
        private val TELECOMMAND_MAP = mapOf(
            100 to "F3E/G3E All Modes TP",
            101 to "F3E/G3E Duplex TP",
            103 to "Polling",
            104 to "Unable to comply",
            106 to "Data",
            109 to "J3E Telephony (SSB)",
            113 to "F1B/J2B TTY-FEC",
            115 to "F1B/J2B TTY-ARQ",
            118 to "Test (Routine Check)",
            121 to "Ship Position / Routine",
            126 to "No Information"
        )
    }

    fun feedPcm(pcm: ShortArray) {
        if (pcm.isEmpty()) return
        for (sample in pcm) {
            // Normalize incoming sample
            val s = sample / 32768f
            ring[ringPos] = s
            ringPos = (ringPos + 1) % spb

            // Calculate I/Q correlations for both FSK Tones over the symbol window
            var iL = 0f
            var qL = 0f
            var iH = 0f
            var qH = 0f
            val currentRingPos = ringPos
            // Only every other sample enters the sum (60 of 120 terms), with the same k indexing
            // the reference tables. A steady tone of amplitude A at one frequency gives a
            // magnitude near 30A.
            for (k in 0 until spb step 2) {
                val v = ring[(currentRingPos + k) % spb]
                iL += v * cosL[k]
                qL += v * sinL[k]
                iH += v * cosH[k]
                qH += v * sinH[k]
            }
            val magL = sqrt(iL * iL + qL * qL)
            val magH = sqrt(iH * iH + qH * qH)

            // Dynamic Noise Floor Tracking
            val sumMag = magL + magH
            // Falls fast (1% per sample) when the input is quieter, but rises only 0.01% per
            // sample.
            if (sumMag < noiseFloor) {
                noiseFloor = 0.99f * noiseFloor + 0.01f * sumMag
            } else {
                noiseFloor = 0.9999f * noiseFloor + 0.0001f * sumMag
                noiseFloor = noiseFloor.coerceIn(0.002f, 0.35f)
            }

            // Tone contrast from 0 (equal tones) to near 1 (one tone only); magL 0.05 and magH
            // 0.01 give 0.04/0.06 ≈ 0.67.
            val q = (abs(magL - magH)) / (1.0e-5f + sumMag)
            val signalStrength = sumMag
            val baseGateThreshold = 0.030f

            // Opens either on an absolute level above 0.030, or on a weaker signal above both 1.5
            // × noiseFloor and 0.012 that has a little more contrast.
            val isOpen = (signalStrength > baseGateThreshold && q > 0.16f) ||
                    (signalStrength > noiseFloor * 1.5f && signalStrength > 0.012f && q > 0.18f)

            if (isOpen) {
                // Reloaded on every open sample: 0.35 × 12000 = 4200 samples of hold.
                hangCounter = (sampleRate * 0.35).toInt() // 350ms Hang time
            } else if (hangCounter > 0) {
                hangCounter--
            }

            val gate = hangCounter > 0
            isGateOpen.value = gate
            // Runs on every closed sample. A locked frame with at least 10 symbols is decoded
            // before the frame state is reset.
            if (!gate) {
                if (inFrame && rxRawSymbols.size >= 10) {
                    decodeDscFrame(rxRawSymbols.toList())
                }
                rxRawSymbols.clear()
                inFrame = false
                phasingCount = 0
                bitCount = 0
                shiftRegNorm = 0
                shiftRegInv = 0
                statusText.value = "STANDBY (100 Bd • 170 Hz FSK)"
                continue
            }

            // FSK bit slicing: LOW TONE is bit '1', HIGH TONE is bit '0'
            smoothedDiff = 0.75f * smoothedDiff + 0.25f * (magL - magH)
            val rawBit = if (smoothedDiff >= 0f) 1 else 0

            // Dynamic Clock/PLL Alignment
            if (rawBit != lastBit) {
                lastBit = rawBit
                // Each bit transition pulls the phase toward 0.5 by 0.045 (about 5 samples at 120
                // per bit). This keeps the wrap at 1.0, where bits are sampled, about half a bit
                // from the edges.
                if (pllPhase < 0.5f) {
                    pllPhase += 0.045f // fixed nudge to align bit-edge to clock
                } else {
                    pllPhase -= 0.045f
                }
            }
            pllPhase += pllStep

            // Each wrap hands the current sliced bit to processDscBit, one bit per symbol period.
            if (pllPhase >= 1.0f) {
                pllPhase -= 1.0f
                processDscBit(rawBit)
            }
        }
    }

    // Verifies the 7 data bits of a 10-bit DSC character against its 3-bit check field
    private fun check10BitSymbol(reg10: Int): Int {
        // Example: data 125 (1111101) has one zero bit; zeroCount 1 gives expectedCheck 4, so
        // register value 637 returns 125 and any other check value returns -1.
        val data7 = reg10 and 0x7F
        val check3 = (reg10 shr 7) and 0x07
        var zeroCount = 0
        for (i in 0 until 7) if ((data7 shr i) and 1 == 0) zeroCount++

        // The check field holds the number of zero data bits, bit-reversed
        val expectedCheck = ((zeroCount and 0x01) shl 2) or (zeroCount and 0x02) or ((zeroCount shr 2) and 0x01)
        return if (check3 == expectedCheck) data7 else -1
    }

    private fun processDscBit(bit: Int) {
        val invBit = bit xor 1

        // New bits enter at bit 9 and move right, so after 10 bits the first received bit sits at
        // bit 0.
        shiftRegNorm = ((shiftRegNorm shr 1) or (bit shl 9)) and 0x3FF
        shiftRegInv = ((shiftRegInv shr 1) or (invBit shl 9)) and 0x3FF
        bitCount++

        val symNorm = check10BitSymbol(shiftRegNorm)
        val symInv = check10BitSymbol(shiftRegInv)

        // While hunting, every bit position is tested, not just symbol boundaries. A match resets
        // bitCount so later symbols align to it. Matches need not be consecutive, and three lock
        // the frame. Normal polarity is tested first.
        if (!inFrame) {
            if (symNorm == 125 || symNorm in 104..111) {
                phasingCount++
                lockedPolarity = 0
                bitCount = 0
                statusText.value = "DSC PHASING ($phasingCount/3)..."
                if (phasingCount >= 3) {
                    inFrame = true
                    rxRawSymbols.clear()
                    statusText.value = "DSC LOCKED"
                }
            } else if (symInv == 125 || symInv in 104..111) {
                phasingCount++
                lockedPolarity = 1
                bitCount = 0
                statusText.value = "DSC PHASING ($phasingCount/3)..."
                if (phasingCount >= 3) {
                    inFrame = true
                    rxRawSymbols.clear()
                    statusText.value = "DSC LOCKED"
                }
            }
        } else {
            // Stores one symbol every 10 bits in the locked polarity, even when it failed its
            // check (-1).
            if (bitCount >= 10) {
                bitCount = 0
                val symbolToStore = if (lockedPolarity == 0) symNorm else symInv
                rxRawSymbols.add(symbolToStore)

                // Counts symbols that passed their check, excluding phasing symbols and 127.
                val validCount = rxRawSymbols.count {
                    it in 0..126 && it != 125 && it !in 104..111
                }

                // Look for End Of Sequence (EOS) markers: 117 (RQ), 122 (BQ), or 127 (EOS)
                val hasEos = validCount >= 12 && (symbolToStore == 117 || symbolToStore == 122 || symbolToStore == 127)
                // An end marker ends the frame only after 12 valid symbols; otherwise the frame is
                // cut at 96 symbols.
                if (hasEos || rxRawSymbols.size >= 96) {
                    decodeDscFrame(rxRawSymbols.toList())
                    rxRawSymbols.clear()
                    inFrame = false
                    phasingCount = 0
                }
            }
        }
    }

    private fun decodeDscFrame(raw: List<Int>) {
        // 1. Structural Cleanup: Filter out phasing symbols
        val structuralSyms = raw.filter { sym -> sym in 0..127 && sym != 125 && sym !in 104..111 }
        // Frames with fewer than 8 usable symbols are dropped silently.
        if (structuralSyms.size < 8) return

        // 2. Drop repeated and echoed symbols. Each symbol is sent again 5 positions later, in the
        // other slot; the slots whose symbols match the one 5 earlier more often are those copies.
        val rxParity = if ((5 until raw.size step 2).count { raw[it] == raw[it - 5] } >= (6 until raw.size step 2).count { raw[it] == raw[it - 5] }) 1 else 0
        val cleaned = ArrayList<Int>()
        for (i in raw.indices) {
            val s = raw[i]
            if (s !in 0..127 || s == 125 || s in 104..111) continue

            // Skip a format/EOS symbol repeated right after itself
            if (cleaned.isNotEmpty() && cleaned.last() == s && listOf(102, 112, 114, 116, 120, 123, 117, 122, 127).contains(s)) {
                continue
            }

            // Skip the copy of the symbol sent 5 positions earlier (echo blocks)
            val isMmsiEcho = i % 2 == rxParity && i >= 5 && raw[i - 5] == s
            if (isMmsiEcho) {
                continue
            }
            cleaned.add(s)
        }

        // 3. Determine Format Label (first format specifier symbol, default 120)
        var formatSym = cleaned.firstOrNull { it in listOf(102, 112, 114, 116, 120, 123) } ?: 120
        val formatStr = when (formatSym) {
            102 -> "GEOGRAPHIC AREA"
            112 -> "DISTRESS ALERT"
            114 -> "GROUP CALL"
            116 -> "ALL SHIPS"
            120 -> "INDIVIDUAL CALL"
            123 -> "AUTOMATIC / SEMI-AUTO"
            else -> "SELECTIVE CALL"
        }

        // 4. Determine Category Priority (precedence: Distress > Urgency > Safety > Routine)
        var catSym = cleaned.firstOrNull { it in listOf(100, 108, 110, 112) } ?: 100
        val (catStr, catCol) = when {
            formatSym == 112 || catSym == 112 -> Pair("🚨 DISTRESS", 0xFFFF3322)
            catSym == 110 -> Pair("⚠️ URGENCY", 0xFFFF9E00)
            catSym == 108 -> Pair("🛡️ SAFETY", 0xFF38F2D2)
            else -> Pair("🚢 ROUTINE", 0xFF2CE64B)
        }

        // 5. Keep only two-digit symbols (0-99)
        val digits = cleaned.filter { it in 0..99 }
        if (digits.size < 5) return // Need at least first MMSI

        // MMSI #1: Destination (standard MMSI is exactly 9 digits, taking first 5 symbols)
        val mmsi1Str = digits.take(5).joinToString("") { "%02d".format(Locale.US, it) }.take(9)

        // MMSI #2: Sender (encoded immediately after MMSI #1)
        val mmsi2Str = if (digits.size >= 10) {
            digits.drop(5).take(5).joinToString("") { "%02d".format(Locale.US, it) }.take(9)
        } else ""

        // Assignment based on format and digits present
        val mmsiTarget = if (formatSym == 112 || formatSym == 116) "ALL SHIPS" else mmsi1Str
        val mmsiSender = if (formatSym != 112 && formatSym != 116 && mmsi2Str.length >= 9) mmsi2Str else mmsi1Str

        // 6. Parse Coordinates: quadrant digit, latitude deg/min, longitude deg/min
        var coordsStr = ""
        // The position follows the single MMSI in distress frames and the two MMSIs otherwise.
        val posStart = if (formatSym == 112) 5 else 10
        if (digits.size >= posStart + 5) {
            val coordDigits = digits.drop(posStart).take(5).joinToString("") { "%02d".format(Locale.US, it) }
            if (coordDigits.length == 10) {
                val q = coordDigits[0]
                val latDeg = coordDigits.substring(1, 3)
                val latMin = coordDigits.substring(3, 5)
                val lonDeg = coordDigits.substring(5, 8)
                val lonMin = coordDigits.substring(8, 10)

                // Quadrant 0 gives N/E, 1 gives N/W, 2 gives S/E, and any other digit gives S/W.
                val north = if (q == '0' || q == '1') "N" else "S"
                val east = if (q == '0' || q == '2') "E" else "W"

                val l1 = latDeg.toIntOrNull()
                // Only degrees are range-checked; minutes are passed through as received.
                if (l1 != null && l1 <= 90) {
                    val lo1 = lonDeg.toIntOrNull()
                    if (lo1 != null && lo1 <= 180) {
                        coordsStr = "$latDeg°$latMin'$north $lonDeg°$lonMin'$east"
                    }
                }
            }
        }

        // 7. Parse Telecommand / EOS
        val teleSym = cleaned.firstOrNull { TELECOMMAND_MAP.containsKey(it) && it != 100 }
        // If both 117 and 122 are present, 117 wins.
        val eosStr = when {
            cleaned.contains(117) -> "ACK RQ"
            cleaned.contains(122) -> "ACK BQ"
            else -> "EOS"
        }
        val fullCmd = if (teleSym != null) {
            val teleCmdStr = TELECOMMAND_MAP[teleSym]
            "$teleCmdStr ($eosStr)"
        } else eosStr

        // The destination's third resolved value is discarded; only the sender's is shown.
        val (flagDst, nameDst, _) = if (mmsiTarget == "ALL SHIPS") Triple("🌊", "Broadcast", "All Ships") else MmsiResolver.resolveMmsi(mmsiTarget)
        val (flagSrc, nameSrc, alphaSrc) = MmsiResolver.resolveMmsi(mmsiSender)

        // The timestamp is the UTC time of decoding, not of the frame's first symbol.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val msg = DscMessage(
            utcTime = "${sdf.format(Date())}Z",
            formatSpec = formatStr,
            category = catStr,
            categoryColorHex = catCol,
            senderMmsi = mmsiSender,
            senderFlag = flagSrc,
            senderCountry = nameSrc,
            senderType = alphaSrc,
            targetMmsi = mmsiTarget,
            targetFlag = flagDst,
            targetCountry = nameDst,
            coordinates = coordsStr,
            telecommand = fullCmd
        )

        Log.i("HF_DSC", "🎉 [GMDSS DSC DECODED] $flagSrc $mmsiSender -> $flagDst $mmsiTarget ($formatStr / $catStr)")
        messages.value = (listOf(msg) + messages.value).take(50)
        statusText.value = "LAST DSC: ${flagSrc} $mmsiSender -> ${flagDst} $mmsiTarget"
    }

    /**
     * Resets only messages and frame collection; the shift registers, bitCount, phase, gate hold
     * and noise floor keep their values.
     */
    fun clear() {
        messages.value = emptyList()
        rxRawSymbols.clear()
        inFrame = false
        phasingCount = 0
        statusText.value = "STANDBY (100 Bd • 170 Hz FSK)"
    }
}
