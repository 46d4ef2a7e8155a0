package com.welmevio.welmevio_sdr

import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.pow

class KiwiClient {
    companion object {
        private const val CW_IF_OFFSET_HZ = 800
    }

    private val audioUnderrunCounter = AtomicInteger(0)

    internal var currentMode: String = ""
    private val cwSkimmer = CwSkimmerEngine()
    private var currentBandwidthHz = 3600
    internal var currentFreqKhz: Double = 14070.0
    private val filterLowCutHz = MutableStateFlow(0)
    private val cwFilterWidthHz = MutableStateFlow(500)
    @Volatile internal var isRunning = false
    private val audioJitterBufferMs = MutableStateFlow(115)
    @Volatile private var targetAudioBufferPackets = 6
    @Volatile private var ignoreUnderrunUntilMs: Long = 0L
    private val wfFrameQueue = ArrayBlockingQueue<FloatArray>(12)
    /**
     * The pool starts with 12 frames of 1024 bins at -100 so frames can be reused rather than
     * allocated.
     */
    private val wfPoolQueue = ArrayBlockingQueue<FloatArray>(12).apply {
        repeat(12) { offer(FloatArray(1024) { -100f }) }
    }
    private val wfZoom = MutableStateFlow(0)

    fun getBandFrequencyForMode(currentKhz: Double, targetWorkspace: String): Pair<Double, String> {
        // The first matching range wins, so 27900 kHz counts as 11 m; any frequency outside every
        // range is treated as 40 m.
        val targetBand = when (currentKhz) {
            in 1700.0..2100.0 -> 160; in 3400.0..4100.0 -> 80; in 5200.0..5500.0 -> 60; in 6900.0..7400.0 -> 40
            in 10000.0..10200.0 -> 30; in 13900.0..14500.0 -> 20; in 18000.0..18250.0 -> 17; in 20900.0..21550.0 -> 15
            in 24800.0..25050.0 -> 12; in 26000.0..27900.0 -> 11; in 27900.0..29800.0 -> 10; else -> 40
        }
        return when (targetWorkspace.uppercase()) {
            "FT8" -> when (targetBand) { 160->1840.0; 80->3573.0; 60->5357.0; 40->7074.0; 30->10136.0; 20->14074.0; 17->18100.0; 15->21074.0; 12->24915.0; 11->27245.0; 10->28074.0; else->7074.0 } to "USB"
            "FT4" -> when (targetBand) { 80->3575.0; 40->7047.5; 30->10140.0; 20->14080.0; 17->18104.0; 15->21140.0; 12->24919.0; 10->28180.0; else->7047.5 } to "USB"
            "PSK31" -> when (targetBand) { 160->1838.0; 80->3580.0; 40->7070.0; 30->10140.0; 20->14070.0; 17->18100.0; 15->21070.0; 12->24920.0; 10->28120.0; else->14070.0 } to "USB"
            "SSTV" -> when (targetBand) { 160->1890.0 to "LSB"; 80->3730.0 to "LSB"; 60->5360.0 to "USB"; 40->7171.0 to "LSB"; 30->10132.0 to "USB"; 20->14230.0 to "USB"; 17->18117.0 to "USB"; 15->21340.0 to "USB"; 12->24927.0 to "USB"; 11->27700.0 to "USB"; 10->28680.0 to "USB"; else->14230.0 to "USB" }
            "RTTY" -> when (targetBand) { 160->1838.0; 80->3590.0; 60->5362.0; 40->7040.0; 30->10142.0; 20->14080.0; 17->18102.0; 15->21080.0; 12->24922.0; 11->27245.0; 10->28080.0; else->14080.0 } to "USB"
            "CW" -> when (targetBand) { 160->1820.0; 80->3520.0; 60->5352.0; 40->7020.0; 30->10112.0; 20->14020.0; 17->18072.0; 15->21020.0; 12->24892.0; 10->28020.0; else->7020.0 } to "CW"
            "DCF77" -> 77.5 to "AM"
            "ACARS" -> 131525.0 to "AM"
            "APRS" -> 144800.0 to "FM"
            "WEFAX" -> 7880.0 to "USB"
            "NAVTEX" -> 518.0 to "USB"
            else -> when (targetBand) { 160->1850.0 to "LSB"; 80->3650.0 to "LSB"; 60->5360.0 to "USB"; 40->7110.0 to "LSB"; 30->10120.0 to "CW"; 20->14200.0 to "USB"; 17->18130.0 to "USB"; 15->21250.0 to "USB"; 12->24940.0 to "USB"; 11->27555.0 to "USB"; 10->28500.0 to "USB"; else->7110.0 to "LSB" }
        }
    }

