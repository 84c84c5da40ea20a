/*
 * Sets the shared BooleanRef to true only when the listener node exists and its status is exactly
 * waiting. Any other status, including reconnecting, yields false.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import kotlin.jvm.internal.Ref

/**
 * Async callback: verifies the listener is registered with status "waiting".
 */
internal class ListenerRegistrationCallback(
    private val registered: Ref.BooleanRef
) : ((DataSnapshot) -> Unit) {
    override fun invoke(snapshot: DataSnapshot) {
        registered.element = snapshot.exists() && snapshot.child("status").getValue(String::class.java) == "waiting"
        Log.d("LiveBroadcastManager", "  Listener registration verified: ${registered.element} (snapshot exists=${snapshot.exists()})")
    }
}
