package com.welmevio.welmevio_sdr

object HamSpeechParser {
    // Motif regex pour capter un indicatif complet
    private val CALL_REGEX = Regex("\\b([A-Z0-9]{1,3}\\d[A-Z0-9]{0,3}[A-Z](?:/[A-Z0-9]+)?|[A-Z]{1,2}\\d{1,4}[A-Z]{1,4}(?:/[A-Z0-9]+)?)\\b")
    private val GRID_LOCATOR_REGEX = Regex("^[A-R]{2}\\d{2}([A-X]{2})?$")

    fun parse(rawText: String): ParsedHamSpeech {
        val cleanText = rawText.trim()
        val upper = cleanText.uppercase()
        
        val foundCallsigns = mutableListOf<String>()
        val foundQCodes = mutableListOf<String>()

        // Éclater en jetons
        val tokens = upper.split(Regex("\\s+|[.,;:!?]")).filter { it.isNotBlank() }

        for (token in tokens) {
            // Est-ce un Q-code ? (via notre CwLexiconManager centralisé)
            if (CwLexiconManager.isKnownCwCode(token)) {
                if (!foundQCodes.contains(token)) {
                    foundQCodes.add(token)
                }
                continue
            }

            // Est-ce un indicatif potentiel ? (Regex filtrée des locators)
            if (CALL_REGEX.matches(token) && !GRID_LOCATOR_REGEX.matches(token)) {
                if (!foundCallsigns.contains(token)) {
                    foundCallsigns.add(token)
                }
            }
        }

        // Uses the tokens, so surrounding punctuation around "CQ" or "73" is ignored.
        val isCq = tokens.contains("CQ")
        val is73 = tokens.contains("73")

        return ParsedHamSpeech(
            normalizedText = rawText,
            detectedCallsigns = foundCallsigns,
            detectedQCodes = foundQCodes,
            has73 = is73,
            isCq = isCq
        )
    }
}
