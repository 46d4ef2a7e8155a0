/*
 * Sends a weather chart bitmap to Groq's chat-completions endpoint and returns a text analysis as
 * a display-ready string. The chart is first scaled down, JPEG-encoded and embedded as a base64
 * data URL in a French marine-forecast prompt. The call then tries each model returned by
 * GroqModelDiscovery.getAvailableVisionModels in order, stopping at the first non-blank answer.
 * Every outcome comes back as a string, whether it is an invalid key, a rate limit, failures on
 * every model or an unexpected exception, so callers get a message rather than an exception.
 */
package com.welmevio.welmevio_sdr

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * WefaxAiAnalyzer — Analyseur météorologique maritime assisté par IA via API Groq.
 * Il envoie l'image d'une carte synoptique à un modèle Vision et renvoie l'analyse textuelle.
 */
object WefaxAiAnalyzer {

    /**
     * Log tag shared by every log call in analyzeChart.
     */
    private const val TAG = "WEFAX_AI"

    /**
     * One client is shared by all calls and models: 15 s to connect, 35 s to read each response.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on the IO dispatcher because OkHttp execute() blocks; the default language is the
     * device's display language, falling back to "French" when that name is blank.
     */
    suspend fun analyzeChart(
        bitmap: Bitmap,
        apiKey: String,
        targetLanguage: String = Locale.getDefault().displayLanguage.ifBlank { "French" }
    ): String = withContext(Dispatchers.IO) {
        // Trimming here keeps pasted whitespace from failing the prefix check and from ending up
        // in the Bearer header.
        val cleanKey = apiKey.trim()
        // 1. Vérification de la clé API (Doit commencer par gsk_)
        if (!cleanKey.startsWith("gsk_")) {
            // Returns before any resizing or network work is done.
            return@withContext "❌ Clé API Groq invalide ou absente (doit commencer par 'gsk_').\nVeuillez la renseigner dans ⚙️ SETTINGS."
        }

        try {
            // 2. Redimensionnement de l'image (Max 800px de côté)
            val maxDim = 800
            // Clamping to at least 1 keeps the divisions below away from zero.
            val origW = bitmap.width.coerceAtLeast(1)
            val origH = bitmap.height.coerceAtLeast(1)
            // The 1.0 cap prevents upscaling; for example 1600x1200 gives min(0.5, 0.667, 1) =
            // 0.5, so 800x600.
            val scale = minOf(maxDim.toFloat() / origW, maxDim.toFloat() / origH, 1.0f)

            val scaledBmp = if (scale < 1.0f) {
                // toInt truncates, and the clamp keeps extreme shapes valid: 4000x2 scales by 0.2
                // to 800x0, which becomes 800x1.
                val targetW = (origW * scale).toInt().coerceAtLeast(1)
                val targetH = (origH * scale).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
            } else {
                // Images already within 800 px on both sides are sent unchanged.
                bitmap
            }

            // 3. Encodage en Base64 (JPEG)
            val baos = ByteArrayOutputStream()
            // JPEG quality 75; NO_WRAP on the next line keeps the base64 text on one line so it
            // can sit inside the data URL.
            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 75, baos)
            val base64Image = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            val dataUrl = "data:image/jpeg;base64,$base64Image"

            // 4. Préparation du Prompt Professionnel Marine
            val prompt = """
            Tu es un prévisionniste et routeur météo marine senior.
            Analyse cette carte météorologique marine HF (WEFAX).
            1. Émetteur (ex: DWD Hambourg, Northwood GYA), type de carte et heure UTC valide.
            2. Localise les centres d'action principaux : Dépressions (D / L) et Anticyclones (A / H) avec leur pression centrale en hPa, ainsi que les fronts associés (froids, chauds, occlus).
            3. Décris les zones de vent fort, gradient serré et avis de coup de vent pour les zones maritimes (Manche, Gascogne, Mer du Nord, Atlantique Nord, Méditerranée).
            4. Rédige une synthèse générale claire, rigoureuse et concise en langue : $targetLanguage.
            """.trimIndent()

            // 5. Déterminer la liste des modèles Vision disponibles
            val candidateModels = GroqModelDiscovery.getAvailableVisionModels(cleanKey)
            // This message is returned as-is if the candidate list is empty.
            var lastErrorMsg = "Aucun modèle Vision disponible."

            // 6. Boucle de tentative au format cascade
            for (modelId in candidateModels) {
                try {
                    Log.i(TAG, "🚀 Tentative d'analyse WEFAX avec le modèle Groq : $modelId")

                    // Low temperature and an 800-token cap; models whose id contains "qwen" also
                    // get reasoning_effort "none".
                    val payload = JSONObject().apply {
                        put("model", modelId)
                        put("temperature", 0.2)
                        put("max_tokens", 800)
                        // Désactiver le raisonnement interne si c'est Qwen
                        if (modelId.lowercase().contains("qwen")) {
                            put("reasoning_effort", "none")
                        }
                        // One user message carries both the text prompt and the image part.
                        put("messages", JSONArray().apply {
                            put(JSONObject().apply {
                                put("role", "user")
                                put("content", JSONArray().apply {
                                    put(JSONObject().apply {
                                        put("type", "text")
                                        put("text", prompt)
                                    })
                                    put(JSONObject().apply {
                                        put("type", "image_url")
                                        put("image_url", JSONObject().apply {
                                            put("url", dataUrl)
                                        })
                                    })
                                })
                            })
                        })
                    }

                    val req = Request.Builder()
                        .url("https://api.groq.com/openai/v1/chat/completions")
                        .header("Authorization", "Bearer $cleanKey")
                        .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build()

                    val bodyStr: String
                    val isSuccessful: Boolean
                    val responseCode: Int

                    // use() closes the response, so status, code and body are copied out before
                    // the block ends.
                    httpClient.newCall(req).execute().use { res ->
                        isSuccessful = res.isSuccessful
                        responseCode = res.code
                        bodyStr = res.body?.string() ?: ""
                    }

                    if (!isSuccessful) {
                        // Non-JSON error bodies yield null, and the message falls back to the
                        // first 120 characters of the raw body.
                        val errJson = try { JSONObject(bodyStr).optJSONObject("error") } catch (_: Throwable) { null }
                        val msg = errJson?.optString("message", "") ?: bodyStr.take(120)
                        
                        // A 429 stops the whole cascade instead of trying the remaining models.
                        if (responseCode == 429) {
                            return@withContext "⏳ Quota Groq temporairement atteint (Rate limit).\nVeuillez patienter 15 secondes avant de relancer l'analyse."
                        }
                        lastErrorMsg = "HTTP $responseCode ($modelId) : $msg"
                        Log.w(TAG, "⚠️ Échec avec $modelId : $lastErrorMsg")
                        continue
                    }

                    // 7. Analyse de la réponse JSON
                    val choices = JSONObject(bodyStr).optJSONArray("choices")
                    val rawText = choices?.optJSONObject(0)
                        ?.optJSONObject("message")
                        ?.optString("content", "") ?: ""

                    // Nettoyage des balises <think> éventuelles
                    val cleaned = rawText
                        .replace(Regex("<think>[\\s\\S]*?</think>", RegexOption.IGNORE_CASE), "")
                        .trim()
                        .let { v ->
                            if (v.contains("</think>", ignoreCase = true)) {
                                v.substringAfterLast("</think>").trim()
                            } else v
                        }

                    // A blank answer falls through to the next model without changing
                    // lastErrorMsg.
                    if (cleaned.isNotBlank()) {
                        Log.i(TAG, "🎉 Analyse WEFAX validée via $modelId")
                        return@withContext "🤖 [Analyse Synoptique WEFAX - ${modelId}]\n\n$cleaned"
                    }
                } catch (e: Throwable) {
                    lastErrorMsg = "Exception ($modelId) : ${e.message}"
                    Log.w(TAG, "⚠️ Exception lors de l'appel de $modelId : ${e.message}")
                }
            }

            // Reached only when no model produced usable text; it reports the last recorded
            // failure.
            return@withContext "❌ Échec de l'analyse Groq.\n$lastErrorMsg"

        } catch (e: Throwable) {
            Log.e(TAG, "💥 Exception générale WEFAX AI : ${e.message}", e)
            return@withContext "❌ Erreur système : ${e.message}"
        }
    }
}
