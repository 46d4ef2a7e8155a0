package com.welmevio.welmevio_sdr

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.MutableStateFlow

class OthrRadarAnalyzer(private val sampleRate: Int = 12000) {

    companion object {
        // Known High-Frequency Over-The-Horizon Radar (OTHR) signatures
        val KNOWN_SIGNATURES = listOf(
            OthrSignature("29B6 'Kontayner'", "🇷🇺", "Russia (Gorodets/Kovylkino)", 50.0, 1.2, 14.0, "Air defense & hypersonic tracking", "FMCW Chirp (50 sweeps/s)"),
            OthrSignature("29B6 'Kontayner' 40Hz", "🇷🇺", "Russia (Kovylkino)", 40.0, 1.2, 12.0, "Long-range stealth aerospace tracking", "FMCW Chirp (40 sweeps/s)"),
            OthrSignature("PLUTO / BTH", "🇬🇧", "UK (RAF Akrotiri, Cyprus)", 50.0, 1.5, 20.0, "Middle East & Levant surveillance", "Pulse Burst (50 Hz PRF)"),
            OthrSignature("Ghadir OTHR", "🇮🇷", "Iran (Ahvaz/Semnan)", 25.0, 1.0, 30.0, "Persian Gulf & US carrier strike watch", "Barker phase-coded pulse"),
            OthrSignature("Ghadir 50Hz", "🇮🇷", "Iran (Garmsar)", 50.0, 1.0, 25.0, "Ballistic missile early warning", "FMCW Wideband"),
            OthrSignature("JORN OTHR", "🇦🇺", "Australia (Alice Springs/Laverton)", 25.0, 2.0, 15.0, "Pacific & maritime approach radar", "FMCW Multi-beam"),
            OthrSignature("Chinese Skywave OTHR", "🇨🇳", "China (Inner Mongolia)", 50.0, 1.5, 16.0, "Carrier strike group detection", "FMCW Burst")
        )

        // Speed of light in km/s, used for the unambiguous range calculation
        private const val SPEED_OF_LIGHT_KM_S = 299792.458
    }

    // Live output flows
    val liveDetections = MutableStateFlow<List<OthrDetection>>(emptyList())
    val measuredPrf = MutableStateFlow<Double>(0.0)
    val estimatedBw = MutableStateFlow<Double>(0.0)
    val radarLocked = MutableStateFlow<Boolean>(false)

    // Continuous DSP feed
    private val envRingBuffer = FloatArray(1500) // ~125ms at 12kHz
    private var envWrPtr = 0
    private var sampleCountAccumulator = 0

    fun feedPcm(pcm: ShortArray) {
        if (pcm.isEmpty()) return

        for (s in pcm) {
            // This maps to [-1, 1). The rectified envelope is never negative, so the ACF sums are
            // too.
            val sample = s / 32768f
            val env = Math.abs(sample)
            
            // Append to sliding window
            envRingBuffer[envWrPtr] = env
            envWrPtr = (envWrPtr + 1) % envRingBuffer.size
            
            // The count carries across calls, so the detector runs every 600 samples whatever the
            // chunk sizes.
            sampleCountAccumulator++
            
            // Run PRF calculation (ACF) every 50ms (600 samples @ 12kHz)
            if (sampleCountAccumulator >= 600) {
                sampleCountAccumulator = 0
                runAutocorrelationPrfDetector()
            }
        }
    }

    /**
     * The buffer is 1500 samples, so maxLag plus the 300-sample window must stay within it. At 12
     * kHz the largest index read is 298 + 1200 = 1498, so the lagged reads never wrap into the
     * oldest samples.
     */
    private fun runAutocorrelationPrfDetector() {
        val size = envRingBuffer.size
        
        // Search lag range corresponding to typical OTHR PRFs (10 Hz to 120 Hz)
        val minLag = sampleRate / 120 // 100
        val maxLag = sampleRate / 10  // 1200
        
        var maxAcfVal = 0.0
        var optimalLag = 0
        var zeroLagEnergy = 1e-6 // avoid div by zero
        
        // First calculate zero-lag energy (normalization baseline)
        for (i in 0 until size - maxLag) {
            // Reading starts at envWrPtr, the oldest sample. Before the buffer has filled, the
            // unwritten slots are zeros.
            val sample = envRingBuffer[(envWrPtr + i) % size]
            zeroLagEnergy += (sample * sample)
        }
        
        // Execute lag search with a stride of 2 to save CPU
        for (lag in minLag..maxLag step 2) {
            var acf = 0.0
            for (i in 0 until size - maxLag step 2) {
                val s1 = envRingBuffer[(envWrPtr + i) % size]
                val s2 = envRingBuffer[(envWrPtr + i + lag) % size]
                acf += (s1 * s2)
            }
            
            val normStr = acf / zeroLagEnergy
            if (normStr > maxAcfVal) {
                maxAcfVal = normStr
                optimalLag = lag
            }
        }
        
        // Threshold check: OTHR transmits highly periodic burst carriers
        if (maxAcfVal > 0.42 && optimalLag > 0) {
            // For example, lag 240 gives 12000 / 240 = 50.0 Hz. Stepping lags by 2 means
            // neighbouring results near 50 Hz are about 0.4 Hz apart.
            val prf = sampleRate.toDouble() / optimalLag
            measuredPrf.value = Math.round(prf * 10.0) / 10.0
            radarLocked.value = true
            
            // Match measured PRF to known military signatures
            val matched = KNOWN_SIGNATURES.firstOrNull { sig ->
                Math.abs(sig.targetPrfHz - prf) <= sig.prfToleranceHz
            }
            
            if (matched != null) {
                // Maximum unambiguous range for the measured PRF
                // Range = SpeedOfLight / (2 * PRF)
                val maxRngKm = (SPEED_OF_LIGHT_KM_S / (2.0 * prf)).roundToInt()
                // For example, 50 Hz gives 2998 km, with a blind zone of 660 km.
                val blindZone = (maxRngKm * 0.22).roundToInt() // 22% of the range treated as skip zone
                
                // A new formatter is built per call, so no SimpleDateFormat instance is shared.
                val sdf = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val logEntry = OthrDetection(
                    utcTime = "${sdf.format(Date())}Z",
                    radarName = matched.name,
                    countryFlag = matched.flag,
                    originCountry = matched.country,
                    measuredPrfHz = measuredPrf.value,
                    chirpBwKhz = matched.nominalBwKhz,
                    maxRangeKm = maxRngKm,
                    blindZoneKm = blindZone,
                    militaryMission = matched.mission,
                    modulationType = matched.modulation
                )
                
                // Keep live catalog cleanly updated (prevent spamming with consecutive 50ms triggers)
                val oldList = liveDetections.value
                // At most one entry is kept per signature name, newest first, until clear().
                val isNew = oldList.none { it.radarName == logEntry.radarName }
                if (isNew) {
                    liveDetections.value = (listOf(logEntry) + oldList).take(20)
                }
            }
        } else {
            // measuredPrf keeps its last locked value.
            radarLocked.value = false
        }
    }

    fun clear() {
        liveDetections.value = emptyList()
        measuredPrf.value = 0.0
        radarLocked.value = false
    }
}
