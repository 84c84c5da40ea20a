/*
 * Logs how many children a snapshot holds, then each child's key and status, using "?" when either
 * is missing.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot

object BroadcasterListDebugger : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        Log.d("LiveBroadcastManager", "🔍 Broadcaster sees ${snapshot.childrenCount} listeners:")
        for (listenerSnap in snapshot.children) {
            val lid = listenerSnap.key ?: "?"
            val status = listenerSnap.child("status").getValue(String::class.java) ?: "?"
            Log.d("LiveBroadcastManager", "   └─ $lid: status=$status")
        }
    }
}
