/*
 * Action that writes band b into the shared selectedBandFilter state, which recomposes the places
 * that read it.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.runtime.MutableState

internal class DxBandFilterAction(
    private val b: String,
    private val selectedBandFilter: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedBandFilter.value = b
    }
}
