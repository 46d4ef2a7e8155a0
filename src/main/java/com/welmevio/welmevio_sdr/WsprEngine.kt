package com.welmevio.welmevio_sdr

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.PriorityQueue
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decodes WSPR beacons from the 16-bit PCM of a USB dial. A slot lasts two minutes and starts on
 * an even UTC minute; a transmission is 162 4-FSK symbols at 12000/8192 baud with 12000/8192 Hz
 * tone spacing, centred in the 1400-1600 Hz audio window. The clock places the first sample in its
 * slot when audio starts (or resumes after a pause); after that the slot is counted in samples, so
 * audio fed faster than real time decodes the same as live audio. At the end of each slot heard
 * from its start, the window is searched for the sync vector, and the data symbols are
 * de-interleaved and decoded by a stack (sequential) decoder of the K=32, r=1/2 code.
 */
class WsprEngine(private val sampleRate: Int = 12000) {
    val spots = MutableStateFlow<List<WsprSpot>>(emptyList())
    val slotProgress = MutableStateFlow(0f)
    val slotStatus = MutableStateFlow("WAITING FOR AUDIO (2 min UTC slots)")
    val bestKmPerWatt = MutableStateFlow(0L)

    // Receiver position used for spot distances (the same home position as the other engines).
    var userLat = 44.8378
    var userLon = -0.5792

    @Volatile private var dialKhz = 14095.6

    companion object {
        /** WSPR dial frequencies (USB) per band, in kHz. */
        val WSPR_BANDS = listOf(
            "160m" to 1836.6, "80m" to 3568.6, "40m" to 7038.6, "30m" to 10138.7,
            "20m" to 14095.6, "17m" to 18104.6, "15m" to 21094.6, "12m" to 24924.6, "10m" to 28124.6
        )

        /** Centre of a 4-character Maidenhead square as (lat, lon), or null if it is no locator. */
        fun gridToLatLon(grid: String): Pair<Double, Double>? {
            val g = grid.trim().uppercase(Locale.US)
            if (g.length < 4 || g[0] !in 'A'..'R' || g[1] !in 'A'..'R' || g[2] !in '0'..'9' || g[3] !in '0'..'9') return null
            val lon = (g[0] - 'A') * 20.0 - 180.0 + (g[2] - '0') * 2.0 + 1.0
            val lat = (g[1] - 'A') * 10.0 - 90.0 + (g[3] - '0') + 0.5
            return Pair(lat, lon)
        }

        private const val SLOT_MS = 120_000L
        private const val CENTER_HZ = 1500.0
        private const val NSYM = 162
        private const val NBITS = 50
        private const val POLY1 = 0xF2D05351.toInt()
        private const val POLY2 = 0xE4613C47.toInt()
        private const val MAX_CANDIDATES = 12
        private const val MAX_STACK_POPS = 100_000
        private const val SPOTS_KEPT = 100
        private val CALLSIGN = Regex("[A-Z0-9]{1,2}[0-9][A-Z]{1,3}")

        private val SYNC = ("11000000100011100010010111100000001001010000001011001101000110100001101010101001" +
                "0010110001101010001000001001001110110011010001110000010100110000000110101100011000")
            .map { it - '0' }.toIntArray()

        // Coded symbol p is sent at channel position INTERLEAVE[p], the 8-bit reversal of the
        // p-th counter value whose reversal falls below 162.
        private val INTERLEAVE = IntArray(NSYM).also { perm ->
            var p = 0
            for (i in 0 until 256) {
                val j = Integer.reverse(i) ushr 24
                if (j < NSYM) perm[p++] = j
            }
        }
    }

