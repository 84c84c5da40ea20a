/*
 * Scans a rooms snapshot for a live broadcast to join automatically. Rooms are walked in snapshot
 * order. The first room that is active, is not broadcast by this device and passes
 * RoomAccess.canReceive starts AudioStreamService listening and shows the activity's global
 * listening bar. Later rooms are ignored.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot

    internal class CheckAndConnectToBroadcastsHandler(
        private val myUid: String,
        private val fragment: SettingsFragment,
    ) : (DataSnapshot) -> Unit {
        override fun invoke(snapshot: DataSnapshot) {
            // Find FIRST active broadcast
            for (child in snapshot.children) {
                // A missing or non-boolean flag counts as inactive.
                val isActive = child.child("webrtc/isActive").getValue(Boolean::class.java) ?: false
                if (!isActive) continue

                val roomId = child.key ?: continue

                // Skip the room THIS device is broadcasting to
                val broadcasterId = child.child("webrtc/broadcasterId").getValue(String::class.java) ?: ""
                // With an empty myUid no room is skipped here, and a missing broadcasterId becomes
                // an empty string, so it never matches a non-empty uid.
                if (myUid.isNotEmpty() && broadcasterId == myUid) {
                    Log.d("SettingsFragment", "Skipping active broadcast $roomId — this device is the broadcaster")
                    continue
                }

                val roomName = child.child("name").getValue(String::class.java) ?: "Room"

                // Check access control before autoplay
                if (!RoomAccess.canReceive(child, myUid)) {
                    continue
                }

                // Autoplay this broadcast
                val ctx = fragment.requireContext()
                AudioStreamService.startListening(ctx, roomId, roomName)
                (fragment.activity as? MainTabActivity)
                    ?.showGlobalListeningBar("🔊 Listening: $roomName …")

                Log.d("SettingsFragment", "Autoplay enabled: connected to $roomName")
                break // Only connect to first active broadcast
            }
        }
    }
