package com.example.toa

import com.google.android.gms.tasks.Task
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Deletes a room with what it leaves behind outside its own node (which holds its queue,
 * bookings, admins and members): its join requests, its diary, its displays' reports and its
 * live-broadcast marker. One multi-path write, so all of it goes or none of it.
 */
object RoomTeardown {
    private val LEFT_BEHIND = listOf("roomJoinRequests", "roomLogs", "roomDisplays", "activeBroadcasts")

    fun teardownAsAdmin(room: PrayerRoom): Task<Void> =
        Firebase.database.reference.updateChildren(
            (listOf(room.path) + LEFT_BEHIND).associate { "$it/${room.id}" to null })
}
