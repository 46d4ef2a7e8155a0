/*
 * Returns the supplied key function's result for items[index]; an index outside the list throws.
 */
package com.welmevio.welmevio_sdr

internal class DxClusterKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key(items[it])
    }
}
