/*
 * Turns demodulated SDR audio into live voice subtitles, translations, a subtitle history and a
 * list of heard voice stations, and also rates voice tone and finds likely SSB signals in a
 * spectrum line. Each block passed to feedAudioPcm is measured against an adaptive noise floor,
 * scaled by a gain taken from an average of speech peaks, and linearly resampled with its phase
 * carried between blocks. The result goes either to a VAD that cuts phrases for a sequential Groq
 * Whisper worker, when the Groq key starts with "gsk_", or to a queue that a pipe writer streams
 * into Android's SpeechRecognizer. Both paths run through HamSpeechParser and translation, then
 * update the subtitle, history and spot state flows on the main thread. attachContext must run
 * before listening is enabled, or the Android recognizer path returns without starting.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.SpeechRecognizer
import android.util.Log
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// ==========================================
// 🎯 MOTEUR SKIMMER VOIX SSB (SUIVI D'ACTIVITÉ + AGC SUR CRÊTES)
// ==========================================
class SsbVoiceSkimmerEngine {
    /**
     * Shared tables and the band check used by findActiveSsbPeaksKhz to keep only carriers that
     * fall inside a listed voice segment.
     */
    companion object {
        private const val TAG = "SSB_VOICE_SKIMMER"
        /**
         * Sample rate declared in the WAV header sent to Whisper and in the recognizer's
         * audio-source extras, so both consumers read the resampled stream at this rate.
         */
        private const val TARGET_RATE = 16000
        /**
         * The "AUTO" entry is special-cased elsewhere: the Whisper request then sends no language
         * field, and the Android recognizer falls back to "en-US". setLanguage matches on code,
         * and the Whisper request sends the matching targetCode.
         */
        val SUPPORTED_LANGUAGES = listOf(
            SupportedLanguage("AUTO", "auto", "Auto Détect", "🌐"),
            SupportedLanguage("fr-FR", "fr", "Français", "🇫🇷"),
            SupportedLanguage("de-DE", "de", "Deutsch", "🇩🇪"),
            SupportedLanguage("en-US", "en", "English", "🇺🇸"),
            SupportedLanguage("es-ES", "es", "Español", "🇪🇸"),
            SupportedLanguage("it-IT", "it", "Italiano", "🇮🇹"),
            SupportedLanguage("ru-RU", "ru", "Русский", "🇷🇺"),
            SupportedLanguage("pl-PL", "pl", "Polski", "🇵🇱"),
            SupportedLanguage("nl-NL", "nl", "Nederlands", "🇳🇱"),
            SupportedLanguage("pt-BR", "pt", "Português", "🇧🇷"),
            SupportedLanguage("uk-UA", "uk", "Українська", "🇺🇦"),
            SupportedLanguage("ja-JP", "ja", "日本語", "🇯🇵"),
            SupportedLanguage("zh-CN", "zh", "中文 (Mandarin)", "🇨🇳"),
            SupportedLanguage("ar-SA", "ar", "العربية", "🇸🇦"),
            SupportedLanguage("tr-TR", "tr", "Türkçe", "🇹🇷"),
            SupportedLanguage("el-GR", "el", "Ελληνικά", "🇬🇷"),
            SupportedLanguage("ro-RO", "ro", "Română", "🇷🇴"),
            SupportedLanguage("cs-CZ", "cs", "Čeština", "🇨🇿"),
            SupportedLanguage("hu-HU", "hu", "Magyar", "🇭🇺"),
            SupportedLanguage("sv-SE", "sv", "Svenska", "🇸🇪"),
            SupportedLanguage("no-NO", "no", "Norsk", "🇳🇴"),
            SupportedLanguage("da-DK", "da", "Dansk", "🇩🇰"),
            SupportedLanguage("fi-FI", "fi", "Suomi", "🇫🇮"),
            SupportedLanguage("ko-KR", "ko", "한국어", "🇰🇷"),
            SupportedLanguage("id-ID", "id", "Bahasa Indonesia", "🇮🇩"),
            SupportedLanguage("hi-IN", "hi", "हिन्दी", "🇮🇳"),
            SupportedLanguage("th-TH", "th", "ไทย", "🇹🇭"),
            SupportedLanguage("vi-VN", "vi", "Tiếng Việt", "🇻🇳"),
            SupportedLanguage("he-IL", "he", "עברית", "🇮🇱"),
            SupportedLanguage("sr-RS", "sr", "Srpski", "🇷🇸"),
            SupportedLanguage("bg-BG", "bg", "Български", "🇧🇬"),
            SupportedLanguage("hr-HR", "hr", "Hrvatski", "🇭🇷")
        )
        /**
         * Frequencies are in kHz with inclusive start and end. Only the bounds are read in this
         * file.
         */
        val VOICE_SUB_BANDS = listOf(
            VoiceSubBand(1843.0, 2000.0, "LSB"),
            VoiceSubBand(3600.0, 3800.0, "LSB"),
            VoiceSubBand(5354.0, 5366.5, "USB"),
            VoiceSubBand(7060.0, 7200.0, "LSB"),
            VoiceSubBand(14120.0, 14350.0, "USB"),
            VoiceSubBand(18110.0, 18168.0, "USB"),
            VoiceSubBand(21150.0, 21450.0, "USB"),
            VoiceSubBand(24930.0, 24990.0, "USB"),
            VoiceSubBand(26965.0, 27405.0, "USB"),
            VoiceSubBand(27415.0, 27700.0, "USB"),
            VoiceSubBand(28300.0, 29300.0, "USB"),
            VoiceSubBand(50100.0, 50400.0, "USB"),
            VoiceSubBand(144150.0, 144400.0, "USB"),
            VoiceSubBand(144500.0, 146000.0, "FM"),
            VoiceSubBand(432150.0, 432400.0, "USB"),
            VoiceSubBand(433000.0, 435000.0, "FM"),
            VoiceSubBand(446000.0, 446200.0, "FM")
            ,
            VoiceSubBand(10489550.0, 10490000.0, "USB")
        )
        /**
         * Inclusive on both ends: 14120.0 and 14350.0 both match the 14120–14350 entry, while
         * 14119.9 matches nothing and returns false.
         */
        fun isFrequencyInVoiceBand(freqKhz: Double): Boolean = VOICE_SUB_BANDS.any { freqKhz >= it.startKhz && freqKhz <= it.endKhz }
    }

    // --- ÉTATS FLOW ---
    var groqApiKey: String = ""
    /**
     * Not read anywhere in this class.
     */
    var openAiApiKey: String = ""
    /**
     * GROQ only takes effect when the Groq key also passes hasValidGroqKey; otherwise
     * useGroqForTranslation reports false.
     */
    val selectedEngine = MutableStateFlow(TranslationEngine.GOOGLE)
    val isEnabled = MutableStateFlow(false)
    /**
     * In this class it is only ever reset to false, when listening is turned off.
     */
    val isSmartHopping = MutableStateFlow(false)
    val recognitionLang = MutableStateFlow("AUTO")
    /**
     * Holds either the latest recognized or partial text, or a status line that setListeningState
     * and clearAll write while idle.
     */
    val liveSubtitleText = MutableStateFlow("")
    val liveTranslationText = MutableStateFlow("")
    /**
     * Holds a "flag name" pair. updateSubtitleHistory and updateSpotsFromHamResult keep only the
     * part before the first space, so the flag must stay first.
     */
    val detectedLanguageTag = MutableStateFlow("🌐 AUTO")
    val voiceToneStatus = MutableStateFlow(VoiceToneStatus.NO_VOICE)
    val lastDetectedPair = MutableStateFlow("")
    /**
     * Rebuilt from spotsByFreqKey by emitSortedSpots. It is never assigned directly, except when
     * clearAll empties it.
     */
    val activeVoiceSpots = MutableStateFlow<List<VoiceStationSpot>>(emptyList())
    /**
     * Newest entry first, capped at 60 entries by updateSubtitleHistory.
     */
    val subtitleHistory = MutableStateFlow<List<SubtitleHistoryItem>>(emptyList())

    /**
     * True for 3.2 s after the last block in which feedAudioPcm saw voice. Because it compares
     * wall-clock time, a lastSpeechActivityMs of 0 makes it false until voice is first seen.
     */
    val hasActiveSpeech: Boolean
        get() = System.currentTimeMillis() - lastSpeechActivityMs < 3200L
    @Volatile private var lastSpeechActivityMs = 0L // 🎯 Timestamp système de la dernière activité vocale détectée

    // --- VAD / WHISPER V3 ---
    private val whisperAudioChannel = Channel<ShortArray>(capacity = 16)
    /**
     * Phrase buffer for the Whisper path, with room reserved for 8 s at 16000 samples/s. It is
     * emptied each time a snapshot is sent, and also by clearAll.
     */
    private val vadAudioAccumulator = ArrayList<Short>(16000 * 8)
    /**
     * Counts samples in the current phrase that were marked as voice. It reaches 14400 (0.9 s)
     * before a pause may end a phrase, and a forced flush happens at 67200.
     */
    private var speechSampleCount = 0
    /**
     * Counts samples of silence since the last voiced block. The count is reset to 0 by any voiced
     * block.
     */
    private var silenceSampleCount = 0
    /**
     * Set by the first voiced block of a phrase and cleared only when a pause closes the phrase.
     * It also stops the noise floor from adapting while true.
     */
    private var isUserSpeaking = false

    // --- INTERNES ---
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Both pipe ends are kept so stopGoogleRecognizer can close them. They are only created on API
     * 33 and above.
     */
    private var audioPipeRead: ParcelFileDescriptor? = null
    private var audioPipeWrite: ParcelFileDescriptor? = null
    /**
     * Set to null by the recognizer callbacks when a session ends, and closed by
     * stopGoogleRecognizer.
     */
    @Volatile private var pipeOutputStream: OutputStream? = null
    /**
     * Pumps googleAudioQueue into the pipe. It is cancelled before the pipe is closed.
     */
    private var pipeWriterJob: Job? = null
    /**
     * Stays null until attachContext runs. startGoogleRecognizer silently does nothing while it is
     * null.
     */
    private var appContext: Context? = null
    /**
     * The recognizer is created, started, restarted and destroyed through this handler, so those
     * calls run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps a failed child, such as one translation, from cancelling the Whisper
     * worker or the pipe writer.
     */
    private val engineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Fractional input position carried from one block to the next, so output spacing stays even
     * across block edges.
     */
    private var resamplePhase = 0.0
    private var lastInputSample = 0f
    private var endOfSpeechWatchdogJob: Job? = null
    private var pendingTranslateJob: Job? = null

    // --- 🎯 COMPTEURS DE VOTES POUR LISSER L'ANALYSE TONALE ---
    private var toneSampleCounter = 0
    private var toneHighVotes = 0
    private var toneLowVotes = 0
    private var toneGoodVotes = 0
    private var toneSilenceVotes = 0

    /**
     * Capacity is 120, but feedGoogleSpeechPipe trims the queue below 80 before each offer, so the
     * oldest audio is dropped first when the writer falls behind.
     */
    internal val googleAudioQueue = LinkedBlockingQueue<ByteArray>(120)
    /**
     * Dial, mode and SNR are captured on each feedAudioPcm call and stamped onto spots when a
     * callsign is later recognized.
     */
    private var currentDialKhz = 7110.0
    private var currentMode = "LSB"
    /**
     * Taken as sMeterDbm + 115, clamped to 0..60. For example, -100 dBm gives 15 and -130 dBm
     * gives 0.
     */
    private var currentSnrDb = 10

    // 🎯 AGC (moyenne des crêtes vocales et plancher de bruit)
    private var speechPeakAvg = 4000f
    /**
     * Adaptive RMS noise estimate, kept between 60 and 350. It sets the voice threshold in
     * feedAudioPcm.
     */
    @Volatile private var noiseFloorRms = 120f
    private var lastAudioDebugLogMs = 0L

    /**
     * Keyed by dial kHz × 2 truncated to an Int, so each half-kHz slot holds at most one spot and
     * a newer callsign on the same slot replaces the older one.
     */
    private val spotsByFreqKey = ConcurrentHashMap<Int, VoiceStationSpot>()

    private var lastTranslatedText = ""
    /**
     * A new result within 4.5 s of this time overwrites the top history entry instead of adding a
     * new one.
     */
    private var lastHistoryUpdateMs = 0L
    /**
     * Shared by the Whisper and chat calls. Each model attempt fails after 6 s without a
     * connection or 8 s without data and falls through to the next model.
     */
    internal val httpClient = OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()

    @Volatile private var cachedGroqModels: List<String>? = null
    /**
     * The Whisper consumer starts with the object and runs for the life of engineScope, whether or
     * not listening is enabled.
     */
    init { startWhisperWorker() }
    /**
     * Also initializes CwLexiconManager, which sanitizeLlmTranslation relies on to reject meta
     * replies.
     */
    fun attachContext(context: Context) { 
        appContext = context.applicationContext
        CwLexiconManager.init(context.applicationContext)
    }
    /**
     * The prefix test alone picks the speech path: Whisper when it passes, Android
     * SpeechRecognizer otherwise. Surrounding whitespace is ignored.
     */
    private fun hasValidGroqKey(): Boolean = groqApiKey.trim().startsWith("gsk_")
    internal fun useGroqForTranslation(): Boolean = selectedEngine.value == TranslationEngine.GROQ && hasValidGroqKey()

    /**
     * A call with the current value returns at once, so repeated enables do not restart the
     * recognizer.
     */
    fun setListeningState(enabled: Boolean) {
        if (isEnabled.value == enabled) return
        isEnabled.value = enabled
        if (enabled) {
            val sttName = if (hasValidGroqKey()) "Whisper V3" else "Android Speech"
            val transName = if (useGroqForTranslation()) "Groq IA" else "Google Translate"
            Log.i(TAG, "🎙️ [DÉMARRAGE SKIMMER VOIX] Audio: $sttName | Traduction: $transName")
            liveSubtitleText.value = "🎧 Écoute active ($sttName + $transName)..."
            liveTranslationText.value = ""
            
            // With a valid Groq key any running Android recognizer is torn down, because audio
            // then goes to the VAD instead of the pipe.
            if (!hasValidGroqKey()) startGoogleRecognizer() else stopGoogleRecognizer()
        }
        else {
            // Disabling also turns smart hopping off and resets the tone indicator. The Whisper
            // worker keeps running but gets no new phrases, because feedAudioPcm returns early.
            isSmartHopping.value = false; stopGoogleRecognizer(); liveSubtitleText.value = ""; liveTranslationText.value = ""; voiceToneStatus.value = VoiceToneStatus.NO_VOICE
        }
    }

    /**
     * An unknown code is still stored. The tag then shows the globe and the raw code, and the
     * Android recognizer receives that code as is.
     */
    fun setLanguage(langCode: String) {
        recognitionLang.value = langCode
        val langObj = SUPPORTED_LANGUAGES.find { it.code == langCode }
        val flag = langObj?.flag ?: "🌐"
        val name = langObj?.name ?: langCode
        detectedLanguageTag.value = "$flag $name"
        // Only the Android path is restarted, because a recognizer session keeps the language it
        // was started with. Whisper reads recognitionLang on each request.
        if (isEnabled.value && !hasValidGroqKey()) mainHandler.post { stopGoogleRecognizer(); startGoogleRecognizer() }
    }

    /**
     * The Whisper worker and any translation already in flight are not stopped here. A phrase
     * queued before the call can still add history and spots afterwards.
     */
    fun clearAll() {
        pendingTranslateJob?.cancel(); pendingTranslateJob = null; lastTranslatedText = ""
        vadAudioAccumulator.clear(); speechSampleCount = 0; silenceSampleCount = 0; isUserSpeaking = false
        spotsByFreqKey.clear(); activeVoiceSpots.value = emptyList(); subtitleHistory.value = emptyList()
        liveSubtitleText.value = if (isEnabled.value) "🎧 En écoute..." else ""; liveTranslationText.value = ""; lastDetectedPair.value = ""
    }

    /**
     * Runs once per demodulated block. It computes RMS and peak, updates the noise floor and
     * speech-peak average, applies AGC, resamples, then routes the samples to Whisper or to the
     * Android pipe. Tone analysis and SNR capture happen first, even when listening is off or the
     * block is empty.
     */
    fun feedAudioPcm(pcm: ShortArray, dialKhz: Double, mode: String, sMeterDbm: Float) {
        currentDialKhz = dialKhz; currentMode = mode.uppercase()
        currentSnrDb = (sMeterDbm + 115f).toInt().coerceIn(0, 60)
        evaluateVoiceToneOffsetSmoothed(pcm)
        if (!isEnabled.value || pcm.isEmpty()) return

        // Absolute values are used for both the peak and the sum of squares, so full-scale
        // negative samples count as peaks too.
        var sumSq = 0.0
        var peakValue = 0f
        for (s in pcm) { val v = Math.abs(s.toInt()).toFloat(); if (v > peakValue) peakValue = v; sumSq += v.toDouble() * v }
        val rms = Math.sqrt(sumSq / pcm.size).toFloat()
        
        val now = System.currentTimeMillis()
        // Logs at most one audio summary every 2.5 s.
        if (now - lastAudioDebugLogMs > 2500L) {
            lastAudioDebugLogMs = now
            val stt = if (hasValidGroqKey()) "Whisper V3" else "Android Speech"
            val tr = if (useGroqForTranslation()) "Groq" else "Google"
            Log.d(TAG, "🎙️ [AUDIO SDR VOIX] RMS=${rms.toInt()} | Crête=${peakValue.toInt()} | STT=$stt | Trad=$tr")
        }

        // The floor only moves while no phrase is open and the block is below 1.3× the floor. Each
        // step takes 10% of the new RMS, so loud audio never drags the floor up.
        if (!isUserSpeaking && rms < noiseFloorRms * 1.3f) {
            noiseFloorRms = (noiseFloorRms * 0.90f) + (rms * 0.10f)
        }
        // Clamped after the update, so even a stuck floor stays within 60..350.
        noiseFloorRms = noiseFloorRms.coerceIn(60f, 350f)

        // The threshold is 1.35× the floor but never below 140. A floor of 120 gives 162, while a
        // floor of 60 gives 81, so 140 applies.
        val isVoiceDetected = rms > (noiseFloorRms * 1.35f).coerceAtLeast(140f)

        if (isVoiceDetected) {
            lastSpeechActivityMs = now
            // Voiced blocks whose peak stays under 1000 leave the peak average alone, so weak
            // speech does not inflate the gain.
            if (peakValue > 1000f) {
                speechPeakAvg = (speechPeakAvg * 0.90f) + (0.10f * peakValue)
            }
        }

        val targetPeak = 24000f
        val safeSpeechPeak = speechPeakAvg.coerceIn(1200f, 28000f)
        // Gain = 24000 / peak average, with the peak average clamped to 1200..28000 and the result
        // to 0.8..5. An average of 8000 gives 3.0, while the starting 4000 would give 6.0, capped
        // at 5.0.
        val agcGain = (targetPeak / safeSpeechPeak).coerceIn(0.8f, 5.0f)

        val out48k = FloatArray(pcm.size)
        for (i in pcm.indices) {
            // Values are clipped to ±32767 before resampling, so gain never wraps the later
            // toShort conversion.
            out48k[i] = (pcm[i].toFloat() * agcGain).coerceIn(-32767f, 32767f)
        }

        // Rééchantillonnage linéaire ×4/3 (pas de 0,75 échantillon d'entrée), phase conservée entre les blocs
        val inputSpeed16k = 0.75 
        // Reads one output at every 0.75 input positions. A 480-sample block starting at phase 0
        // reads positions 0, 0.75, …, 479.25 and yields 640 samples.
        var inPos = resamplePhase
        val resampled16k = ArrayList<Short>(pcm.size * 4 / 3 + 4)
        while (inPos < out48k.size) {
            val i0 = inPos.toInt(); val frac = (inPos - i0).toFloat()
            val s0 = if (i0 < 0) lastInputSample else out48k[i0]
            // At the last input index the next sample is the same one, so the final read of a
            // block holds its value instead of reading past the array.
            val s1 = if (i0 + 1 < out48k.size) out48k[i0 + 1] else out48k.last()
            resampled16k.add(((s0 + (s1 - s0) * frac).coerceIn(-32767f, 32767f)).toInt().toShort())
            inPos += inputSpeed16k
        }
        // The loop exits at a position of at least the block size, so the leftover becomes the
        // next block's start. For example, ending at 480.0 for 480 samples leaves phase 0.
        resamplePhase = inPos - out48k.size; lastInputSample = out48k.last()
        val pcm16Array = resampled16k.toShortArray()

        // The same key test chooses the path as in setListeningState, so audio reaches the Android
        // pipe only while that recognizer is the active path.
        if (hasValidGroqKey()) feedGroqWhisperVad(pcm16Array, isVoiceDetected) else feedGoogleSpeechPipe(pcm16Array)
    }

    /**
     * Cuts the 16 kHz stream into phrases. Voiced blocks open or extend a phrase. A phrase closes
     * after 7200 silent samples once it holds 14400 voiced samples, and it is also flushed every
     * 67200 voiced samples. Each closed phrase goes to whisperAudioChannel for the worker.
     */
    private fun feedGroqWhisperVad(samples16k: ShortArray, isVoicePresent: Boolean) {
        if (isVoicePresent) {
            isUserSpeaking = true; speechSampleCount += samples16k.size; silenceSampleCount = 0
            for (s in samples16k) vadAudioAccumulator.add(s)
        } else if (isUserSpeaking) {
            // Silence after a short burst is kept only up to the 0.45 s pause, so the buffer stops
            // growing until speech resumes.
            if (silenceSampleCount < 7200) for (s in samples16k) vadAudioAccumulator.add(s)
            // Silence keeps being counted after the buffer stops growing, so a short burst that
            // never reaches 0.9 s keeps the phrase open until more speech arrives.
            silenceSampleCount += samples16k.size
            // 🎯 Fin de phrase : 0,45 s de silence après au moins 0,9 s de parole (à 16 kHz)
            if (silenceSampleCount >= 7200 && speechSampleCount >= 14400) {
                // The buffer is copied before clearing, so the worker owns its own array.
                val audioSnapshot = vadAudioAccumulator.toShortArray()
                vadAudioAccumulator.clear(); speechSampleCount = 0; silenceSampleCount = 0; isUserSpeaking = false
                // trySend does not block. With 16 phrases already waiting, the channel refuses
                // this one and it is dropped.
                whisperAudioChannel.trySend(audioSnapshot)
            }
        }
        // Forces a cut at 4.2 s of voiced audio so continuous speech still reaches Whisper.
        // isUserSpeaking stays true, so the next phrase continues straight on.
        if (speechSampleCount >= 67200) {
            val audioSnapshot = vadAudioAccumulator.toShortArray()
            vadAudioAccumulator.clear(); speechSampleCount = 0; silenceSampleCount = 0
            whisperAudioChannel.trySend(audioSnapshot)
        }
    }

    /**
     * Phrases shorter than 11200 samples (0.7 s) are skipped. Errors are logged per phrase, so one
     * failure does not end the loop.
     */
    private fun startWhisperWorker() {
        // 🎯 Un seul worker séquentiel garantit l'ordre de traitement des phrases
        engineScope.launch(Dispatchers.IO) { for (pcmChunk in whisperAudioChannel) { if (pcmChunk.size >= 11200) { try { processGroqWhisperAudioChunk(pcmChunk) } catch (e: Throwable) { Log.e(TAG, "Erreur Groq Whisper : ${e.message}") } } } }
    }

    /**
     * Sends one phrase as a WAV to each discovered Whisper model in turn and stops at the first
     * HTTP success, even when that transcript is then rejected. The model cache is invalidated
     * only if every model fails or throws. An accepted transcript updates the language tag,
     * subtitle, translation, history and spots.
     */
    private suspend fun processGroqWhisperAudioChunk(pcmData: ShortArray): Unit = withContext(Dispatchers.IO) {
        // The key is read again per phrase, so changing it while a phrase is queued takes effect
        // on the next request.
        val cleanKey = groqApiKey.trim(); if (!cleanKey.startsWith("gsk_")) return@withContext
        val t0 = System.currentTimeMillis()
        // The WAV body is built once and reused for every model tried.
        val wavBytes = createWavBytes(pcmData, TARGET_RATE)
        val body = wavBytes.toRequestBody("audio/wav".toMediaType())
        val whisperModels = GroqModelDiscovery.getAvailableWhisperModels(cleanKey)
        
        for (whisperModelId in whisperModels) {
            try {
                // verbose_json is requested because the confidence check below reads the segments
                // array, which only that format returns.
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "radio_voice.wav", body).addFormDataPart("model", whisperModelId).addFormDataPart("response_format", "verbose_json")
                val selectedLang = recognitionLang.value
                // A language is sent only for an explicit selection that has a non-blank
                // targetCode. Otherwise Whisper detects it itself.
                if (selectedLang != "AUTO") { val language = SUPPORTED_LANGUAGES.find { it.code == selectedLang }?.targetCode; if (!language.isNullOrBlank()) builder.addFormDataPart("language", language) }
                val req = Request.Builder().url("https://api.groq.com/openai/v1/audio/transcriptions").header("Authorization", "Bearer $cleanKey").post(builder.build()).build()
                val response = httpClient.newCall(req).execute()
                response.use {
                    val elapsedMs = System.currentTimeMillis() - t0
                    if (response.isSuccessful) {
                        val json = JSONObject(response.body?.string() ?: ""); val transcript = json.optString("text", "").trim(); val whisperLang = json.optString("language", "auto").lowercase()
                        val segments = json.optJSONArray("segments"); var lowConfidence = false
                        // Only the first segment is judged. A no_speech_prob above 0.6 or an
                        // avg_logprob below -1.15 drops the whole transcript.
                        if (segments != null && segments.length() > 0) { val firstSegment = segments.getJSONObject(0); val noSpeechProb = firstSegment.optDouble("no_speech_prob", 0.0); val avgLogprob = firstSegment.optDouble("avg_logprob", 0.0); if (noSpeechProb > 0.6 || avgLogprob < -1.15) lowConfidence = true }
                        // Phrases parasites typiques des hallucinations de Whisper sur du bruit
                        val isHallucination = Regex("(?i)(sous-titres|amara\\.org|merci de regarder|thank you for watching|please subscribe|copyright|tous droits réservés|amateur radio ssb|[♪♫])").containsMatchIn(transcript)
                        val blank = transcript.isBlank()
                        if (!blank && !lowConfidence && !isHallucination) {
                            // Updates the tag from Whisper's reported language, so it can differ
                            // from the selected one in auto mode.
                            Log.i(TAG, "🎉 [GROQ WHISPER: $whisperModelId] $elapsedMs ms ($whisperLang) : \"$transcript\""); withContext(Dispatchers.Main) { detectedLanguageTag.value = formatLanguageTag(whisperLang) }
                            val speech = HamSpeechParser.parse(transcript)
                            mainHandler.post { liveSubtitleText.value = speech.normalizedText }
                            // Translation runs on the worker, so the next phrase waits until this
                            // one is translated.
                            val translated = translateToPhoneLanguage(speech.normalizedText)
                            withContext(Dispatchers.Main) {
                                liveTranslationText.value = translated
                                lastTranslatedText = translated
                                updateSubtitleHistory(speech.normalizedText, translated)
                                updateSpotsFromHamResult(speech.normalizedText, speech, translated)
                            }
                        }
                        // Any successful response ends the model loop here, whether the transcript
                        // was shown or filtered out.
                        return@withContext
                    } else { Log.w(TAG, "⚠️ Groq Whisper ($whisperModelId) HTTP ${response.code} : essai du modèle suivant...") }
                }
            } catch (e: Throwable) { Log.w(TAG, "⚠️ Exception Whisper ($whisperModelId): ${e.message}") }
        }
        // Tous les modèles Whisper ont échoué, vider le cache pour une nouvelle découverte au prochain tour
        GroqModelDiscovery.invalidateCache()
    }

    // En-tête WAV PCM 16 bits mono suivi des échantillons
    private fun createWavBytes(pcmShorts: ShortArray, sampleRate: Int): ByteArray {
        // For 16000 samples the data is 32000 bytes, the total is 32044, and the RIFF size field
        // holds 32036 (total minus 8).
        val byteDataSize = pcmShorts.size * 2; val totalSize = byteDataSize + 44
        val buffer = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put('R'.code.toByte()); buffer.put('I'.code.toByte()); buffer.put('F'.code.toByte()); buffer.put('F'.code.toByte()); buffer.putInt(totalSize - 8)
        buffer.put('W'.code.toByte()); buffer.put('A'.code.toByte()); buffer.put('V'.code.toByte()); buffer.put('E'.code.toByte())
        buffer.put('f'.code.toByte()); buffer.put('m'.code.toByte()); buffer.put('t'.code.toByte()); buffer.put(' '.code.toByte()); buffer.putInt(16)
        // fmt fields: PCM format 1, one channel, the sample rate, byte rate = rate × 2, block
        // align 2, and 16 bits per sample, matching mono 16-bit audio.
        buffer.putShort(1); buffer.putShort(1); buffer.putInt(sampleRate); buffer.putInt(sampleRate * 2); buffer.putShort(2); buffer.putShort(16)
        buffer.put('d'.code.toByte()); buffer.put('a'.code.toByte()); buffer.put('t'.code.toByte()); buffer.put('a'.code.toByte()); buffer.putInt(byteDataSize)
        for (s in pcmShorts) buffer.putShort(s); return buffer.array()
    }

    /**
     * Reads groqApiKey as stored, without trimming, unlike the Whisper and chat paths.
     */
    internal fun fetchGroqChatModels(): List<String> {
        return GroqModelDiscovery.getAvailableChatModels(groqApiKey)
    }

    /**
     * Strips reasoning blocks, tags and quotes from a model reply and keeps only its last
     * non-empty line. For example, "<think>…</think>\n\"<texte>Bonjour</texte>\"" becomes
     * "Bonjour". Returns "" when CwLexiconManager marks that line as meta output.
     */
    internal fun sanitizeLlmTranslation(rawOutput: String): String {
        var cleaned = rawOutput.trim()
        cleaned = cleaned.replace(Regex("<think>[\\s\\S]*?</think>", RegexOption.IGNORE_CASE), "").trim()
        // Covers a <think> that is never closed, which the regex above leaves in place.
        if (cleaned.contains("<think>", ignoreCase = true)) cleaned = cleaned.substringBefore("<think>").trim()
        cleaned = cleaned.replace(Regex("</?texte>", RegexOption.IGNORE_CASE), "").trim().replace("\"", "").trim()
        // Keeps the last non-empty line because models may put a preamble before the translation.
        val cleanLine = cleaned.lines().map { it.trim() }.lastOrNull { it.isNotEmpty() } ?: ""
        if (CwLexiconManager.isForbiddenMetaOutput(cleanLine)) {
            Log.w(TAG, "🛑 Blabla IA intercepté et bloqué : \"$cleanLine\"")
            return ""
        }
        return cleanLine
    }

    /**
     * Tries each chat model in discovery order and returns the cleaned reply of the first HTTP
     * success. It returns "" for blank input, an invalid key or when every model fails. A
     * successful but empty or blocked reply also gives "" and stops the loop.
     */
    private suspend fun translateWithGroq(rawText: String, targetLangName: String, targetLangCode: String): String = withContext(Dispatchers.IO) {
        val cleanKey = groqApiKey.trim()
        if (rawText.isBlank() || !cleanKey.startsWith("gsk_")) return@withContext ""
        for (chatModelId in fetchGroqChatModels()) {
            try {
                val messages = JSONArray()
                    .put(JSONObject().put("role", "system").put("content", "Traduis le texte radioamateur placé entre <texte> et </texte> en $targetLangName ($targetLangCode). Réponds uniquement par la traduction."))
                    .put(JSONObject().put("role", "user").put("content", "<texte>$rawText</texte>"))
                // The text is wrapped in <texte> tags to match the system prompt.
                // sanitizeLlmTranslation strips the tags if the model echoes them.
                val payload = JSONObject().put("model", chatModelId).put("messages", messages)
                val req = Request.Builder().url("https://api.groq.com/openai/v1/chat/completions").header("Authorization", "Bearer $cleanKey").post(payload.toString().toRequestBody("application/json".toMediaType())).build()
                httpClient.newCall(req).execute().use { response ->
                    if (response.isSuccessful) {
                        val content = JSONObject(response.body?.string() ?: "").optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content", "") ?: ""
                        return@withContext sanitizeLlmTranslation(content)
                    }
                    Log.w(TAG, "⚠️ Groq chat ($chatModelId) HTTP ${response.code} : essai du modèle suivant...")
                }
            } catch (e: Throwable) { Log.w(TAG, "⚠️ Exception Groq chat ($chatModelId): ${e.message}") }
        }
        ""
    }

    /**
     * Moves the work onto IO so callers in the Whisper worker and handleRecognizedVoiceText never
     * block the main thread.
     */
    private suspend fun translateToPhoneLanguage(text: String): String = withContext(Dispatchers.IO) {
        translateToPhoneLanguageBody(text)
    }

    /**
     * Packs samples as little-endian 16-bit bytes, matching the ENCODING_PCM_16BIT extra, then
     * drops the oldest chunks until fewer than 80 remain before adding this one.
     */
    private fun feedGoogleSpeechPipe(samples16k: ShortArray) {
        val byteBuf = ByteBuffer.allocate(samples16k.size * 2).order(ByteOrder.LITTLE_ENDIAN); for (s in samples16k) byteBuf.putShort(s)
        while (googleAudioQueue.size >= 80) googleAudioQueue.poll(); googleAudioQueue.offer(byteBuf.array())
    }

    /**
     * Recreates the recognizer on the main thread, and on API 33+ also builds a pipe that carries
     * the SDR audio as its source. Callbacks restart it after each result, session end or error
     * while listening stays on. Returns at once without a context, and stops silently when
     * recognition is unavailable.
     */
    private fun startGoogleRecognizer() {
        val ctx = appContext ?: return
        mainHandler.post {
            try {
                if (!SpeechRecognizer.isRecognitionAvailable(ctx)) return@post
                // Any earlier recognizer, pipe and writer are torn down first, so a restart never
                // leaves two sessions running.
                stopGoogleRecognizer()
                val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    val value = recognitionLang.value
                    // Auto mode has no detection on this path, so "en-US" is requested.
                    val langCode = if (value == "AUTO") "en-US" else value
                    putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, langCode); putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, langCode)
                }
                // The pipe source and its format extras are only set from API 33. Below that no
                // SDR audio is written by this code.
                if (Build.VERSION.SDK_INT >= 33) {
                    val descriptors = ParcelFileDescriptor.createPipe(); audioPipeRead = descriptors[0]; audioPipeWrite = descriptors[1]; val stream = ParcelFileDescriptor.AutoCloseOutputStream(descriptors[1])
                    pipeOutputStream = stream; intent.putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE, descriptors[0])
                    intent.putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1); intent.putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT); intent.putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, TARGET_RATE); intent.putExtra("android.speech.extra.SEGMENTED_SESSION", android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE)
                    // Alimente le pipe du recognizer avec l'audio SDR rééchantillonné
                    pipeWriterJob = engineScope.launch {
                        try {
                            // The 200 ms poll timeout lets the loop see cancellation even when no
                            // audio arrives. Write errors, such as a closed pipe, end the writer
                            // silently.
                            while (isActive) { val chunk = googleAudioQueue.poll(200, TimeUnit.MILLISECONDS) ?: continue; stream.write(chunk); stream.flush() }
                        } catch (e: Throwable) {}
                    }
                }
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(ctx).apply {
                    setRecognitionListener(object : android.speech.RecognitionListener {
                        override fun onReadyForSpeech(params: android.os.Bundle?) { liveSubtitleText.value = "🎧 En écoute VHF SSB..." }
                        override fun onBeginningOfSpeech() { liveSubtitleText.value = "🗣️ Parole détectée..." }
                        override fun onRmsChanged(rmsdB: Float) {}
                        override fun onBufferReceived(buffer: ByteArray?) {}
                        // Each restart re-checks isEnabled when it runs, because listening may
                        // have been turned off during the delay (1000 ms after an error, 120 ms
                        // after results).
                        override fun onEndOfSpeech() {}
                        // An error clears the stream reference and schedules a full rebuild after
                        // 1 s.
                        override fun onError(error: Int) { pipeOutputStream = null; if (isEnabled.value) mainHandler.postDelayed({ if (isEnabled.value) { stopGoogleRecognizer(); startGoogleRecognizer() } }, 1000) }
                        // The first hypothesis goes through the same handling as segment results,
                        // then the session is rebuilt after 120 ms.
                        override fun onResults(results: android.os.Bundle?) { if (isEnabled.value) { val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); val text = list?.firstOrNull().orEmpty(); if (text.isNotBlank()) handleRecognizedVoiceText(text) }; pipeOutputStream = null; if (isEnabled.value) mainHandler.postDelayed({ if (isEnabled.value) { stopGoogleRecognizer(); startGoogleRecognizer() } }, 120) }
                        // With a segmented session each segment is handled as it arrives, without
                        // ending the session.
                        override fun onSegmentResults(segmentResults: android.os.Bundle) { if (isEnabled.value) { val list = segmentResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); val text = list?.firstOrNull().orEmpty(); if (text.isNotBlank()) handleRecognizedVoiceText(text) } }
                        override fun onEndOfSegmentedSession() { pipeOutputStream = null; if (isEnabled.value) mainHandler.postDelayed({ if (isEnabled.value) { stopGoogleRecognizer(); startGoogleRecognizer() } }, 120) }
                        // Partial results only refresh the subtitle. Translation, history and
                        // spots wait for onResults or onSegmentResults.
                        override fun onPartialResults(partialResults: android.os.Bundle?) { val list = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); val text = list?.firstOrNull().orEmpty(); if (text.isNotBlank()) mainHandler.post { liveSubtitleText.value = HamSpeechParser.parse(text).normalizedText } }
                        override fun onEvent(eventType: Int, params: android.os.Bundle?) {}
                    })
                }
                // startListening is only reached when setup above did not throw. Errors are logged
                // and leave no recognizer listening.
                speechRecognizer?.startListening(intent)
            } catch (e: Throwable) { Log.e(TAG, "Erreur démarrage SpeechRecognizer: ${e.message}") }
        }
    }

    /**
     * Shows the parsed text at once, then translates off the main thread. Translation, history and
     * spots are all updated together on Main, so they stay consistent with each other.
     */
    private fun handleRecognizedVoiceText(text: String) {
        if (text.isBlank()) return
        val parsed = HamSpeechParser.parse(text)
        mainHandler.post { liveSubtitleText.value = parsed.normalizedText }
        engineScope.launch {
            val trans = translateToPhoneLanguage(parsed.normalizedText)
            withContext(Dispatchers.Main) {
                liveTranslationText.value = trans
                lastTranslatedText = trans
                updateSubtitleHistory(parsed.normalizedText, trans)
                updateSpotsFromHamResult(parsed.normalizedText, parsed, trans)
            }
        }
    }

    /**
     * The writer is cancelled before the streams close, and the recognizer is destroyed last. Each
     * close is guarded on its own, so one failure does not stop the rest.
     */
    private fun stopGoogleRecognizer() {
        endOfSpeechWatchdogJob?.cancel(); pipeWriterJob?.cancel(); pipeWriterJob = null
        try { pipeOutputStream?.close() } catch (e: Throwable) {}; pipeOutputStream = null
        try { audioPipeRead?.close() } catch (e: Throwable) {}; audioPipeRead = null
        try { audioPipeWrite?.close() } catch (e: Throwable) {}; audioPipeWrite = null
        try { speechRecognizer?.destroy() } catch (e: Throwable) {}; speechRecognizer = null
    }

    /**
     * A result within 4.5 s of the previous update replaces the top entry, so a growing sentence
     * stays one row, while later results push a new row. The list is cut to 60. When the
     * translation is blank, the original text is shown in its place.
     */
    private fun updateSubtitleHistory(original: String, translated: String) {
        if (original.isBlank()) return
        val timeStamp = SimpleDateFormat("HH:mm", Locale.US).format(Date()); val flag = detectedLanguageTag.value.substringBefore(" "); val now = System.currentTimeMillis()
        val list = subtitleHistory.value.toMutableList()
        if (list.isNotEmpty() && (now - lastHistoryUpdateMs < 4500L)) {
            val item = list[0]; val shown = if (translated.isBlank()) original else translated
            list[0] = item.copy(originalText = original, translatedText = shown, langFlag = flag)
        } else {
            val shown = if (translated.isBlank()) original else translated
            list.add(0, SubtitleHistoryItem(time = timeStamp, originalText = original, translatedText = shown, langFlag = flag))
        }; lastHistoryUpdateMs = now; subtitleHistory.value = list.take(60)
    }

    /**
     * Only acts when the parser found a callsign. The first callsign is the main station and the
     * second, if any, its partner. The spot is filed under the current dial's half-kHz slot.
     */
    private fun updateSpotsFromHamResult(line: String, hamResult: ParsedHamSpeech, translated: String = "") {
        if (hamResult.detectedCallsigns.isNotEmpty()) {
            val (myCall, partCall) = hamResult.detectedCallsigns.let { it[0] to it.getOrElse(1) { "" } }
            val pFlag = CallsignResolver.resolveFlag(myCall); val sFlag = if (partCall.isNotEmpty()) CallsignResolver.resolveFlag(partCall) else ""
            lastDetectedPair.value = if (partCall.isNotEmpty()) "$pFlag $myCall ⇄ $sFlag $partCall" else "$pFlag $myCall"
            // Truncation gives half-kHz slots. For example, 7110.3 kHz becomes key 14220 and shows
            // as 7110.0, while 7110.7 becomes 14221 and shows as 7110.5.
            val slotKey = (currentDialKhz * 2.0).toInt(); val roundedKhz = slotKey.toDouble() / 2.0
            val stamp = SimpleDateFormat("HH:mm", Locale.US).format(Date()); val originalText = line.take(120); val shownText = if (translated.isBlank()) line else translated
            val spotLang = recognitionLang.value; val langFlag = detectedLanguageTag.value.substringBefore(" "); val currentTimeMillis = System.currentTimeMillis()
            val spot = VoiceStationSpot(roundedKhz, currentMode, myCall, pFlag, partCall, sFlag, originalText, shownText.take(120), spotLang, langFlag, currentSnrDb, currentTimeMillis, stamp)
            spotsByFreqKey[slotKey] = spot; emitSortedSpots()
        }
    }

    private fun emitSortedSpots() {
        // Spots older than 15 minutes are hidden from the flow but stay in the map. The rest are
        // listed newest first.
        val now = System.currentTimeMillis(); activeVoiceSpots.value = spotsByFreqKey.values.filter { now - it.updatedAtMs < 900_000L }.sortedWith { a, b -> b.updatedAtMs.compareTo(a.updatedAtMs) }
    }

    // ==========================================================
    // 🎯 ANALYSE TONALE LISSÉE (VOTES PAR TRAME + SEUIL DE SILENCE)
    // ==========================================================
    private fun evaluateVoiceToneOffsetSmoothed(pcm: ShortArray) {
        // Blocks under 256 samples cast no vote.
        if (pcm.size < 256) return

        var lowEnergy = 0.0
        var midEnergy = 0.0
        var highEnergy = 0.0

        // Each sample's magnitude goes to a bucket chosen by its jump from the previous sample:
        // under 350 is low, 350..2800 is mid, above that is high. A bigger jump stands for faster
        // change and so higher pitch content.
        for (i in 1 until pcm.size) {
            val s = pcm[i].toDouble()
            val diff = abs(s - pcm[i - 1])
            if (diff < 350.0) {
                lowEnergy += abs(s)
            } else if (diff in 350.0..2800.0) {
                midEnergy += abs(s)
            } else {
                highEnergy += abs(s)
            }
        }

        val totalVoiceEnergy = (lowEnergy + midEnergy + highEnergy).coerceAtLeast(1.0)
        val ratioLow = lowEnergy / totalVoiceEnergy
        val ratioHigh = highEnergy / totalVoiceEnergy

        // Votes are checked in order: mid energy under 1800 is silence, then over 43% high, then
        // over 47% low, otherwise good.
        if (midEnergy < 1800.0) {
            toneSilenceVotes++
        } else if (ratioHigh > 0.43) {
            toneHighVotes++
        } else if (ratioLow > 0.47) {
            toneLowVotes++
        } else {
            toneGoodVotes++
        }

        toneSampleCounter++

        // 🎯 L'indicateur n'est réévalué qu'une fois toutes les 50 trames analysées
        if (toneSampleCounter >= 50) {
            // Silence votes are left out, so only blocks that looked like speech decide the
            // status.
            val totalSpeech = toneHighVotes + toneLowVotes + toneGoodVotes
            // Fewer than 12 speech votes out of 50 resets the status to NO_VOICE.
            if (totalSpeech < 12) {
                if (voiceToneStatus.value != VoiceToneStatus.NO_VOICE) voiceToneStatus.value = VoiceToneStatus.NO_VOICE
            } else {
                voiceToneStatus.value = when {
                    // Needs more than 48% of speech votes. For example, 15 high votes out of 30
                    // beats 14.4 and gives TOO_HIGH.
                    toneHighVotes > totalSpeech * 0.48 -> VoiceToneStatus.TOO_HIGH
                    toneLowVotes > totalSpeech * 0.48 -> VoiceToneStatus.TOO_LOW
                    else -> VoiceToneStatus.PERFECT
                }
            }
            toneSampleCounter = 0; toneHighVotes = 0; toneLowVotes = 0; toneGoodVotes = 0; toneSilenceVotes = 0
        }
    }

    /**
     * Matching ignores case. Known codes and names map to a fixed "flag name" tag. Anything else
     * gets the globe and the input with its first letter uppercased, so "swahili" becomes "🌐
     * Swahili".
     */
    internal fun formatLanguageTag(lang: String): String {
        return when (lang.lowercase()) {
            "fr", "français", "french" -> "🇫🇷 Français"
            "en", "english" -> "🇺🇸 English"
            "de", "deutsch", "german" -> "🇩🇪 Deutsch"
            "it", "italiano", "italian" -> "🇮🇹 Italiano"
            "es", "español", "spanish" -> "🇪🇸 Español"
            "pt", "português", "portuguese" -> "🇧🇷 Português"
            "ru", "русский", "russian" -> "🇷🇺 Русский"
            "pl", "polski", "polish" -> "🇵🇱 Polski"
            "nl", "nederlands", "dutch" -> "🇳🇱 Nederlands"
            "cs", "czech" -> "🇨🇿 Čeština"
            "sv", "swedish" -> "🇸🇪 Svenska"
            "no", "norwegian" -> "🇳🇴 Norsk"
            "da", "danish" -> "🇩🇰 Dansk"
            "fi", "finnish" -> "🇫🇮 Suomi"
            "uk", "ukrainian" -> "🇺🇦 Українська"
            "tr", "turkish" -> "🇹🇷 Türkçe"
            "sr", "serbian" -> "🇷🇸 Srpski"
            "id", "indonesian" -> "🇮🇩 Bahasa Indonesia"
            "zh", "chinese" -> "🇨🇳 中文"
            "ja", "🇯🇵 日本語", "japanese" -> "🇯🇵 日本語"
            "ko", "korean" -> "🇰🇷 한국어"
            "ar", "arabic" -> "🇸🇦 العربية"
            "hi", "hindi" -> "🇮🇳 हिन्दी"
            "th", "thai" -> "🇹🇭 ไทย"
            "vi", "vietnamese" -> "🇻🇳 Tiếng Việt"
            "he", "hebrew" -> "🇮🇱 עברית"
            "el", "greek" -> "🇬🇷 Ελληνικά"
            "ro", "romanian" -> "🇷🇴 Română"
            "hu", "hungarian" -> "🇭🇺 Magyar"
            "bg", "bulgarian" -> "🇧🇬 Български"
            "hr", "croatian" -> "🇭🇷 Hrvatski"
            else -> {
                val cap = lang.replaceFirstChar { it.uppercase() }
                "🌐 $cap"
            }
        }
    }

    /**
     * Looks for bursts of energy in a dBm line that sit above a 25th-percentile noise floor plus 6
     * dB and whose estimated carrier falls in a voice sub-band. Results are rounded to 0.5 kHz,
     * merged when within 2.5 kHz of a stronger peak, and at most 12 are returned.
     */
    fun findActiveSsbPeaksKhz(rawDbmLine: FloatArray, wfCenterKhz: Double, spanKhz: Double, mode: String): List<Double> {
        if (rawDbmLine.size < 1024 || spanKhz <= 2.0) return emptyList()
        val sorted = rawDbmLine.copyOf(); sorted.sort()
        // The 25th percentile is used so strong signals do not raise the floor estimate. It is
        // then clamped to -135..-60 dBm.
        val idx25 = (sorted.size * 0.25f).toInt()
        val noiseFloorDbm = sorted[idx25].coerceIn(-135f, -60f)
        val threshold = noiseFloorDbm + 6.0f
        
        class Peak(val carrierKhz: Double, val avgDbm: Float)

        // The window spans about 2.4 kHz of bins, clamped to 3..60. A 48 kHz span gives bins of
        // 0.046875 kHz and a 51-bin window.
        val minKhz = wfCenterKhz - spanKhz / 2.0; val binWidthKhz = spanKhz / 1024.0; val voiceBwBins = (2.4 / binWidthKhz).toInt().coerceIn(3, 60)
        val peaksList = mutableListOf<Peak>()
        var i = voiceBwBins
        // Only the first 1024 bins are scanned, with one window of margin at each end.
        while (i < 1024 - voiceBwBins) {
            var sum = 0.0f; for (k in 0 until voiceBwBins) sum += rawDbmLine[i + k]; val avg = sum / voiceBwBins
            if (avg >= threshold) {
                val energyCenterKhz = minKhz + ((i + voiceBwBins / 2.0) * binWidthKhz)
                // The carrier is estimated 1.25 kHz from the window centre: above it for LSB,
                // below it for any other mode. A 14200.0 kHz centre in USB gives 14198.75.
                val estCarrierKhz = if (mode.equals("LSB", true)) energyCenterKhz + 1.25 else energyCenterKhz - 1.25
                // A hit in a voice band skips a whole window so one signal is not counted twice.
                // An out-of-band hit steps 4 bins, and a window below the threshold steps 2.
                if (isFrequencyInVoiceBand(estCarrierKhz)) { peaksList.add(Peak(Math.round(estCarrierKhz * 2.0) / 2.0, avg)); i += voiceBwBins } else i += 4
            } else i += 2
        }
        // Du plus fort au plus faible, on ne garde un pic que s'il est à plus de 2,5 kHz des pics déjà retenus
        val filteredPeaks = mutableListOf<Peak>()
        // Strongest peaks win. A peak 2.5 kHz or less from a stronger one is dropped, then at most
        // 12 are returned in frequency order.
        for (c in peaksList.sortedByDescending { it.avgDbm }) { if (filteredPeaks.none { o -> Math.abs(o.carrierKhz - c.carrierKhz) <= 2.5 }) filteredPeaks.add(c) }
        return filteredPeaks.take(12).sortedBy { it.carrierKhz }.map { it.carrierKhz }
    }
}
