package com.example.toa

/**
 * Confirms webrtc/listeners node has been cleared in Firebase.
 */
internal class ListenersClearedCallback(
    private val appLogger: AppLogger
) : ((Void?) -> Unit) {
    /**
     * Success callback for clearing the listeners node; it only logs.
     */
    override fun invoke(void: Void?) {
        appLogger.d("LiveBroadcastManager", "✓ Firebase: listeners node cleared")
    }
}
