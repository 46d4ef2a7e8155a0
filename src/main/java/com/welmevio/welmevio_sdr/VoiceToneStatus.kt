/*
 * Voice pitch verdicts with display labels and packed colour values.
 */
package com.welmevio.welmevio_sdr

enum class VoiceToneStatus(val label: String, val colorHex: Long) {
    PERFECT("\uD83C\uDFAF TONALIT\u00C9 OK", 0xFF28CD41L),
    /**
     * Shares its colour value with TOO_LOW.
     */
    TOO_HIGH("\u26A0\uFE0F VOIX AIGU\u00CB", 0xFFFF9E00L),
    TOO_LOW("\u26A0\uFE0F VOIX GRAVE", 0xFFFF9E00L),
    NO_VOICE("EN ATTENTE VOIX", 0xFF888888L)
}
