package com.example.toa

/**
 * Confirms webrtc/isActive has been cleared in Firebase.
 */
internal class IsActiveClearedCallback(
    private val appLogger: AppLogger
) : ((Void?) -> Unit) {
    /**
     * Success callback for clearing webrtc/isActive; it only logs.
     */
    override fun invoke(void: Void?) {
        appLogger.d("LiveBroadcastManager", "✓ Firebase: webrtc/isActive cleared for next broadcast")
    }
}
