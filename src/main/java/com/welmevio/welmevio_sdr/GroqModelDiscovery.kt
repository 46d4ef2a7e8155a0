package com.welmevio.welmevio_sdr

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 🧠 GroqModelDiscovery - Interroge l'API Groq pour lister en temps réel les modèles actifs.
 * Met en cache le résultat en mémoire.
 */
object GroqModelDiscovery {
    private const val TAG = "GROQ_DISCOVERY"
    /**
     * 10 × 60 × 1000 = 600000 ms.
     */
    private const val CACHE_TTL_MS = 10 * 60 * 1000L // 10 minutes de validité du cache

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * invalidateCache writes these fields without the lock, so they are volatile to keep writes
     * visible to the synchronized fetch.
     */
    @Volatile private var lastFetchTimeMs = 0L
    @Volatile private var lastUsedApiKey = ""
    @Volatile private var cachedAllActiveIds = emptyList<String>()

    /**
     * Récupère de manière synchrone la liste des IDs de modèles actifs chez Groq.
     */
    @Synchronized
    fun fetchAllActiveModelIds(apiKey: String, forceRefresh: Boolean = false): List<String> {
        val cleanKey = apiKey.trim()

        // Ne pas interroger l'API si la clé est absente ou mal formatée
        if (!cleanKey.startsWith("gsk_")) {
            // A key without the "gsk_" prefix never reaches the network and leaves the cache
            // untouched.
            return emptyList()
        }

        val nowMs = System.currentTimeMillis()

        // Utiliser le cache si la clé est identique, que le cache n'est pas expiré et que ce n'est pas un forceRefresh
        if (!forceRefresh && cleanKey == lastUsedApiKey && cachedAllActiveIds.isNotEmpty() && (nowMs - lastFetchTimeMs) < CACHE_TTL_MS) {
            return cachedAllActiveIds
        }

        return try {
            val request = Request.Builder()
                .url("https://api.groq.com/openai/v1/models")
                .header("Authorization", "Bearer $cleanKey")
                .get()
                .build()

            // execute() blocks for up to the connect and read timeouts, so this must run off
            // Android's main thread.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body parses as an empty object and yields no IDs.
                    val json = JSONObject(response.body?.string() ?: "{}")
                    val dataArray: JSONArray = json.optJSONArray("data") ?: JSONArray()
                    val activeIds = mutableListOf<String>()
                    for (i in 0 until dataArray.length()) {
                        val model = dataArray.getJSONObject(i)
                        val id = model.optString("id", "").trim()
                        // A model without an "active" field is treated as active.
                        val isActive = model.optBoolean("active", true)
                        if (id.isNotEmpty() && isActive) {
                            activeIds.add(id)
                        }
                    }
                    // An empty result keeps the previous list and timestamp rather than caching
                    // nothing.
                    if (activeIds.isNotEmpty()) {
                        cachedAllActiveIds = activeIds
                        lastUsedApiKey = cleanKey
                        lastFetchTimeMs = nowMs
                        activeIds
                    } else {
                        cachedAllActiveIds
                    }
                } else {
                    cachedAllActiveIds
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Erreur lors de la récupération des modèles Groq : ${e.message}")
            cachedAllActiveIds
        }
    }

    /**
     * Invalide le cache manuellement.
     */
    fun invalidateCache() {
        // lastUsedApiKey is kept, but the emptied list forces the next fetch.
        lastFetchTimeMs = 0L
        cachedAllActiveIds = emptyList()
    }

    /**
     * Retourne la liste des modèles de texte Llama/GPT-OSS actifs, avec fallback codé en dur.
     */
    fun getAvailableChatModels(apiKey: String, forceRefresh: Boolean = false): List<String> {
        val activeIds = fetchAllActiveModelIds(apiKey, forceRefresh)
        val hardcodedFallback = listOf(
            "llama-3.3-70b-versatile",
            "llama-3.1-8b-instant",
            "openai/gpt-oss-120b"
        )

        // Extract matches for supported chat families from Groq
        val discoveredChatModels = activeIds.filter { id ->
            val lower = id.lowercase()
            (lower.contains("llama-3.3") || lower.contains("llama-3.1") || lower.contains("gpt-oss")) &&
                    !lower.contains("whisper") &&
                    !lower.contains("guard")
        }

        // Combine discovered models with hardcoded fallback models, eliminating duplicates
        return (discoveredChatModels + hardcodedFallback).distinct()
    }

    /**
     * Retourne la liste des modèles de vision actifs, avec fallback codé en dur.
     */
    fun getAvailableVisionModels(apiKey: String, forceRefresh: Boolean = false): List<String> {
        val activeIds = fetchAllActiveModelIds(apiKey, forceRefresh)
        val hardcodedFallback = listOf(
            "qwen/qwen3.8-27b",
            "meta-llama/llama-4-scout-17b-16e-instruct",
            "llama-3.2-11b-vision-preview",
            "llama-3.2-90b-vision-preview"
        )

        // Whisper, guard and muse IDs are excluded even when they contain a vision keyword.
        val discoveredVisionModels = activeIds.filter { id ->
            val lower = id.lowercase()
            (lower.contains("vision") || lower.contains("qwen") || lower.contains("scout") || lower.contains("vl")) &&
                    !lower.contains("whisper") &&
                    !lower.contains("guard") &&
                    !lower.contains("muse")
        }

        return (discoveredVisionModels + hardcodedFallback).distinct()
    }

    /**
     * Retourne la liste des modèles Whisper actifs de Groq, avec fallback codé en dur.
     */
    fun getAvailableWhisperModels(apiKey: String, forceRefresh: Boolean = false): List<String> {
        val activeIds = fetchAllActiveModelIds(apiKey, forceRefresh)
        val hardcodedFallback = listOf(
            "whisper-large-v3-turbo",
            "whisper-large-v3"
        )

        val discoveredWhisperModels = activeIds.filter { id ->
            id.lowercase().contains("whisper")
        }

        return (discoveredWhisperModels + hardcodedFallback).distinct()
    }
}
