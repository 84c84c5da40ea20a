package com.example.toa

/** Whether [activity] is neither finishing nor destroyed. */
class ConfirmLeaveAliveCheck(private val activity: RoomDisplayActivity) : () -> Boolean {
    /**
     * Checked before acting on a confirm-leave result, since the activity may have gone while the
     * dialog was open.
     */
    override fun invoke(): Boolean = !activity.isFinishing && !activity.isDestroyed
}
