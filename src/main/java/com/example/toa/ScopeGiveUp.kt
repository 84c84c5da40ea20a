package com.example.toa

/** Hands the given string to the activity's give-up path for starting a broadcast. */
class ScopeGiveUp(private val activity: RoomDisplayActivity) : (String) -> Unit {
    override fun invoke(scope: String) {
        // The scope string is passed through unchanged, and an empty one is allowed.
        RoomDisplayActivity.startBroadcastHereGiveUp(activity, scope)
    }
}