    fun getVisibleSpanKhz(zoom: Int = wfZoom.value): Double {
        val clampedZoom = zoom.coerceIn(0, 14)
        // Each zoom step halves the span: zoom 0 shows 30000 kHz, zoom 14 about 1.83 kHz.
        return 30000.0 / 2.0.pow(clampedZoom)
    }

    fun getPassbandOffsetsHz(mode: String, bwHz: Int): Pair<Int, Int> {
        // The low cut is clamped again here, to 0..1500 Hz, because filterLowCutHz is read
        // directly.
        val lowCut = filterLowCutHz.value.coerceIn(0, 1500)
        return when (mode.lowercase(Locale.ROOT)) {
            "usb" -> lowCut to bwHz
            "lsb" -> -bwHz to -lowCut
            "cw" -> {
                // Multi-mode passband runs from 150 Hz up to the skimmer maximum, held to
                // 2000..6000 Hz here whatever setSkimmerBandwidth stored.
                if (cwSkimmer.isMultiMode.value) Pair(CW_IF_OFFSET_HZ - 650, cwSkimmer.skimmerMaxHz.value.coerceIn(2000, 6000))
                else { val w = cwFilterWidthHz.value.coerceIn(300, 1200); CW_IF_OFFSET_HZ - (w / 2) to CW_IF_OFFSET_HZ + (w / 2) }
            }
            else -> -bwHz / 2 to bwHz / 2
        }
    }

    fun setCwFilterWidth(widthHz: Int) {
        cwFilterWidthHz.value = widthHz.coerceIn(300, 1200)
        if (isRunning && currentMode == "cw") sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
    }

    fun setLowCut(newLowCutHz: Int) {
        val clampedLowCut = newLowCutHz.coerceIn(0, 1200)
        filterLowCutHz.value = clampedLowCut
        if (isRunning) sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
    }

    fun setSkimmerBandwidth(maxHz: Int) {
        cwSkimmer.skimmerMaxHz.value = maxHz.coerceIn(1000, 6000)
        if (isRunning && currentMode == "cw") sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
    }

    fun refreshCwPassband() {
        if (isRunning) sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
    }

    // Returns every queued waterfall frame to the pool.
    internal fun clearWaterfallBuffer() { while (true) wfFrameQueue.poll()?.let { wfPoolQueue.offer(it) } ?: break }

    private fun onAudioUnderrunDetected() {
        // Underruns before ignoreUnderrunUntilMs are neither counted nor allowed to grow the
        // buffer.
        val now = System.currentTimeMillis(); if (now < ignoreUnderrunUntilMs) return
        audioUnderrunCounter.incrementAndGet()
        // Each counted underrun grows the target by two packets up to a cap of 18; at 42 ms per
        // packet, 6 becomes 8 packets, or 336 ms. At the cap the counter still rises but the
        // buffer stays at 756 ms.
        val newBuffer = (targetAudioBufferPackets + 2).coerceAtMost(18)
        if (newBuffer != targetAudioBufferPackets) { targetAudioBufferPackets = newBuffer; audioJitterBufferMs.value = newBuffer * 42 }
    }
}
