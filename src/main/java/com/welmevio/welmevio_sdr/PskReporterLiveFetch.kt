/*
 * Suspend function object that runs a live PSK Reporter fetch for the kHz frequency fixed at
 * construction, so later retunes do not change it.
 */
package com.welmevio.welmevio_sdr

import kotlinx.coroutines.CoroutineScope

internal class PskReporterLiveFetch(private val currentFreqKhz: Double) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        com.welmevio.welmevio_sdr.PskReporterEngine.fetchPskReporterLive(currentFreqKhz)
    }
}
