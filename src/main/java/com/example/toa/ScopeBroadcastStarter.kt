package com.example.toa

/** Sets the scope, begins the broadcast in this room and publishes the scope. */
class ScopeBroadcastStarter(private val activity: RoomDisplayActivity, private val fresh: PrayerRoom) : (String) -> Unit {
    override fun invoke(scope: String) {
        // The scope is set before beginBroadcastHere so the broadcast starts under it.
        BroadcastScope.set(scope)
        activity.beginBroadcastHere(fresh)
        // Published only after the broadcast has begun locally.
        BroadcastScope.publish(activity.roomId, scope)
    }
}
