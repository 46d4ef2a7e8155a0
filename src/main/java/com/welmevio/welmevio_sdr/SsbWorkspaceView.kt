/*
 * The file ties the SSB voice skimmer to a Compose panel. The panel collects eleven of the
 * engine's state flows, so any change recomposes it. User choices go back into the engine's
 * mutable flows, through its methods, or out to the screen's callbacks. Engine choice goes through
 * selectVoiceEngine, which reads the stored key and restarts a running skim. nextSmartHopKhz is a
 * separate helper over the engine's peak finder.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.util.Locale

/**
 * Picks the active SSB carrier that smart hopping tunes to next: the first peak found by
 * findActiveSsbPeaksKhz above the current dial (more than 0.25 kHz away), else the lowest one, so
 * the hops wrap round the visible span. Null when no other active peak is seen.
 */
internal fun SsbVoiceSkimmerEngine.nextSmartHopKhz(
    rawDbmLine: FloatArray, wfCenterKhz: Double, spanKhz: Double, mode: String, currentFreqKhz: Double
): Double? {
    val peaks = findActiveSsbPeaksKhz(rawDbmLine, wfCenterKhz, spanKhz, mode)
    // "First" follows the order of the returned list. With peaks 7100 and 7150 and the dial at
    // 7120, it picks 7150. With the dial at 7160, nothing lies above 7160.25, so it falls back to
    // 7100.
    val next = peaks.firstOrNull { it > currentFreqKhz + 0.25 } ?: peaks.firstOrNull()
    // This guard rejects a fallback that is the tuned carrier itself. For example, a lone peak at
    // 7120.1 with the dial at 7120 is only 0.1 away, so the result is null.
    return next?.takeIf { Math.abs(it - currentFreqKhz) > 0.25 }
}

/**
 * The SSB tab's panel: voice skim on/off (through the screen's permission handler), the
 * transcription engine, subtitles with their translation and the language dialog, the pitch
 * indicator, smart hopping, voice spots and the subtitle history, and the keys for the next
 * favourite, the logbook and the DX cluster.
 */
