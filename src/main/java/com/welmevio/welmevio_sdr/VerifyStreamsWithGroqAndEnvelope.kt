/*
 * Picks which captured streams to keep by combining optional Groq Whisper transcripts with
 * envelope coherence against one reference stream. When enabled, every stream is transcribed in
 * parallel and the transcript most similar to the others becomes the consensus. Each stream then
 * passes on text agreement or coherence thresholds and gets a UI status and log line. If fewer
 * than three pass, the top entries are kept anyway.
 */
package com.welmevio.welmevio_sdr

import com.welmevio.welmevio_sdr.TdoaEngine.AudioVerificationOutcome
import com.welmevio.welmevio_sdr.TdoaEngine.CapturedStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

suspend fun TdoaEngine.verifyStreamsWithGroqAndEnvelope(
    streams: List<CapturedStream>, groqApiKey: String
): AudioVerificationOutcome = withContext(Dispatchers.Default) {

    // Three or fewer streams come back unchanged with empty status, consensus and callsign.
    if (streams.size <= 3) return@withContext AudioVerificationOutcome(streams, "", "", "")

    // Reference stream: the one with the highest RMS-to-mean-amplitude ratio
    val best = streams.maxByOrNull { stream ->
        var sum = 0.0
        var sumSquares = 0.0
        for (sample in stream.samples) {
            val a = abs(sample).toDouble()
            sum += a
            sumSquares += a * a
        }
        val rms = sqrt(sumSquares / stream.samples.size)
        val avg = sum / stream.samples.size
        // Samples [0,0,0,4] give avg 1 and rms 2, so ratio 2, while a constant signal scores 1;
        // the floor prevents division by zero on silence.
        rms / avg.coerceAtLeast(1e-6)
    } ?: streams[0]
    var consensusText = ""
    var extractedCallsign = ""

    // Groq runs only when the toggle is on and the trimmed key has the "gsk_" prefix.
    val hasGroq = groqAudioCheckEnabled.value && groqApiKey.trim().startsWith("gsk_")
    val whisperResults = if (hasGroq) {
        val whisperModels = GroqModelDiscovery.getAvailableWhisperModels(groqApiKey)
        val activeModel = whisperModels.firstOrNull() ?: "whisper-large-v3-turbo"
        logEvent("🤖 Groq AI ($activeModel): Verifying audio across ${streams.size} sensors in parallel...")
        progressStatus.value = "Groq AI: Checking audio on ${streams.size} sensors..."
        
        // awaitAll keeps the input order, so whisperResults[index] later lines up with streams.
        streams.map { s ->
            async {
                val (transcript, noSpeechProb) = transcribeStream(s, whisperModels, groqApiKey)
                RawWhisperResult(transcript, noSpeechProb)
            }
        }.awaitAll()
    } else {
        // Empty placeholder transcripts fail the length filter below, so voice is never active
        // without Groq.
        streams.map { RawWhisperResult("", 0.5) }
    }

    val validEntries = whisperResults.filter { it.transcript.length >= 3 && it.noSpeechProb < 0.65 }
    val isVoiceActive = validEntries.size >= 2

    if (isVoiceActive) {
        // The medoid: each candidate's similarity is summed over all valid transcripts, itself
        // included, and the highest total wins.
        val pivot = validEntries.maxByOrNull { candidate ->
            validEntries.sumOf { computeTextSimilarity(candidate.transcript, it.transcript).toDouble() }
        }
        consensusText = pivot?.transcript ?: ""
    }

    if (consensusText.isNotEmpty()) {
        extractedCallsign = HamSpeechParser.parse(consensusText).detectedCallsigns.firstOrNull() ?: ""
        logEvent("🗣️ Groq Consensus: \"${consensusText.take(44)}\"${if (extractedCallsign.isNotEmpty()) " [Call: $extractedCallsign]" else ""}")
    }

    val verified = mutableListOf<CheckItem>()
    streams.forEachIndexed { index, s ->
        val result = whisperResults[index]
        val coherence =
            if (s.receiver.id == best.receiver.id) 1.0 else computeEnvelopeCoherence(best.samples, s.samples)

        val textSim = if (consensusText.isNotEmpty() && result.transcript.isNotEmpty()) {
            computeTextSimilarity(consensusText, result.transcript).toDouble()
        } else 0.0

        val pass: Boolean
        val status: String
        if (isVoiceActive) {
            // A stream counts as heard if it matches the consensus, or carries confident speech of
            // its own with modest coherence.
            val heard = textSim >= 0.22 ||
                (result.transcript.length >= 3 && result.noSpeechProb < 0.50 && coherence >= 0.25)
            pass = heard || coherence >= 0.42
            status = if (heard) "🎧 \"${result.transcript.take(16)}\" (${(coherence * 100).toInt()}%)"
            else (if (coherence >= 0.42) "🟢 Env Match ${(coherence * 100).toInt()}%" else "❌ Noise/Skip (${(coherence * 100).toInt()}%)")
        } else {
            // Without voice, envelope coherence alone decides.
            pass = coherence >= 0.28
            status = if (pass) "🟢 Mod Match ${(coherence * 100).toInt()}%" else "❌ No Signal (${(coherence * 100).toInt()}%)"
        }

        updateSensorUi(s.index, null, null, pass, !pass, text = status)
        if (pass) logEvent("✅ ${s.receiver.countryFlag} ${s.receiver.name}: $status")
        else logEvent("🚫 ${s.receiver.countryFlag} ${s.receiver.name} REJECTED: $status")

        verified.add(CheckItem(s, coherence, pass))
    }

    var final = verified.filter { it.isVerified }.map { it.stream }
    if (final.size < 3) {
        // Since more than three streams reach here, this keeps the first four in
        // CheckItemDescendingComparator order; for example, with 6 streams and 2 passing, 4 are
        // returned.
        final = verified.sortedWith(CheckItemDescendingComparator()).take(max(3, streams.size.coerceAtMost(4))).map { it.stream }
    }

    val countMsg = "${final.size}/${streams.size}"
    val statusMsg = if (consensusText.isNotEmpty()) {
        "🎧 Groq ($countMsg RX): \"${consensusText.take(34)}\""
    } else {
        "🟢 Envelope Verified ($countMsg RX)"
    }

    AudioVerificationOutcome(final, statusMsg, consensusText, extractedCallsign)
}
