/*
 * Success callback for clearing a room's currentBroadcast. It increments the shared success
 * counter, logs progress against totalOps, and resets BroadcastFragment.activeBroadcastRoomId if
 * that id still names this room.
 */
package com.example.toa

import android.util.Log
import kotlin.jvm.internal.Ref

class StaleRoomClearedBroadcast(
    private val successCount: Ref.IntRef,
    private val totalOps: Ref.IntRef,
    private val roomId: String,
) : (Void?) -> Unit {
        override fun invoke(v: Void?) {
            successCount.element++
            Log.d("StaleCleanupSystem", "    ✓ Cleared currentBroadcast (${successCount.element}/${totalOps.element})")
            if (BroadcastFragment.activeBroadcastRoomId == roomId) {
                BroadcastFragment.activeBroadcastRoomId = ""
                Log.d("StaleCleanupSystem", "    ✓ Cleared local activeBroadcastRoomId")
            }
        }
}
