/*
 * Turns an index into the content type of the item at that position in items; an out-of-range
 * index throws.
 */
package com.welmevio.welmevio_sdr

internal class LogbookTableContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
