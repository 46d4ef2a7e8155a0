/*
 * Action object that tunes to the stored server first, then runs the close callback.
 */
package com.welmevio.welmevio_sdr

internal class FavoriteRowSelectAndClose(
    private val onSelectServerAndTune: (SdrServer) -> Unit,
    private val srv: SdrServer,
    private val onClose: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        onSelectServerAndTune(srv)
        onClose()
    }
}
