/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.welmevio.welmevio_sdr

internal object SdrFavoritesNullKey : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? = null
}
