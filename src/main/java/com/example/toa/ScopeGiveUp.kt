package com.example.toa

/** Hands the given string to the activity's give-up path for starting a broadcast. */
class ScopeGiveUp(private val activity: RoomDisplayActivity) : (String) -> Unit {
    override fun invoke(reason: String) {
        // The reason string is passed through unchanged, and an empty one is allowed.
        RoomDisplayActivity.startBroadcastHereGiveUp(activity, reason)
    }
}