    // Down-conversion of the window to complex baseband at 375 samples/s (one symbol = 256).
    private val decim = max(1, sampleRate / 375)
    private val bbRate = sampleRate.toDouble() / decim
    private val nsps = (bbRate * 8192.0 / 12000.0).roundToInt()
    private val toneHz = bbRate / nsps
    private val slotSamples = sampleRate * SLOT_MS / 1000
    private val bbLen = (slotSamples / decim).toInt()
    private val taps = DoubleArray(8 * decim + 1).also { h ->
        val mid = h.size / 2
        val fc = 150.0 / sampleRate
        for (k in h.indices) {
            val x = (k - mid).toDouble()
            val sinc = if (k == mid) 2 * fc else sin(2 * PI * fc * x) / (PI * x)
            h[k] = sinc * (0.42 - 0.5 * cos(2 * PI * k / (h.size - 1)) + 0.08 * cos(4 * PI * k / (h.size - 1)))
        }
        val sum = h.sum()
        for (k in h.indices) h[k] /= sum
    }
    private val ringRe = DoubleArray(2 * taps.size)
    private val ringIm = DoubleArray(2 * taps.size)
    private var ringPos = 0
    private var ncoRe = 1.0
    private var ncoIm = 0.0
    private val stepRe = cos(-2 * PI * CENTER_HZ / sampleRate)
    private val stepIm = sin(-2 * PI * CENTER_HZ / sampleRate)
    private val bbRe = FloatArray(bbLen)
    private val bbIm = FloatArray(bbLen)

    // Slot bookkeeping: slotStartMs < 0 until audio starts.
    private var slotStartMs = -1L
    private var posInSlot = 0L
    private var heardFromSample = 0L
    private var lastFeedMs = 0L
    private var lastResult = ""

    fun setCurrentDialKhz(khz: Double) {
        dialKhz = khz
    }

    @Synchronized fun feedPcm(pcm: ShortArray) {
        if (pcm.isEmpty()) return
        val now = System.currentTimeMillis()
        // Audio that starts, or resumes after a pause, is placed in its slot by the clock.
        if (slotStartMs < 0 || now - lastFeedMs > 5000) {
            slotStartMs = now - now % SLOT_MS
            posInSlot = (now % SLOT_MS) * sampleRate / 1000
            heardFromSample = posInSlot
            bbRe.fill(0f); bbIm.fill(0f)
        }
        lastFeedMs = now
        val n = taps.size
        for (s in pcm) {
            val x = s / 32768.0
            ringPos = if (ringPos == 0) n - 1 else ringPos - 1
            ringRe[ringPos] = x * ncoRe; ringRe[ringPos + n] = ringRe[ringPos]
            ringIm[ringPos] = x * ncoIm; ringIm[ringPos + n] = ringIm[ringPos]
            val r = ncoRe * stepRe - ncoIm * stepIm
            ncoIm = ncoRe * stepIm + ncoIm * stepRe
            ncoRe = r
            if (posInSlot % decim == 0L) {
                var accRe = 0.0
                var accIm = 0.0
                for (k in 0 until n) {
                    accRe += taps[k] * ringRe[ringPos + k]
                    accIm += taps[k] * ringIm[ringPos + k]
                }
                val idx = (posInSlot / decim).toInt()
                if (idx < bbLen) { bbRe[idx] = accRe.toFloat(); bbIm[idx] = accIm.toFloat() }
                // Keeps the oscillator on the unit circle.
                val mag = sqrt(ncoRe * ncoRe + ncoIm * ncoIm)
                ncoRe /= mag; ncoIm /= mag
            }
            if (++posInSlot >= slotSamples) finishSlot()
        }
        slotProgress.value = posInSlot.toFloat() / slotSamples
        val sec = posInSlot / sampleRate
        val dial = String.format(Locale.US, "%.1f kHz", dialKhz)
        slotStatus.value = if (heardFromSample > sampleRate) {
            "$dial · FIRST FULL SLOT IN ${120 - sec} s"
        } else {
            "$dial · RX ${utcLabel(slotStartMs)}Z $sec/120 s" + if (lastResult.isNotEmpty()) " · $lastResult" else ""
        }
    }

    @Synchronized fun clear() {
        spots.value = emptyList()
        bestKmPerWatt.value = 0L
        slotProgress.value = 0f
        slotStartMs = -1L
        lastResult = ""
        slotStatus.value = "WAITING FOR AUDIO (2 min UTC slots)"
    }

