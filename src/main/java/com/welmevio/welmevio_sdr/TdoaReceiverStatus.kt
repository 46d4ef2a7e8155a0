/*
 * Holds mutable per-receiver progress: connection, stabilization, audio verification and rejection
 * flags, plus collected samples against a default 72000 target.
 */
package com.welmevio.welmevio_sdr

data class TdoaReceiverStatus(
    val receiver: TdoaReceiver,
    var isConnected: Boolean = false,
    var isStabilized: Boolean = false,
    var isAudioVerified: Boolean = false,
    var isRejected: Boolean = false,
    var samplesCollected: Int = 0,
    var targetSamples: Int = 72000,
    var statusText: String = "Standby"
)
