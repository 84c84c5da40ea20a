/*
 * A nullable-Void function object that logs that the room was announced under activeBroadcasts.
 */
package com.example.toa

import android.util.Log

class BroadcastAnnouncedLogger(private val roomId: String) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        Log.d("LiveBroadcastManager", "✓ Broadcast announced to activeBroadcasts/$roomId — listeners can now discover it")
    }
}
