package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import kotlin.jvm.internal.Ref

/**
 * Callback for zombie room cleanup verification.
 *
 * Verifies that a stale room was actually cleaned up by checking that webrtc.isActive == false
 * and webrtc.listeners has no active children.
 *
 * @property verified Mutable flag that is updated based on the verification snapshot.
 */
class CleanupVerificationHandler(
    private val verified: Ref.BooleanRef
) : (DataSnapshot) -> Unit {

    /**
     * A missing isActive counts as inactive, and a missing listeners node has zero children, so a
     * room that has been fully deleted also verifies as cleaned up.
     */
    override fun invoke(verifySnapshot: DataSnapshot) {
        // Retrieve webrtc.isActive flag
        val isActive = verifySnapshot.child("webrtc/isActive").getValue(Boolean::class.java) ?: false
        // Count number of active listeners
        val listenerCount = verifySnapshot.child("webrtc/listeners").childrenCount
        // Verification succeeds only if room is marked inactive and has no listeners
        verified.element = !isActive && listenerCount == 0L
        Log.d(
            "StaleCleanupSystem",
            "    Verification: isActive=$isActive, listeners=$listenerCount → success=${verified.element}"
        )
    }
}
