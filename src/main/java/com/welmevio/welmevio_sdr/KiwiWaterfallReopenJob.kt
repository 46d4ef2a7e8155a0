package com.welmevio.welmevio_sdr

import kotlinx.coroutines.delay

// Reopens the waterfall socket after a short pause if the same Kiwi session is still active
internal class KiwiWaterfallReopenJob(private val client: KiwiClient, private val sessionTs: Long) {
    suspend operator fun invoke() {
        delay(2000L)
        // A stop, newer session, closed sound socket or switch away from Kiwi during the wait
        // cancels the reopen.
        if (this.client.isRunning && this.sessionTs == this.client.currentSessionTimestamp && this.client.sndSocket != null && this.client.activeServer?.type == SdrType.KIWI) {
            this.client.openKiwiWaterfallSocket(this.sessionTs)
        }
    }
}
