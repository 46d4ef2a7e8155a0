/*
 * Maps an index to the key of the item at that position, and that key may be null.
 */
package com.welmevio.welmevio_sdr

private class PskReporterTableKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
