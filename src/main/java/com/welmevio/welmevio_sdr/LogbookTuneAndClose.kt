/*
 * Action that tunes to the captured log entry's kHz frequency and mode, then closes.
 */
package com.welmevio.welmevio_sdr

internal class LogbookTuneAndClose(
    private val onTune: (Double, String) -> Unit,
    private val log: LogEntry,
    private val onClose: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        onTune(log.freqKhz, log.mode)
        onClose()
    }
}
