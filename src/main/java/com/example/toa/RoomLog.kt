package com.example.toa

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The room's diary.
 *
 *  - **Announcements** — everything written into the board, and when it was cleared.
 *  - **Broadcasts** — when the speaker went live and when it stopped. Recorded
 *    by the speaker's own phone; if the phone drops off, the connection's
 *    `onDisconnect` closes the entry.
 *
 * The diary is shown together with the reports of the room's displays.
 */
object RoomLog {
    private const val TAG = "RoomLog"

    private fun ref(roomId: String): DatabaseReference =
        Firebase.database.reference.child("roomLogs").child(roomId)

    private fun me(ctx: Context): Pair<String, String>? {
        val u = Firebase.auth.currentUser ?: return null
        val name = QrCodes.shortName(ctx, u).ifBlank { "Someone" }
        return u.uid to name
    }

    // ── Broadcasts ───────────────────────────────────────────────────────────

    /**
     * The speaker has gone live. The returned key is how the broadcast is
     * closed when it ends. If the phone vanishes instead, the connection's own
     * report closes it and marks it as lost.
     */
    fun broadcastStarted(ctx: Context, roomId: String, anonymous: Boolean): String? {
        // Nothing is logged without a signed-in user; the caller then gets null and has no key to
        // close with.
        val (uid, name) = me(ctx) ?: return null
        val pushed = ref(roomId).push()
        pushed.setValue(
            mapOf(
                "type" to "broadcast",
                "by" to uid,
                "byName" to name,
                "at" to ServerValue.TIMESTAMP,
                "anonymous" to anonymous,
            ),
        ).addOnFailureListener { Log.w(TAG, "broadcast log not written: ${it.message}") }
        // Queued on the server now, so a dropped connection still closes the entry with lost =
        // true. It runs only if broadcastEnded never cancels it first.
        pushed.onDisconnect().updateChildren(
            mapOf("endedAt" to ServerValue.TIMESTAMP, "lost" to true),
        )
        // The key is made on the device by push(), so it is returned even if the write later
        // fails.
        return pushed.key
    }

    /** The speaker has stopped. The record is closed now — and the
     *  connection's pending part of it is undone. */
    fun broadcastEnded(roomId: String, key: String) {
        val r = ref(roomId).child(key)
        // Cancel before writing the end, or a later disconnect would overwrite endedAt and set
        // lost back to true.
        r.onDisconnect().cancel()
        r.updateChildren(
            mapOf("endedAt" to ServerValue.TIMESTAMP, "lost" to false),
        ).addOnFailureListener { Log.w(TAG, "broadcast end not logged: ${it.message}") }
    }

    // ── Announcements ────────────────────────────────────────────────────────

    fun announcement(ctx: Context, roomId: String, text: String) {
        val (uid, name) = me(ctx) ?: return
        val entry = mutableMapOf<String, Any>(
            "type" to if (text.isBlank()) "announcement_cleared" else "announcement",
            "by" to uid,
            "byName" to name,
            "at" to ServerValue.TIMESTAMP,
        )
        // A blank text logs a clear with no text field; longer text is cut to 1000 characters.
        if (text.isNotBlank()) entry["text"] = text.take(1000)
        ref(roomId).push().setValue(entry)
            .addOnFailureListener { Log.w(TAG, "announcement log not written: ${it.message}") }
    }

    // ── Notes ────────────────────────────────────────────────────────────────

    /** A plain line in the diary, e.g. a booking removed, by the signed-in user. */
    fun log(roomId: String, text: String) {
        ref(roomId).push().setValue(
            mapOf(
                "type" to "note",
                "by" to (Firebase.auth.currentUser?.uid ?: ""),
                "at" to ServerValue.TIMESTAMP,
                "text" to text.take(1000),
            ),
        ).addOnFailureListener { Log.w(TAG, "note not written: ${it.message}") }
    }

    // ── Reading it back ──────────────────────────────────────────────────────

