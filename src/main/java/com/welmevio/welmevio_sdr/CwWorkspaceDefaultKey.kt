/*
 * Key function that ignores its argument and always returns null.
 */
package com.welmevio.welmevio_sdr

internal object CwWorkspaceDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
