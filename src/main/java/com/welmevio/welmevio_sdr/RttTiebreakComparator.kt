/*
 * Refines a previous comparator; on a tie, lower round-trip time sorts first, e.g. 40 ms before 90
 * ms.
 */
package com.welmevio.welmevio_sdr

internal class RttTiebreakComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as TdoaReceiver).rttMs, (b as TdoaReceiver).rttMs)
    }
}
