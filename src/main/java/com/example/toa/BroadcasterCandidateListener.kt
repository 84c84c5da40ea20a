/*
 * Feeds the ICE candidates the broadcaster writes to the database into a listener-side
 * PeerConnection, one candidate per added child. Changes, removals and moves are ignored.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

internal class BroadcasterCandidateListener(private val pc: PeerConnection) : ChildEventListener {
    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        try {
            // A child without an sdp string is skipped, because there is no candidate to add.
            val candidateStr = snapshot.child("sdp").getValue(String::class.java) ?: return
            // A missing sdpMid or sdpMLineIndex falls back to "0" and 0, the first media section.
            val sdpMid = snapshot.child("sdpMid").getValue(String::class.java) ?: "0"
            // The database returns whole numbers as Long, so the index is read as Long and
            // narrowed to Int.
            val sdpMLineIndex = snapshot.child("sdpMLineIndex").getValue(Long::class.java)?.toInt() ?: 0
            Log.d("[WebRTC]", "🎯 ICE candidate #$sdpMLineIndex from broadcaster: $sdpMid")
            pc.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidateStr))
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Error in watchForBroadcasterCandidates.onChildAdded: ${e.message}", e)
        }
    }
    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onChildRemoved(snapshot: DataSnapshot) {}
    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onCancelled(error: DatabaseError) {
        try {
            Log.e("LiveBroadcastManager", "watchForBroadcasterCandidates cancelled: ${error.message}")
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Error in watchForBroadcasterCandidates.onCancelled: ${e.message}", e)
        }
    }
}
