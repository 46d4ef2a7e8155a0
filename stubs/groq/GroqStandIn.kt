// Groq stand-in: the OpenAI-style API at https://api.groq.com/openai/v1 that GroqModelDiscovery,
// CwGroqFinalizer, the SSB voice skimmer and the SSTV/WEFAX analysers call. A language model and
// speech recognition cannot be rebuilt here; this plain stand-in lets the code run on answers
// derived from each request:
//   GET  /models                 the stand-in's models ({"data":[{"id","object","active","owned_by"}]})
//   POST /chat/completions       {"choices":[{"message":{"role":"assistant","content"}}],"usage"}; the content
//                                comes from the last user message (text or text parts): the text between
//                                <texte>…</texte> or <cw>…</cw> (its lexicon expansion when given) translated
//                                with translate.Glossary into the language the system prompt names; any other
//                                request gets its last line back, in capitals and Morse characters only when
//                                the system prompt asks for them; cut to max_tokens words
//   POST /audio/transcriptions   multipart file (WAV PCM16 mono), model, language, response_format: the audio is
//                                measured (speech-band bursts in 30 ms frames against the noise floor) and
//                                described in words, with no_speech_prob and avg_logprob from the voiced share
// (Debian's pocketsphinx could recognise 16 kHz speech, but no speech recording is at hand to run it on,
// and the tests feed tones; so the answer is taken from the audio's measure.)
// Every call needs "Authorization: Bearer gsk_…" (401 otherwise); an unknown model is 404.
package groq

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.log10
import kotlin.math.sqrt
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import standins.StandInServer
import translate.Glossary

