/*
 * Loads a CW abbreviation lexicon and a set of AI prompt settings from two JSON assets, once, into
 * a process-wide singleton. The lexicon is split into a map of single-token codes and a list of
 * multi-word codes sorted longest first; the prompt asset fills templates, a forbidden-word list
 * and two jargon maps. init must run before lookups: until then every collection is empty and
 * every template blank, so getters return "" and expansion leaves tokens unchanged. Load errors
 * are logged and swallowed, and isLoaded still becomes true, so nothing is retried.
 * expandCwWithJsonLexicon rewrites prosigns, substitutes phrases, then translates each token to
 * French or English.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object CwLexiconManager {
    private const val TAG = "CW_LEXICON"
    private const val LEXICON_ASSET = "lexique_cw_radioamateur.json"
    private const val PROMPTS_ASSET = "ai_prompts.json"

    @Volatile var isLoaded = false; private set

    private val singleWordMap = ConcurrentHashMap<String, CwLexiconEntry>()
    private val multiWordList = CopyOnWriteArrayList<CwLexiconEntry>()

    /**
     * Comma-separated "CODE (english / french)" list of every entry, substituted for {LEXICON} in
     * the finalizer prompt.
     */
    @Volatile var dynamicPromptLexicon: String = ""; private set
    
    // Variables pour mémoriser les templates de prompts IA chargés de l'asset
    @Volatile private var cwFinalizerTemplate: String = ""
    @Volatile private var cwNeophyteTemplate: String = ""
    @Volatile private var ssbVoiceTemplate: String = ""

    // Jargon guards globaux chargés depuis le fichier
    val firewallForbiddenWords = CopyOnWriteArrayList<String>()
    val jargonPreTranslateMap = ConcurrentHashMap<String, String>()
    val jargonPostTranslateFrMap = ConcurrentHashMap<String, String>()

    fun init(context: Context) {
        if (isLoaded) return
        // Double-checked locking: the volatile check skips the lock once loaded, and the second
        // check stops two racing threads from both loading.
        synchronized(this) {
            if (isLoaded) return
            loadLexiconJson(context)
            loadPromptsJson(context)
            isLoaded = true
        }
    }

    private fun loadLexiconJson(context: Context) {
        try {
            val jsonStr = context.assets.open(LEXICON_ASSET).bufferedReader().use { it.readText() }
            val root = JSONObject(jsonStr)
            val entriesArr = root.optJSONArray("entries") ?: JSONArray()

            // Entries are collected locally and published only after the whole array parses, so an
            // error partway keeps the previous contents.
            val tempSingle = HashMap<String, CwLexiconEntry>()
            val tempMulti = ArrayList<CwLexiconEntry>()
            val sb = StringBuilder()

            for (i in 0 until entriesArr.length()) {
                val obj = entriesArr.getJSONObject(i)
                // Codes are uppercased because lookups uppercase their input; a later duplicate
                // single code overwrites the earlier one in the map but both still appear in
                // dynamicPromptLexicon.
                val code = obj.optString("code", "").trim().uppercase()
                if (code.isEmpty()) continue
                val english = obj.optString("english", "").trim()
                val french = obj.optString("french", "").trim()
                val category = obj.optString("category", "general").trim()
                // JSONObject.isNull is also true for a missing key, so morse is null when the key
                // is absent or null.
                val morse = if (obj.isNull("morse")) null else obj.optString("morse")
                val description = obj.optString("description", "").trim()

                val entry = CwLexiconEntry(code, english, french, category, morse, description)
                if (code.contains(" ")) tempMulti.add(entry) else tempSingle[code] = entry
                sb.append("$code (${entry.english} / ${entry.french}), ")
            }

            // Longest first, so a phrase is replaced before any shorter phrase contained in it.
            if (tempMulti.size > 1) tempMulti.sortByDescending { it.code.length }

            singleWordMap.clear(); singleWordMap.putAll(tempSingle)
            multiWordList.clear(); multiWordList.addAll(tempMulti)
            dynamicPromptLexicon = sb.toString().removeSuffix(", ")
            Log.i(TAG, "✅ lexique_cw_radioamateur.json chargé : ${tempSingle.size} codes et ${tempMulti.size} expressions.")
        } catch (e: Throwable) {
            Log.e(TAG, "💥 Erreur chargement lexique_cw_radioamateur.json : ${e.message}", e)
        }
    }

    private fun loadPromptsJson(context: Context) {
        try {
            val jsonStr = context.assets.open(PROMPTS_ASSET).bufferedReader().use { it.readText() }
            val root = JSONObject(jsonStr)

            // 1. Récupération des Prompts Système formatés depuis les JSONArray
            cwFinalizerTemplate = joinJsonLines(root.optJSONArray("cw_finalizer_system_prompt"))
            cwNeophyteTemplate = joinJsonLines(root.optJSONArray("cw_neophyte_system_prompt"))
            ssbVoiceTemplate = joinJsonLines(root.optJSONArray("ssb_voice_system_prompt"))

            // 2. Récupération des Firewalls
            firewallForbiddenWords.clear()
            root.optJSONArray("firewall_forbidden_words")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Stored lowercase to match the lowercased text in isForbiddenMetaOutput.
                    val word = arr.optString(i, "").trim().lowercase()
                    if (word.isNotEmpty()) firewallForbiddenWords.add(word)
                }
            }

            // 3. Récupération du Jargon Pre-Translate
            jargonPreTranslateMap.clear()
            root.optJSONObject("jargon_pre_translate")?.let { obj ->
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Keys and values are stored as written, without trimming or case folding.
                    jargonPreTranslateMap[key] = obj.optString(key, "")
                }
            }

            // 4. Récupération du Jargon Post-Translate FR
            jargonPostTranslateFrMap.clear()
            root.optJSONObject("jargon_post_translate_fr")?.let { obj ->
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    jargonPostTranslateFrMap[key] = obj.optString(key, "")
                }
            }
            Log.i(TAG, "✅ ai_prompts.json chargé avec succès.")
        } catch (e: Throwable) {
            Log.e(TAG, "💥 Erreur chargement ai_prompts.json : ${e.message}", e)
        }
    }

    private fun joinJsonLines(arr: JSONArray?): String {
        if (arr == null) return ""
        val sb = StringBuilder()
        for (i in 0 until arr.length()) {
            sb.append(arr.optString(i, "")).append("\n")
        }
        // trim drops the final newline plus any outer whitespace of the first and last lines.
        return sb.toString().trim()
    }

    // --- MÉTHODES D'ACCÈS ET UTILITAIRES ---

    fun getCwFinalizerPrompt(): String {
        return cwFinalizerTemplate.replace("{LEXICON}", dynamicPromptLexicon)
    }

    fun getCwNeophytePrompt(targetLangName: String): String {
        return cwNeophyteTemplate.replace("{TARGET_LANG}", targetLangName)
    }

    /**
     * Order does not matter: "{TARGET_LANG}" with its closing brace never matches inside
     * "{TARGET_LANG_CODE}".
     */
    fun getSsbVoicePrompt(targetLangName: String, targetLangCode: String): String {
        return ssbVoiceTemplate
            .replace("{TARGET_LANG}", targetLangName)
            .replace("{TARGET_LANG_CODE}", targetLangCode)
    }

    /**
     * Plain substring test, so a forbidden word also matches inside a longer word; an empty list
     * gives false.
     */
    fun isForbiddenMetaOutput(text: String): Boolean {
        val t = text.lowercase()
        return firewallForbiddenWords.any { t.contains(it) }
    }

    /**
     * Only single-token codes are checked, with no punctuation stripped, so "QRL?" matches only if
     * stored with its question mark.
     */
    fun isKnownCwCode(token: String): Boolean {
        val clean = token.trim().uppercase()
        return singleWordMap.containsKey(clean)
    }

    fun expandCwWithJsonLexicon(rawCw: String, targetLangCode: String = Locale.getDefault().language): String {
        if (rawCw.isBlank()) return ""
        // Any language code starting with "fr" selects French text; everything else uses English.
        val isFrench = targetLangCode.startsWith("fr", ignoreCase = true)

        // Padding with spaces lets the space-delimited prosign patterns match at both ends, e.g.
        // "= TU" becomes " = TU " and then " BT TU ".
        var result = " ${rawCw.uppercase().trim()} "
        result = result.replace(" = ", " BT ")
            .replace(" + ", " AR ")
            .replace(" [SK] ", " SK ")

        for (entry in multiWordList) {
            val targetVal = if (isFrench) entry.french else entry.english
            if (targetVal.isEmpty()) continue
            // Replacement is by raw substring, not word boundaries.
            if (result.contains(entry.code)) result = result.replace(entry.code, targetVal)
        }

        val words = result.trim().split(Regex("\\s+"))
        val sb = StringBuilder()

        for (word in words) {
            // Punctuation is stripped for lookup, but a trailing "?" is remembered: "QTH?" tries
            // key "QTH?" first, then "QTH", and in the latter case " ?" is appended to the text.
            val cleanToken = word.trim(',', '.', '?', '=')
            val isQuestion = word.endsWith("?")
            val entry = (if (isQuestion) singleWordMap["$cleanToken?"] else null) ?: singleWordMap[cleanToken]

            if (entry != null) {
                // BT and AR become sentence breaks instead of their lexicon text.
                when (entry.code) {
                    "BT" -> sb.append(". ")
                    "AR" -> sb.append(". ")
                    else -> {
                        val targetVal = if (isFrench) entry.french else entry.english
                        // Only the first alternative is used, so a value "A / B" yields "A".
                        var expanded = targetVal.substringBefore("/").trim()
                        if (isQuestion && !expanded.endsWith("?")) expanded += " ?"
                        sb.append(expanded).append(" ")
                    }
                }
            } else {
                // Unknown tokens are kept as written, punctuation included.
                sb.append(word).append(" ")
            }
        }

        // Removes spaces before periods, collapses period runs and whitespace: "X . . Y" becomes
        // "X.. Y" and then "X. Y".
        val finalStr = sb.toString()
            .replace(Regex("\\s+\\."), ".")
            .replace(Regex("\\.+"), ".")
            .replace(Regex("\\s+"), " ").trim()
        return finalStr
    }

}
