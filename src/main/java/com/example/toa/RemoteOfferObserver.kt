/*
 * Runs the listener's side of the exchange once the remote offer is set. It creates an answer,
 * sets it as the local description, and writes it under this listener's node, marking the status
 * answered only when that write succeeds. After the local set it also starts watching the
 * broadcaster's ICE candidates, posts a status message through mainHandler, and arms a 20-second
 * watchdog held in manager.connectionTimeoutRunnable. If answer creation fails, the listener peer
 * connection is closed and cleared, and watchForOffer is retried two seconds later if the same
 * room is still being listened to.
 */
package com.example.toa

import android.util.Log
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * pc is the listener's peer connection that holds the offer, and roomId scopes every database path
 * and state check below.
 */
class RemoteOfferObserver(
        private val pc: PeerConnection,
        private val manager: LiveBroadcastManager,
        private val roomId: String
) : SdpObserver {

    override fun onSetSuccess() {
        try {
            // An answer can only be created once a remote offer is set, which is why this runs
            // from onSetSuccess.
            pc.createAnswer(
                    object : SdpObserver {
                        override fun onCreateSuccess(ansSdp: SessionDescription) {
                            try {
                                // The answer is set locally before it is published, so the
                                // database write happens only in the inner onSetSuccess.
                                pc.setLocalDescription(
                                        object : SdpObserver {
                                            override fun onSetSuccess() {
                                                Log.d("[WebRTC]", "✓ Answer SDP set locally")

                                                // Send answer to Firebase
                                                val task = 
                                                    manager.database
                                                        .child(
                                                                "prayerRooms/$roomId/webrtc/listeners/${manager.listenerId}/answer"
                                                        )
                                                        .setValue(
                                                                mapOf(
                                                                        "sdp" to
                                                                                ansSdp.description,
                                                                        "type" to "answer"
                                                                )
                                                        )
                                                
                                                // A failed answer write is only logged, and the
                                                // candidate watch, status message and watchdog below
                                                // start regardless of the write's outcome.
                                                task.addOnSuccessListener {
                                                    Log.d("[WebRTC]", "✓ Answer sent to Firebase - waiting for broadcaster ICE candidates")
                                                    
                                                    // Update status to "answered"
                                                    manager.database
                                                        .child(
                                                                "prayerRooms/$roomId/webrtc/listeners/${manager.listenerId}/status"
                                                        )
                                                        .setValue("answered")
                                                }.addOnFailureListener { e ->
                                                    Log.e("[WebRTC]", "❌ CRITICAL: Failed to send answer to Firebase: ${e.message}")
                                                }

                                                // Start watching for the broadcaster's ICE candidates
                                                manager.watchForBroadcasterCandidates(roomId, pc)

                                                // Update listen status on the main thread
                                                manager.mainHandler.post {
                                                    manager.emitListenStatus("Exchanging connection info…")
                                                }

                                                // 20-second watchdog for the connection
                                                manager.connectionTimeoutRunnable?.let {
                                                    // Removing the runnable already stored in
                                                    // connectionTimeoutRunnable keeps an earlier
                                                    // watchdog from firing alongside this one.
                                                    manager.mainHandler.removeCallbacks(it)
                                                }
                                                manager.connectionTimeoutRunnable = Runnable {
                                                    // When it fires, it warns only if the listener is
                                                    // still listening to this same room with a non-null
                                                    // peer connection; it never closes or retries the
                                                    // connection.
                                                    if (manager.isListeningState && 
                                                        manager.listenRoomId == roomId &&
                                                        manager.listenerPeerConnection != null) {
                                                        
                                                        Log.w(
                                                            "[WebRTC]",
                                                            "⏱️ ICE connection still not established after 20s — state=${manager.listenerPeerConnection?.iceConnectionState()}"
                                                        )
                                                        manager.mainHandler.post {
                                                            manager.emitListenStatus("⏳ Waiting for connection (poor network?)…")
                                                        }
                                                    }
                                                }
                                                // The !! relies on the assignment just above, and
                                                // the 20000 ms count from the local set of the
                                                // answer, not from completion of the database write.
                                                manager.mainHandler.postDelayed(
                                                    manager.connectionTimeoutRunnable!!,
                                                    20_000L
                                                )
                                            }
                                            // If the answer cannot be set locally, nothing is
                                            // written, and no candidate watch or watchdog starts.
                                            override fun onSetFailure(error: String) {
                                                Log.e(
                                                        "LiveBroadcastManager",
                                                        "setLocalDesc(ans): $error"
                                                )
                                            }
                                            override fun onCreateSuccess(
                                                    p0: SessionDescription
                                            ) {}
                                            override fun onCreateFailure(p0: String) {}
                                        },
                                        ansSdp
                                )
                            } catch (e: Exception) {
                                Log.e(
                                        "LiveBroadcastManager",
                                        "Error in onCreateSuccess(answer): ${e.message}"
                                )
                            }
                        }
                        override fun onCreateFailure(error: String) {
                            // Example: if createAnswer fails at time t, the connection is closed
                            // and cleared at once, and at t+2000 ms watchForOffer(roomId) runs
                            // only if isListeningState is still true and listenRoomId still equals
                            // roomId.
                            Log.e("LiveBroadcastManager", "createAnswer failed: $error")
                            // Drop the listener connection and retry via watchForOffer after 2000ms
                            try {
                                manager.listenerPeerConnection?.close()
                                // Clearing the field also makes any pending watchdog skip its
                                // warning, since it requires a non-null listenerPeerConnection.
                                manager.listenerPeerConnection = null
                                manager.mainHandler.postDelayed(
                                    {
                                        if (manager.isListeningState && 
                                            manager.listenRoomId == roomId) {
                                            Log.d("LiveBroadcastManager", "Retrying after createAnswer failure")
                                            manager.watchForOffer(roomId)
                                        }
                                    },
                                    2000L
                                )
                            } catch (e: Exception) {
                                Log.e("LiveBroadcastManager", "Error in createAnswer failure handler: ${e.message}")
                            }
                        }
                        // These set callbacks do not apply to createAnswer.
                        override fun onSetSuccess() {}
                        override fun onSetFailure(p0: String) {}
                    },
                    MediaConstraints()
            )
        } catch (e: Exception) {
            // Only exceptions thrown while calling createAnswer land here; the later asynchronous
            // callbacks rely on their own handling.
            Log.e("LiveBroadcastManager", "Error in setRemoteDescription.onSetSuccess: ${e.message}")
        }
    }

    override fun onSetFailure(error: String) {
        // A rejected offer is only logged: no answer is created, and this observer schedules no
        // retry.
        Log.e("LiveBroadcastManager", "setRemoteDesc(offer): $error")
    }

    override fun onCreateSuccess(p0: SessionDescription) {}
    override fun onCreateFailure(p0: String) {}
}