    private fun finishSlot() {
        // A slot is decoded only when it was heard from its first second, where transmissions start.
        if (heardFromSample <= sampleRate) {
            val found = decodeSlot(utcLabel(slotStartMs))
            lastResult = "LAST ${utcLabel(slotStartMs)}Z: ${found.size} SPOT" + if (found.size == 1) "" else "S"
            if (found.isNotEmpty()) {
                spots.value = (found + spots.value).take(SPOTS_KEPT)
                bestKmPerWatt.value = max(bestKmPerWatt.value, found.maxOf { it.kmPerWatt })
            }
        }
        slotStartMs += SLOT_MS
        posInSlot = 0
        heardFromSample = 0
    }

    private fun utcLabel(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    // ── Decoding one slot ─────────────────────────────────────────────────

    private class WsprMessage(val callsign: String, val grid: String, val dbm: Int)

    private fun decodeSlot(slotLabel: String): List<WsprSpot> {
        val found = ArrayList<WsprSpot>()
        val seen = HashSet<String>()
        for (cand in findCandidates()) {
            val (freq, start) = fineSync(cand)
            val powers = Array(4) { t -> DoubleArray(NSYM) { i -> tonePower(t, start + i * nsps) } }
            var noise = 0.0
            var signal = 0.0
            for (i in 0 until NSYM) {
                val s = SYNC[i]
                noise += (powers[1 - s][i] + powers[3 - s][i]) / 2
                signal += powers[s][i] + powers[s + 2][i]
            }
            noise /= NSYM
            val ps = signal / NSYM - 2 * noise
            val rho = max(ps / noise, 0.1)
            // Non-coherent 4-FSK: the sync bit picks the tone pair, the data bit the tone in it.
            val llr = DoubleArray(NSYM)
            for (p in 0 until NSYM) {
                val i = INTERLEAVE[p]
                val s = SYNC[i]
                val a = 2 * sqrt(rho / noise)
                llr[p] = (lnI0(a * sqrt(powers[s + 2][i])) - lnI0(a * sqrt(powers[s][i]))).coerceIn(-30.0, 30.0)
            }
            val bits = stackDecode(llr) ?: continue
            val msg = unpack(bits) ?: continue
            if (!seen.add("${msg.callsign} ${msg.grid} ${msg.dbm}")) continue
            val snrDb = (10 * log10(max(ps, 1e-3 * noise) / noise) + 10 * log10(toneHz / 2500.0)).roundToInt()
            found += makeSpot(msg, slotLabel, (CENTER_HZ + freq).roundToInt(), snrDb)
        }
        return found
    }

    private fun makeSpot(msg: WsprMessage, slotLabel: String, audioHz: Int, snrDb: Int): WsprSpot {
        val milliwatts = 10.0.pow(msg.dbm / 10.0)
        // Rounded to one significant digit, as the power steps 0, 3, 7 dBm are 1, 2, 5 mW.
        val scale = 10.0.pow(kotlin.math.floor(log10(milliwatts)))
        val roundedMw = (milliwatts / scale).roundToInt() * scale
        val wattsLabel = if (roundedMw >= 1000) "${(roundedMw / 1000).roundToInt()} W" else "${roundedMw.roundToInt()} mW"
        val latLon = gridToLatLon(msg.grid)
        val km = if (latLon == null) 0 else haversineKm(userLat, userLon, latLon.first, latLon.second)
        Log.i("WSPR", "[WSPR DECODED] $slotLabel ${msg.callsign} ${msg.grid} ${msg.dbm} dBm $snrDb dB $audioHz Hz")
        return WsprSpot(
            utcTime = slotLabel,
            callsign = msg.callsign,
            flag = CallsignResolver.resolveFlag(msg.callsign),
            grid = msg.grid,
            audioHz = audioHz,
            snrDb = snrDb,
            dbm = msg.dbm,
            wattsLabel = wattsLabel,
            distanceKm = km,
            kmPerWatt = (km / (roundedMw / 1000.0)).toLong()
        )
    }

    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return (6371.0 * 2 * kotlin.math.atan2(sqrt(a), sqrt(1 - a))).roundToInt()
    }

