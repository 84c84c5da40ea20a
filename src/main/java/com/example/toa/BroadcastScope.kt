package com.example.toa

import android.app.Activity
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AlertDialog

import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * The split-broadcast decision: who is this for? Outside the room, the
 * inside, or both. The answer is written to Firebase.
 */
object BroadcastScope {
    /** Scope for the next broadcast; reset to "outside" once taken. */
    @Volatile private var next: String = "outside"

    /**
     * Stores a value read once by take; any string is accepted unchecked.
     */
    fun set(scope: String) { next = scope }

    /**
     * Returns the pending scope and resets it, so a second take yields "outside".
     */
    fun take(): String = next.also { next = "outside" }

    fun ask(
        activity: Activity,
        room: PrayerRoom,
        onCancel: () -> Unit = NoOpCancel,
        then: (scope: String) -> Unit,
    ) {
        // Rooms without split broadcast skip the dialog and always use "outside".
        if (!room.splitBroadcast) {
            then("outside")
            return
        }
        val options = arrayOf(
            "📢  Outside — the adzan for the street",
            "🏠  Inside — for the people in the room",
            "🔊  Both",
        )
        AlertDialog.Builder(activity)
            .setTitle("Who is this for?")
            .setItems(options) { _, which ->
                then(
                    when (which) {
                        // Indexes follow the options array order; changing one means changing
                        // both.
                        1 -> "inside"
                        2 -> "both"
                        else -> "outside"
                    }
                )
            }
            .setNegativeButton("Cancel") { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }

    /** Writes the scope after 1.2s; on failure retries once after 2s. */
    fun publish(roomId: String, scope: String) {
        val ref = Firebase.database.reference
            .child("prayerRooms/$roomId/currentBroadcast/scope")
        // Both delays run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(
            {
                // Only the first write retries; a failure of the retry is not handled.
                ref.setValue(scope).addOnFailureListener {
                    handler.postDelayed({ ref.setValue(scope) }, 2000)
                }
            },
            1200,
        )
    }
}
