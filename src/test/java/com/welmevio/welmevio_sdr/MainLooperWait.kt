package com.welmevio.welmevio_sdr

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Waits up to [timeoutMs] for [cond], running what is handed to the main thread meanwhile. */
internal fun waitFor(timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
