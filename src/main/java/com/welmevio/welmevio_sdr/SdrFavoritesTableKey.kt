/*
 * Maps an index to the non-null key of the item at that position.
 */
package com.welmevio.welmevio_sdr

internal class SdrFavoritesTableKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
