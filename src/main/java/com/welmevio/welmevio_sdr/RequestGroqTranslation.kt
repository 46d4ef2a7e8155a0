/*
 * Asks Groq's chat-completions endpoint to translate a transcript, trying the models from
 * fetchGroqChatModels in order. Each attempt sends the lexicon-built system prompt plus the text
 * at temperature 0. The first non-blank reply, passed through sanitizeLlmTranslation and then
 * HamRadioJargonFixer.cleanAfterTranslate, is returned. An empty string tells the caller that
 * nothing usable came back.
 */
package com.welmevio.welmevio_sdr

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SsbVoiceSkimmerEngine.requestGroqTranslation(
    rawText: String,
    targetLangName: String,
    targetLangCode: String,
): String {
    val clean = rawText.trim()
    // Trimmed text under two characters, such as "a", or disabled Groq use returns "" with no
    // network call.
    if (clean.length < 2 || !useGroqForTranslation()) return ""

    val systemPrompt = CwLexiconManager.getSsbVoicePrompt(targetLangName, targetLangCode)
    val models = fetchGroqChatModels()

    // Try each model in turn until one returns a usable translation
    for (model in models) {
        try {
            val payload = JSONObject().apply {
                put("model", model)
                put("temperature", 0.0)
                put("max_tokens", 450)
                put("messages", JSONArray().apply {
                    put(JSONObject().apply {
                        put("role", "system")
                        put("content", systemPrompt)
                    })
                    put(JSONObject().apply {
                        put("role", "user")
                        // The transcript goes inside <texte> tags as the single user message.
                        put("content", "<texte>$clean</texte>")
                    })
                })
            }
            val request = Request.Builder()
                .url("https://api.groq.com/openai/v1/chat/completions")
                .header("Authorization", "Bearer ${groqApiKey.trim()}")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            // A non-2xx status, missing or empty choices, or a blank cleaned reply leaves the use
            // block without returning, so the loop moves on to the next model.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use
                val parsed = JSONObject(response.body?.string().orEmpty())
                val choices = parsed.optJSONArray("choices") ?: return@use
                if (choices.length() <= 0) return@use
                // Only the first choice is read; a missing message or content yields an empty
                // string.
                val content = choices.getJSONObject(0).optJSONObject("message")?.optString("content", "").orEmpty()
                val cleaned = sanitizeLlmTranslation(content)
                if (cleaned.isNotBlank()) {
                    val ultraCleaned = HamRadioJargonFixer.cleanAfterTranslate(cleaned, targetLangCode)
                    Log.i("SSB_VOICE_SKIMMER", "📻 [TRADUCTION GROQ -> $targetLangCode] : \"$clean\" -> \"$ultraCleaned\"")
                    return ultraCleaned
                }
            }
        } catch (e: Throwable) {
            // Network, parsing and any other errors are logged with the model name, then the next
            // model is tried.
            Log.w("SSB_VOICE_SKIMMER", "Erreur traduction Groq ($model): ${e.message}")
        }
    }
    // Reached when the model list is empty or every model failed.
    return ""
}
