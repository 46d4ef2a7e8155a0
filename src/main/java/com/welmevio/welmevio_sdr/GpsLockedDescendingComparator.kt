/*
 * Orders receivers with any GPS fixes per minute before those with none.
 */
package com.welmevio.welmevio_sdr

internal class GpsLockedDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as TdoaReceiver).gpsFixesPerMin > 0, (a as TdoaReceiver).gpsFixesPerMin > 0)
}
