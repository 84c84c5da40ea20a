package com.example.toa

/**
 * Confirms activeBroadcasts entry for this room has been removed.
 */
internal class ActiveBroadcastRemovedCallback(
    private val appLogger: AppLogger
) : ((Void?) -> Unit) {
    /**
     * Success callback for removing the activeBroadcasts entry; it only logs.
     */
    override fun invoke(void: Void?) {
        appLogger.d("LiveBroadcastManager", "✓ Firebase: activeBroadcasts entry removed")
    }
}
