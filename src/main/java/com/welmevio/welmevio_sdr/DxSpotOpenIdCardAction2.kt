package com.welmevio.welmevio_sdr

internal class DxSpotOpenIdCardAction2(
    private val onClose: () -> Unit,
    private val s: DxSpot
) : () -> Unit {
    /**
     * Closes first, then opens the ID card for the spot's dxCall.
     */
    override fun invoke() {
        onClose()
        StationLookupManager.openIdCard(s.dxCall)
    }
}
