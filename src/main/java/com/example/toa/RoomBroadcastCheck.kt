/*
 * Checks a room snapshot before a broadcast starts. If either active flag is set and the heartbeat
 * is fresh, it shows an error and stops. Otherwise it clears stale state and hands off to the
 * nearby-room check, which either shows a wait message through the status updater or calls
 * proceedWithBroadcast.
 */
package com.example.toa

import android.util.Log

import com.google.firebase.database.DataSnapshot

internal class RoomBroadcastCheck(private val roomId: String, private val fragment: BroadcastFragment, private val selectedIdx: Int) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        val hasLiveBroadcast = snapshot.child("currentBroadcast/isActive").getValue(Boolean::class.java) ?: false
        val newEngineActive = snapshot.child("webrtc/isActive").getValue(Boolean::class.java) ?: false
        val lastHeartbeat = snapshot.child("webrtc/broadcasterHeartbeat").getValue(Long::class.java) ?: 0L
        // A missing heartbeat reads as 0 and never counts as stale; for example, a heartbeat
        // 45,000 ms old is stale, but one 30,000 ms old is not.
        val isStale = lastHeartbeat > 0 && System.currentTimeMillis() - lastHeartbeat > 40_000

        if ((hasLiveBroadcast || newEngineActive) && !isStale) {
            fragment.tvBroadcastStatus.text = "❌ Another broadcast is already active in this room"
            Log.w("BroadcastFragment", "Active broadcast present in Firebase for room $roomId, cannot start")
        } else {
            if (hasLiveBroadcast || newEngineActive) {
                Log.w("BroadcastFragment", "Stale broadcast found in room $roomId. Clearing and proceeding.")
                // Reached only when a flag is set but the heartbeat is stale.
                fragment.clearRoomBroadcastState(roomId)
            }

            RoomActions.warnIfNearbyRoomIsLive(
                ctx = fragment.requireContext(),
                roomId = roomId,
                thisRoom = snapshot,
                isAlive = IsFragmentAdded(fragment),
                onWait = BroadcastStatusUpdater(fragment),
                proceed = ProceedWithBroadcast(fragment, roomId, selectedIdx)
            )
        }
    }
}
