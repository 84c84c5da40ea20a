/*
 * Scans the room children of a snapshot and builds a RoomBroadcastState for each room whose
 * broadcast is active under either currentBroadcast or webrtc. It then passes the collected list
 * to the callback once.
 */
package com.example.toa

import com.example.toa.MainTabActivity.RoomBroadcastState
import com.google.firebase.database.DataSnapshot

class FindActiveBroadcastsHandler(
    private val callback: (List<RoomBroadcastState>) -> Unit,
) : (DataSnapshot) -> Unit {

        override fun invoke(snapshot: DataSnapshot) {
            val activeBroadcasts = mutableListOf<RoomBroadcastState>()

            for (roomSnapshot in snapshot.children) {
                val roomId = roomSnapshot.key ?: continue

                val currentBroadcastActive = roomSnapshot.child("currentBroadcast/isActive")
                    .getValue(Boolean::class.java) ?: false
                val webrtcActive = roomSnapshot.child("webrtc/isActive")
                    .getValue(Boolean::class.java) ?: false
                // Either flag is enough to count a room as active; a missing flag reads as false.
                val isActive = currentBroadcastActive || webrtcActive

                if (isActive) {
                    // The id comes from currentBroadcast first, then webrtc, then falls back to an
                    // empty string. For example, a webrtc-only broadcast takes its id from
                    // webrtc/broadcasterId.
                    val broadcasterId = roomSnapshot.child("currentBroadcast/broadcasterId")
                        .getValue(String::class.java)
                        ?: roomSnapshot.child("webrtc/broadcasterId")
                            .getValue(String::class.java)
                        ?: ""

                    // A missing heartbeat is reported as 0.
                    val heartbeat = roomSnapshot.child("webrtc/broadcasterHeartbeat")
                        .getValue(Long::class.java) ?: 0L

                    // Listener state is kept under webrtc/listeners
                    val hasListeners = roomSnapshot.child("webrtc/listeners").childrenCount > 0

                    activeBroadcasts.add(RoomBroadcastState(
                        roomId      = roomId,
                        isActive    = isActive,
                        broadcasterId = broadcasterId,
                        heartbeat   = heartbeat,
                        hasListeners = hasListeners,
                    ))
                }
            }

            // Called even when no room is active, with an empty list.
            callback(activeBroadcasts)
        }
}
