/*
 * Zero-argument action that forwards its captured server to the favorite-toggle callback.
 */
package com.welmevio.welmevio_sdr

internal class FavoriteToggleAction(
    private val onToggleFavorite: (SdrServer) -> Unit,
    private val srv: SdrServer,
) : () -> Unit {

    override fun invoke() = onToggleFavorite(srv)
}
