package com.example.toa

/**
 * Comparator for live entries sorted by distance ascending
 */
class LiveBarDistanceComparator : Comparator<LiveBarEntry> {
    /**
     * compareValues on Float puts the smallest distance first; equal distances compare as 0, so a
     * stable sort keeps their original order.
     */
    override fun compare(a: LiveBarEntry, b: LiveBarEntry): Int = compareValues(a.meters, b.meters)
}
