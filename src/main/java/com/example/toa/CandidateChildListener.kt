package com.example.toa

import android.util.Log
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

/**
 * A [ChildEventListener] for the listener's ICE candidates. Each newly-added candidate
 * child is parsed (sdp / sdpMid / sdpMLineIndex) and fed to [pc] via `addIceCandidate`.
 *
 * Children without an sdp are skipped; a missing mid falls back to "0", a missing index to 0.
 */
internal class CandidateChildListener(
    private val pc: PeerConnection
) : ChildEventListener {

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        try {
            // Without an sdp there is no candidate to build, so the child is skipped rather than
            // added with an empty string.
            val sdp = snapshot.child("sdp").getValue(String::class.java) ?: return
            val mid = snapshot.child("sdpMid").getValue(String::class.java) ?: "0"
            // Firebase stores numbers as Long, so the index is read as Long and narrowed to Int
            // for IceCandidate.
            val mIdx = snapshot.child("sdpMLineIndex").getValue(Long::class.java)?.toInt() ?: 0
            pc.addIceCandidate(IceCandidate(mid, mIdx, sdp))
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Error in watchForListenerCandidates.onChildAdded: ${e.message}", e)
        }
    }

    /**
     * Candidates are only ever added; edits, removals and moves carry nothing new for the peer
     * connection.
     */
    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) { /* no-op */ }
    override fun onChildRemoved(snapshot: DataSnapshot) { /* no-op */ }
    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { /* no-op */ }
    override fun onCancelled(error: DatabaseError) {
        try {
            Log.e("LiveBroadcastManager", "watchForListenerCandidates cancelled: ${error.message}")
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Error in watchForListenerCandidates.onCancelled: ${e.message}", e)
        }
    }
}
