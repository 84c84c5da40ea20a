/*
 * Logs that a heartbeat was cleared and updates no counter.
 */
package com.example.toa

import android.util.Log

object StaleRoomClearedHeartbeat : (Void?) -> Unit {
        override fun invoke(v: Void?) {
            Log.d("StaleCleanupSystem", "    ✓ Cleared heartbeat")
        }
}
