/*
 * Ranks entries into buckets against a fixed now. Ongoing or iqomah is 0, pending is 1 and any
 * other status is 2. An entry that is over is 3 whatever its status, because isOver is checked
 * first. Lower ranks sort first.
 */
package com.example.toa

class StatusOverComparator(private val now: Long) : Comparator<Pair<String, PrayerQueue>> {

    override fun compare(left: Pair<String, PrayerQueue>, right: Pair<String, PrayerQueue>): Int {
        val aOrder = when {
            QueueCards.isOver(left.second, now) -> 3
            left.second.status == "ongoing" || left.second.status == "iqomah" -> 0
            left.second.status == "pending" -> 1
            else -> 2
        }
        val bOrder = when {
            QueueCards.isOver(right.second, now) -> 3
            right.second.status == "ongoing" || right.second.status == "iqomah" -> 0
            right.second.status == "pending" -> 1
            else -> 2
        }
        return compareValues(aOrder, bOrder)
    }
}
