/*
 * Checks a snapshot for a non-empty sdp child and stores the outcome in the caller's BooleanRef;
 * path is used only in the log, to say where the answer was looked for.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import kotlin.jvm.internal.Ref

/**
 * Async callback: checks if answer already present in Firebase.
 */
internal class AnswerVerificationCallback(
    private val found: Ref.BooleanRef,
    private val path: String
) : ((DataSnapshot) -> Unit) {
    override fun invoke(snapshot: DataSnapshot) {
        val sdp = snapshot.child("sdp").getValue(String::class.java)
        if (!sdp.isNullOrEmpty()) {
            found.element = true
            Log.d("LiveBroadcastManager", "  ✓ DIAG 5: Answer found in Firebase at $path (size=${sdp.length})")
        } else {
            // A null sdp and an empty sdp both count as missing.
            found.element = false
            Log.e("LiveBroadcastManager", "  ✗ DIAG 5: Answer NOT found in Firebase at $path")
        }
    }
}
