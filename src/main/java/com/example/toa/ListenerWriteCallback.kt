/*
 * Success callback for writing a listener's waiting node. It only logs the node path, built from
 * roomId and manager.listenerId, and makes no further writes.
 */
package com.example.toa

import android.util.Log

internal class ListenerWriteCallback(
    private val roomId: String,
    private val manager: LiveBroadcastManager
) : ((Void?) -> Unit) {
    override fun invoke(void: Void?) {
        Log.d("[WebRTC]", "✅ Listener 'waiting' node written successfully to Firebase")
        Log.e("LISTENER_TRACE", "🟢 STEP 2: Firebase write SUCCESS - listener node created")
        Log.d("[WebRTC]", "   Node path: prayerRooms/$roomId/webrtc/listeners/${manager.listenerId}")
        Log.d("[WebRTC]", "   Broadcaster should detect this within next snapshot refresh (typically <1s)")
    }
}
