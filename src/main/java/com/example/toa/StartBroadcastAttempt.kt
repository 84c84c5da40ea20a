package com.example.toa

/** Starts the broadcast with the overriding scope, or asks for one when there is none. */
class StartBroadcastAttempt(
    private val scopeOverride: String?,
    private val activity: RoomDisplayActivity,
    private val fresh: PrayerRoom,
) : () -> Unit {
    override fun invoke() {
        val broadcast = ScopeBroadcastStarter(activity, fresh)
        val settled = scopeOverride
        // A non-null override skips the prompt entirely; cancelling the prompt gives up with an
        // empty scope.
        if (settled != null) broadcast(settled) else BroadcastScope.ask(
            activity, fresh, EmptyScopeGiveUp(activity), ScopeForwarder(broadcast)
        )
    }
}
