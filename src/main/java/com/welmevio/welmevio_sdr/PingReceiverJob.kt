/*
 * Probes one receiver's HTTP status page and, if the receiver reports itself online with a free
 * user slot, appends a copy that carries its GPS fix count and round-trip time to a list shared
 * across jobs. Jobs for many receivers may run at once against the same list, so each addition
 * locks on it. Any thrown error is swallowed, and that receiver is simply left out.
 */
package com.welmevio.welmevio_sdr

import okhttp3.Request

class PingReceiverJob(
    private val rx: TdoaReceiver,
    private val activeList: MutableList<TdoaReceiver>
) {
    suspend fun run() {
        try {
            val pStart = System.nanoTime()
            val statusUrl = "http://${rx.host}:${rx.port}/status"
            
            val req = Request.Builder()
                .url(statusUrl)
                .header("User-Agent", "WelmeVio-TDOA-Ping")
                .build()
                
            // The elapsed time is taken as soon as execute returns, before the body is read, so it
            // covers connecting, sending and waiting for headers.
            TdoaEngine.pingClient.newCall(req).execute().use { resp ->
                // Round-trip time in milliseconds
                val ddt = (System.nanoTime() - pStart) / 1_000_000.0
                if (resp.isSuccessful) {
                    val txt = resp.body?.string() ?: ""
                    if (txt.contains("users=")) {
                        val offlineStr = "offline=(\\d+)".toRegex().find(txt)?.groupValues?.get(1)
                        val offline = offlineStr?.toIntOrNull() ?: 0
                        
                        val usersStr = "users=(\\d+)".toRegex().find(txt)?.groupValues?.get(1)
                        val users = usersStr?.toIntOrNull() ?: 0
                        
                        val usersMaxStr = "users_max=(\\d+)".toRegex().find(txt)?.groupValues?.get(1)
                        // A missing users_max counts as 4, so users=3 passes and users=4 is
                        // rejected.
                        val usersMax = usersMaxStr?.toIntOrNull() ?: 4
                        
                        val fixesStr = "fixes=(\\d+)".toRegex().find(txt)?.groupValues?.get(1)
                        val fixes = fixesStr?.toIntOrNull() ?: 0
                        
                        // A missing offline field counts as 0, which means online.
                        if (offline == 0 && users < usersMax) {
                            synchronized(activeList) {
                                activeList.add(rx.copy(gpsFixesPerMin = fixes, rttMs = ddt))
                            }
                        }
                    }
                }
            }
        } catch (ignored: Throwable) {
            // Unreachable or failing receivers are skipped
        }
    }
}
