package com.example.toa

/**
 * Confirms the currentBroadcast field has been updated in Firebase.
 */
internal class BroadcastUpdatedCallback(
    private val appLogger: AppLogger
) : ((Void?) -> Unit) {
    /**
     * Success callback for the currentBroadcast write; it only logs.
     */
    override fun invoke(void: Void?) {
        appLogger.d("LiveBroadcastManager", "✓ Firebase: currentBroadcast updated")
    }
}
