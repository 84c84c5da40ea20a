package com.example.toa

/** Whether [activity] is neither finishing nor destroyed. */
class StartBroadcastAliveCheck(private val activity: RoomDisplayActivity) : () -> Boolean {
    /**
     * Guards the start path against an activity that finished while awaiting a callback.
     */
    override fun invoke(): Boolean =
        !activity.isFinishing && !activity.isDestroyed
}
