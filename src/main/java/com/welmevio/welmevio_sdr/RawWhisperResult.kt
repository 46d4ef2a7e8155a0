/*
 * Holds one transcription's text and the no-speech probability reported for it.
 */
package com.welmevio.welmevio_sdr

data class RawWhisperResult(
    val transcript: String,
    val noSpeechProb: Double
)
