package com.welmevio.welmevio_sdr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

suspend fun discoverGpsLockedReceivers(): List<TdoaReceiver> = withContext(Dispatchers.IO) {
    val activeList = mutableListOf<TdoaReceiver>()
    val jobs = TdoaEngine.allMergedReceivers.map { rx ->
        async { PingReceiverJob(rx, activeList).run() }
    }
    // The list is read only after every ping has finished.
    jobs.awaitAll()

    // GPS-locked receivers first, then the most GPS fixes, then the lowest ping.
    activeList.sortedWith(RttTiebreakComparator(FixesTiebreakComparator(GpsLockedDescendingComparator())))
}
