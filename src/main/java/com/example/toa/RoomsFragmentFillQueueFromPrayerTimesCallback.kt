package com.example.toa

/**
 * Adds upcoming calculated prayers to the queue, skipping ones already queued near the same time.
 */
internal class RoomsFragmentFillQueueFromPrayerTimesCallback(
    val times: PrayerTimeCalculator.Times,
    val fragment: RoomsFragment,
    val queueRef: com.google.firebase.database.DatabaseReference,
    val uid: String,
    val roomName: String
) : (com.google.firebase.database.DataSnapshot) -> Unit {
    override fun invoke(snap: com.google.firebase.database.DataSnapshot) {
        // Entries with no prayerName are dropped, so they never block a new entry.
        val existing = snap.children.mapNotNull { c ->
            c.child("prayerName").getValue(String::class.java)
                ?.let { it to PrayerQueue.recurrenceOf(c) }
        }
        var added = 0
        // Times of zero or below, and times already past, are skipped.
        times.asPrayerList().forEach { (calcName, time) ->
            if (time <= 0L || time <= System.currentTimeMillis()) return@forEach
            // A Friday Dhuhr is queued as Jumuah, as the queue's own auto-fill does.
            val name = if (calcName == "Dhuhr" && java.util.Calendar.getInstance().apply { timeInMillis = time }
                    .get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY) "Jumuah" else calcName
            // Skip a prayer already queued within 30 minutes of its calculated time.
            val dup = existing.any { (n, rec) ->
                n == name && rec.occursNear(time, 30 * 60 * 1000L)
            }
            // For example, Asr queued at 15:10 blocks a calculated 15:30 Asr, but a 14:30 one does
            // not block it.
            if (dup) return@forEach
            // A null key skips the prayer without counting it.
            val k = queueRef.push().key ?: return@forEach
            // Each entry is written once, with default imam, topic and attendance, and a 15-minute
            // iqomah delay.
            queueRef.child(k).setValue(
                mapOf(
                    "id" to k,
                    "entryType" to "prayer",
                    "prayerName" to name,
                    "imamName" to "",
                    "speakerName" to "",
                    "topic" to "",
                    "durationMinutes" to 0,
                    "scheduledTime" to time,
                    "recurrence" to "once",
                    "recurrenceIntervalDays" to 0,
                    "recurrenceEndDate" to 0L,
                    "addedBy" to uid,
                    "addedAt" to System.currentTimeMillis(),
                    "status" to "pending",
                    "notes" to "Auto-filled from calculated prayer times",
                    "iqomahDelayMinutes" to QueueBottomSheet.DEFAULT_IQOMAH,
                    "iqomahStatus" to "waiting",
                    "iqomahStartTime" to 0L,
                    "attendeeCount" to 0
                )
            )
            // Its alarms are set as for an entry added by hand, with the application's context when
            // the fragment has already left.
            (fragment.context ?: LastFix.appContext)?.let { NotificationHelper.schedulePrayerNotifications(it,
                PrayerQueue(id = k, prayerName = name, scheduledTime = time), roomName) }
            // Counts writes issued, not writes confirmed, since setValue's completion is not
            // awaited.
            added++
        }
        // No toast when the fragment is no longer attached when the snapshot arrives.
        fragment.context?.let { android.widget.Toast.makeText(
            it,
            if (added > 0) "🕐 Added $added prayer(s) to the queue" else "Queue already up to date for today",
            android.widget.Toast.LENGTH_SHORT
        ).show() }
    }
}
