/*
 * Maps a list index to the content type that contentType returns for the item at that index.
 */
package com.welmevio.welmevio_sdr

internal class ItemsDefaultContentTypeMapper(
    private val contentType: (Any?) -> Any?, private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
