package com.example.toa

import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Purges expired queue items and finished prayer state so they don't linger
 * when the schedule is opened.
 *
 * Rules (driven by each item's own fields):
 *   • Started items whose `deleteAt` time has passed: one-time items
 *     (`recurrence == "once"`) are deleted, repeating items are marked done.
 *   • Items still waiting more than an hour after their scheduled time are deleted.
 *   • One-time items are deleted once `keepHours` have passed since their latest
 *     scheduled, end or delete time.
 * Only the item's addedBy (or an Admin) performs the write. Throttled per room.
 */
object QueueCleanup {
    /**
     * Two minutes: repeated opens or refreshes within this window skip the sweep entirely.
     */
    private const val EVERY_MS = 120_000L
    /**
     * Keyed by room id and held in memory, so the throttle resets when the process restarts and is
     * shared by every caller in it.
     */
    private val last = HashMap<String, Long>()

    /**
     * Sweeps this room's queue (and the room's finished prayer state), at most once per
     * `EVERY_MS` per room. Safe to call on every open/refresh — it no-ops until due or when
     * `uid` is empty, and only writes rows where the signed-in `uid` is the author (or you're
     * an Admin). The prayer state is only cleared by an Admin.
     */
    fun sweep(roomId: String, keepHours: Int, rows: List<PrayerQueue>, state: PrayerState, uid: String, isAdmin: Boolean, now: Long = System.currentTimeMillis()) {
        if (uid.isEmpty()) return
        // A room never swept reads as 0, so its first sweep always runs.
        if (now - (last[roomId] ?: 0L) < EVERY_MS) return
        // Stamped before any write, so a sweep counts toward the throttle even when it writes
        // nothing.
        last[roomId] = now
        val base = Firebase.database.reference.child("prayerRooms/$roomId")
        val rowsById = rows.associateBy { it.id }
        for ((id, oneTime) in due(rows, keepHours, now)) {
            val row = rowsById[id]
            // A due id with no matching row gives a null author, so only an Admin writes it.
            if (!isAdmin && row?.addedBy != uid) continue
            if (oneTime) {
                base.child("prayerQueue/$id").removeValue()
            } else {
                base.child("prayerQueue/$id/status").setValue("done")
            }
        }
        // Cleared only once the state ended more than a minute ago; a never-started state
        // (startedAt 0) is left alone.
        if (state.startedAt > 0 && state.endsAt < now - 60_000 && isAdmin) {
            base.child("prayerState").removeValue()
        }
    }

    /**
     * Queue ids that are due, mapped to whether the row is removed (true) or only marked
     * done (false).
     */
    fun due(rows: List<PrayerQueue>, keepHours: Int, now: Long): Map<String, Boolean> {
        val due = mutableMapOf<String, Boolean>() // id -> hard-delete (true) or mark-done (false)
        for (item in rows) {
            val oneTime = item.recurrence == "once"
            val deleteAt = item.deleteAt
            // deleteAt of 0 never matches the range 1..now, so it means "no delete time".
            if (item.startedAt > 0 && deleteAt in 1..now) {
                // Repeating items already marked done are skipped, so they are not rewritten on
                // every sweep.
                if (oneTime || item.status != "done") due[item.id] = oneTime
            } else if (item.isWaiting && now - item.scheduledTime > QueueCards.WAITING_KEEP_MS) {
                due[item.id] = true         // still waiting an hour after its scheduled time
            } else if (oneTime && keepHours > 0 && item.scheduledTime > 0 &&
                now > maxOf(item.scheduledTime, item.endTime, deleteAt) + keepHours * 60L * 60_000L) {
                due[item.id] = true
            }
        }
        return due
    }
}
