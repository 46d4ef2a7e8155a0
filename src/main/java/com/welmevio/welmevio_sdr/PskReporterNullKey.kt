/*
 * Singleton function, private to this file, that returns null for any argument.
 */
package com.welmevio.welmevio_sdr

private object PskReporterNullKey : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? = null
}
