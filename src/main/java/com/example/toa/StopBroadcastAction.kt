/*
 * Stops the broadcast for the activity's own room when invoked.
 */
package com.example.toa

class StopBroadcastAction(private val activity: RoomDisplayActivity) : () -> Unit {
    override fun invoke() {
        BroadcastPrayer.onStop(activity, activity.roomId)
    }
}