    // ln I0(x), the log of the modified Bessel function that weighs a tone of unknown phase.
    private fun lnI0(x: Double): Double {
        if (x > 15) return x - 0.5 * ln(2 * PI * x) + ln1p(1 / (8 * x))
        var term = 1.0
        var sum = 1.0
        val q = x * x / 4
        var k = 1
        while (term > 1e-12 * sum) { term *= q / (k * k); sum += term; k++ }
        return ln(sum)
    }

    /** Centre frequencies (Hz from 1500) of the strongest 4-tone peaks in the 1400-1600 Hz window. */
    private fun findCandidates(): List<Double> {
        val nfft = 2 * nsps
        val re = DoubleArray(nfft)
        val im = DoubleArray(nfft)
        val avg = DoubleArray(nfft)
        var start = 0
        while (start + nfft <= bbLen) {
            for (k in 0 until nfft) {
                val w = 0.5 - 0.5 * cos(2 * PI * k / nfft)
                re[k] = bbRe[start + k] * w; im[k] = bbIm[start + k] * w
            }
            TdoaEngine.fftRadix2(re, im, nfft, inverse = false)
            // Shifted so that index nfft/2 is 0 Hz.
            for (k in 0 until nfft) avg[(k + nfft / 2) % nfft] += re[k] * re[k] + im[k] * im[k]
            start += nfft / 4
        }
        val binHz = bbRate / nfft
        val c = nfft / 2
        val noiseSpan = (130 / binHz).toInt()
        val noise = (c - noiseSpan..c + noiseSpan).map { avg[it] }.sorted()[noiseSpan * 2 * 3 / 10]
        if (noise <= 0) return emptyList()
        val span = (100 / binHz).toInt()
        val excess = DoubleArray(nfft)
        for (b in c - span - 1..c + span + 1) excess[b] = (-3..3).sumOf { avg[b + it] } / noise - 7
        return (c - span..c + span)
            .filter { excess[it] > 1.2 && excess[it] >= excess[it - 1] && excess[it] > excess[it + 1] }
            .sortedByDescending { excess[it] }
            .take(MAX_CANDIDATES)
            .map { (it - c) * binHz }
    }

    // Running sums of the baseband mixed down by each of the 4 tones: a symbol's DFT bin is then
    // the difference of two entries.
    private val sumRe = Array(4) { DoubleArray(bbLen + 1) }
    private val sumIm = Array(4) { DoubleArray(bbLen + 1) }

    private fun prepareTones(freq: Double) {
        for (t in 0 until 4) {
            val w = 2 * PI * (freq + (t - 1.5) * toneHz) / bbRate
            val sr = sumRe[t]
            val si = sumIm[t]
            val wr = cos(w)
            val wi = sin(w)
            var c = 1.0
            var s = 0.0
            for (k in 0 until bbLen) {
                sr[k + 1] = sr[k] + bbRe[k] * c + bbIm[k] * s
                si[k + 1] = si[k] + bbIm[k] * c - bbRe[k] * s
                val r = c * wr - s * wi
                s = c * wi + s * wr
                c = r
            }
        }
    }

    private fun tonePower(t: Int, from: Int): Double {
        val r = sumRe[t][from + nsps] - sumRe[t][from]
        val i = sumIm[t][from + nsps] - sumIm[t][from]
        return r * r + i * i
    }

    private fun syncScore(start: Int): Double {
        var score = 0.0
        var total = 0.0
        for (i in 0 until NSYM) {
            val from = start + i * nsps
            val a0 = sqrt(tonePower(0, from))
            val a1 = sqrt(tonePower(1, from))
            val a2 = sqrt(tonePower(2, from))
            val a3 = sqrt(tonePower(3, from))
            score += if (SYNC[i] == 1) a1 + a3 - a0 - a2 else a0 + a2 - a1 - a3
            total += a0 + a1 + a2 + a3
        }
        return if (total > 0) score / total else 0.0
    }

