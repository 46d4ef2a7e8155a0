/*
 * Each call builds a new CwFinalizeStationAction from the stored client, station and key, then
 * runs it.
 */
package com.welmevio.welmevio_sdr

internal class FinalizeStationAction(
    private val client: KiwiClient, private val st: SkimmerStation, private val groqKey: String,
) : () -> Unit {
    override fun invoke() = CwFinalizeStationAction(client, st, groqKey).invoke()
}
