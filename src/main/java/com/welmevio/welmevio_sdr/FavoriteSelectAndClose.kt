/*
 * Zero-argument action that passes its stored server to the tune callback, then calls close.
 */
package com.welmevio.welmevio_sdr

internal class FavoriteSelectAndClose(
    private val onSelectServerAndTune: (SdrServer) -> Unit,
    private val srv: SdrServer,
    private val onClose: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        onSelectServerAndTune(srv)
        onClose()
    }
}
