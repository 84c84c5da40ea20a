/*
 * Records in the shared BooleanRef whether the snapshot's sdp child holds a non-empty answer; the
 * caller reads the flag after this callback runs.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import kotlin.jvm.internal.Ref

/**
 * Validates answer SDP presence in Firebase.
 */
internal class AnswerValidationCallback(
    private val answerFound: Ref.BooleanRef
) : ((DataSnapshot) -> Unit) {
    override fun invoke(snapshot: DataSnapshot) {
        val answerSdp = snapshot.child("sdp").getValue(String::class.java)
        if (!answerSdp.isNullOrEmpty()) {
            answerFound.element = true
            Log.d("LiveBroadcastManager", "  Answer validation: found=true (sdp length=${answerSdp.length})")
        } else {
            // The flag is reset explicitly so a true left from an earlier read is not kept.
            answerFound.element = false
            Log.d("LiveBroadcastManager", "  Answer validation: found=false (sdp length=0)")
        }
    }
}
