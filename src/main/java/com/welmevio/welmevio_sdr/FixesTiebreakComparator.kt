/*
 * Refines a previous comparator, consulting GPS fix rate only when it ties.
 */
package com.welmevio.welmevio_sdr

internal class FixesTiebreakComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        // Swapped arguments sort descending: 12 fixes before 5.
        return if (previousCompare != 0) previousCompare else compareValues((b as TdoaReceiver).gpsFixesPerMin, (a as TdoaReceiver).gpsFixesPerMin)
    }
}
