/*
 * Reacts to setting a listener's answer as the broadcaster peer's remote description. On success
 * it marks that listener's node answer_received and refreshes the broadcaster status. On failure
 * it tears down that listener's peer.
 */
package com.example.toa

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AnswerSdpObserver(
    private val targetId: String,
    private val manager: LiveBroadcastManager,
    private val roomId: String
) : SdpObserver {
    override fun onSetSuccess() {
        Log.d("LiveBroadcastManager", "✅ Answer remote description set successfully for $targetId")
        manager.database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/status").setValue("answer_received")
        manager.updateBroadcasterStatus()
    }
    override fun onSetFailure(error: String) {
        Log.e("LiveBroadcastManager", "❌ Failed to set answer remote description for $targetId: $error")
        // Cleanup is keyed by room and targetId, so only this listener's peer is removed.
        manager.cleanupBroadcasterPeer(roomId, targetId)
    }
    override fun onCreateFailure(p: String) {}
    override fun onCreateSuccess(p: SessionDescription) {}
}
