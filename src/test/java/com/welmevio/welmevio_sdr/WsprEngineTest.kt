/*
 * Tests WsprEngine from audio to spot. wsprSymbols encodes a type 1 message into 162 channel
 * symbols. feedOneSlot renders them as 4-FSK audio in Gaussian noise, aligned to the two-minute
 * wall-clock slot the engine decodes on. The tests then check the decoded spot, the slot status
 * text and bestKmPerWatt, and separately gridToLatLon.
 */
package com.welmevio.welmevio_sdr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class WsprEngineTest {

    /** Channel symbols of a type 1 WSPR message, encoded here from the protocol's definition. */
    private fun wsprSymbols(call: String, grid: String, dbm: Int): IntArray {
        // A call whose second character is a digit gets a leading space, so the digit lands third;
        // padEnd gives six characters, so K1ABC becomes " K1ABC".
        val padded = (if (call[1].isDigit()) " $call" else call).padEnd(6)
        // Digits map to 0–9, letters to 10–35 and space to 36.
        fun code(c: Char) = when (c) { in '0'..'9' -> c - '0'; ' ' -> 36; else -> c - 'A' + 10 }
        var n = code(padded[0])
        n = n * 36 + code(padded[1])
        n = n * 10 + code(padded[2])
        // The last three positions take letters or space; subtracting 10 maps A–Z to 0–25 and
        // space to 26, in base 27.
        for (i in 3..5) n = n * 27 + code(padded[i]) - 10
        // For FN42: (179 − 50 − 2) × 180 + 130 + 4 = 22994.
        val loc = (179 - 10 * (grid[0] - 'A') - (grid[2] - '0')) * 180 + 10 * (grid[1] - 'A') + (grid[3] - '0')
        // The call sits above 22 bits holding loc × 128 plus the power offset by 64; 37 dBm is
        // stored as 101, making a 50-bit message.
        val message = (n.toLong() shl 22) or (loc.toLong() * 128 + dbm + 64)
        val coded = IntArray(162)
        var reg = 0
        // 50 message bits and then 31 zeros pass through the register, and each step emits two
        // parity bits, giving 162 coded bits.
        for (k in 0 until 81) {
            val bit = if (k < 50) ((message shr (49 - k)) and 1L).toInt() else 0
            reg = (reg shl 1) or bit
            coded[2 * k] = Integer.bitCount(reg and 0xF2D05351.toInt()) and 1
            coded[2 * k + 1] = Integer.bitCount(reg and 0xE4613C47.toInt()) and 1
        }
        val sync = "110000001000111000100101111000000010010100000010110011010001101000011010101010010010" +
            "110001101010001000001001001110110011010001110000010100110000000110101100011000"
        val symbols = IntArray(162)
        var p = 0
        // Interleaving: j is i's 8 bits reversed, and only j below 162 is used, taking the coded
        // bits in order; each symbol is its sync bit plus twice a data bit, so 0–3.
        for (i in 0 until 256) {
            val j = Integer.reverse(i) ushr 24
            if (j < 162) symbols[j] = (sync[j] - '0') + 2 * coded[p++]
        }
        return symbols
    }

    /**
     * Feeds noise up to the next slot start by the clock, then one whole slot (plus a second) in
     * which the symbols, if any, are sent at 1500 Hz from second 1 at the given SNR in 2500 Hz.
     */
    private fun feedOneSlot(engine: WsprEngine, symbols: IntArray?, snrDb: Double) {
        val rnd = Random(42)
        val sigma = 1000.0
        // SNR = (A^2 / 2) / (sigma^2 * 2500 / 6000) for white noise over 0-6000 Hz.
        val amplitude = sqrt(2 * 10.0.pow(snrDb / 10) * sigma * sigma * 2500 / 6000)
        val now = System.currentTimeMillis()
        // Samples remaining until the next 120 s boundary, at 12 samples per ms; transmission
        // starts 12000 samples (1 s) later, and the feed runs 121 s past the boundary.
        val lead = ((120_000 - now % 120_000) * 12).toInt()
        val txStart = lead + 12_000
        val total = lead + 121 * 12_000
        var phase = 0.0
        val chunk = ShortArray(4096)
        var i = 0
        while (i < total) {
            val len = minOf(chunk.size, total - i)
            for (j in 0 until len) {
                var v = rnd.nextGaussian() * sigma
                val k = i + j - txStart
                if (symbols != null && k >= 0 && k < 162 * 8192) {
                    // Each symbol lasts 8192 samples, with tones spaced 12000/8192 ≈ 1.46 Hz
                    // around 1500 Hz; the phase runs on across symbols, so the tone changes
                    // without jumps.
                    phase += 2 * PI * (1500.0 + (symbols[k / 8192] - 1.5) * 12000.0 / 8192) / 12000
                    v += amplitude * sin(phase)
                }
                // Clamped to the 16-bit range before conversion so loud peaks do not wrap.
                chunk[j] = v.roundToInt().coerceIn(-32768, 32767).toShort()
            }
            // The final partial chunk is copied to its exact length so no stale samples are fed.
            engine.feedPcm(if (len == chunk.size) chunk else chunk.copyOf(len))
            i += len
        }
    }

    @Test
    fun decodesATransmissionInNoiseIntoASpot() {
        val engine = WsprEngine(12000)
        // The receiver position is the centre of JN18, which the distance is measured from.
        engine.userLat = 48.5
        engine.userLon = 3.0
        feedOneSlot(engine, wsprSymbols("K1ABC", "FN42", 37), -20.0)

        val spot = engine.spots.value.single()
        assertEquals("K1ABC", spot.callsign)
        assertEquals("FN42", spot.grid)
        assertEquals(37, spot.dbm)
        // 37 dBm is about 5 W.
        assertEquals("5 W", spot.wattsLabel)
        assertTrue("SNR ${spot.snrDb}", abs(spot.snrDb + 20) <= 3)
        assertTrue("audio ${spot.audioHz}", abs(spot.audioHz - 1500) <= 1)
        // FN42 (42.5 N, 71 W) is about 5500 km from JN18 (48.5 N, 3 E).
        assertTrue("distance ${spot.distanceKm}", spot.distanceKm in 5400..5700)
        // Best km per watt is the distance divided by the 5 W.
        assertEquals(spot.distanceKm / 5L, engine.bestKmPerWatt.value)
        assertTrue(engine.slotStatus.value, engine.slotStatus.value.contains(": 1 SPOT"))
    }

    @Test
    fun aSlotOfNoiseAloneYieldsNoSpot() {
        val engine = WsprEngine(12000)
        // The same noise without symbols must decode to nothing.
        feedOneSlot(engine, null, 0.0)
        assertTrue(engine.spots.value.isEmpty())
        assertTrue(engine.slotStatus.value, engine.slotStatus.value.contains(": 0 SPOTS"))
        assertEquals(0L, engine.bestKmPerWatt.value)
    }

    @Test
    fun gridToLatLonGivesTheSquareCentreOrNull() {
        assertEquals(Pair(48.5, 3.0), WsprEngine.gridToLatLon("JN18"))
        // Letters outside the grid's range give null rather than a position.
        assertNull(WsprEngine.gridToLatLon("ZZ99"))
    }
}
