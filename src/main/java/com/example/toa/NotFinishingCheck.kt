package com.example.toa

/** Whether [activity] is not finishing. */
class NotFinishingCheck(private val activity: RoomDisplayActivity) : () -> Boolean {
    /**
     * Unlike the other checks, this one does not look at isDestroyed.
     */
    override fun invoke(): Boolean = !activity.isFinishing
}