    /** The last 40 diary entries, most recent first, read once; the displays'
     *  reports above them are followed live while the list is open. */
    fun showActivity(ctx: Context, room: PrayerRoom) {
        val progress = AlertDialog.Builder(ctx)
            .setTitle("📋 ${room.name}")
            .setMessage("Loading…")
            .setNegativeButton("Close", null)
            .show()

        // The boards report on their own path, not in the diary — read both.
        val statuses = Firebase.database.reference.child("roomDisplays").child(room.id)
        // The diary query starts only once the displays read has finished, so both results are in
        // hand before the list is built.
        statuses.get().addOnCompleteListener { statusTask ->
        ref(room.id).orderByChild("at").limitToLast(40).get()
            .addOnCompleteListener { diaryTask ->
                if (!progress.isShowing) return@addOnCompleteListener
                // If the loading dialog was closed first, the result is dropped and no list opens.
                progress.dismiss()

                val lines = ArrayList<String>()
                lines.add("")
                lines.add("ACTIVITY")
                if (!diaryTask.isSuccessful) {
                    lines.add("  Couldn't read it (${diaryTask.exception?.message})")
                } else if (!diaryTask.result.hasChildren()) {
                    lines.add("  Nothing recorded yet. (Recorded from Time of Adzan 0.4.6 on.)")
                } else {
                    // The query is ordered by "at" ascending, so reversing puts the newest first.
                    for (entry in diaryTask.result.children.reversed()) {
                        lines.add(describe(entry))
                    }
                }

                // The displays' part is kept apart and refreshed while the diary is open.
                var clocks = if (statusTask.isSuccessful) statusTask.result else null
                val adapter = ArrayAdapter(
                    ctx, android.R.layout.select_dialog_item,
                    (boardLines(clocks, statusTask, room) + lines).toMutableList(),
                )

                val handler = Handler(Looper.getMainLooper())
                // Only the displays' part changes; the diary lines are read once and reused on
                // every redraw.
                val redraw = {
                    adapter.clear()
                    adapter.addAll(boardLines(clocks, statusTask, room) + lines)
                }
                val ticker = object : Runnable {
                    override fun run() {
                        redraw()
                        // Re-posts itself every 30 seconds until the dismiss listener clears the
                        // handler.
                        handler.postDelayed(this, 30_000)
                    }
                }
                val live = object : ValueEventListener {
                    override fun onDataChange(s: DataSnapshot) {
                        clocks = s
                        redraw()
                    }
                    override fun onCancelled(e: DatabaseError) {
                        Log.w(TAG, "room displays not followed: ${e.message}")
                    }
                }

                AlertDialog.Builder(ctx)
                    .setTitle("📋 ${room.name}")
                    .setAdapter(adapter, null)
                    .setPositiveButton("Close", null)
                    .setOnDismissListener {
                        statuses.removeEventListener(live)
                        // Removing all callbacks stops the ticker; without this and the listener
                        // removal, both keep running after the list closes.
                        handler.removeCallbacksAndMessages(null)
                    }
                    .show()

                // Follow the displays while the diary is open, and redraw every 30 seconds.
                statuses.addValueEventListener(live)
                handler.postDelayed(ticker, 30_000)
            }
        }
    }

    private fun boardLines(clocks: DataSnapshot?, statusTask: Task<DataSnapshot>, room: PrayerRoom): List<String> {
        val out = mutableListOf<String>()
        out.add("ROOM DISPLAYS")
        when {
            // A null snapshot means the first read failed, so the task's exception gives the
            // reason.
            clocks == null -> out.add("  Couldn't read them (${statusTask.exception?.message})")
            !clocks.hasChildren() -> out.add("  None has reported in. (Displays report from Time of Adzan 0.4.6 on.)")
            else -> for (s in clocks.children) out.add("  ${BoardStatus.describe(s, room)}")
        }
        return out
    }

    private fun describe(s: DataSnapshot): String {
        // A missing time becomes 0 and is shown as "?".
        val at = s.child("at").getValue(Long::class.java) ?: 0L
        val name = QueueCards.publicName(s.child("byName").getValue(String::class.java))
        val day = SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(at))
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(at))
        val when_ = if (at > 0) "$day $time" else "?"

        return when (s.child("type").getValue(String::class.java)) {
            "broadcast" -> {
                val ended = s.child("endedAt").getValue(Long::class.java) ?: 0L
                // Only a stored true counts as lost; a missing flag reads as not lost.
                val lost = s.child("lost").getValue(Boolean::class.java) == true
                // A missing end time is 0, which shows the entry as open.
                val how = if (ended > 0) {
                    val end = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ended))
                    " – $end (${minutes(ended - at)})" + if (lost) ", connection lost" else ""
                } else " – still live, or the phone vanished"
                "📡 $when_$how · $name"
            }
            "announcement" -> {
                val text = s.child("text").getValue(String::class.java) ?: ""
                "📢 $when_ · $name: “${text.take(80)}”"
            }
            "announcement_cleared" -> "📢 $when_ · $name cleared the announcement"
            "note" -> "• $when_ · ${s.child("text").getValue(String::class.java) ?: ""}"
            else -> "• $when_ · $name"
        }
    }

    private fun minutes(ms: Long): String {
        // Whole minutes, rounded down: 150000 ms gives "2 min", 59000 ms gives "under a minute".
        val m = ms / 60_000
        return if (m < 1) "under a minute" else "$m min"
    }
}
