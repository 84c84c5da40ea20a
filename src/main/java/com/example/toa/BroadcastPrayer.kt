package com.example.toa

import android.content.Context
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Ties a broadcast to the room's open prayer: the entry whose session is waiting, running or
 * due around now. The tie is `currentBroadcast/prayerEntryId`, set on start and cleared on stop.
 */
object BroadcastPrayer {

    private const val TAG = "BroadcastPrayer"
    /** How far from its start a session still counts as open. */
    private const val OPEN_MS = 45 * 60_000L

    /** The open prayer at [now], nearest session first: (stored entry, its current session). */
    fun openPrayer(entries: List<PrayerQueue>, now: Long): Pair<PrayerQueue, PrayerQueue>? =
        entries.map { it to it.getEffectiveEntry(now) }
            .filter { (q, eff) ->
                eff.entryType == "prayer" && eff.status != "done" &&
                    (eff.isWaiting || eff.isPrayerRunning(now) || q.occursNear(now, OPEN_MS))
            }
            .minByOrNull { (_, eff) -> Math.abs(eff.scheduledTime - now) }

    /** The prayer a broadcast in [room] is for: its tied entry's, else the current prayer at the room. */
    fun prayerOf(room: DataSnapshot, now: Long = System.currentTimeMillis()): String {
        room.child("currentBroadcast/prayerEntryId").getValue(String::class.java)
            ?.let { return PrayerQueue.fromSnapshot(room.child("prayerQueue/$it")).prayerName }
        val r = PrayerRoom.fromSnapshot(room)
        // As the popup names a prayer: with no coordinates there is no schedule to name it from.
        return if (r.latitude == 0.0 && r.longitude == 0.0) "Other"
            else QueueQuickAdd.currentPrayer(r.latitude, r.longitude, r.prayerParams(), now).first
    }

    fun onStart(ctx: Context, roomId: String, roomName: String) {
        val room = Firebase.database.reference.child("prayerRooms/$roomId")
        room.child("prayerQueue").get().addOnSuccessListener { snap ->
            val open = openPrayer(snap.children.map { PrayerQueue.fromSnapshot(it) }, System.currentTimeMillis())
                ?: return@addOnSuccessListener
            Log.d(TAG, "Broadcast in $roomName tied to ${open.second.displayTitle()}")
            room.child("currentBroadcast/prayerEntryId").setValue(open.first.id)
        }
    }

    fun onStop(ctx: Context, roomId: String) {
        Firebase.database.reference.child("prayerRooms/$roomId/currentBroadcast/prayerEntryId").removeValue()
    }
}
