/*
 * Polls a room's listeners node while broadcasting. For each listener whose status is waiting or
 * reconnecting and that has no broadcaster peer yet, it starts a connection. It then refreshes the
 * broadcaster status.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot

/**
 * Poll callback for listeners.
 * Detects new listeners and creates PeerConnections.
 */
internal class ListenerPollCallback(
    private val manager: LiveBroadcastManager,
    private val roomId: String
) : ((DataSnapshot) -> Unit) {
    override fun invoke(snapshot: DataSnapshot) {
        if (!manager.isBroadcasting) return

        for (listenerSnapshot in snapshot.children) {
            val listenerId = listenerSnapshot.key ?: continue
            val status = listenerSnapshot.child("status").getValue(String::class.java) ?: ""

            if (status == "waiting" || status == "reconnecting") {
                // A listener that already has a peer is skipped, so repeated polls do not open
                // duplicate connections.
                if (manager.broadcasterPeers[listenerId] == null) {
                    // New listener detected
                    Log.d("[WebRTC]", "🔄 POLL: Detected new listener $listenerId - creating connection")

                    val success = manager.connectToListener(roomId, listenerId)
                    if (success) {
                        // The timestamp is stored only after a successful connect, and defaults to
                        // 0 when absent.
                        manager.peerListenerTs[listenerId] = listenerSnapshot.child("timestamp").getValue(Long::class.java) ?: 0L
                    }
                }
            }
        }

        // Update broadcaster status
        manager.updateBroadcasterStatus()
    }
}
