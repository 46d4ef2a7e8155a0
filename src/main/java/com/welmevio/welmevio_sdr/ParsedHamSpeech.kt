/*
 * Immutable value holding normalized text, detected callsigns and Q-codes, and two flags.
 */
package com.welmevio.welmevio_sdr

data class ParsedHamSpeech(
    val normalizedText: String,
    val detectedCallsigns: List<String>,
    val detectedQCodes: List<String>,
    val has73: Boolean,
    val isCq: Boolean
)
