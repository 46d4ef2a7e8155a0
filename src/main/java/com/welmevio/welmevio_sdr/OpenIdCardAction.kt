/*
 * Each call builds a new CwOpenIdCardAction for the station and runs it.
 */
package com.welmevio.welmevio_sdr

internal class OpenIdCardAction(private val st: SkimmerStation) : () -> Unit {
    override fun invoke() = CwOpenIdCardAction(st).invoke()
}
