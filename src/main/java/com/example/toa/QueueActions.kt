package com.example.toa

import android.content.Context
import android.widget.Toast
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * The join/leave and "in prayer" actions on a room's prayer queue.
 *
 * What it owns: join/leave (the attendee records + attendeeCount),
 * callWaiting (call-to-prayer, which joins the current call rather than
 * stacking a second), and startPrayer/endPrayer (stamp the window on the
 * queue item, set prayerState, then tear it down again).
 */
object QueueActions {
    val db: DatabaseReference get() = Firebase.database.reference
    private fun uid(): String = Firebase.auth.currentUser?.uid.orEmpty()

    /** Default prayer window, in minutes, used when a room hasn't set its own. */
    const val DEFAULT_PRAYER_MINUTES = 10

    /**
     * The Firebase entry map for a queue item. Returns a MutableMap so the
     * caller can `.apply { put(...) }` extras before writing it.
     */
    fun entryMap(
        id: String,
        prayer: String,
        at: Long,
        addedBy: String,
        iqomahMinutes: Int = 15,
        iqomahClock: Int = -1,
        imam: String = "",
        recurrence: String = "once",
    ): MutableMap<String, Any> = mutableMapOf(
        "id" to id,
        "entryType" to "prayer",
        "prayerName" to prayer,
        "imamName" to imam.take(60),
        "khatibName" to "", "khutbahTopic" to "", "khutbahTime" to 0L,
        "customLabel" to "", "endTime" to 0L, "speakerName" to "", "topic" to "", "durationMinutes" to 0,
        "scheduledTime" to at,
        "recurrence" to recurrence, "recurrenceIntervalDays" to 0, "recurrenceEndDate" to 0L,
        "addedBy" to addedBy, "addedAt" to System.currentTimeMillis(),
        "status" to "pending", "notes" to "",
        "iqomahDelayMinutes" to iqomahMinutes,
        "iqomahClock" to iqomahClock,
        "iqomahStatus" to "waiting", "iqomahStartTime" to 0L,
        "attendeeCount" to 0,
    )

    /**
     * Record that you're walking to a prayer. Writes you into this prayer's
     * attendee list, with your short name and the minutes away you said, then
     * bumps its attendee count.
     */
    fun join(ctx: Context, roomId: String, entryId: String, walkingMin: Int, onDone: (Boolean) -> Unit = {}) {
        val me = Firebase.auth.currentUser
        if (me == null) { Toast.makeText(ctx, "❌ Please sign in first", Toast.LENGTH_SHORT).show(); onDone(false); return }
        val m = mapOf(
            "uid" to me.uid,
            "displayName" to QrCodes.shortName(ctx, me).ifBlank { "Guest" },
            "walkingMinutes" to walkingMin,
            "joinedAt" to System.currentTimeMillis()
        )
        val entryRef = db.child("prayerRooms/$roomId/prayerQueue/$entryId")
        // The attendee record is keyed by uid, so joining twice overwrites one record; the count is
        // bumped only when no record of this user was read before the write.
        entryRef.child("attendees/${me.uid}").get().addOnCompleteListener { had ->
            entryRef.child("attendees/${me.uid}").setValue(m)
                .addOnSuccessListener { if (!(had.isSuccessful && had.result.exists())) bump(entryRef, 1L); onDone(true) }
                .addOnFailureListener { e -> Toast.makeText(ctx, "Couldn't join: ${e.message}", Toast.LENGTH_LONG).show(); onDone(false) }
        }
    }

    /** Un-walks: removes you from the attendee list and decrements the count. */
    fun leave(ctx: Context, roomId: String, entryId: String, onDone: (Boolean) -> Unit = {}) {
        val me = uid(); if (me.isEmpty()) { onDone(false); return }
        val entryRef = db.child("prayerRooms/$roomId/prayerQueue/$entryId")
        // The count is decremented whenever the remove succeeds, even if there was no record to
        // remove; bump's zero floor is what keeps it from going negative.
        entryRef.child("attendees/$me").removeValue()
            .addOnSuccessListener { bump(entryRef, -1L); onDone(true) }
            .addOnFailureListener { onDone(false) }
    }

