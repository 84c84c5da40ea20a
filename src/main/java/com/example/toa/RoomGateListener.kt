package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.jvm.internal.Ref

/**
 * Watches one room-gate path. The first result of each path counts [awaiting] down; once all
 * have arrived the gate is marked loaded. Later changes drop peers that are no longer allowed.
 */
internal class RoomGateListener(
    private val onValue: (DataSnapshot) -> Unit,
    private val first: Ref.BooleanRef,
    private val awaiting: Ref.IntRef,
    private val manager: LiveBroadcastManager,
    private val roomId: String,
    private val path: String
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        onValue(snapshot)
        // Only the first result per path counts down, so repeated updates never push awaiting
        // below zero across paths.
        if (first.element) {
            first.element = false
            awaiting.element -= 1
            if (awaiting.element == 0) {
                manager.gateLoaded = true
                Log.d(
                    "LiveBroadcastManager",
                    "Room gate loaded: access=${manager.gateAccess} members=" +
                        manager.gateMembers.size
                )
            }
        } else {
            // After the initial load, any change may revoke access, so connected peers are
            // rechecked against the new gate.
            manager.dropPeersNoLongerAllowed(roomId)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        Log.w("LiveBroadcastManager", "Room gate '$path' cancelled: ${error.message}")
        // A cancelled path still counts as arrived, otherwise the gate would never finish loading.
        if (first.element) {
            first.element = false
            awaiting.element -= 1
            if (awaiting.element == 0) manager.gateLoaded = true
        }
    }
}
