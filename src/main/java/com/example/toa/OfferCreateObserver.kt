/*
 * Handles the broadcaster's side of one listener's offer. Once createOffer yields an SDP, it
 * validates it, sets it as the local description, caps the audio sender's bitrate from the audio
 * quality setting, and writes the offer under that listener's node. Only after that write succeeds
 * does it mark the listener offer_sent and start watching for the answer and ICE candidates. A
 * failure to create or set the offer tears down the listener's peer through
 * cleanupBroadcasterPeer.
 */
package com.example.toa

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * pc is the connection for targetId alone, and manager supplies validation, the database
 * reference, the watchers and cleanup.
 */
class OfferCreateObserver(
        private val pc: PeerConnection,
        private val manager: LiveBroadcastManager,
        private val roomId: String,
        private val targetId: String
) : SdpObserver {

    override fun onCreateSuccess(sdp: SessionDescription) {
        // Validate offer SDP before sending
        if (!manager.isValidSdp(sdp.description)) {
            // An offer that fails isValidSdp is neither set nor written, so this call sends the
            // listener no offer.
            Log.e("LiveBroadcastManager", "❌ Invalid offer SDP for listener $targetId")
            return
        }
        pc.setLocalDescription(
                object : SdpObserver {
                    override fun onSetSuccess() {
                        // Force codec bitrate after setting local description
                        // Audio bitrate based on user preference (set in Settings -> Audio Quality)
                        val audioQuality = SettingsFragment.getAudioQuality(manager.context)
                        // Example: "high" gives 96000 bps, while "medium" or any unrecognised
                        // value falls through to 64000.
                        val bitrateBps = when (audioQuality) {
                            "low" -> 32000   // 32kbps
                            "high" -> 96000  // 96kbps
                            else -> 64000    // 64kbps (medium)
                        }

                        // Only the first sender with an audio track is tuned; with no such sender
                        // or null parameters, the bitrate is left unchanged and the offer is still
                        // written.
                        val sender = pc.senders.find { it.track()?.kind() == "audio" }
                        if (sender != null) {
                            val params = sender.parameters
                            if (params != null) {
                                // The cap goes on every encoding in params and reaches the sender
                                // only through setParameters.
                                params.encodings.forEach { encoding ->
                                    encoding.maxBitrateBps = bitrateBps
                                }
                                sender.setParameters(params)
                            }
                        }

                        // Listener won't get the offer if this write fails
                        manager.database
                            .child("prayerRooms/$roomId/webrtc/listeners/$targetId/offer")
                            .setValue(
                                        mapOf(
                                                "sdp" to sdp.description,
                                                "type" to "offer"
                                        )
                                )
                            .addOnSuccessListener {
                                // The watchers start only once the offer is stored, and the
                                // offer_sent status write is not awaited or checked.
                                Log.d("LiveBroadcastManager", "✓ Offer written successfully for listener $targetId in room $roomId")
                                
                                // Update listener status to offer_sent
                                manager.database
                                    .child("prayerRooms/$roomId/webrtc/listeners/$targetId/status")
                                    .setValue("offer_sent")

                                // Watch for the listener's answer
                                manager.watchForAnswer(roomId, targetId, pc)

                                // Watch for the listener's ICE candidates
                                manager.watchForListenerCandidates(roomId, targetId, pc)
                            }
                            .addOnFailureListener { e ->
                                Log.e("LiveBroadcastManager", "❌ CRITICAL: Failed to write offer for $targetId in room $roomId: ${e.message}", e)
                                Log.e("LiveBroadcastManager", "Listener will timeout waiting for offer. Check Firebase write permissions and network connectivity.")
                            }
                    }

                    // If the offer cannot be applied locally, this listener's peer is cleaned up
                    // instead of being left half-negotiated.
                    override fun onSetFailure(error: String) {
                        Log.e(
                                "LiveBroadcastManager",
                                "setLocalDesc failed for $targetId: $error"
                        )
                        manager.cleanupBroadcasterPeer(roomId, targetId)
                    }
                    // setLocalDescription reports only set results, so the create callbacks have
                    // no work.
                    override fun onCreateSuccess(p0: SessionDescription) {}
                    override fun onCreateFailure(p0: String) {}
                },
                sdp
        )
    }

    override fun onCreateFailure(error: String) {
        Log.e("LiveBroadcastManager", "createOffer failed for $targetId: $error")
        // Creation failure is handled like a local set failure, by cleaning up this listener's
        // peer.
        manager.cleanupBroadcasterPeer(roomId, targetId)
    }

    /**
     * This observer serves createOffer, so its set callbacks do nothing.
     */
    override fun onSetSuccess() {}
    override fun onSetFailure(p0: String) {}
}
