package com.welmevio.welmevio_sdr

/**
 * Structured diagnosis of an SSTV image.
 */
data class SstvAiDiagnosis(
    val callsign: String = "",
    val reportRsv: String = "",
    val subjectSummary: String = "",
    val corruptedLines: List<Int> = emptyList(),
    val colorAnomaly: String = "NONE",
    val jitterDetected: Boolean = false,
    val rawJson: String = ""
)
