/*
 * Returns the supplied function's content type for items[index]; an index outside the list throws.
 */
package com.welmevio.welmevio_sdr

internal class DxClusterContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
