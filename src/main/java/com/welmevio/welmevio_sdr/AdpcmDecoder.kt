package com.welmevio.welmevio_sdr

/**
 * IMA ADPCM decoder for KiwiSDR audio (SND frames with flag 0x10): two 4-bit codes per byte, low
 * nibble first. The predictor and step index live in a [State] that runs on from one packet to
 * the next.
 */
object AdpcmDecoder {

    class State {
        var index = 0
        var prevSample = 0
    }

    private val indexTable = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8)

    private val stepTable = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    )

    fun decode(data: ByteArray, offset: Int, len: Int, st: State): ShortArray {
        val out = ShortArray(len * 2)
        for (i in 0 until len) {
            val b = data[offset + i].toInt()
            out[2 * i] = decodeNibble(b and 0x0F, st)
            out[2 * i + 1] = decodeNibble((b shr 4) and 0x0F, st)
        }
        return out
    }

    private fun decodeNibble(code: Int, st: State): Short {
        val step = stepTable[st.index]
        var diff = step shr 3
        if (code and 4 != 0) diff += step
        if (code and 2 != 0) diff += step shr 1
        if (code and 1 != 0) diff += step shr 2
        if (code and 8 != 0) diff = -diff
        st.prevSample = (st.prevSample + diff).coerceIn(-32768, 32767)
        st.index = (st.index + indexTable[code]).coerceIn(0, 88)
        return st.prevSample.toShort()
    }
}
