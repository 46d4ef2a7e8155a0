/*
 * Default content-type function that ignores its argument and always returns null.
 */
package com.welmevio.welmevio_sdr

internal object ItemsDefaultKeyNull : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
