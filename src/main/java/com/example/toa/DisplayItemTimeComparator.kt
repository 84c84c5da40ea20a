package com.example.toa

/** Orders queue items by their entry's scheduled time. */
class DisplayItemTimeComparator : Comparator<DisplayQueueAdapter.Item> {
    /**
     * compareValues puts a null scheduled time before any non-null one.
     */
    override fun compare(o1: DisplayQueueAdapter.Item, o2: DisplayQueueAdapter.Item): Int =
        compareValues(o1.entry.scheduledTime, o2.entry.scheduledTime)
}
