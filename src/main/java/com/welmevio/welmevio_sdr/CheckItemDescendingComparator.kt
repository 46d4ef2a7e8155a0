/*
 * Orders CheckItem values by envCoh from highest to lowest.
 */
package com.welmevio.welmevio_sdr

internal class CheckItemDescendingComparator : Comparator<CheckItem> {
    override fun compare(a: CheckItem, b: CheckItem): Int {
        // Swapping b and a reverses the natural order, so envCoh 0.9 sorts before 0.4.
        return compareValues(b.envCoh, a.envCoh)
    }
}
