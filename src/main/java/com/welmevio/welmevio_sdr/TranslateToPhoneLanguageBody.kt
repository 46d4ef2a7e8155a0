/*
 * Translates a transcript into the device's default language, first through requestGroqTranslation
 * and otherwise through a GET to translate.googleapis.com. The Google path pre-cleans jargon,
 * joins the returned segments and post-cleans the result. It also publishes the detected source
 * language to detectedLanguageTag on the main dispatcher. Blank input returns an empty string,
 * while any Google failure returns the trimmed input unchanged.
 */
package com.welmevio.welmevio_sdr

import android.util.Log
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

internal suspend fun SsbVoiceSkimmerEngine.translateToPhoneLanguageBody(text: String): String {
    val clean = text.trim()
    if (clean.isBlank()) return ""

    val userLocale = Locale.getDefault()
    // A blank locale language falls back to code "fr" and name "French". For example, a de_DE
    // locale gives code "de" and name "German".
    val targetLangCode = userLocale.language.ifBlank { "fr" }
    val targetLangName = userLocale.getDisplayLanguage(Locale.ENGLISH).ifBlank {
        userLocale.displayLanguage.ifBlank { "French" }
    }

    if (useGroqForTranslation()) {
        val groqTranslated = requestGroqTranslation(clean, targetLangName, targetLangCode)
        // A Groq result equal to the input, ignoring case, counts as untranslated, so Google is
        // tried instead.
        if (groqTranslated.isNotBlank() && !groqTranslated.equals(clean, ignoreCase = true)) {
            return groqTranslated
        }
    }

    // Groq received the text without this pre-cleaning; only the Google request uses it.
    val cleanedClean = HamRadioJargonFixer.cleanBeforeTranslate(clean)
    return try {
        // The text is URL-encoded into the query string, and sl=auto asks the service to detect
        // the source language.
        val encodedText = URLEncoder.encode(cleanedClean, "UTF-8")
        val url = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=$targetLangCode&dt=t&q=$encodedText"

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w("SSB_VOICE_SKIMMER", "⚠️ Google Translate HTTP ${response.code}")
                // This return exits the whole function, not just the use block.
                return clean
            }
            val body = response.body?.string().orEmpty()
            val jsonArray = JSONArray(body)

            // Index 2 holds the detected source language, index 0 the translated segments
            val detectedSrcLang = jsonArray.optString(2, "")
            if (detectedSrcLang.isNotBlank()) {
                // detectedLanguageTag is written only on the main dispatcher.
                withContext(Dispatchers.Main) {
                    detectedLanguageTag.value = formatLanguageTag(detectedSrcLang)
                }
            }

            val sentences = jsonArray.optJSONArray(0)
            if (sentences == null || sentences.length() <= 0) return clean

            // Each segment's first string is concatenated without separators. For example,
            // segments starting "Hello. " and "World" give "Hello. World".
            val translated = buildString {
                for (i in 0 until sentences.length()) {
                    val sentence = sentences.optJSONArray(i)
                    append(sentence?.optString(0, "").orEmpty())
                }
            }.trim()

            if (translated.isBlank()) return clean
            val ultraCleaned = HamRadioJargonFixer.cleanAfterTranslate(translated)
            Log.i("SSB_VOICE_SKIMMER", "✅ [GOOGLE TRANSLATE HAM ($detectedSrcLang -> $targetLangCode)] : \"$clean\" -> \"$ultraCleaned\"")
            ultraCleaned
        }
    } catch (e: Throwable) {
        Log.e("SSB_VOICE_SKIMMER", "❌ Erreur Google Translate: ${e.message}")
        // Any exception, including malformed JSON, returns the trimmed input so the caller still
        // has text.
        clean
    }
}
