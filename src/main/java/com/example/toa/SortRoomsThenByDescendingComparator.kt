/*
 * Wraps a comparator and breaks its ties by isActive descending. Because true sorts above false,
 * active rooms come first.
 */
package com.example.toa

import java.util.Comparator

class SortRoomsThenByDescendingComparator<T : PrayerRoom>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) primary else compareValues(b.isActive, a.isActive)
    }
}
