/*
 * Selectable translation back ends, each carrying a display label.
 */
package com.welmevio.welmevio_sdr

enum class TranslationEngine(val label: String) {
    GOOGLE("Google (Gratuit)"),
    GROQ("Groq IA (Whisper + Llama)")
}
