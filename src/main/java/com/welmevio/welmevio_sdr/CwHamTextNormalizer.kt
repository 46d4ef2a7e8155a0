package com.welmevio.welmevio_sdr

/**
 * Normalisation du texte CW et extraction d'indicatifs radioamateur.
 */
object CwHamTextNormalizer {

    /**
     * Strict ITU-style callsign: a prefix of one or two letters (or digit+letter / letter+digit),
     * one digit, then one to four letters.
     */
    val STRICT_ITU_CALL_REGEX = Regex("^(?:[A-Z]{1,2}|[2-9][A-Z]|[A-Z][2-9])\\d[A-Z]{1,4}$")

    /**
     * Only trims. For example " CQ " becomes "CQ", whatever useDeepPostProcessing is.
     */
    fun preNormalize(raw: String, useDeepPostProcessing: Boolean = false): String {
        return raw.trim()
    }

    /**
     * Extrait le premier indicatif plausible d'un texte bruité, ou une chaîne vide.
     */
    fun extractBestCallsign(text: String): String {
        if (text.isBlank()) return ""
        // Uppercased so the A-Z patterns also match lowercase input.
        val clean = text.uppercase()
        
        // Split on whitespace and punctuation
        val tokens = clean.split(Regex("[\\s.,;:?!|=]+")).filter { it.isNotBlank() }
        
        for (rawTok in tokens) {
            var t = rawTok
            /**
             * Handle "DE" merged with the callsign in a single token.
             */
            if (t.startsWith("DE") && t.length >= 5) {
                // Example: "DEF5ABC" becomes "F5ABC". The length check keeps short tokens such as
                // "DEN".
                t = t.removePrefix("DE")
            } else if (t.length >= 6 && t.contains("DE")) {
                // Example: "CQDEF5ABC" becomes "F5ABC".
                t = t.substringAfter("DE")
            }
            
            // Checked after the DE strip, so the length is that of the remaining call.
            if (t.length !in 3..10) continue
            
            /**
             * Known CW codes and abbreviations are never taken as callsigns.
             */
            if (CwLexiconManager.isKnownCwCode(t)) continue
            
            // Strict callsign match, or a longer token with a "/" suffix
            if (t.matches(STRICT_ITU_CALL_REGEX) || (t.contains("/") && t.length in 4..12)) {
                // The first qualifying token in text order wins.
                return t
            }
        }
        
        // Fallback: scan the whole text for a callsign pattern
        val rx = Regex("\\b(?:[A-Z]{1,2}|[2-9][A-Z]|[A-Z][2-9])\\d[A-Z]{1,4}(?:/[A-Z0-9]+)?\\b")
        // Runs on the whole uppercased text and may return a "/suffix".
        val m = rx.find(clean)?.value
        if (m != null && !CwLexiconManager.isKnownCwCode(m)) return m

        return ""
    }

}
