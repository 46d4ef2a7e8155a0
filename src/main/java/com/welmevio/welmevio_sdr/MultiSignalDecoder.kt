/*
 * Decodes FT8, FT4 and FT23 audio in time slots taken from the wall clock. processAudioPcm copies
 * PCM chunks onto a bounded queue, but only while one of those modes is active. A worker coroutine
 * drains the queue and appends each chunk to an 18-second rolling float buffer. Once per slot,
 * after a mode-specific offset and once enough samples exist, it snapshots the newest samples and
 * starts a native decode. Results are merged into ftMessages and passed to PskReporterEngine. The
 * rolling buffer and its sample counter are shared with clearAll under a lock on the array.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class MultiSignalDecoder {
    companion object {
        const val SAMPLE_RATE = 12000
        const val CW_PITCH_HZ = 800
        private const val ROLLING_SECONDS = 18
        /**
         * 12000 × 18 = 216000 samples.
         */
        private const val ROLLING_CAPACITY = SAMPLE_RATE * ROLLING_SECONDS
    }

    private data class AudioChunk(val samples: ShortArray, val dialKhz: Double)
    
    val activeMode = MutableStateFlow(DecoderMode.OFF)
    val lastSlotDecodedCount = MutableStateFlow(0)
    val isFtDecodingNow = MutableStateFlow(false)
    val ftSlotProgress = MutableStateFlow(0f) 
    val ftMessages = MutableStateFlow<List<FtDecodeLine>>(emptyList())
    
    val wordRecognitionEnabled = MutableStateFlow(true)

    fun attachContext(context: Context) { }

    private val audioQueue = ConcurrentLinkedQueue<AudioChunk>()
    /**
     * SupervisorJob keeps the worker loop alive when a launched decode job fails.
     */
    private val decoderScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    
    // Last ROLLING_SECONDS of FT audio, newest samples at the end
    private val rollingFtAudio = FloatArray(ROLLING_CAPACITY)
    /**
     * Counts samples since the last clearAll, so decoding waits until enough real audio has
     * arrived rather than leading zeros.
     */
    private var totalFtSamplesWritten = 0L
    private var activeFtSlotIndex = -1L
    private var slotDecodeLaunched = false

    init {
        startWorker()
    }

    private fun startWorker() {
        decoderScope.launch {
            while (isActive) {
                val chunk = audioQueue.poll()
                if (chunk == null) {
                    // Sleeps 8 ms only when the queue is empty, and drains every queued chunk
                    // before checking again.
                    delay(8)
                } else {
                    var currentChunk: AudioChunk? = chunk
                    while (currentChunk != null && isActive) {
                        processAudioInternal(currentChunk.samples, currentChunk.dialKhz)
                        currentChunk = audioQueue.poll()
                    }
                }
            }
        }
    }

    fun clearAll() {
        audioQueue.clear()
        ftMessages.value = emptyList()
        lastSlotDecodedCount.value = 0
        isFtDecodingNow.value = false
        slotDecodeLaunched = false
        synchronized(rollingFtAudio) {
            rollingFtAudio.fill(0f)
            totalFtSamplesWritten = 0L
        }
    }

    fun processAudioPcm(pcm: ShortArray, dialKhz: Double) {
        val mode = activeMode.value
        if (mode == DecoderMode.FT8 || 
            mode == DecoderMode.FT4 || 
            mode == DecoderMode.FT23) {
                
            // At 250 queued chunks, new audio is dropped. The copy lets the caller reuse its
            // array.
            if (audioQueue.size < 250) {
                audioQueue.offer(AudioChunk(pcm.copyOf(), dialKhz))
            }
        }
    }

    private fun appendToRollingBuffer(pcm: ShortArray) {
        synchronized(rollingFtAudio) {
            val n = pcm.size
            // A chunk as large as the whole buffer is discarded, not trimmed.
            if (n >= ROLLING_CAPACITY) return
            
            // Shifts old audio left by n and writes the new chunk at the tail. For n = 1200,
            // 214800 samples move and writing starts at index 214800.
            System.arraycopy(rollingFtAudio, n, rollingFtAudio, 0, ROLLING_CAPACITY - n)
            var outIdx = ROLLING_CAPACITY - n
            for (i in 0 until n) {
                // Dividing by 32768 maps 16-bit samples into the range -1 to just under 1.
                rollingFtAudio[outIdx++] = pcm[i] / 32768f
            }
            totalFtSamplesWritten += n
        }
    }

    private fun extractLastSamples(count: Int): FloatArray {
        val safeCount = count.coerceAtMost(ROLLING_CAPACITY)
        val out = FloatArray(safeCount)
        synchronized(rollingFtAudio) {
            System.arraycopy(rollingFtAudio, ROLLING_CAPACITY - safeCount, out, 0, safeCount)
        }
        return out
    }

    private fun processAudioInternal(pcm: ShortArray, dialKhz: Double) {
        val currentMode = activeMode.value
        if (currentMode != DecoderMode.FT8 && currentMode != DecoderMode.FT4 && currentMode != DecoderMode.FT23) return

        appendToRollingBuffer(pcm)
        val nowMs = System.currentTimeMillis()

        val periodMs = when (currentMode) {
            DecoderMode.FT23 -> 3750L
            DecoderMode.FT4 -> 7500L
            else -> 15000L
        }

        // In FT8, nowMs = 58600 gives slot 3 and 13600 ms into it, which is past the 13500
        // trigger.
        val currentSlotIndex = nowMs / periodMs
        val msIntoSlot = nowMs % periodMs

        ftSlotProgress.value = (msIntoSlot.toFloat() / periodMs).coerceIn(0f, 1f)

        // Entering a new slot re-arms the trigger, so each slot launches at most one decode.
        if (currentSlotIndex != activeFtSlotIndex) {
            activeFtSlotIndex = currentSlotIndex
            slotDecodeLaunched = false
        }

        val triggerAtMs = when (currentMode) {
            DecoderMode.FT23 -> 3200L  
            DecoderMode.FT4 -> 6500L   
            else -> 13500L             
        }

        // Gives 48000, 84000 or 168000 samples for FT23, FT4 and FT8.
        val requiredSamples = when (currentMode) {
            DecoderMode.FT23 -> SAMPLE_RATE * 4
            DecoderMode.FT4 -> (SAMPLE_RATE * 7L).toInt()
            else -> SAMPLE_RATE * 14
        }

        val minTotalSamples = when (currentMode) {
            DecoderMode.FT23 -> (SAMPLE_RATE * 3L)
            DecoderMode.FT4 -> (SAMPLE_RATE * 5L)
            else -> (SAMPLE_RATE * 10L)
        }

        if (!slotDecodeLaunched && msIntoSlot >= triggerAtMs && totalFtSamplesWritten >= minTotalSamples) {
            slotDecodeLaunched = true
            
            // If only 11 s have been written in FT8, 132000 samples are used instead of 168000.
            val actualSamplesToUse = minOf(requiredSamples.toLong(), totalFtSamplesWritten).toInt()
            val pcmSlotCopy = extractLastSamples(actualSamplesToUse)

            // The slot copy is taken before launching, so the decode reads a fixed snapshot while
            // the buffer keeps changing.
            decoderScope.launch {
                isFtDecodingNow.value = true
                try {
                    // FT23 is decoded with the same flag as FT4.
                    val isFT4Mode = (currentMode == DecoderMode.FT4 || currentMode == DecoderMode.FT23)
                    
                    val realDecoded = FtNativeEngine.decode(
                        pcmSlotCopy,
                        dialKhz,
                        isFT4Mode,
                        ::resolveCountryFlag
                    )

                    lastSlotDecodedCount.value = realDecoded.size

                    if (realDecoded.isNotEmpty()) {
                        // New lines go first, so distinctBy keeps the newest copy of each time and
                        // message pair. The list is capped at 100.
                        ftMessages.value = (realDecoded + ftMessages.value).distinctBy {
                            it.utcTime + "_" + it.message
                        }.take(100)

                        for (line in realDecoded) {
                            PskReporterEngine.ingestLocalFtDecode(line, isFT4Mode)
                        }
                    }
                } catch (e: Throwable) {
                    // Any failure is logged, and finally still clears the busy flag.
                    Log.e("DECODER", "Erreur décodage natif FT: ${e.message}")
                } finally {
                    isFtDecodingNow.value = false
                }
            }
        }
    }

    /**
     * Passed to the native decoder as a callback for each callsign.
     */
    private fun resolveCountryFlag(callsign: String): String {
        return CallsignResolver.resolveFlag(callsign)
    }
}
