/*
 * Record of one attendee, with a default for every field.
 */
package com.example.toa

data class AttendeeEntry(
    val uid: String = "",
    val displayName: String = "",
    val walkingMinutes: Int = 5,
    val joinedAt: Long = 0L,
)
