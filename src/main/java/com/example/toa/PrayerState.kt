/*
 * Holds the current "now praying" record read from a Realtime Database snapshot. A missing node,
 * or missing children, become empty strings and zero times, so such a state reports isOn as false.
 */
package com.example.toa

import com.google.firebase.database.DataSnapshot

/**
 * "Now praying" — who started which prayer, and until when.
 */
data class PrayerState(
    /** The entry being prayed. */
    val entryId: String = "",
    val prayerName: String = "",
    /** Wall-clock ms when this lock started. */
    val startedAt: Long = 0L,
    /** Wall-clock ms when it ends. */
    val endsAt: Long = 0L,
    val by: String = "",
    val byName: String = ""
) {
    /** On once started, until its end time has passed. */
    fun isOn(now: Long = System.currentTimeMillis()): Boolean =
        startedAt > 0L && endsAt > now

    companion object {
        fun fromSnapshot(s: DataSnapshot): PrayerState {
            // An absent node gives the default state, whose startedAt of 0 keeps isOn false.
            if (!s.exists()) return PrayerState()
            return PrayerState(
                entryId = s.readString("entryId"),
                prayerName = s.readString("prayerName"),
                startedAt = s.readLong("startedAt"),
                endsAt = s.readLong("endsAt"),
                by = s.readString("by"),
                byName = s.readString("byName")
            )
        }

        private fun DataSnapshot.readString(key: String): String =
            child(key).getValue(String::class.java) ?: ""

        /**
         * A child that is missing or not readable as Long gives 0. For example, with endsAt 0,
         * isOn is false for any current time.
         */
        private fun DataSnapshot.readLong(key: String): Long =
            child(key).getValue(Long::class.java) ?: 0L
    }
}
