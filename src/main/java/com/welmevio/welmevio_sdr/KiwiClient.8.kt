package com.welmevio.welmevio_sdr

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows one part of the KiwiClient class: tuning, handling of incoming
// sound packets and the audio playback thread. The members it uses from other parts
// of the class are listed here as signatures:
//   val cwSkimmer: CwSkimmerEngine
//   val digiHub: DigiModesEngine
//   internal fun logSniffer(prefix: String, message: String)
//   private fun applySourceFilterAndDspInPlace(pcm: ShortArray)
//   @Synchronized private fun projectWebSdrFullBandToLocalView(scrollWaterfall: Boolean)
//   internal fun evaluateSquelchGate(curDbm: Float)
//   internal fun clearWaterfallBuffer()
//   private fun onAudioUnderrunDetected()
//   private fun stopAudioPlaybackThread()
//   private fun sendTuneCommandNow(dialKhz: Double, mode: String, bwHz: Int)
class KiwiClient {
    private val clientScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    val sMeterDbm = MutableStateFlow(-120f)
    val sMeterPeakDbm = MutableStateFlow(-120f)
    val afVolume = MutableStateFlow(0.55f)
    val isMuted = MutableStateFlow(false)
    val attOn = MutableStateFlow(false)
    
    val wfCenterKhz = MutableStateFlow(14.200)
    
    val audioJitterBufferMs = MutableStateFlow(250) 
    
    // Copies of audio blocks for the background DSP worker
    private val dspAudioQueue = ConcurrentLinkedQueue<ShortArray>()
    private var webSdrFullBandBins = IntArray(0)

    var currentFreqKhz = 14200.0
    var currentMode = "usb"
    var currentBandwidthHz = 2400

    @Volatile var isRunning = false
    @Volatile private var sndJitterEwmaMs = 0f
    @Volatile private var lastSndPacketRxMs = 0L
    @Volatile private var maxSndGapInWindowMs = 0L
    @Volatile private var wfFramesSinceTune = 0
    @Volatile private var isSqlCurrentlyGated = false
    @Volatile private var specResetSeq = 0L

    @Volatile var isAppInBackground = false
    private var lastSmeterUiUpdateMs = 0L
    @Volatile private var isAudioStreamActive = false
    
    @Volatile private var forceAudioReprime = false

    private var activeServer: SdrServer? = null
    private var audioPlaybackThread: Thread? = null
    private var dspWorkerJob: Job? = null
    private var tuneDebounceJob: Job? = null
    private var lastTuneSentMs = 0L
    @Volatile private var ignoreUnderrunUntilMs = 0L
    @Volatile private var isAudioThreadRunning = false

    private var adpcmState = AdpcmDecoder.State()
    private val audioPcmQueue = ArrayBlockingQueue<ShortArray>(64)
    @Volatile private var targetAudioBufferPackets = 6

    val voiceSkimmer: SsbVoiceSkimmerEngine = SsbVoiceSkimmerEngine()
    
    // Multi-mode parallel decoder for JS8Call, FT4, FT2, CW Skimmer, and Aeronautical/MARS
    private val digitalDecoder = MultiSignalDecoder()

    fun tune(freqKhz: Double, mode: String, bwHz: Int) {
        // 0.02 kHz is 20 Hz. Smaller moves keep the queued audio. A jump of more than 250 kHz
        // counts as a band change and resets the waterfall.
        val freqChanged = Math.abs(freqKhz - currentFreqKhz) > 0.02
        val bandChanged = Math.abs(freqKhz - currentFreqKhz) > 250.0 
        val modeChanged = mode.lowercase() != currentMode
        
        currentFreqKhz = freqKhz
        currentMode = mode.lowercase()
        currentBandwidthHz = bwHz
        
        if (freqChanged || modeChanged) {
            // Drops audio queued at the old frequency or mode so it is not played after the
            // change.
            audioPcmQueue.clear()
        }
        
        if (bandChanged) {
            wfFramesSinceTune = 0
            clearWaterfallBuffer()
            specResetSeq++
        }
        
        // State is updated even when stopped, so the next start uses the latest tuning.
        if (!isRunning) return
        
        if (activeServer?.type != SdrType.KIWI) {
            wfCenterKhz.value = freqKhz
            if (webSdrFullBandBins.isNotEmpty()) {
                projectWebSdrFullBandToLocalView(scrollWaterfall = false)
            }
        }
        
        val now = System.currentTimeMillis()
        // Sends at once when at least 45 ms have passed since the last send. Otherwise only the
        // last request in a burst is sent.
        if (now - lastTuneSentMs >= 45L) {
            // Immediate if enough time passed since last frame
            lastTuneSentMs = now
            tuneDebounceJob?.cancel()
            sendTuneCommandNow(freqKhz, currentMode, bwHz)
        } else {
            // Debounce rapid scroll bursts: wait 45ms after the LAST intent before sending
            tuneDebounceJob?.cancel()
            tuneDebounceJob = clientScope.launch {
                delay(45)
                lastTuneSentMs = System.currentTimeMillis()
                // Reads the current fields when the delay ends, so the newest tuning wins over the
                // values captured in this call.
                sendTuneCommandNow(currentFreqKhz, currentMode, currentBandwidthHz)
            }
        }
    }

