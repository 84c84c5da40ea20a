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
) {
    /** True when this booking belongs to a recurring series. */
    val isSeries: Boolean get() = repeatCount >= 0
}