class GroqStandIn : StandInServer(listOf("api.groq.com")) {
    private val chatModels = listOf("llama-3.3-70b-versatile", "llama-3.1-8b-instant", "meta-llama/llama-4-scout-17b-16e-instruct")
    private val whisperModels = listOf("whisper-large-v3-turbo", "whisper-large-v3")

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization")?.startsWith("Bearer gsk_") != true) return error(401, "Invalid API Key", "invalid_api_key")
        return when ("${request.method} ${request.requestUrl?.encodedPath}") {
            "GET /openai/v1/models" -> json(JSONObject().put("object", "list").put("data", JSONArray((chatModels + whisperModels).map {
                JSONObject().put("id", it).put("object", "model").put("active", true).put("owned_by", "stand-in")
            })))
            "POST /openai/v1/chat/completions" -> chat(JSONObject(request.body.readUtf8()))
            "POST /openai/v1/audio/transcriptions" -> transcribe(request)
            else -> error(404, "Unknown request URL", "unknown_url")
        }
    }

    private fun error(code: Int, message: String, type: String) =
        text(code, JSONObject().put("error", JSONObject().put("message", message).put("type", "invalid_request_error").put("code", type)).toString(), "application/json")

    private fun json(obj: JSONObject) = text(200, obj.toString(), "application/json")

    private fun textOf(content: Any?): String = when (content) {
        is JSONArray -> (0 until content.length()).mapNotNull { content.optJSONObject(it)?.takeIf { p -> p.optString("type") == "text" }?.optString("text") }.joinToString("\n")
        else -> content?.toString() ?: ""
    }

    private fun chat(req: JSONObject): MockResponse {
        val model = req.optString("model")
        if (model !in chatModels) return error(404, "The model `$model` does not exist or you do not have access to it.", "model_not_found")
        val messages = req.optJSONArray("messages") ?: JSONArray()
        val all = (0 until messages.length()).map { messages.getJSONObject(it) }
        val system = all.filter { it.optString("role") == "system" }.joinToString("\n") { textOf(it.opt("content")) }
        val user = all.lastOrNull { it.optString("role") == "user" }?.let { textOf(it.opt("content")) } ?: ""

        val tagged = Regex("<(texte|cw)>([\\s\\S]*?)</\\1>", RegexOption.IGNORE_CASE).find(user)?.groupValues?.get(2)
        var answer = if (tagged != null) {
            val source = Regex("\\(Lexicon expansion: ([\\s\\S]*)\\)\\s*$").find(tagged)?.groupValues?.get(1) ?: tagged
            Glossary.translate(source.trim(), Glossary.detect(source), Glossary.languageNamedIn(system) ?: "en")
        } else {
            var line = user.lines().map { it.trim() }.lastOrNull { it.isNotEmpty() } ?: ""
            if (system.contains("capital letters", true)) line = line.uppercase(Locale.ROOT)
            if (system.contains("Morse", true)) line = line.replace(Regex("[^A-Za-z0-9/?.,=+ ]"), " ")
            line.replace(Regex("\\s+"), " ").trim()
        }
        val words = answer.split(' ')
        val maxTokens = req.optInt("max_tokens", Int.MAX_VALUE)
        if (words.size > maxTokens) answer = words.take(maxTokens).joinToString(" ")
        val promptTokens = (system + " " + user).split(Regex("\\s+")).size
        val completionTokens = answer.split(' ').size
        return json(JSONObject().put("id", "chatcmpl-${System.nanoTime()}").put("object", "chat.completion")
            .put("created", System.currentTimeMillis() / 1000).put("model", model)
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", "stop")
                .put("message", JSONObject().put("role", "assistant").put("content", answer))))
            .put("usage", JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", completionTokens).put("total_tokens", promptTokens + completionTokens)))
    }

    /** The parts of a multipart/form-data body: name -> bytes. */
    private fun parts(request: RecordedRequest): Map<String, ByteArray> {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: return emptyMap()
        val body = request.body.readByteArray()
        val latin = String(body, Charsets.ISO_8859_1)
        val out = mutableMapOf<String, ByteArray>()
        latin.split("--$boundary").forEach { part ->
            val headerEnd = part.indexOf("\r\n\r\n")
            val name = Regex("name=\"([^\"]+)\"").find(part.substring(0, maxOf(headerEnd, 0)))?.groupValues?.get(1)
            if (headerEnd >= 0 && name != null) out[name] = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return out
    }

    private fun transcribe(request: RecordedRequest): MockResponse {
        val parts = parts(request)
        val model = parts["model"]?.let { String(it) } ?: ""
        if (model !in whisperModels) return error(404, "The model `$model` does not exist or you do not have access to it.", "model_not_found")
        val wav = parts["file"] ?: return error(400, "file is required", "invalid_request")
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") return error(400, "could not process file - is it a valid media file?", "invalid_request")
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val rate = header.getInt(24)
        val samples = ShortArray((wav.size - 44) / 2) { header.getShort(44 + 2 * it) }
        val seconds = samples.size.toDouble() / rate

        // 30 ms frames: a frame is voiced when it stands 10 dB over the quietest tenth of the frames.
        val frame = rate * 3 / 100
        val levels = (0 until samples.size / frame).map { f ->
            var sum = 0.0
            for (i in f * frame until (f + 1) * frame) sum += samples[i].toDouble() * samples[i]
            20 * log10(sqrt(sum / frame) + 1.0)
        }
        val floor = levels.sorted().getOrElse(levels.size / 10) { 0.0 }
        val voiced = levels.map { it > floor + 10 && it > 40 }
        val bursts = voiced.indices.count { voiced[it] && (it == 0 || !voiced[it - 1]) }
        val share = if (levels.isEmpty()) 0.0 else voiced.count { it }.toDouble() / levels.size
        val peakDb = (levels.maxOrNull() ?: 0.0) - 20 * log10(32768.0)
        val text = String.format(Locale.US, "%d bursts of voice in %.1f seconds, peak %.0f dB", bursts, seconds, peakDb)
        val language = parts["language"]?.let { String(it) } ?: "en"

        return when (parts["response_format"]?.let { String(it) } ?: "json") {
            "text" -> text(200, text, "text/plain")
            "verbose_json" -> json(JSONObject().put("task", "transcribe").put("language", language).put("duration", seconds).put("text", text)
                .put("segments", JSONArray().put(JSONObject().put("id", 0).put("start", 0.0).put("end", seconds).put("text", text)
                    .put("no_speech_prob", 1.0 - share).put("avg_logprob", if (share > 0.2) -0.3 else -1.5))))
            else -> json(JSONObject().put("text", text))
        }
    }
}
