/*
 * Replaces ham-radio jargon as whole words, ignoring case, using CwLexiconManager maps: one before
 * translation, and a French-only one after. Entries apply in turn, so later entries see earlier
 * output.
 */
package com.welmevio.welmevio_sdr

import java.util.Locale

/**
 * Redresseur radioamateur pour corriger les mots-clés spécifiques,
 * avant et après la traduction.
 */
object HamRadioJargonFixer {

    fun cleanBeforeTranslate(text: String): String {
        var res = text
        for ((key, value) in CwLexiconManager.jargonPreTranslateMap) {
            res = res.replace(Regex("\\b${Regex.escape(key)}\\b", RegexOption.IGNORE_CASE), value)
        }
        return res
    }

    fun cleanAfterTranslate(translatedText: String, targetLangCode: String = Locale.getDefault().language): String {
        // Codes such as FR or fr-CA qualify; other targets return unchanged.
        if (!targetLangCode.startsWith("fr", true)) return translatedText
        var res = translatedText
        for ((key, value) in CwLexiconManager.jargonPostTranslateFrMap) {
            res = res.replace(Regex("\\b${Regex.escape(key)}\\b", RegexOption.IGNORE_CASE), value)
        }
        return res
    }
}
