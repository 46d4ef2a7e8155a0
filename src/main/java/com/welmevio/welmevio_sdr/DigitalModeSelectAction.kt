/*
 * Action that reports mode m to the selection callback first, then calls onClose.
 */
package com.welmevio.welmevio_sdr

internal class DigitalModeSelectAction(
    private val onSelectMode: (DigiModeId) -> Unit,
    private val m: DigiModeId,
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSelectMode(m)
        onClose()
    }
}
