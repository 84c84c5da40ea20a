package com.example.toa

/** Gives up starting the broadcast with an empty string. */
class EmptyScopeGiveUp(private val activity: RoomDisplayActivity) : () -> Unit {
    override fun invoke() {
        // Used as the dismiss callback when no scope was chosen.
        RoomDisplayActivity.startBroadcastHereGiveUp(activity, "")
    }
}
