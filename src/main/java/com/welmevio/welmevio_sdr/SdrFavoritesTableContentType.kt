/*
 * Maps an index to the content type of the item at that position in items.
 */
package com.welmevio.welmevio_sdr

internal class SdrFavoritesTableContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
