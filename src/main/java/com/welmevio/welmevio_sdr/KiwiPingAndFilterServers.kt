/*
 * Tests copies of the servers in concurrent batches of six, updating the progress text after each
 * batch and handing the copied list to onUpdated on the main thread; the finally block clears the
 * pinging state even on cancellation.
 */
package com.welmevio.welmevio_sdr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun KiwiClient.pingAndFilterServers(
    serverList: List<SdrServer>,
    onUpdated: (List<SdrServer>) -> Unit
) {
    try {
        var mutableList = serverList.map { it.copy() }
        val total = mutableList.size
        var done = 0
        var iterationCount = 0

        mutableList.chunked(6).forEach { batch ->
            coroutineScope {
                batch.map { server ->
                    async { testSingleServerSync(server) }
                }.awaitAll()
            }

            done += batch.size
            iterationCount++
            pingProgressText.value = "$done / $total checked"

            // Fires after every fifth batch and after the last one; with 20 servers the batches
            // are 6, 6, 6 and 2, so only the final batch reports.
            if (iterationCount % 5 == 0 || done >= total) {
                withContext(Dispatchers.Main) {
                    onUpdated(mutableList)
                }
            }

            delay(60)
        }
    } finally {
        isPingingServers.value = false
        pingProgressText.value = ""
    }
}
