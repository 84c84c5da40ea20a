/*
 * Wraps another pair comparator: thenBy decides first and room names only break its ties, so two
 * rooms at equal distance fall back to name order.
 */
package com.example.toa

    class PickRoomNameThenComparator(
        private val thenBy: Comparator<Pair<PrayerRoom, Float?>>,
    ) : Comparator<Pair<PrayerRoom, Float?>> {
        override fun compare(
            o1: Pair<PrayerRoom, Float?>,
            o2: Pair<PrayerRoom, Float?>,
        ): Int {
            val cmp = thenBy.compare(o1, o2)
            return if (cmp != 0) cmp else compareValues(o1.first.name, o2.first.name)
        }
    }
