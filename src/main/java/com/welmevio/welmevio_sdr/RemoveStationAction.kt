/*
 * Each call builds a new CwRemoveStationAction from the client and station, then runs it.
 */
package com.welmevio.welmevio_sdr

internal class RemoveStationAction(
    private val client: KiwiClient, private val st: SkimmerStation,
) : () -> Unit {
    override fun invoke() = CwRemoveStationAction(client, st).invoke()
}
