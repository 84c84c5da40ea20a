package com.example.toa

import com.google.firebase.database.DataSnapshot
import java.util.Calendar

data class PrayerQueue(
    val id: String = "",
    val entryType: String = "prayer",   // prayer | tahsin | tpa | majelis | khutbah | speech | custom
    // Prayer-specific
    val prayerName: String = "",
    val imamName: String = "",
    // Khutbah-specific
    val speakerName: String = "",        // used by entries other than prayer
    val khatibName: String = "",         // Friday Prayer part 1: delivers the khutbah
    val khutbahTopic: String = "",       // Friday Prayer part 1: topic
    val khutbahTime: Long = 0L,          // Friday Prayer part 1: exact khutbah start time
    // Custom (other scheduled activities)
    val customLabel: String = "",        // shown as the title
    // General
    val topic: String = "",
    val durationMinutes: Int = 0,
    val scheduledTime: Long = 0L,        // session start
    val endTime: Long = 0L,
    val recurrence: String = "once",     // once | daily | weekly | monthly | half_month | custom
    val recurrenceIntervalDays: Int = 0, // custom: repeat every N days (1 = daily … 7 = weekly)
    val recurrenceEndDate: Long = 0L,    // 0 = repeat forever; milliseconds otherwise
    val addedBy: String = "",
    val addedAt: Long = 0L,
    val status: String = "pending",      // pending | done
    val notes: String = "",
    // Iqomah countdown (prayer only)
    val iqomahDelayMinutes: Int = 15,
    val iqomahStatus: String = "waiting",
    val iqomahStartTime: Long = 0L,
    val iqomahExtraFor: Long = 0L,            // scheduledTime this extra was set for
    val iqomahExtraMinutes: Int = 0,          // extra minutes manually added to delay
    val attendeeCount: Int = 0,
    val iqomahClock: Int = -1,             // exact iqomah time-of-day in minutes since midnight; -1 = use delay
    // "I'm waiting" mark
    val waiting: Boolean = false,
    // Live session (prayer)
    val startedAt: Long = 0L,                 // when it was started
    val startedFor: Long = 0L,                // which session start this applies to
    val deleteAt: Long = 0L                   // the session no longer counts as running past this
) {
    /** Emoji icon for the entry type. */
    fun typeIcon(): String = when (entryType) {
        "speech"  -> "🎤"
        "khutbah" -> "📖"
        "majelis" -> "👥"
        "tpa"     -> "🧒"
        "tahsin"  -> "📿"
        "custom"  -> "📌"
        else      -> "🕌"
    }

    // Prayer, speech and khutbah are not activities.
    val isActivity: Boolean get() =
        entryType == "majelis" || entryType == "tpa" || entryType == "tahsin" || entryType == "custom"

    /** Friday Prayer (and Tarawih) sessions support a dedicated khatib. */
    fun supportsKhatib(): Boolean =
        entryType == "prayer" && (prayerName == "Jumuah" || prayerName == "Tarawih")

    /** Only the Friday Prayer (Jumuah) session carries a khutbah. */
    fun supportsKhutbah(): Boolean =
        entryType == "prayer" && prayerName == "Jumuah"

    /** Short khutbah line shown under a Friday Prayer — e.g. "Khutbah 13:00 · Patience". */
    fun khutbahSummary(): String {
        // Only Jumuah prayers have a khutbah line. Everything else returns an empty string.
        if (!supportsKhutbah()) return ""
        val parts = mutableListOf<String>()
        if (khutbahTime > 0) {
            parts.add("Khutbah " + java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(khutbahTime)))
        }
        if (khutbahTopic.isNotBlank()) parts.add(khutbahTopic)
        return parts.joinToString(" · ")
    }

    /** The human-friendly title for the card header. */
    fun displayTitle(): String = when (entryType) {
        "custom"  -> customLabel.ifBlank { "Activity" }
        "prayer"  -> prayerName.ifBlank { "Prayer" }
        "speech"  -> "Speech"
        "tahsin"  -> "Tahsin"
        "khutbah" -> "Khutbah"
        "tpa"     -> "TPA"
        "majelis" -> "Majelis"
        else      -> entryType.replaceFirstChar { it.uppercase() }
    }

    /** Speaker for the card body, where relevant. */
    fun displaySpeaker(): String = when {
        // Prayers never show speakerName. Other types fall back to imamName when they have no
        // speaker.
        entryType != "prayer" && speakerName.isNotBlank() -> speakerName
        imamName.isNotBlank() -> imamName
        else -> ""
    }

    /** "10:10" or "19:00 – 20:00" depending on whether endTime is set. */
    fun displayTimeRange(): String {
        val f = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        val start = f.format(java.util.Date(scheduledTime))
        // endTime is shown only when it is later than the start, so 0 or an earlier value gives
        // just the start.
        return if (endTime > scheduledTime) "$start – ${f.format(java.util.Date(endTime))}" else start
    }

    /** The iqomah delay actually used: the exact wall-clock if one was set, otherwise the default minutes. */
    fun iqomahMinutes(): Int = ((iqomahAt() - scheduledTime) / 60000L).toInt()

    /** Extra minutes added just for the session this prayer next falls on (0 once it's passed). */
    private val extraMinutes: Int
        get() = if (iqomahExtraFor > 0 && iqomahExtraFor == scheduledTime) iqomahExtraMinutes else 0

    /** Whether this prayer has an exact iqomah time rather than a delay from its start. */
    fun usesExactIqomah(): Boolean = iqomahClock in 0..1439

    /** The usual iqomah moment for the session about to happen (or now), ignoring any extra override. */
    private val usualIqomahAt: Long
        get() {
            // An exact clock only counts when iqomahClock is in 0..1439. A scheduledTime of 0
            // falls through to the delay form, so no day is built from epoch zero.
            if (usesExactIqomah() && scheduledTime > 0) {
                val cal = Calendar.getInstance()
                cal.timeInMillis = scheduledTime
                cal.set(Calendar.HOUR_OF_DAY, iqomahClock / 60)
                cal.set(Calendar.MINUTE, iqomahClock % 60)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                // Same calendar day as the prayer — if that's before the start (a 00:10 iqomah set on a
                // 23:50 start), count down to tomorrow's iqomah instead of firing immediately.
                if (cal.timeInMillis < scheduledTime) cal.add(Calendar.DAY_OF_MONTH, 1)
                return cal.timeInMillis
            }
            // With no exact clock, the default delay of 15 gives scheduledTime + 900000 ms.
            return scheduledTime + iqomahDelayMinutes * 60000L
        }

    /** The (effective) iqomah moment — pushed later by any extra minutes added. */
    fun iqomahAt(): Long = usualIqomahAt + extraMinutes * 60000L

    /** True while this session's prayer is marked as started and not yet done. */
    fun isPrayerRunning(now: Long = System.currentTimeMillis()): Boolean =
        startedAt > 0 && deleteAt > now &&
            (startedFor == 0L || startedFor == scheduledTime) && status != "done"

    /** "I'm waiting" mark, until the prayer is started or done. */
    val isWaiting: Boolean get() = waiting && status != "done" && startedAt == 0L

    /**
     * The occurrence of a recurring entry that is current at [now]: the schedule moves forward
     * until the session's start is less than [SESSION_WINDOW_MS] in the past, and the
     * per-session state is reset unless that session is the one marked as started.
     * Past the recurrence end date, the stored entry is returned unchanged.
     */
    fun getEffectiveEntry(now: Long = System.currentTimeMillis()): PrayerQueue {
        if (recurrence == "once") return this
        // The stored session is still current.
        if (scheduledTime + SESSION_WINDOW_MS > now) return this
        val startCal = Calendar.getInstance()
        startCal.timeInMillis = scheduledTime
        var target = scheduledTime
        // Walks forward one occurrence at a time until the start is less than SESSION_WINDOW_MS in
        // the past. For a daily entry stored at 05:00 and now = 09:30 three days later, the target
        // becomes tomorrow 05:00, since today's 05:00 + 2h is already past.
        // If step returns false, the loop stops and target keeps its last value.
        while (target + SESSION_WINDOW_MS <= now) {
            if (!advance(startCal)) break
            target = startCal.timeInMillis
        }
        // Past the recurrence end date: keep the stored entry.
        if (recurrenceEndDate > 0L && target > recurrenceEndDate) return this
        // The shift is applied to endTime and khutbahTime so they keep the same offset from the
        // start. A zero value means "not set" and stays zero.
        val shift = target - scheduledTime
        // Only the occurrence that was actually started keeps its live state. Any other occurrence
        // starts clean as pending, waiting, with no start or delete time. This keeps a past
        // session's "started" from showing on the next one.
        val isLive = startedFor > 0L && startedFor == target
        return copy(
            scheduledTime = target,
            endTime = if (endTime > 0) endTime + shift else 0L,
            khutbahTime = if (khutbahTime > 0) khutbahTime + shift else 0L,
            status = if (isLive) status else "pending",
            iqomahStatus = if (isLive) iqomahStatus else "waiting",
            iqomahStartTime = if (isLive) iqomahStartTime else 0L,
            attendeeCount = 0,
            waiting = false,
            startedAt = if (isLive) startedAt else 0L,
            startedFor = if (isLive) startedFor else 0L,
            deleteAt = if (isLive) deleteAt else 0L
        )
    }

    private fun advance(cal: Calendar): Boolean = step(cal, 1)

    /** Moves [cal] back one occurrence; false when this entry doesn't repeat. */
    private fun retreat(cal: Calendar): Boolean = step(cal, -1)

    private fun step(cal: Calendar, dir: Int): Boolean {
        when (recurrence) {
            "daily"      -> cal.add(Calendar.DAY_OF_MONTH, dir)
            "weekly"     -> cal.add(Calendar.WEEK_OF_YEAR, dir)
            "half_month" -> cal.add(Calendar.DAY_OF_MONTH, 14 * dir)
            // Back to the start's day where the month has it, so the 31st doesn't drift to the 28th.
            "monthly"    -> { cal.add(Calendar.MONTH, dir); cal.set(Calendar.DAY_OF_MONTH, minOf(
                Calendar.getInstance().apply { timeInMillis = scheduledTime }.get(Calendar.DAY_OF_MONTH),
                cal.getActualMaximum(Calendar.DAY_OF_MONTH))) }
            "custom"     -> cal.add(Calendar.DAY_OF_MONTH, dir * Math.max(1, recurrenceIntervalDays))
            else -> return false
        }
        return true
    }

    /**
     * End of the session that precedes [occurrenceStart] ([SESSION_WINDOW_MS] after its start);
     * 0 when there is none.
     */
    fun previousSessionEnd(occurrenceStart: Long): Long {
        // A once entry, or a start at or before the first stored occurrence, has no earlier
        // session. Stepping back from occurrenceStart (not from scheduledTime) keeps month and
        // custom intervals aligned with that occurrence.
        if (recurrence == "once" || occurrenceStart <= scheduledTime) return 0L
        val cal = Calendar.getInstance()
        cal.timeInMillis = occurrenceStart
        if (!retreat(cal)) return 0L
        return cal.timeInMillis + SESSION_WINDOW_MS
    }

    /** Does this entry occur within [toleranceMs] of [whenMs]? Handles recurring entries. */
    fun occursNear(whenMs: Long, toleranceMs: Long): Boolean {
        // A zero scheduledTime means unscheduled and never matches.
        if (scheduledTime <= 0) return false
        if (Math.abs(scheduledTime - whenMs) < toleranceMs) return true
        // Occurrences only move forward from the stored start, so a whenMs before it can only
        // match through the direct check above.
        if (recurrence == "once" || scheduledTime > whenMs) return false
        val cal = Calendar.getInstance()
        cal.timeInMillis = scheduledTime
        var safety = 0
        // The safety counter caps the walk at 4000 steps, which is about 11 years of daily
        // occurrences. This bounds the work when the stored start is far in the past.
        while (cal.timeInMillis < whenMs && safety++ < 4000) {
            if (!advance(cal)) return false
            // Occurrences after a non-zero recurrenceEndDate don't count.
            if (recurrenceEndDate > 0 && cal.timeInMillis > recurrenceEndDate) return false
            if (Math.abs(cal.timeInMillis - whenMs) < toleranceMs) return true
        }
        return false
    }

    companion object {
        /** How long a session stays current after its start. */
        const val SESSION_WINDOW_MS = 2 * 60 * 60 * 1000L

        /**
         * The attendees of [effective]'s session, sorted by join time. For a recurring entry,
         * check-ins up to the end of the previous session are left out.
         */
        fun attendeesFor(
            stored: PrayerQueue,
            effective: PrayerQueue,
            attendees: DataSnapshot
        ): List<AttendeeEntry> {
            // Check-ins at or before the end of the previous session belong to it.
            val cutoff = stored.previousSessionEnd(effective.scheduledTime)
            return attendees.children.mapNotNull { entry ->
                val joinedAt = entry.child("joinedAt").getValue(Long::class.java) ?: 0L
                // A cutoff of 0 means there is no previous session, so every check-in is kept.
                // Otherwise a check-in at exactly the cutoff still belongs to the previous
                // session.
                if (cutoff > 0 && joinedAt <= cutoff) null
                else AttendeeEntry(
                    uid = entry.child("uid").getValue(String::class.java) ?: entry.key ?: "",
                    displayName = entry.child("displayName").getValue(String::class.java) ?: "",
                    walkingMinutes = (entry.child("walkingMinutes").getValue(Long::class.java) ?: 5L).toInt(),
                    joinedAt = joinedAt
                )
            }.sortedBy { it.joinedAt }
        }

        /** One queue entry as read from the database. */
        fun fromSnapshot(snap: DataSnapshot): PrayerQueue {
            fun DataSnapshot.str(key: String, def: String = ""): String =
                child(key).getValue(String::class.java) ?: def
            fun DataSnapshot.lng(key: String, def: Long = 0L): Long =
                child(key).getValue(Long::class.java) ?: def
            fun DataSnapshot.int(key: String, def: Int = 0): Int =
                (child(key).getValue(Long::class.java) ?: def.toLong()).toInt()
            fun DataSnapshot.flag(key: String): Boolean =
                child(key).getValue(Boolean::class.java) ?: false

            return PrayerQueue(
                id = snap.key ?: "",
                entryType = snap.str("entryType", "prayer"),
                prayerName = snap.str("prayerName"),
                imamName = snap.str("imamName"),
                speakerName = snap.str("speakerName"),
                khatibName = snap.str("khatibName"),
                khutbahTopic = snap.str("khutbahTopic"),
                khutbahTime = snap.lng("khutbahTime"),
                customLabel = snap.str("customLabel"),
                topic = snap.str("topic"),
                durationMinutes = snap.int("durationMinutes"),
                scheduledTime = snap.lng("scheduledTime"),
                endTime = snap.lng("endTime"),
                recurrence = snap.str("recurrence", "once"),
                recurrenceIntervalDays = snap.int("recurrenceIntervalDays"),
                recurrenceEndDate = snap.lng("recurrenceEndDate"),
                addedBy = snap.str("addedBy"),
                addedAt = snap.lng("addedAt"),
                status = snap.str("status", "pending"),
                notes = snap.str("notes"),
                iqomahDelayMinutes = snap.int("iqomahDelayMinutes", 15),
                iqomahStatus = snap.str("iqomahStatus", "waiting"),
                iqomahStartTime = snap.lng("iqomahStartTime"),
                iqomahExtraFor = snap.lng("iqomahExtraFor"),
                iqomahExtraMinutes = snap.int("iqomahExtraMinutes"),
                attendeeCount = snap.int("attendeeCount"),
                iqomahClock = snap.int("iqomahClock", -1),
                waiting = snap.flag("waiting"),
                startedAt = snap.lng("startedAt"),
                startedFor = snap.lng("startedFor"),
                deleteAt = snap.lng("deleteAt")
            )
        }

        /** Just enough to walk the occurrence chain. */
        fun recurrenceOf(snap: DataSnapshot): PrayerQueue = PrayerQueue(
            scheduledTime = snap.child("scheduledTime").getValue(Long::class.java) ?: 0L,
            recurrence = snap.child("recurrence").getValue(String::class.java) ?: "once",
            recurrenceIntervalDays = (snap.child("recurrenceIntervalDays").getValue(Long::class.java) ?: 0L).toInt(),
            recurrenceEndDate = snap.child("recurrenceEndDate").getValue(Long::class.java) ?: 0L
        )
    }
}
