/*
 * Compares DxSpot values by timestampMs, for sorting.
 */
package com.welmevio.welmevio_sdr

import kotlin.comparisons.compareValues

// Orders spots newest first
class KiwiClientFetchDxClusterComparator : Comparator<DxSpot> {
    override fun compare(a: DxSpot, b: DxSpot): Int {
        // Passing b before a reverses the natural order, and equal timestamps return 0.
        return compareValues(b.timestampMs, a.timestampMs)
    }
}
