/*
 * Claims a room for one broadcaster through a database transaction, then finishes or rolls back
 * the start. doTransaction writes broadcasterId when the slot is empty, already ours, or marked
 * stale, and aborts otherwise. onComplete compares the captured session with manager.claimSession
 * and checks isBroadcasting, so a late result is released or ignored. A current, committed claim
 * marks the room active, stamps the start time, clears old listeners and calls onClaimSucceeded.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction

internal class BroadcastClaimHandler(
    private val broadcasterId: String,
    private val heartbeatStale: Boolean,
    private val roomId: String,
    private val manager: LiveBroadcastManager,
    private val session: Int
) : Transaction.Handler {

    override fun doTransaction(currentData: MutableData): Transaction.Result {
        // The transaction can run more than once, first with a cached or null value, so the
        // decision is recomputed from currentData on every attempt.
        val currentBroadcaster = currentData.getValue(String::class.java)
        return if (currentBroadcaster.isNullOrEmpty() || currentBroadcaster == broadcasterId || heartbeatStale) {
            currentData.value = broadcasterId
            Transaction.success(currentData)
        } else {
            Log.w("LiveBroadcastManager", "Room $roomId already claimed by $currentBroadcaster (heartbeat fresh)")
            Transaction.abort()
        }
    }
    override fun onComplete(
        error: DatabaseError?,
        committed: Boolean,
        currentData: DataSnapshot?
    ) {
        // Example: if claimSession has moved from 3 to 4 by the time the handler for session 3
        // completes, the result is treated as stale even when committed.
        if (!committed || session != manager.claimSession || !manager.isBroadcasting) {
            if (committed) {
                // The claim was won after this start attempt was stopped or superseded;
                // release it unless a broadcast is running in this room now.
                Log.w("LiveBroadcastManager", "Claim for $roomId completed after the broadcast was stopped — releasing it")
                // If a newer broadcast is running in this room, it may own these nodes, so nothing
                // is released there.
                if (!manager.isBroadcasting || manager.broadcastRoomId != roomId) {
                    manager.database.child("prayerRooms/$roomId/webrtc")
                        .updateChildren(mapOf("isActive" to false, "broadcasterId" to ""))
                        .addOnFailureListener { e -> Log.w("LiveBroadcastManager", "Failed to release the claim: ${e.message}") }
                    manager.database.child("activeBroadcasts/$roomId").removeValue()
                }
            } else if (session == manager.claimSession) {
                // Only clear the broadcast state if it still belongs to this room
                if (manager.isBroadcasting && manager.broadcastRoomId == roomId) {
                    manager.isBroadcasting = false
                    manager.broadcastRoomId = ""
                }
                // A null error with committed false means the transaction aborted because a
                // broadcaster with a fresh heartbeat owns the room.
                val message = if (error != null) "❌ Cannot start broadcast: ${error.message}" else "❌ Another broadcaster is already active in this room"
                Log.w("LiveBroadcastManager", "Failed to claim room $roomId — error=${error?.message} committed=$committed")
                // Local audio is disposed before the stop and status callbacks run.
                manager.disposeLocalAudio()
                manager.onBroadcastStopped?.invoke()
                manager.onBroadcastStatus?.invoke(message)
            }
            return
        }
        manager.database.child("prayerRooms/$roomId/webrtc/isActive").setValue(true)
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "Failed to set isActive: ${e.message}")
            }
        manager.database.child("prayerRooms/$roomId/webrtc/broadcasterStartTime").setValue(System.currentTimeMillis())
            .addOnFailureListener { e -> Log.w("LiveBroadcastManager", "Failed to set startTime: ${e.message}") }
        // Clearing listeners drops nodes from earlier sessions, so polling reacts only to
        // listeners that register after this claim.
        manager.database.child("prayerRooms/$roomId/webrtc/listeners").removeValue()
            .addOnFailureListener { e -> Log.w("LiveBroadcastManager", "Failed to clear listeners: ${e.message}") }
        manager.onClaimSucceeded(roomId, broadcasterId)
    }
}
