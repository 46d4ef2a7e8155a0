package com.welmevio.welmevio_sdr

internal class DxSpotSelectAction2(
    private val onSelectSpot: (DxSpot) -> Unit,
    private val s: DxSpot,
    private val onClose: () -> Unit
) : () -> Unit {
    /**
     * onClose runs only after onSelectSpot returns without throwing.
     */
    override fun invoke() {
        onSelectSpot(s)
        onClose()
    }
}
