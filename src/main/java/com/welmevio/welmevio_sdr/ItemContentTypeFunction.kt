package com.welmevio.welmevio_sdr

// Maps an item index to the content type of the item at that position.
internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within 0 until items.size, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
