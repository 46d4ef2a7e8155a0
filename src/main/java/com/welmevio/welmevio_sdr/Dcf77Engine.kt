package com.welmevio.welmevio_sdr

import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Per-sample envelope and pulse state carries across feedPcm calls, so one instance follows one
 * continuous stream.
 */
class Dcf77Engine(private val sampleRate: Int = 12000) {
    
    // StateFlows pour mettre à jour le HUD en direct dans l'application
    val isSynced = MutableStateFlow(false)
    val liveTimeText = MutableStateFlow("STANDBY - NO CARRIER")
    val isGateOpen = MutableStateFlow(false) // Seuil d'amplitude passé ? (Vrai si le transmetteur de Mainflingen répond)
    
    /**
     * The fast envelope settles in about 50 samples and the slow one in about 2000 (about 167 ms
     * at 12000 Hz). Both start at zero, so the gate stays closed until the slow one passes 800.
     */
    private var envFast = 0.0
    private var envSlow = 0.0
    
    private var isInDrop = false
    private var dropSamples = 0
    private var highSamples = 0
    
    private val bitBuffer = ArrayList<Int>(64)
    
    fun feedPcm(pcm: ShortArray) {
        if (pcm.isEmpty()) return
        
        for (sample in pcm) {
            val amp = abs(sample.toInt()).toDouble()
            
            // Enveloppe rapide (réception modulation 1Hz)
            envFast = envFast * 0.98 + amp * 0.02
            
            // Enveloppe lente (plancher de bruit/porteuse dynamique)
            envSlow = envSlow * 0.9995 + amp * 0.0005
            
            // Squelch gate : porteuse présente si l'enveloppe lente dépasse 800
            val isGoodSignal = envSlow > 800.0
            isGateOpen.value = isGoodSignal
            
            // A single closed sample loses sync and every collected bit.
            if (!isGoodSignal) {
                isSynced.value = false
                bitBuffer.clear()
                liveTimeText.value = "SQUELCH CLOSED (NO 77.5 kHz CARRIER)"
                continue
            }

            // Seuil de chute à 55% de l'enveloppe lente
            val threshold = envSlow * 0.55
            
            if (envFast < threshold) {
                if (!isInDrop) {
                    // Le signal vient de chuter
                    if (highSamples > sampleRate * 1.5) {
                        // Pause longue (> 1.5s de plateau haut) = Mark d'une nouvelle minute
                        // Fin de la trame précédente !
                        if (bitBuffer.size == 59) {
                            // Reached only with exactly 59 bits. Frames of 58 bits, or the 60 the
                            // cap allows, are discarded when the mark clears the buffer.
                            decodeBcdMinute(bitBuffer.toList())
                        }
                        bitBuffer.clear()
                    }
                    isInDrop = true
                    dropSamples = 0
                }
                dropSamples++
            } else {
                if (isInDrop) {
                    // Le signal revient à la normale (fin de chute)
                    isInDrop = false
                    
                    // Whole milliseconds, truncated. At 12000 Hz a drop of 1800 samples gives 150
                    // ms and reads as 1, while 1799 samples gives 149 ms and reads as 0.
                    val dropTimeMs = (dropSamples * 1000) / sampleRate
                    if (dropTimeMs >= 60 && dropTimeMs < 261) { // Tolérance large pour la marge d'erreur SDR
                        val bit = if (dropTimeMs >= 150) 1 else 0 // Pile ou face entre 100ms et 200ms
                        
                        if (bitBuffer.size < 60) {
                            bitBuffer.add(bit)
                        }
                        
                        if (!isSynced.value) {
                            liveTimeText.value = "LOCKING ON DCF77 PULSES (${bitBuffer.size}/59 bits) • Last: ${dropTimeMs}ms ($bit)"
                        }
                    }
                    // Any rise restarts the plateau count, even after a drop rejected as too short
                    // or too long, so a glitch also restarts the 1.5 s mark timing.
                    highSamples = 0
                }
                highSamples++
            }
        }
    }

    /**
     * Indices outside the frame count as 0. For example, bits 21 and 25 set give 1 + 10 = 11
     * minutes. The year is not range-checked and can reach 2165.
     */
    private fun decodeBcdMinute(bits: List<Int>) {
        fun bcd(indices: List<Int>, weights: List<Int>): Int {
            var sum = 0
            for (i in weights.indices) {
                val idx = indices[i]
                val bit = if (idx >= 0 && idx < bits.size) bits[idx] else 0
                if (bit == 1) sum += weights[i]
            }
            return sum
        }
        
        // Minutes sont aux indices 21..27
        val min = bcd(listOf(21, 22, 23, 24, 25, 26, 27), listOf(1, 2, 4, 8, 10, 20, 40))
        // Heures sont aux indices 29..34
        val hour = bcd(listOf(29, 30, 31, 32, 33, 34), listOf(1, 2, 4, 8, 10, 20))
        // Jour du mois aux indices 36..41
        val date = bcd(listOf(36, 37, 38, 39, 40, 41), listOf(1, 2, 4, 8, 10, 20))
        // Mois aux indices 45..49
        val month = bcd(listOf(45, 46, 47, 48, 49), listOf(1, 2, 4, 8, 10))
        // Année aux indices 50..57
        val year = bcd(listOf(50, 51, 52, 53, 54, 55, 56, 57), listOf(1, 2, 4, 8, 10, 20, 40, 80)) + 2000
        
        if (min in 0..59 && hour in 0..23 && date in 1..31 && month in 1..12) {
            isSynced.value = true
            val dstFlag = if (bits[17] == 1) "CEST" else "CET"
            liveTimeText.value = String.format(
                Locale.US, 
                "🇩🇪 MAINFLINGEN DCF77 (BCD LOCKED)\n%02d:%02d:00 %s\n%04d-%02d-%02d", 
                hour, min, dstFlag, year, month, date
            )
        }
    }

    /**
     * The envelopes and pulse counters are kept, so the next feedPcm resumes from their old
     * levels.
     */
    fun clear() {
        isSynced.value = false
        isGateOpen.value = false
        bitBuffer.clear()
        liveTimeText.value = "WAITING FOR 77.5 kHz..."
    }
}