    /** Adjusts attendeeCount by [by] in a transaction, never going below zero. */
    fun bump(ref: DatabaseReference, by: Long) {
        ref.child("attendeeCount").runTransaction(object : Transaction.Handler {
            override fun doTransaction(data: MutableData): Transaction.Result {
                val n = data.getValue(Long::class.java) ?: 0L
                // The transaction may first run against a locally cached null, so a missing count
                // reads as 0; the floor keeps a leave racing ahead of its join from writing -1.
                data.value = (n + by).coerceAtLeast(0L)
                return Transaction.success(data)
            }
            override fun onComplete(e: DatabaseError?, c: Boolean, s: DataSnapshot?) {}
        })
    }

    /**
     * Call people to prayer from your room: puts a waiting entry on the room's
     * queue and joins it yourself.
     *
     * If a waiting call from the last hour is already live, you join that one
     * instead of stacking a second next to it.
     */
    fun callWaiting(ctx: Context, roomId: String, roomName: String, prayer: String,
                    existing: List<PrayerQueue>, onDone: () -> Unit = {}) {
        val me = uid(); if (me.isEmpty()) { Toast.makeText(ctx, "❌ Please sign in first", Toast.LENGTH_SHORT).show(); return }
        val now = System.currentTimeMillis()

        // A waiting call counts as live only if it was scheduled less than an hour ago (3,600,000
        // ms); older waiting calls are ignored and a fresh one is pushed.
        existing.firstOrNull { it.isWaiting && (now - it.scheduledTime) < QueueCards.WAITING_KEEP_MS }?.let { live ->
            join(ctx, roomId, live.id, 0) { ok ->
                if (ok) Toast.makeText(ctx, "🙋 Added to the call — you're here too", Toast.LENGTH_SHORT).show()
                onDone()
            }
            return
        }

        val id = db.child("prayerRooms/$roomId/prayerQueue").push().key ?: return
        // The iqomah delay is 0 because a call is for people already on their way now.
        val m = entryMap(id, prayer, now, me, 0).apply { put("waiting", true) }
        db.child("prayerRooms/$roomId/prayerQueue/$id").setValue(m)
            .addOnSuccessListener {
                Toast.makeText(ctx, "🙋 Called — nearby phones are told someone is waiting", Toast.LENGTH_SHORT).show()
                // Joining runs after the entry exists, so the attendee write has an entry to go
                // under.
                join(ctx, roomId, id, 0)
                LiveNotify.queueAdded(roomId, id)
                onDone()
            }
            .addOnFailureListener { e -> Toast.makeText(ctx, "Couldn't call: ${e.message}", Toast.LENGTH_LONG).show() }
    }

