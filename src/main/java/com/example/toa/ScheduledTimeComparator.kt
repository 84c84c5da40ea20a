/*
 * Adds a tie-breaker to another comparator: the base ordering wins, and entries it ranks equal are
 * ordered by scheduledTime, earliest first.
 */
package com.example.toa

class ScheduledTimeComparator(private val baseComparator: Comparator<Pair<String, PrayerQueue>>) : Comparator<Pair<String, PrayerQueue>> {

    override fun compare(left: Pair<String, PrayerQueue>, right: Pair<String, PrayerQueue>): Int {
        val statusCmp = baseComparator.compare(left, right)
        return if (statusCmp != 0) {
            statusCmp
        } else {
            compareValues(left.second.scheduledTime, right.second.scheduledTime)
        }
    }
}
