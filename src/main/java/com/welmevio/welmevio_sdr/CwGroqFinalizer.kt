/*
 * Sends decoded CW text to Groq's OpenAI-compatible chat completions endpoint to rebuild or
 * translate it. It tries each discovered model in order until one returns a usable line.
 * finalizeText builds a prompt from the raw text plus optional per-station QSO memory, and on
 * success writes the callsign, operator name, QTH and recent exchanges back into that memory.
 * translateCwToPhoneLanguage first checks a cache keyed by device language and text, then tries
 * Groq, then Google translate on an English lexicon expansion, and finally falls back to the local
 * lexicon expansion. Both paths run on Dispatchers.IO, catch errors and return fallback text
 * instead of throwing.
 */
package com.welmevio.welmevio_sdr

import android.util.Log
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object CwGroqFinalizer {

    private const val TAG = "CW_GROQ"

    /**
     * A single client is shared by every request; the 6 s connect and 10 s read timeouts make a
     * stalled model fail quickly so the loop can move on to the next one.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Keys are the language code, an underscore and the trimmed text, such as "fr_CQ DE F4ABC".
     * Only Groq or Google results are stored, and entries stay until clearCache runs.
     */
    private val translationCache = ConcurrentHashMap<String, String>()

	@Volatile
	private var cachedAvailableModels: List<String>? = null

	private fun getActiveChatModels(apiKey: String): List<String> =
		GroqModelDiscovery.getAvailableChatModels(apiKey)

    // =========================================================
    // 🤖 MODULE 1 : RECONSTRUCTION AVEC MÉMOIRE (STATION ID)
    // =========================================================
    /**
     * finalizeText : Reconstruit un message CW avec une mémoire de session (Contexte QSO).
     */
    suspend fun finalizeText(rawText: String, apiKey: String, memory: StationQsoMemory? = null): String = withContext(Dispatchers.IO) {
        val inputClean = rawText.trim()
        val keyClean = apiKey.trim()

        // Input shorter than two characters, or a key without the gsk_ prefix, skips the network
        // and returns the trimmed input.
        if (inputClean.length < 2 || !keyClean.startsWith("gsk_")) return@withContext inputClean

        val preferredModels = getActiveChatModels(keyClean)

        val systemPrompt = CwLexiconManager.getCwFinalizerPrompt()
        
        // Introduction de la mémoire QSO dans le prompt
        val userPrompt = StringBuilder()
        
        // The memory block is written only when at least one field holds data, so an empty memory
        // adds nothing to the prompt.
        if (memory != null && (memory.callsign.isNotEmpty() || memory.opName.isNotEmpty() || memory.qth.isNotEmpty() || memory.previousExchanges.isNotEmpty())) {
            userPrompt.append("MÉMOIRE DU QSO SUR CETTE FRÉQUENCE (ID ${memory.stationId}) :\n")
            if (memory.callsign.isNotEmpty()) userPrompt.append("- Indicatif : ${memory.callsign}\n")
            if (memory.opName.isNotEmpty()) userPrompt.append("- Opérateur : ${memory.opName}\n")
            if (memory.qth.isNotEmpty()) userPrompt.append("- QTH : ${memory.qth}\n")
            if (memory.previousExchanges.isNotEmpty()) {
                // Only the two newest stored exchanges go into the prompt, although the list can
                // hold up to five.
                memory.previousExchanges.takeLast(2).forEach { userPrompt.append("  * $it\n") }
            }
            userPrompt.append("\n")
        }
        
        userPrompt.append("TEXTE CW BRUT À FINALISER :\n$inputClean")

        // The first usable answer returns at once; an empty model list goes straight to the
        // fallback below.
        for (model in preferredModels) {
            try {
                val payload = JSONObject().apply {
                    put("model", model)
                    put("temperature", 0.0) // Stabilité maximale
                    put("max_tokens", 300)
                    put("messages", JSONArray().apply {
                        put(JSONObject().apply { put("role", "system"); put("content", systemPrompt) })
                        put(JSONObject().apply { put("role", "user"); put("content", userPrompt.toString()) }) // On passe le QSO complet
                    })
                }
                
                val requestBody = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url("https://api.groq.com/openai/v1/chat/completions")
                    .header("Authorization", "Bearer $keyClean")
                    .post(requestBody)
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // An empty body makes JSONObject throw; the catch logs it and the next
                        // model is tried.
                        val jsonResponse = JSONObject(response.body?.string() ?: "")
                        val raw = jsonResponse.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content", "") ?: ""
						
						// Removes closed think blocks, cuts at an unclosed one, drops double
						// quotes and keeps the last non-empty line. For example,
						// "<think>x</think>\nNote\nCQ DE F4ABC K" becomes "CQ DE F4ABC K".
						val cleaned = raw
							.replace(Regex("<think>[\\s\\S]*?</think>", RegexOption.IGNORE_CASE), "")
							.trim()
							.let { if (it.contains("<think>", true)) it.substringBefore("<think>").trim() else it }
							.replace("\"", "")
							.lines()
							.map { it.trim() }
							.lastOrNull { it.isNotEmpty() }
							.orEmpty()
						
						// A blank reply or one flagged as meta output counts as a failure, and the
						// next model is tried.
						if (cleaned.isNotBlank() && !CwLexiconManager.isForbiddenMetaOutput(cleaned)) {
							val up = cleaned.uppercase()
							
							if (memory != null) {
								val callsignFromResult = CwHamTextNormalizer.extractBestCallsign(up)
								// Memory fields are filled only while empty, so later results
								// never overwrite a stored value.
								if (callsignFromResult.isNotEmpty() && memory.callsign.isEmpty()) {
									memory.callsign = callsignFromResult
								}
								
								// Captures a word of 2 to 12 letters after NAME or OP, with an
								// optional IS; "OP IS JEAN" gives JEAN. Words the lexicon knows as
								// CW codes are rejected.
								Regex("(?:NAME|OP)\\s+(?:IS\\s+)?([A-Z]{2,12})\\b").find(up)?.let { match ->
									val name = match.groupValues[1]
									if (memory.opName.isEmpty() && !CwLexiconManager.isKnownCwCode(name)) {
										memory.opName = name
									}
								}
								
								// The first branch lazily takes up to 20 characters and stops at
								// =, DE, 73, K, NAME, OP or the end of the text. The second branch
								// takes a single token. "QTH PARIS DE F4ABC" yields PARIS.
								Regex("QTH\\s+(?:IS\\s+)?(?:([A-Z0-9,/ -]{2,20}?)(?:=|\\s+DE\\b|\\s+73\\b|\\s+K\\b|\\s+NAME\\b|\\s+OP\\b|$)|([A-Z0-9,/-]{2,20})\\b)").find(up)?.let { match ->
									val qth = match.groupValues[1].ifEmpty { match.groupValues[2] }.trim('=', ' ', ',')
									if (memory.qth.isEmpty() && qth.isNotBlank() && qth != "IS") {
										memory.qth = qth
									}
								}
								
								// Duplicate exchanges are skipped; once the size passes five, the
								// oldest entry is dropped.
								if (!memory.previousExchanges.contains(up)) {
									memory.previousExchanges.add(up)
									if (memory.previousExchanges.size > 5) memory.previousExchanges.removeAt(0)
								}
							}
							return@withContext up
						}
                    }
                }
            } catch (e: Throwable) { Log.e(TAG, "Erreur finalizeText ($model): ${e.message}") }
        }
        
        // Reached only when no model gave usable output; the discovery cache is invalidated and
        // the input comes back unchanged.
        GroqModelDiscovery.invalidateCache()
        return@withContext inputClean
    }

    // =========================================================
    // 🧠 MODULE 2 : TRADUCTEUR NÉOPHYTE MULTILINGUE
    // =========================================================
	suspend fun translateCwToPhoneLanguage(cwText: String, apiKey: String): String =
		withContext(Dispatchers.IO) {
			val clean = cwText.trim()
			// Very short input and the "..." placeholder return an empty string without touching
			// the cache.
			if (clean.length < 2 || clean == "...") return@withContext ""
			
			val userLocale: Locale = Locale.getDefault()
			// A blank language code falls back to "fr". The prompt gets the English name of the
			// language, falling back to the localized name and then to "French".
			val phoneLangCode: String = userLocale.language.ifBlank { "fr" }
			val phoneLangName: String = userLocale.getDisplayLanguage(Locale.ENGLISH).ifBlank {
				userLocale.displayLanguage.ifBlank { "French" }
			}
			
			val cacheKey: String = "${phoneLangCode}_$clean"
			translationCache[cacheKey]?.let { return@withContext it }
			
			// This phone-language expansion serves as Groq's hint and as the last fallback.
			val expandedViaJson: String =
				CwLexiconManager.expandCwWithJsonLexicon(clean, phoneLangCode)
			
			if (apiKey.trim().startsWith("gsk_")) {
				val groqTranslation: String =
					translateCwWithGroq(clean, expandedViaJson, apiKey.trim(), phoneLangName)
				if (groqTranslation.isNotBlank()) {
					translationCache[cacheKey] = groqTranslation
					return@withContext groqTranslation
				}
			}
			
			// Google receives the English expansion with the source language set to auto.
			val expandedEnglishForGoogle: String =
				CwLexiconManager.expandCwWithJsonLexicon(clean, "en")
			
			try {
				val encoded: String =
					URLEncoder.encode(expandedEnglishForGoogle, "UTF-8")
				
				val url: String =
					"https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=$phoneLangCode&dt=t&q=$encoded"
				
				val request =
					Request.Builder()
						.url(url)
						.header("User-Agent", "Mozilla/5.0")
						.build()
				
				httpClient.newCall(request).execute().use { response ->
					if (response.isSuccessful) {
						val bodyString: String =
							response.body?.string().orEmpty()
						
						// The reply is nested arrays; element 0 lists segments whose first entry
						// is the translated text, and these are joined in order.
						val json =
							JSONArray(bodyString)
						
						val outer: JSONArray? =
							json.optJSONArray(0)
						
						if (outer != null && outer.length() > 0) {
							val sb = StringBuilder()
							
							for (i in 0 until outer.length()) {
								val item: JSONArray? =
									outer.optJSONArray(i)
								
								val segment: String =
									item?.optString(0, "") ?: ""
								
								sb.append(segment)
							}
							
							val rawTranslated: String =
								sb.toString().trim()
							
							// An empty join falls through to the lexicon fallback.
							if (rawTranslated.isNotEmpty()) {
								val cleanedAfterTranslate: String =
									HamRadioJargonFixer.cleanAfterTranslate(rawTranslated, phoneLangCode)
								
								translationCache[cacheKey] = cleanedAfterTranslate
								return@withContext cleanedAfterTranslate
							}
						}
					}
				}
			} catch (e: Throwable) {
				Log.e("CW_GROQ", "❌ Erreur Google Translate CW: ${e.message}")
			}
			
			// The lexicon fallback is returned uncached, so a later call retries the network.
			return@withContext expandedViaJson
		}

    /**
     * Returns the first usable model answer or an empty string. Exceptions are swallowed, so a
     * failing model simply passes control to the next one.
     */
    private fun translateCwWithGroq(rawCw: String, expandedHint: String, apiKey: String, targetLangName: String): String {
		val systemPrompt = CwLexiconManager.getCwNeophytePrompt(targetLangName)
		
		val preferredModels = getActiveChatModels(apiKey)
		
		for (model in preferredModels) {
			try {
				val payload = JSONObject().apply {
					put("model", model)
					put("temperature", 0.0)
					put("max_tokens", 400)
					put("messages", JSONArray().apply {
						put(JSONObject().apply {
							put("role", "system")
							put("content", systemPrompt)
						})
						put(JSONObject().apply {
							put("role", "user")
							// The raw text is wrapped in cw tags with the expansion as a hint; the
							// tags are stripped again from the reply below.
							put("content", "<cw>$rawCw (Lexicon expansion: $expandedHint)</cw>")
						})
					})
				}
				
				val requestBody =
					payload.toString()
						.toRequestBody("application/json; charset=utf-8".toMediaType())
				
				val request =
					Request.Builder()
						.url("https://api.groq.com/openai/v1/chat/completions")
						.header("Authorization", "Bearer $apiKey")
						.post(requestBody)
						.build()
				
				val usable: String? = httpClient.newCall(request).execute().use { response ->
					if (!response.isSuccessful) return@use null
					val body = response.body?.string().orEmpty()
					val json = JSONObject(body)
					val raw = json.optJSONArray("choices")
						?.optJSONObject(0)
						?.optJSONObject("message")
						?.optString("content", "") ?: ""
					
					val cleaned = raw
						.replace(Regex("<think>[\\s\\S]*?</think>", RegexOption.IGNORE_CASE), "")
						.trim()
						.let { if (it.contains("<think>", true)) it.substringBefore("<think>").trim() else it }
						.replace(Regex("</?cw>", RegexOption.IGNORE_CASE), "")
						.replace("\"", "")
						.lines()
						.map { it.trim() }
						.lastOrNull { it.isNotEmpty() }
						.orEmpty()
					
					// A null result marks the reply as unusable, so the loop moves on to the next
					// model.
					if (cleaned.isBlank() || CwLexiconManager.isForbiddenMetaOutput(cleaned)) null else cleaned
				}
				
				if (!usable.isNullOrBlank()) {
					return usable
				}
			} catch (e: Throwable) { }
		}
		
		return ""
	}

    /**
     * Expands the text with the lexicon's default language argument and makes no network call.
     */
    fun expandCwJargonBeforeGoogle(rawCw: String): String =
        CwLexiconManager.expandCwWithJsonLexicon(rawCw)

    /**
     * After clearing, every text goes back through the network path on its next translation.
     */
    fun clearCache() { translationCache.clear() }
}