    /**
     * Start a prayer for the room. Reads the room's prayer minutes, stamps the
     * queue item as ongoing (creating one when there is no [entry]), sets the
     * prayerState marker, then starts the silence window for the phone.
     */
    fun startPrayer(ctx: Context, roomId: String, roomName: String, entry: PrayerQueue?, prayerName: String, onDone: () -> Unit = {}) {
        val me = Firebase.auth.currentUser
        if (me == null) { Toast.makeText(ctx, "❌ Please sign in first", Toast.LENGTH_SHORT).show(); return }

        db.child("prayerRooms/$roomId/prayerMinutes").get()
            .addOnSuccessListener { snap ->
                val minutes = (snap.getValue(Long::class.java) ?: DEFAULT_PRAYER_MINUTES.toLong()).toInt().coerceIn(1, 90)
                val now = System.currentTimeMillis()
                val endsAt = now + minutes * 60_000L
                // A new key is pushed only when no entry was given; if the key can't be made,
                // nothing is written.
                val id = entry?.id ?: db.child("prayerRooms/$roomId/prayerQueue").push().key ?: return@addOnSuccessListener
                val u = HashMap<String, Any>()
                // For an existing entry startedFor keeps its planned time, so the gap between
                // planned and actual start stays recorded; a new entry plans and starts at the
                // same instant.
                val plannedAt = entry?.scheduledTime ?: now

                if (entry == null) {
                    // A new entry is written whole, with the ongoing fields set through apply
                    // before the write.
                    u["prayerQueue/$id"] = QueueActions.entryMap(id, prayerName, now, me.uid, 0).apply {
                        put("status", "ongoing"); put("iqomahStatus", "started")
                        put("iqomahStartTime", now); put("startedAt", now)
                        put("startedFor", plannedAt); put("deleteAt", endsAt)
                    }
                } else {
                    // An existing entry gets only these child paths, so its other fields,
                    // attendees included, are left as they are.
                    u["prayerQueue/$id/status"] = "ongoing"
                    u["prayerQueue/$id/iqomahStatus"] = "started"
                    u["prayerQueue/$id/iqomahStartTime"] = now
                    u["prayerQueue/$id/startedAt"] = now
                    u["prayerQueue/$id/startedFor"] = plannedAt
                    u["prayerQueue/$id/deleteAt"] = endsAt
                    // Clearing waiting here turns a call-to-prayer into an ongoing prayer.
                    u["prayerQueue/$id/waiting"] = false
                }
                u["prayerState"] = mapOf("entryId" to id, "prayerName" to prayerName,
                    "startedAt" to now, "endsAt" to endsAt,
                    "by" to me.uid, "byName" to QrCodes.shortName(ctx, me).ifBlank { "Guest" })

                // The queue item and prayerState go into one updateChildren on the room, so both
                // land together or neither does.
                db.child("prayerRooms/$roomId").updateChildren(u)
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "🕌 $prayerName started — $minutes min", Toast.LENGTH_SHORT).show()
                        LiveNotify.prayerEvent(roomId, "start")
                        // Silencing starts only after the write succeeds, so a failed start never
                        // mutes the phone.
                        PrayerSilence.onPrayerStart(ctx, roomId, roomName, endsAt)
                        onDone()
                    }
                    .addOnFailureListener { e -> Toast.makeText(ctx, "Couldn't start the prayer: ${e.message}", Toast.LENGTH_LONG).show() }
            }
            .addOnFailureListener { e -> Toast.makeText(ctx, "Couldn't reach the room: ${e.message}", Toast.LENGTH_LONG).show() }
    }

    /** End a prayer. A once-off drops off the list; a recurring one is marked done. */
    fun endPrayer(ctx: Context, roomId: String, state: PrayerState, onDone: () -> Unit = {}) {
        val ref = db.child("prayerRooms/$roomId/prayerQueue/${state.entryId}")
        // Everything here runs only if the recurrence read succeeds; when it fails, prayerState
        // stays and silencing is not ended, a message says so and onDone still runs.
        ref.child("recurrence").get().addOnSuccessListener { r ->
            val once = (r.getValue(String::class.java) ?: "once") == "once"
            // With an empty entryId the ref points at the queue itself, so nothing is removed or
            // updated there; prayerState is still cleared below.
            if (state.entryId.isNotEmpty()) {
                if (once) ref.removeValue()
                else ref.updateChildren(mapOf("status" to "done", "deleteAt" to System.currentTimeMillis()))
            }
            // prayerState is cleared even when the queue item is kept, so the room leaves the
            // in-prayer state in both cases.
            db.child("prayerRooms/$roomId/prayerState").removeValue()
            LiveNotify.prayerEvent(roomId, "end")
            PrayerSilence.onPrayerEnd(ctx, roomId)
            onDone()
        }.addOnFailureListener { e -> Toast.makeText(ctx, "Couldn't end the prayer: ${e.message}", Toast.LENGTH_LONG).show(); onDone() }
    }
}