@Composable
fun SsbWorkspaceView(
    voiceSkimmer: SsbVoiceSkimmerEngine,
    onToggleVoiceSkim: () -> Unit,
    onNextFavorite: () -> Unit,
    onOpenLogbook: () -> Unit,
    onOpenCluster: () -> Unit
) {
    // The context is captured during composition because selectVoiceEngine needs it inside a click
    // lambda to reach the preferences.
    val context = LocalContext.current
    val isEnabled by voiceSkimmer.isEnabled.collectAsState()
    val engine by voiceSkimmer.selectedEngine.collectAsState()
    val hopping by voiceSkimmer.isSmartHopping.collectAsState()
    val subtitle by voiceSkimmer.liveSubtitleText.collectAsState()
    val translation by voiceSkimmer.liveTranslationText.collectAsState()
    val langTag by voiceSkimmer.detectedLanguageTag.collectAsState()
    val tone by voiceSkimmer.voiceToneStatus.collectAsState()
    val pair by voiceSkimmer.lastDetectedPair.collectAsState()
    val spots by voiceSkimmer.activeVoiceSpots.collectAsState()
    val history by voiceSkimmer.subtitleHistory.collectAsState()
    val recognitionLang by voiceSkimmer.recognitionLang.collectAsState()
    // This uses plain remember, not a saveable one, so an open language dialog closes on a
    // configuration change.
    var showLangDialog by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            val keyMod = Modifier.weight(1f).height(40.dp)
            // The ON/OFF label and lit state come from the engine's isEnabled. They only change
            // once the caller's handler actually flips it.
            KenwoodKeyButton(stringResource(R.string.ssb_btn_voice_skim), if (isEnabled) "ON" else "OFF", keyMod, isActive = isEnabled, fontSize = 9.sp) {
                onToggleVoiceSkim()
            }
            // The sublabel shows the detected language tag. A tap only opens the dialog; it
            // changes nothing until a language is picked.
            KenwoodKeyButton(stringResource(R.string.ssb_btn_subtitles), langTag, keyMod, style = 1, fontSize = 9.sp) { showLangDialog = true }
            KenwoodKeyButton(stringResource(if (hopping) R.string.ssb_voice_hopping else R.string.ssb_fixed_freq), modifier = keyMod,
                isActive = hopping, color = kwLedAmber, fontSize = 9.sp, maxLines = 2) {
                // The key writes the opposite of the collected value, not a read of the flow at
                // click time.
                voiceSkimmer.isSmartHopping.value = !hopping
            }
            KenwoodKeyButton(stringResource(R.string.btn_clear), modifier = Modifier.width(52.dp).height(40.dp), style = 2, fontSize = 9.sp) {
                voiceSkimmer.clearAll()
            }
        }
        // Android's recognizer with Google Translate, or Groq's Whisper and chat models with the
        // key stored in the settings: the engine takes Whisper whenever its key is a Groq key.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(stringResource(R.string.ssb_btn_transcribe), color = kwVfdAmber, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            // There is one key per enum entry, so a new TranslationEngine constant gets a key
            // automatically. The key matching selectedEngine is drawn with style 3.
            TranslationEngine.entries.forEach { choice ->
                KenwoodKeyButton(choice.label, modifier = Modifier.weight(1f).height(34.dp), style = if (engine == choice) 3 else 0, fontSize = 9.sp) {
                    selectVoiceEngine(voiceSkimmer, choice, context)
                }
            }
        }

        // Subtitles: what was heard, its translation into the phone's language and the stations.
        Column(
            Modifier.fillMaxWidth().background(kwVfdGlass, RoundedCornerShape(6.dp)).border(1.dp, kwUnselectedBorder, RoundedCornerShape(6.dp)).padding(6.dp)
        ) {
            // A blank or whitespace-only subtitle shows the waiting text instead.
            Text(subtitle.ifBlank { stringResource(R.string.ssb_waiting_voice) }, color = kwVfdCyan, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            // The translation is hidden when blank or identical to the subtitle, so the same words
            // never appear twice.
            if (translation.isNotBlank() && translation != subtitle) Text(translation, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (pair.isNotBlank()) Text(pair, color = kwLedGreen, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        // This when has no else branch, so it must cover every VoiceToneStatus value; a new value
        // needs its own string here or the code will not compile.
        val pitchText = when (tone) {
            VoiceToneStatus.TOO_LOW -> R.string.ssb_pitch_too_low
            VoiceToneStatus.PERFECT -> R.string.ssb_pitch_perfect
            VoiceToneStatus.TOO_HIGH -> R.string.ssb_pitch_too_high
            VoiceToneStatus.NO_VOICE -> R.string.ssb_pitch_waiting
        }
        // The words come from the mapping above, while the colour comes from the status value
        // itself.
        Text(stringResource(pitchText), color = Color(tone.colorHex), fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            val keyMod = Modifier.weight(1f).height(36.dp)
            KenwoodKeyButton(stringResource(R.string.ssb_btn_next_fav), modifier = keyMod, style = 1, fontSize = 9.sp, onClick = onNextFavorite)
            KenwoodKeyButton(stringResource(R.string.ssb_btn_logbook), modifier = keyMod, fontSize = 9.sp, onClick = onOpenLogbook)
            KenwoodKeyButton(stringResource(R.string.ssb_btn_cluster), modifier = keyMod, fontSize = 9.sp, onClick = onOpenCluster)
        }

        // Spots and history entries are composed eagerly with forEach; nothing here is lazy or
        // scrollable.
        spots.forEach { spot ->
            Row(Modifier.fillMaxWidth().background(kwPanelBg, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // Locale.US keeps a decimal point on any phone locale. For example, 14250.04
                // prints as "14250.0".
                Text(String.format(Locale.US, "%.1f", spot.freqKhz), color = kwVfdAmber, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(60.dp))
                // The partner part, with its arrow, is appended only when partnerCallsign is
                // non-empty.
                Text(
                    "${spot.primaryFlag} ${spot.primaryCallsign}" + (if (spot.partnerCallsign.isNotEmpty()) " ⇄ ${spot.partnerFlag} ${spot.partnerCallsign}" else ""),
                    color = kwVfdCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f)
                )
                Text("${spot.langFlag} ${spot.timeLabel}", color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
            }
        }
        history.forEach { item ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
                Text("${item.time} ${item.langFlag} ${item.translatedText}", color = Color.LightGray, fontSize = 10.sp)
                // The original text is shown under the translation only when the two differ.
                if (item.originalText != item.translatedText) Text(item.originalText, color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }

    // The dialog sits outside the panel Column and is composed only while the flag is true.
    if (showLangDialog) {
        Dialog(onDismissRequest = { showLangDialog = false }) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 480.dp).background(kwChassisBg, RoundedCornerShape(12.dp))
                    .border(2.dp, kwVfdCyan, RoundedCornerShape(12.dp)).padding(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.ssb_lang_dialog_title), color = kwVfdCyan, fontSize = 14.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    KenwoodKeyButton("✕", modifier = Modifier.width(42.dp).height(34.dp), style = 2) { showLangDialog = false }
                }
                // The list scrolls inside the 480 dp height cap, so a long language list cannot
                // grow the dialog past it.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The entry whose code equals recognitionLang is drawn green. A tap calls
                    // setLanguage and then closes the dialog.
                    SsbVoiceSkimmerEngine.SUPPORTED_LANGUAGES.forEach { lang ->
                        Text(
                            "${lang.flag} ${lang.name}", color = if (recognitionLang == lang.code) kwLedGreen else Color.White, fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().clickable { voiceSkimmer.setLanguage(lang.code); showLangDialog = false }.padding(vertical = 6.dp)
                        )
                    }
                }
            }
        }
    }
}

// The Groq choice hands the engine the key saved in the settings; the Google choice clears it, so
// the Android recognizer transcribes. A running skim restarts on the new engine.
private fun selectVoiceEngine(voiceSkimmer: SsbVoiceSkimmerEngine, choice: TranslationEngine, context: Context) {
    // The file name and key are literals, so they must match exactly wherever the key is written.
    val prefs = context.getSharedPreferences("WELMEVIO_SDR_Vault", Context.MODE_PRIVATE)
    voiceSkimmer.selectedEngine.value = choice
    // A missing key becomes an empty string, and trimming drops stray spaces from a pasted key.
    voiceSkimmer.groqApiKey = if (choice == TranslationEngine.GROQ) prefs.getString("groq_api_key", "").orEmpty().trim() else ""
    // A running skim is switched off and on again so the new engine and key are picked up. With
    // the skim off, only the stored choice and key change.
    if (voiceSkimmer.isEnabled.value) {
        voiceSkimmer.setListeningState(false)
        voiceSkimmer.setListeningState(true)
    }
}
