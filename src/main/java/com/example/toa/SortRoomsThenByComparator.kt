/*
 * Wraps a comparator and breaks its ties by ascending distanceMeters, so among equal rooms the
 * nearer ones come first.
 */
package com.example.toa

import java.util.Comparator

class SortRoomsThenByComparator<T : PrayerRoom>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) primary else compareValues(a.distanceMeters, b.distanceMeters)
    }
}
