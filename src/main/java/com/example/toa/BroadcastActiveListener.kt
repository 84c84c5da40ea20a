/*
 * Watches a room's isActive value on the listener side. A true value records on the manager that
 * the broadcast was confirmed active. A later false, seen while still listening to this room,
 * schedules an end-of-broadcast notification on the main handler one second later.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Listen for when broadcast becomes active.
 * Handles both confirmation of start and detection of broadcast end.
 */
internal class BroadcastActiveListener(
    private val roomId: String,
    private val manager: LiveBroadcastManager
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        try {
            // A missing value reads as false, the same as an explicit false.
            val isActive = snapshot.getValue(Boolean::class.java) ?: false
            Log.d("[WebRTC]", "🔄 isActive changed: $isActive for room $roomId")

            // A false seen before any true is ignored through broadcastConfirmedActive, so the
            // initial snapshot delivered when the listener is attached cannot end listening.
            if (isActive) {
                // Broadcast started
                manager.broadcastConfirmedActive = true
                Log.d("[WebRTC]", "✓ Broadcast confirmed ACTIVE in Firebase")
            } else if (manager.broadcastConfirmedActive && manager.isListeningState && manager.listenRoomId == roomId) {
                // Broadcast end detected; handle it after 1 second
                manager.mainHandler.postDelayed({
                    // Re-check that we are still listening to this room
                    if (manager.isListeningState && manager.listenRoomId == roomId) {
                        Log.d("[WebRTC]", "📴 Broadcaster marked broadcast as ended")
                        manager.emitListenStatus("📴 Broadcast ended")

                        // serviceBroadcastEnded is notified before onBroadcastStopped; either may
                        // be null and is then skipped.
                        manager.serviceBroadcastEnded?.invoke()

                        manager.onBroadcastStopped?.invoke()
                    }
                }, 1000)
            }
        } catch (e: Exception) {
            Log.e("[WebRTC]", "Error in broadcastActiveListener.onDataChange: ${e.message}", e)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        try {
            Log.e("[WebRTC]", "❌ broadcastActiveListener cancelled: ${error.message}")
        } catch (e: Exception) {
            Log.e("[WebRTC]", "Error in broadcastActiveListener.onCancelled: ${e.message}", e)
        }
    }
}
