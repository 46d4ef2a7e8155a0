package com.welmevio.welmevio_sdr

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * NavtexEngine.kt — Façade Navtex (FSK 100 Bd, Shift 170 Hz).
 */
class NavtexEngine(sampleRate: Int = 12000) {

    private val rttyInternal = RttyEngine(sampleRate).apply {
        baudRate.value = 100.0f
        shiftHz.value = 170
        autoBaudEnabled = false
    }

    val messageList = MutableStateFlow<List<String>>(emptyList())
    val rawText = MutableStateFlow("")

    // Propagation du signal du porche du moteur interne vers l'extérieur
    val isGateOpen: MutableStateFlow<Boolean>
        get() = rttyInternal.isGateOpen

    fun feedPcm(pcm: ShortArray) {
        rttyInternal.feedPcm(pcm)
        val current = rttyInternal.liveDecodedText.value
        rawText.value = current

        // A message is the text between ZCZC and the NNNN after it. Until both markers appear, the
        // text keeps accumulating.
        if (current.contains("ZCZC") && current.substringAfter("ZCZC").contains("NNNN")) {
            val block = current.substringAfter("ZCZC").substringBefore("NNNN").trim()
            // Blocks under 8 characters or already listed are skipped.
            if (block.length >= 8 && !messageList.value.contains(block)) {
                // Newest first, with at most 21 entries.
                messageList.value = listOf(block) + messageList.value.take(20)
            }
            // Clearing the internal text stops the same block from being extracted again.
            rttyInternal.clearAll()
        }
    }

    fun clear() {
        rawText.value = ""
        messageList.value = emptyList()
        rttyInternal.clearAll()
    }
}