    private fun handleSoundPacket(data: ByteArray) {
        if (!isRunning || data.size < 10) return
        // Only packets tagged "SND" with the full 10-byte header are handled.
        if (data[0] != 'S'.code.toByte() || data[1] != 'N'.code.toByte() || data[2] != 'D'.code.toByte()) return
        
        val flags = data[3].toInt() and 0xFF
        
        // Parse S-Meter from header bytes 8 & 9
        val smRaw = ((data[8].toInt() and 0xFF) shl 8) or (data[9].toInt() and 0xFF)
        val attAdj = if (attOn.value) 15f else 0f
        // The S-meter field is tenths of a dB above -127 dBm, so 600 gives -67 dBm. With the
        // attenuator on, another 15 dB is subtracted.
        val rawDbm = (smRaw * 0.1f) - 127f - attAdj
        
        val now = System.currentTimeMillis()
        
        // Throttle S-Meter and Squelch UI/Logic updates to one every 80ms
        if (!isAppInBackground && now - lastSmeterUiUpdateMs >= 80L) {
            lastSmeterUiUpdateMs = now
            
            // Apply exponential moving average (EMA) smoothed S-Meter display value
            val nextSm = (sMeterDbm.value * 0.45f) + (rawDbm * 0.55f)
            sMeterDbm.value = nextSm
            
            // Peak tracking: follow new peaks at once, otherwise decay slowly
            if (nextSm > sMeterPeakDbm.value) {
                sMeterPeakDbm.value = nextSm
            } else {
                // Updates come at most every 80 ms, so the peak falls about 6 dB per second, never
                // below -121 dBm.
                sMeterPeakDbm.value = (sMeterPeakDbm.value - 0.5f).coerceAtLeast(-121f)
            }
            
            // Evaluate the squelch gate
            evaluateSquelchGate(nextSm)
        }
        
        // Audio payload starts after the 10-byte SND header
        val audioOffset = 10
        val audioLen = data.size - audioOffset
        if (audioLen <= 0) return
        
        // Flag bit 0x10 marks ADPCM. The decoder state is carried across packets and must not be
        // reset between them.
        val pcm: ShortArray = if ((flags and 0x10) != 0) {
            // Continuous ADPCM decoding with persistent state to avoid predictor index desync/ticking
            AdpcmDecoder.decode(data, audioOffset, audioLen, adpcmState)
        } else {
            // If it is standard uncompressed PCM, parse it raw
            val shortArr = ShortArray(audioLen / 2)
            // Raw PCM is big-endian 16-bit. An odd trailing byte is dropped.
            val byteBuffer = ByteBuffer.wrap(data, audioOffset, audioLen).order(ByteOrder.BIG_ENDIAN)
            byteBuffer.asShortBuffer().get(shortArr)
            shortArr
        }
        
        // 1. Check jitter/arrival patterns for dynamic buffer priming
        val expectedMs = pcm.size * 1000f / 12000f
        if (lastSndPacketRxMs > 0) {
            val gapMs = (now - lastSndPacketRxMs).coerceAtLeast(0L)
            if (gapMs > maxSndGapInWindowMs) maxSndGapInWindowMs = gapMs
            
            val jitter = Math.abs(gapMs - expectedMs)
            // Slow average of arrival jitter, giving each new sample 12% weight.
            sndJitterEwmaMs = (sndJitterEwmaMs * 0.88f) + (jitter * 0.12f)
            
            // Dynamically adjust target buffer based on arrival variance (Jitter)
            if (sndJitterEwmaMs > 38f && targetAudioBufferPackets < 18 && now >= ignoreUnderrunUntilMs) {
                targetAudioBufferPackets = (targetAudioBufferPackets + 1).coerceAtMost(18)
                audioJitterBufferMs.value = (targetAudioBufferPackets * expectedMs).roundToInt()
            }
        }
        lastSndPacketRxMs = now
        
        // 2. Apply source filtering and DSP in place
        applySourceFilterAndDspInPlace(pcm)
        
        // 3. Pass demodulated audio to the Voice Skimmer & Multi-Signal Decoder
        if (voiceSkimmer.isEnabled.value && currentMode != "cw") {
            voiceSkimmer.feedAudioPcm(pcm, currentFreqKhz, currentMode, sMeterDbm.value)
        }
        if (digitalDecoder.activeMode.value != DecoderMode.OFF) {
            digitalDecoder.processAudioPcm(pcm, currentFreqKhz)
        }
        val needCwDsp = currentMode == "cw"
        val needDigiDsp = BackgroundSdrHub.foregroundMode != null
        if (needCwDsp || needDigiDsp) {
            // At most 180 blocks wait for the DSP worker. Beyond that new blocks are skipped, so a
            // slow worker cannot grow memory without limit.
            if (dspAudioQueue.size < 180) {
                // The queued block is scaled in place by the playback thread, so the DSP worker
                // needs its own copy.
                val ss = pcm.copyOf() // Allocate copy to safely pass to background thread
                dspAudioQueue.offer(ss)
            }
        }
        
        // Squelch gating:
        val isGated = isSqlCurrentlyGated
        
        if (!isMuted.value && !isGated) {
            // Prevent infinite queue accumulation due to target drift or CPU jitter:
            if (audioPcmQueue.size >= 8) {
                // Trimming starts once 8 packets are queued and drops the oldest down to target +
                // 4, capped at 40. The queue holds 64, and offer discards the newest packet when
                // it is full.
                val keepTarget = (targetAudioBufferPackets + 4).coerceAtMost(40)
                while (audioPcmQueue.size > keepTarget) {
                    audioPcmQueue.poll()
                }
            }
            // Feed decoded pcm samples into adaptive queue
            audioPcmQueue.offer(pcm)
        } else {
            // Muted or gated: still mark the stream as active
            isAudioStreamActive = true
        }
    }

