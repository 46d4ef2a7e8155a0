/*
 * Action that deletes the captured log entry through StationLogbookManager by its id.
 */
package com.welmevio.welmevio_sdr

internal class LogbookDeleteAction(private val log: LogEntry) : () -> Unit {

    override fun invoke() = StationLogbookManager.deleteEntry(log.id)
}