    /** Best (frequency, start sample) near a candidate; leaves the tone sums prepared for it. */
    private fun fineSync(cand: Double): Pair<Double, Int> {
        val lastStart = bbLen - NSYM * nsps
        var best = Triple(cand, 0, -1.0)
        fun search(freqs: List<Double>, starts: IntProgression) {
            for (f in freqs) {
                prepareTones(f)
                for (s in starts) {
                    val score = syncScore(s)
                    if (score > best.third) best = Triple(f, s, score)
                }
            }
        }
        search((-4..4).map { cand + it * 0.125 }, 0..lastStart step 16)
        val s0 = best.second
        search((-2..2).map { best.first + it * 0.03 }, max(0, s0 - 16)..min(lastStart, s0 + 16) step 2)
        prepareTones(best.first)
        return Pair(best.first, best.second)
    }

    // ── Stack decoding of the K=32, r=1/2 code ────────────────────────────

    private class Node(val depth: Int, val bits: Long, val metric: Double)

    /**
     * Stack-algorithm sequential decoding with the Fano metric; llr[p] > 0 favours coded bit 1.
     * Returns the 50 message bits, or null if the search gives up.
     */
    private fun stackDecode(llr: DoubleArray): Long? {
        // Fano branch metric per coded bit: log2(2 P(c | r)) - 1/2.
        val m1 = DoubleArray(NSYM) { 0.5 - log2OnePlusExp(-llr[it]) }
        val m0 = DoubleArray(NSYM) { 0.5 - log2OnePlusExp(llr[it]) }
        val total = NBITS + 31
        val stack = PriorityQueue<Node>(1024) { a, b -> b.metric.compareTo(a.metric) }
        stack.add(Node(0, 0L, 0.0))
        var pops = 0
        while (stack.isNotEmpty() && pops++ < MAX_STACK_POPS) {
            val node = stack.poll()!!
            if (node.depth == total) return node.bits
            // The register holds the last 32 bits; after the message only zero tail bits follow.
            val reg = if (node.depth <= NBITS) node.bits.toInt() else (node.bits shl (node.depth - NBITS)).toInt()
            for (b in 0..(if (node.depth < NBITS) 1 else 0)) {
                val next = (reg shl 1) or b
                val c1 = Integer.bitCount(next and POLY1) and 1
                val c2 = Integer.bitCount(next and POLY2) and 1
                val k = 2 * node.depth
                val metric = node.metric + (if (c1 == 1) m1[k] else m0[k]) + (if (c2 == 1) m1[k + 1] else m0[k + 1])
                val bits = if (node.depth < NBITS) (node.bits shl 1) or b.toLong() else node.bits
                stack.add(Node(node.depth + 1, bits, metric))
            }
        }
        return null
    }

    private fun log2OnePlusExp(x: Double): Double =
        (if (x > 0) x + ln1p(exp(-x)) else ln1p(exp(x))) / ln(2.0)

    /** Type 1 message: 28-bit callsign, 15-bit locator, 7-bit power; null if not well formed. */
    private fun unpack(bits: Long): WsprMessage? {
        var n = (bits ushr 22).toInt()
        val m = (bits and 0x3FFFFF).toInt()
        val dbm = (m and 0x7F) - 64
        if (dbm !in 0..60 || dbm % 10 !in setOf(0, 3, 7)) return null
        val loc = m shr 7
        if (loc >= 180 * 180) return null
        val t = 179 - loc / 180
        val grid = "${'A' + t / 10}${'A' + (loc % 180) / 10}${t % 10}${loc % 10}"
        val chars = CharArray(6)
        for (i in 5 downTo 3) { chars[i] = if (n % 27 == 26) ' ' else 'A' + n % 27; n /= 27 }
        chars[2] = '0' + n % 10; n /= 10
        val c2 = n % 36; n /= 36
        if (n > 36) return null
        chars[1] = if (c2 < 10) '0' + c2 else 'A' + (c2 - 10)
        chars[0] = if (n == 36) ' ' else if (n < 10) '0' + n else 'A' + (n - 10)
        val call = String(chars).trim()
        if (!CALLSIGN.matches(call)) return null
        return WsprMessage(call, grid, dbm)
    }
}
