package com.example.toa

/**
 * Confirms isActive flag has been set to false.
 */
internal class IsActiveFalseCallback(
    private val appLogger: AppLogger
) : ((Void?) -> Unit) {
    /**
     * Success callback for setting isActive to false; it only logs.
     */
    override fun invoke(void: Void?) {
        appLogger.d("LiveBroadcastManager", "✓ Firebase: isActive set to false")
    }
}
