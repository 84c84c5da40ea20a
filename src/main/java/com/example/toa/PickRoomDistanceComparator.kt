/*
 * Orders room/distance pairs by ascending distance; a null distance counts as Float.MAX_VALUE, so
 * rooms without one sort last.
 */
package com.example.toa

    class PickRoomDistanceComparator : Comparator<Pair<PrayerRoom, Float?>> {
        override fun compare(
            o1: Pair<PrayerRoom, Float?>,
            o2: Pair<PrayerRoom, Float?>,
        ): Int = compareValues(
            o1.second ?: Float.MAX_VALUE, o2.second ?: Float.MAX_VALUE
        )
    }
