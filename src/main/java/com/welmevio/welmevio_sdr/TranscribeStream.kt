/*
 * Sends a captured stream's audio for transcription, trying each listed model in turn until one
 * returns a successful reply. The samples are encoded into WAV bytes once, and the same request
 * body is reused for every attempt. A reply yields its text and the first segment's no-speech
 * probability, and text matching known filler phrases becomes an empty result.
 */
package com.welmevio.welmevio_sdr

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun transcribeStream(
    st: TdoaEngine.CapturedStream,
    activeWhisperModels: List<String>,
    groqApiKey: String
): RawWhisperResult {
    val wavBytes = TdoaEngine.createNormalizedWavBytes(st.samples, 12000)
    val body = wavBytes.toRequestBody("audio/wav".toMediaType())
    val apiClient = TdoaEngine.groqHttpClient

    // Models are tried in list order, so an empty list goes straight to the final empty result.
    for (wModel in activeWhisperModels) {
        try {
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", st.receiver.id + ".wav", body)
                .addFormDataPart("model", wModel)
                .addFormDataPart("response_format", "verbose_json")
                .build()

            val req = Request.Builder()
                .url("https://api.groq.com/openai/v1/audio/transcriptions")
                .header("Authorization", "Bearer ${groqApiKey.trim()}")
                .post(multipart)
                .build()

            // use closes the response, and a non-success status leaves the block without
            // returning, so the next model is tried.
            apiClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val json = JSONObject(resp.body?.string() ?: "{}")
                    val text = json.optString("text", "").trim()

                    var noSpeech = 0.0
                    val segArr = json.optJSONArray("segments")
                    if (segArr != null && segArr.length() > 0) {
                        // Only the first segment's no_speech_prob is read, and with no segments
                        // the value stays 0.0.
                        noSpeech = segArr.getJSONObject(0).optDouble("no_speech_prob", 0.0)
                    }

                    // Filter for known Whisper hallucination phrases
                    val hallucinations = Regex("(?i)(thank you for watching|sous-titres|amara\\.org|please subscribe|copyright|[♪♫])")
                    if (text.contains(hallucinations)) {
                        // A match discards the text and reports a high no-speech probability of
                        // 0.95.
                        return RawWhisperResult("", 0.95)
                    }

                    return RawWhisperResult(text, noSpeech)
                }
            }
        } catch (e: Throwable) {
            // Try the next model
        }
    }
    // Reached only when every model threw an error or answered with a non-success status.
    return RawWhisperResult("", 0.5) // Fallback empty
}
