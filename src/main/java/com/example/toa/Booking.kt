package com.example.toa

/** One prayer-room booking: "this room is taken from [start] until [end]". */
data class Booking(
    val id: String,
    val start: Long,        // epoch millis
    val end: Long,          // epoch millis
    val note: String = "",  // optional - "Quran study group", etc.
    val by: String = "",    // who booked it
    /**
     * -1 = a one-off booking. >= 0 = part of a recurring series.
     */
    val repeatCount: Int = -1,
    /** Weeks dropped from the front of a series (stored as repeat/off by "just this one"). */
    val repeatOff: Int = 0,
) {
    /** True when this booking belongs to a recurring series. */
    val isSeries: Boolean get() = repeatCount >= 0

    /** Null for a one-off. [Repeat.off] is the week index of the series' next occurrence
     *  (writing off + 1 drops just that week); [Repeat.count] the weeks after it, 0 = no end. */
    val repeat: Repeat?
        get() {
            if (!isSeries) return null
            val now = System.currentTimeMillis()
            val next = RoomAvailability.occurrences(this, now, maxOf(now, start) + (repeatOff + 1L) * WEEK)
                .firstOrNull() ?: return Repeat(0, repeatOff)
            // Rounded to whole weeks, so a daylight-saving hour does not shift the index.
            val off = ((next.start - start + WEEK / 2) / WEEK).toInt()
            return Repeat(if (repeatCount == 0) 0 else repeatCount - off - 1, off)
        }

    data class Repeat(val count: Int, val off: Int)

    private companion object { const val WEEK = 7L * 24 * 60 * 60 * 1000 }
}
