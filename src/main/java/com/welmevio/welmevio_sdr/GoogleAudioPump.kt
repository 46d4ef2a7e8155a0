/*
 * Drains engine.googleAudioQueue into a pipe output stream while the coroutine stays active,
 * writing and flushing each chunk; any thrown error ends the pump silently.
 */
package com.welmevio.welmevio_sdr

import android.os.ParcelFileDescriptor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.pumpGoogleAudio(
    engine: SsbVoiceSkimmerEngine,
    outStream: ParcelFileDescriptor.AutoCloseOutputStream,
) {
    try {
        while (isActive) {
            // The 60 ms timeout lets the loop recheck isActive when no audio arrives.
            val chunk = engine.googleAudioQueue.poll(60, TimeUnit.MILLISECONDS)
            if (chunk != null) {
                outStream.write(chunk)
                outStream.flush()
            }
        }
    } catch (e: Throwable) {
    }
}
