// Google Translate stand-in: the free endpoint https://translate.googleapis.com/translate_a/single
// (client=gtx, sl, tl, dt=t, q) that SsbVoiceSkimmerEngine and CwGroqFinalizer call. It answers in
// the array shape they read: [[[translated, original, null, null, 10], …], null, "<detected sl>"],
// one segment a sentence. A translation service cannot be rebuilt; Glossary translates word by
// word (longest phrase first) with the small table stubs/translate/glossary.tsv, keeping what it
// does not know (callsigns, numbers, names), and detects the source language by the words it
// knows.
package translate

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import standins.StandInServer

object Glossary {
    /** Column languages of glossary.tsv, then one row a meaning. */
    private val rows = StandInServer.dataLines("translate/glossary.tsv").map { it.split('\t').map { c -> c.trim().lowercase() } }
    val languages = rows.first()
    private val entries = rows.drop(1)
    private val names = mapOf("en" to "english", "fr" to "french", "de" to "german", "es" to "spanish")

    /** The language code named in [prompt], by its code in brackets or its English name. */
    fun languageNamedIn(prompt: String): String? = languages.firstOrNull { prompt.contains("($it)") }
        ?: languages.firstOrNull { prompt.contains(names[it] ?: "\u0000", ignoreCase = true) }

    private fun words(text: String) = Regex("[\\p{L}']+").findAll(text.lowercase()).map { it.value }.toList()

    fun detect(text: String): String {
        val w = words(text)
        val hits = languages.indices.map { col -> entries.count { e -> e[col].isNotEmpty() && w.containsAll(words(e[col])) } }
        return languages[hits.indices.maxByOrNull { hits[it] * 10 - it }!!]
    }

    fun translate(text: String, from: String, to: String): String {
        val src = languages.indexOf(from); val dst = languages.indexOf(to)
        if (src < 0 || dst < 0 || src == dst) return text
        val tokens = Regex("[\\p{L}']+|[^\\p{L}']+").findAll(text).map { it.value }.toList()
        val out = StringBuilder()
        var i = 0
        while (i < tokens.size) {
            var done = false
            for (n in 5 downTo 1) {
                if (i + 2 * n - 1 > tokens.size) continue
                val phrase = tokens.subList(i, i + 2 * n - 1).joinToString("")
                val hit = entries.firstOrNull { it[src].isNotEmpty() && it[src] == phrase.lowercase().replace(Regex("\\s+"), " ") } ?: continue
                val word = hit[dst]
                out.append(if (phrase[0].isUpperCase()) word.replaceFirstChar { it.uppercase() } else word)
                i += 2 * n - 1; done = true; break
            }
            if (!done) out.append(tokens[i++])
        }
        return out.toString()
    }
}

class TranslateStandIn : StandInServer(listOf("translate.googleapis.com")) {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val q = request.query("q")
        val tl = request.query("tl")
        if (request.requestUrl?.encodedPath != "/translate_a/single" || q == null || tl == null) return text(400, "Bad Request", "text/plain")
        val sl = request.query("sl")?.takeIf { it != "auto" } ?: Glossary.detect(q)
        val segments = JSONArray()
        Regex("[^.!?]+[.!?]*\\s*").findAll(q).forEach { m ->
            segments.put(JSONArray().put(Glossary.translate(m.value, sl, tl)).put(m.value).put(JSONObject.NULL).put(JSONObject.NULL).put(10))
        }
        return text(200, JSONArray().put(segments).put(JSONObject.NULL).put(sl).toString(), "application/json; charset=utf-8")
    }
}
