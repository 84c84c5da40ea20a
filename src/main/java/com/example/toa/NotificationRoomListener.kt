package com.example.toa

import android.util.Log
import android.widget.Toast

import com.google.firebase.database.DataSnapshot

/**
 * Reacts to a room's broadcasterId value; opens the broadcast actions unless the current user is
 * that broadcaster.
 */
class NotificationRoomListener(
    private val myUid: String,
    private val activity: MainTabActivity,
    private val roomId: String,
    private val roomName: String,
) : (DataSnapshot) -> Unit {

                override fun invoke(snapshot: DataSnapshot) {
                    // A missing or non-string value becomes "", which never matches a non-empty
                    // uid.
                    val broadcasterId = snapshot.getValue(String::class.java) ?: ""

                    // Block self-notification: the current user is the broadcaster
                    // of this room and cannot listen to it.
                    if (myUid.isNotEmpty() && broadcasterId == myUid) {
                        Log.w("MainTabActivity",
                            "⚠️ Notification blocked: Cannot listen to own broadcast")
                        Toast.makeText(activity,
                            "You are broadcasting to this room",
                            Toast.LENGTH_SHORT).show()
                        return
                    }

                    // Navigate to Rooms tab and show the broadcast actions
                    activity.bottomNav.selectedItemId = R.id.nav_rooms
                    BroadcastActions.show(activity, roomId, roomName)
                }
}