    private fun startAudioPlaybackThread() {
        // Stopping first keeps two playback threads from sharing the queue.
        stopAudioPlaybackThread()
        isAudioThreadRunning = true
        audioPcmQueue.clear()
        
        // 1. Initial priming is handled dynamically inside the audio loop

        val thread = Thread {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            var track: AudioTrack? = null
            try {
                val sampleRate = 12000
                val bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                
                // At least twice the minimum buffer, and no less than 4096 bytes
                val smoothBufferBytes = Math.max(bufferSize * 2, 4096)
                
                track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setBufferSizeInBytes(smoothBufferBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        }
                    }
                    .build()

                track.play()
                
                var emptyPolls = 0
                
                // Zero-filled keep-alive frame written while priming or starved
                val silentKeepAliveFrame = ShortArray(128)
                
                var isPriming = true
                var primeStartMs = System.currentTimeMillis()
                var wasUnderrun = false
                var lastDiagLogMs = 0L
                val resampledBuffer = ShortArray(1024)
                
                while (isAudioThreadRunning && isRunning) {
                    // A missing server is treated as WebSDR.
                    val isWebSdr = activeServer?.type != SdrType.KIWI

                    if (forceAudioReprime) {
                        forceAudioReprime = false
                        isPriming = true
                        primeStartMs = System.currentTimeMillis()
                        emptyPolls = 0
                    }
                    
                    // Playback primes to at most 8 packets, even when the jitter logic has raised
                    // the target further.
                    val targetPkts = targetAudioBufferPackets.coerceIn(3, 8)

                    val qSize = audioPcmQueue.size
                    if (isPriming) {
                        val waitedMs = System.currentTimeMillis() - primeStartMs
                        // Keep priming until the target is reached, or give up waiting after 350ms once data is queued
                        if (qSize < targetPkts && (audioPcmQueue.isEmpty() || waitedMs < 350L)) {
                            // Play silent keep-alive frame to keep AudioFlinger AP alive
                            track.write(silentKeepAliveFrame, 0, silentKeepAliveFrame.size)
                            // Keep-alive frames of 128 samples are about 10.7 ms at 12 kHz, so the
                            // 12 ms sleep roughly matches the rate at which they are played.
                            Thread.sleep(12) // short sleep to reduce CPU utilization during priming
                            continue
                        }
                        isPriming = false
                        emptyPolls = 0
                    }

                    val driftRatio: Double = if (isWebSdr) {
                        val driftPkts = qSize - targetPkts
                        val deadband = 0
                        val err = if (driftPkts > deadband) {
                            driftPkts - deadband
                        } else if (driftPkts < -deadband) {
                            driftPkts + deadband
                        } else {
                            0
                        }
                        val safeErr = err.coerceIn(-4, 4)
                        // Resampling ratio, clamped to 0.85..1.05
                        (0.925 + safeErr * 0.015).coerceIn(0.85, 1.05)
                    } else {
                        1.0
                    }

                    val nowMsPos = System.currentTimeMillis()
                    if (nowMsPos - lastDiagLogMs > 2500L) {
                        lastDiagLogMs = nowMsPos
                        val bufMs = (qSize * 42.6f).roundToInt()
                        val sdrTag = if (isWebSdr) "WEBSDR" else "KIWISDR"
                        logSniffer("🎧 [$sdrTag BUFFER]", "File: $qSize paquets (~${bufMs} ms) | Ratio: ${String.format(Locale.US, "%.3f", driftRatio)} | Target: $targetPkts")
                    }
                    
                    // Wait up to 150ms for the next packet
                    val pcm = audioPcmQueue.poll(150, TimeUnit.MILLISECONDS)
                    
                    if (pcm != null) {
                        emptyPolls = 0
                        if (!isMuted.value && !isSqlCurrentlyGated) {
                            // KiwiSDR audio gets extra gain
                            val amplificationFactor = if (isWebSdr) 1.0f else 1.8f
                            val gain = afVolume.value * amplificationFactor
                            // 64 samples is about 5.3 ms at 12 kHz. The ramp starts at zero to
                            // avoid a click after silence.
                            val fadeSamples = if (wasUnderrun) 64.coerceAtMost(pcm.size) else 0
                            if (driftRatio == 1.0) {
                                for (i in pcm.indices) {
                                    // Anti-crackling fade-in on first samples resuming from underrun silence
                                    var boosted = (pcm[i] / 32768f) * gain
                                    if (i < fadeSamples) {
                                        boosted *= i.toFloat() / fadeSamples
                                    }
                                    // Clamping to ±0.95 and scaling by 32000 keeps output within
                                    // ±30400, short of 16-bit full scale.
                                    boosted = boosted.coerceIn(-0.95f, 0.95f)
                                    pcm[i] = (boosted * 32000f).toInt().toShort()
                                }
                                track.write(pcm, 0, pcm.size)
                            } else {
                                // The output length is the input length divided by the ratio, so
                                // 512 samples at 0.925 become 554. It is capped at the 1024-sample
                                // scratch buffer, and packets that would resample longer are cut
                                // there.
                                val outLen = (pcm.size / driftRatio).roundToInt().coerceIn(1, resampledBuffer.size)
                                val maxIdx = pcm.size - 1
                                for (j in 0 until outLen) {
                                    val srcPos = j * driftRatio
                                    val i0 = srcPos.toInt().coerceIn(0, maxIdx)
                                    val i1 = (i0 + 1).coerceAtMost(maxIdx)
                                    val frac = (srcPos - i0).toFloat()
                                    // Linear interpolation between neighbouring samples. Near the
                                    // end, i1 repeats the last sample instead of reading past the
                                    // array.
                                    val interped = pcm[i0] + (pcm[i1] - pcm[i0]) * frac
                                    var boosted = (interped / 32768f) * gain
                                    if (j < fadeSamples) {
                                        boosted *= j.toFloat() / fadeSamples
                                    }
                                    boosted = boosted.coerceIn(-0.95f, 0.95f)
                                    resampledBuffer[j] = (boosted * 32000f).toInt().toShort()
                                }
                                track.write(resampledBuffer, 0, outLen)
                            }
                            wasUnderrun = false
                            // Update stream active state
                            isAudioStreamActive = true
                        }
                    } else {
                        if (isAudioThreadRunning && isRunning) {
                            emptyPolls++
                            if (emptyPolls >= 3) {
                                if (!isMuted.value && !isSqlCurrentlyGated) {
                                    onAudioUnderrunDetected()
                                    wasUnderrun = true
                                    isPriming = true
                                    primeStartMs = System.currentTimeMillis()
                                }
                                // Write silence to keep the audio route active
                                track.write(silentKeepAliveFrame, 0, silentKeepAliveFrame.size)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
            }
            // Release the track whether the loop ended normally or failed
            try {
                // Runs after both normal exit and failure, so the track is always released.
                track?.pause()
                track?.flush()
                track?.release()
            } catch (e: Throwable) {
            }
        }
        thread.start()
        audioPlaybackThread = thread

        // 4. Launch fully decoupled background DSP compute processing coroutine!
        dspWorkerJob = clientScope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                val pcm = dspAudioQueue.poll()
                if (pcm == null) {
                    // When idle, the worker checks the queue again every 8 ms.
                    delay(8)
                    continue
                }
                try {
                    if (currentMode == "cw") {
                        cwSkimmer.processAudioBlock(pcm, currentFreqKhz, voiceSkimmer.groqApiKey)
                    }
                    if (BackgroundSdrHub.foregroundMode != null) {
                        digiHub.feedPcm(pcm)
                    }
                } catch (ex: Throwable) {
                    // Ignore
                }
            }
        }
    }

}
