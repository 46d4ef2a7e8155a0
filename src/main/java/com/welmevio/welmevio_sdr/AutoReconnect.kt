/*
 * Logs the attempt, then reconnects to the server with the client's current frequency, mode and
 * bandwidth.
 */
package com.welmevio.welmevio_sdr

internal fun autoReconnect(client: KiwiClient, srv: SdrServer) {
		client.logSniffer("⚡ [RECONNECT]", "Reconnecting to ${srv.name}...")
		client.connect(srv, client.currentFreqKhz, client.currentMode, client.currentBandwidthHz)
	}
