package com.welmevio.welmevio_sdr

/**
 * The 41 chars take indices 0..40, so blankIndex 41 and numClasses 42 add the blank. Keep all
 * three in step when editing chars.
 */
data class DeepCwMetadata(
    val modelAssetName: String,
    val chars: List<String> = listOf(",", ".", "/", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "?", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", " "),
    val blankIndex: Int = 41,
    val sampleRate: Int = 3200,
    val fftLength: Int = 256,
    val hopLength: Int = 48,
    val outputTimeStride: Int = 2,
    val minFreqHz: Float, // Fréquence min du filtre (ex: 400.0 ou 787.5)
    val maxFreqHz: Float, // Fréquence max du filtre (ex: 1200.0 ou 812.5)
    val freqBins: Int,    // Nombre de bins de sortie (65 ou 3)
    val noiseQuantile: Float = 0.9f,
    val numClasses: Int = 42
)
