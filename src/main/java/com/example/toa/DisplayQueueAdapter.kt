package com.example.toa

/** Queue items of a room's display board; DisplayItemTimeComparator orders them by time. */
class DisplayQueueAdapter {

    class Item(val entry: PrayerQueue)
}
