/*
 * Watches connectivity for a running KiwiClient and skips the first onAvailable. A restored
 * network triggers an auto-reconnect after 1000 ms unless the client is already ONLINE. Losing the
 * last active network sets the state to CONNECTING and posts a waiting message.
 */
package com.welmevio.welmevio_sdr

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

import kotlin.jvm.internal.Ref

class NetworkMonitorCallback(private val isInitial: Ref.BooleanRef, private val client: KiwiClient, private val cm: ConnectivityManager) : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The first callback only reports the network already present at registration
            if (isInitial.element) {
                isInitial.element = false
                return
            }
            if (client.isRunning && client.connectionState.value != ConnectionState.ONLINE) {
                client.logSniffer("📶 [NET]", "Network restored while disconnected")
                client.triggerAutoReconnect("Réseau rétabli", 1000L)
            }
        }
        override fun onLost(network: Network) {
            val noActiveNet = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cm.activeNetwork == null
            } else {
                // Before API 23 the active network cannot be queried here, so any lost network
                // counts as having no network at all.
                true 
            }
            if (client.isRunning && noActiveNet) {
                client.logSniffer("⚠️ [NET]", "Active network connection lost")
                // The state is set to CONNECTING rather than ONLINE, so a later onAvailable sees
                // it as not ONLINE and reconnects.
                client.connectionState.value = ConnectionState.CONNECTING
                client.publishUserStatus("📶 Connexion Internet perdue — En attente du réseau...", true)
            }
        }
    }
