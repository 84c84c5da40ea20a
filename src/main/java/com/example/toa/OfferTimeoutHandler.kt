package com.example.toa

import com.google.firebase.database.DataSnapshot

/**
 * Reports why no offer arrived: a recent broadcaster timestamp (at most 60s old) means the
 * broadcaster did not respond to the retries, otherwise it is reported as offline.
 */
internal class OfferTimeoutHandler(
    private val manager: LiveBroadcastManager
) : (DataSnapshot) -> Unit {

    override fun invoke(snap: DataSnapshot) {
        val ts = snap.getValue(Long::class.java) ?: 0L
        val ageMs = System.currentTimeMillis() - ts
        // A zero timestamp counts as missing, so a node that was never written reads as offline.
        // Example: ts 50s old passes, 61s old fails.
        val freshEnough = ts != 0L && ageMs <= LiveBroadcastManager.STALE_BROADCASTER_MS
        val reason = if (freshEnough) {
            "❌ Broadcaster not responding after ${manager.offerMaxRetries + 1} attempts"
        } else {
            "⚠️ Broadcaster appears offline"
        }
        manager.emitListenStatus(reason)
    }
}
