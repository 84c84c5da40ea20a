/*
 * Checks a database snapshot for an answer SDP under answer/sdp and logs whether one is present,
 * along with the node's status, or logs that nothing exists at path.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot

class AnswerCheckListener(private val path: String) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        if (!snapshot.exists()) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 6: Listener node doesn't exist at $path")
            return
        }
        val answer = snapshot.child("answer/sdp").getValue(String::class.java)
        val status = snapshot.child("status").getValue(String::class.java) ?: "?"
        val ts = snapshot.child("timestamp").getValue(Long::class.java) ?: 0L
        
        // A missing child and an empty SDP string both count as no answer, and a missing status
        // shows as "?".
        if (answer.isNullOrEmpty()) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 6: Broadcaster does NOT see answer (status=$status, answer=null)")
        } else {
            Log.d("LiveBroadcastManager", "  ✓ DIAG 6: Broadcaster sees answer (status=$status, answer_size=${answer.length})")
        }
    }
}
