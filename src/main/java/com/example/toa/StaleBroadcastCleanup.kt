/*
 * Walks the rooms in a snapshot and force-clears broadcasts whose heartbeat is older than
 * staleThresholdMs, measured at the fixed time now. For each stale room it resets the
 * currentBroadcast fields, sets webrtc/isActive to false and removes webrtc/listeners. These three
 * writes are issued without waiting for one another.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

class StaleBroadcastCleanup(
    private val now: Long,
    private val staleThresholdMs: Long,
    private val database: DatabaseReference,
) : (DataSnapshot) -> Unit {

        override fun invoke(snapshot: DataSnapshot) {
            for (room in snapshot.children) {
                val roomId = room.key ?: continue
                val isActive = room
                    .child("currentBroadcast/isActive")
                    .getValue(Boolean::class.java) ?: false
                // Only rooms flagged active under currentBroadcast are checked; webrtc/isActive
                // alone never triggers cleanup here.
                if (!isActive) continue
                val heartbeat = room
                    .child("webrtc/broadcasterHeartbeat")
                    .getValue(Long::class.java) ?: 0L
                // Example: now 10000 and heartbeat 4000 give an age of 6000, which is stale under
                // a threshold of 5000. A missing heartbeat reads as 0, so its age equals now.
                val ageMs = now - heartbeat
                if (ageMs > staleThresholdMs) {
                    Log.d("MainTabActivity",
                        "⚠️ Stale broadcast detected in room $roomId (heartbeat ${ageMs}ms old), clearing")
                    // Update only the broadcast fields so the room's other fields are kept
                    database.child("prayerRooms/$roomId/currentBroadcast")
                        .updateChildren(mapOf(
                            "isActive"        to false,
                            "broadcasterId"   to "",
                            "broadcastId"     to "",
                            "chunkIndex"      to 0,
                            "latestChunkData" to "",
                            "chunkTimestamp"  to 0L
                        ))
                        .addOnSuccessListener {
                            Log.d("MainTabActivity",
                                "✅ Force-cleared stale broadcast in room: $roomId")
                        }
                    database.child("prayerRooms/$roomId/webrtc/isActive").setValue(false)
                    database.child("prayerRooms/$roomId/webrtc/listeners").removeValue()
                    // Only clear activeBroadcastRoomId if it was pointing here.
                    if (BroadcastFragment.activeBroadcastRoomId == roomId) {
                        BroadcastFragment.activeBroadcastRoomId = ""
                        Log.d("MainTabActivity", "✅ Cleared local activeBroadcastRoomId (stale cleanup)")
                    }
                }
            }
        }
}
