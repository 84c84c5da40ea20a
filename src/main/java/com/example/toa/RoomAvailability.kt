/*
 * Reads bookings from a database snapshot, expands weekly series into dated occurrences, builds
 * the short text used to show slots and windows, and lets the user pick an open/close window.
 * bookingsOf produces sorted Booking values. occurrences turns a series into concrete copies
 * inside a time range, and isOver builds on it. The text builders share dayWord, dayStart and the
 * HH:mm and day formatters. pickWindow chains four dialogs through callbacks, so each dialog opens
 * only after the previous one is confirmed.
 */
package com.example.toa

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Timeslot booking rules. Times are exact epoch millis.
 *
 * A [Booking] is either one-off or weekly-repeating (`repeat == "weekly"`): then
 * its start/end are the first occurrence and it recurs every 7 days.
 * Its repeat count is 0 = forever, -1 = one-off, N>0 = a fixed series of N weeks.
 */
object RoomAvailability {

    const val ALWAYS = "always"
    const val BOOKED = "booked"

    /** 07:00, in minutes since midnight. */
    const val EARLIEST_MORNING = 7 * 60

    /** Zero-padded 24-hour clock, e.g. "07:05". */
    fun clock(minutes: Int): String = "%02d:%02d".format(Locale.US, minutes / 60, minutes % 60)

    /**
     * A fixed 7 × 24 h length, used only to estimate how many weeks to skip; the actual weekly
     * steps are done with Calendar.
     */
    private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * Drops any entry with no start, no end, end not after start, or no key. A weekly entry with
     * no repeatCount becomes 0 (forever), and a negative count is clamped to 0. Everything else
     * becomes -1.
     */
    fun bookingsOf(s: DataSnapshot): List<Booking> =
        s.child("bookings").children.mapNotNull { b ->
            val start = b.child("start").getValue(Long::class.java) ?: return@mapNotNull null
            val end = b.child("end").getValue(Long::class.java) ?: return@mapNotNull null
            if (end <= start) return@mapNotNull null
            // "Just this one" writes repeat/off over the "weekly" marker: a series either way.
            val off = b.child("repeat/off").getValue(Long::class.java)?.toInt()
            val weekly = off != null || b.child("repeat").getValue(String::class.java) == "weekly"
            Booking(
                id = b.key ?: return@mapNotNull null,
                start = start, end = end,
                note = b.child("note").getValue(String::class.java) ?: "",
                by = b.child("by").getValue(String::class.java) ?: "",
                repeatCount = if (weekly) {
                    (b.child("repeatCount").getValue(Long::class.java)?.toInt() ?: 0).coerceAtLeast(0)
                } else -1,
                repeatOff = off ?: 0,
            )
        }.sortedBy { it.start }

    /**
     * Each access builds a fresh formatter in the current default locale, so no instance is shared
     * between calls.
     */
    private val timeFmt get() = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayFmt get() = SimpleDateFormat("EEE d MMM", Locale.getDefault())

    /**
     * Combines year and day of year into one comparable number, e.g. day 45 of year Y gives
     * Y*1000+45. Day of year never exceeds 366, so two different days never collide.
     */
    private fun dayKey(l: Long): Int {
        val c = Calendar.getInstance().apply { timeInMillis = l }
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
    }

    /** "today", "tomorrow", or a date like "Mon 12 Jan". */
    fun dayWord(ms: Long, now: Long = System.currentTimeMillis()): String = when (dayKey(ms)) {
        // The `when` branches are tried in order, so "today" wins before "tomorrow" is checked.
        dayKey(now) -> "today"
        dayKey(now + 86_400_000) -> "tomorrow"
        else -> dayFmt.format(Date(ms))
    }

    /** The concrete occurrences of [b] that happen within `from..to` - one for
     *  a one-off, every matching week for a weekly series. */
    fun occurrences(b: Booking, from: Long, to: Long): List<Booking> {
        // Overlap is half-open: a booking ending exactly at `from` or starting exactly at `to` is
        // excluded.
        if (!b.isSeries) return if (b.end > from && b.start < to) listOf(b) else emptyList()
        val len = b.end - b.start
        val out = mutableListOf<Booking>()
        // Jump straight to the first week that can still overlap the window.
        val cal = Calendar.getInstance()
        // Example: with a 1 h slot and `from` at start + 10 weeks, (10 w − 1 h) / 1 w = 9, minus 1
        // gives week 8. The extra week of slack covers local weeks that differ from WEEK_MS by a
        // daylight-saving hour.
        var week = ((from - b.start - len) / WEEK_MS - 1).coerceAtLeast(b.repeatOff.toLong()).toInt()
        while (true) {
            // A repeatCount of 0 never stops here. N stops after weeks 0..N−1.
            if (b.repeatCount != 0 && week >= b.repeatCount) break
            // Adding days through Calendar keeps the same local wall-clock time across
            // daylight-saving changes.
            cal.timeInMillis = b.start; cal.add(Calendar.DAY_OF_YEAR, week * 7)
            val s = cal.timeInMillis
            if (s >= to) break
            // Each copy keeps the id and note and gets this week's start and end.
            if (s + len > from) out += b.copy(start = s, end = s + len)
            week++
            if (week > 5200) break    // ~100 years
        }
        return out
    }

    /** True once a booking can never be shown again: a one-off that has ended,
     *  or a series whose last week is behind us. */
    fun isOver(b: Booking, now: Long): Boolean =
        if (!b.isSeries) b.end <= now
        else b.repeatCount > 0 && occurrences(b, now, Long.MAX_VALUE / 2).isEmpty()

    /** "🔁 Every Thu 11:00–12:00 · 16 weeks, last Thu 28 Jan". */
    fun seriesText(b: Booking, now: Long = System.currentTimeMillis()): String {
        if (!b.isSeries) return slotText(b, now)
        val wd = SimpleDateFormat("EEE", Locale.getDefault()).format(Date(b.start))
        val clock = timeFmt.format(Date(b.start)) + "–" + timeFmt.format(Date(b.end))
        // The last week is start + (N−1)·7 days, e.g. 16 weeks ends 105 days after the first.
        val span = if (b.repeatCount == 0) "no end" else {
            val c = Calendar.getInstance().apply { timeInMillis = b.start }
            c.add(Calendar.DAY_OF_YEAR, (b.repeatCount - 1) * 7)
            "${b.repeatCount} weeks, last ${dayFmt.format(c.time)}"
        }
        return "🔁 Every $wd $clock · $span" + if (b.note.isNotBlank()) " · ${b.note}" else ""
    }

    /** Local midnight of the day containing [ms]. */
    fun dayStart(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** "today 09:00" / "tomorrow 14:00" / "Mon 12 Jan 09:00". */
    fun whenText(ms: Long, now: Long = System.currentTimeMillis()): String =
        "${dayWord(ms, now)} ${timeFmt.format(Date(ms))}"

    /** A booking window shown as one line, dates included. */
    fun windowText(startsAt: Long, expiresAt: Long): String = when {
        // A start of zero or less means the window has no opening time, so only the closing time
        // is shown.
        startsAt <= 0 -> "until ${dayFmt.format(Date(expiresAt))} ${timeFmt.format(Date(expiresAt))}"
        // When both ends fall on the same local day, the date is printed once.
        dayStart(startsAt) == dayStart(expiresAt) -> "${dayFmt.format(Date(startsAt))} " +
            "${timeFmt.format(Date(startsAt))}–${timeFmt.format(Date(expiresAt))}"
        else -> "${dayFmt.format(Date(startsAt))} ${timeFmt.format(Date(startsAt))} – " +
            "${dayFmt.format(Date(expiresAt))} ${timeFmt.format(Date(expiresAt))}"
    }

    /**
     * Pick a booking window as four sequential pickers -- first day+time, then
     * last day+time. [onPicked] receives the two epoch-millis values, once the
     * end is after the start.
     */
    fun pickWindow(ctx: Context, startsAt: Long, expiresAt: Long, onPicked: (Long, Long) -> Unit) {
        // Without an existing start, today is the default date, and the time picker defaults to
        // 08:00.
        val first = Calendar.getInstance().apply { if (startsAt > 0) timeInMillis = startsAt }
        pickDate(ctx, "⏳ First day", first) { fy, fm, fd ->
            pickTime(ctx, "🟢 Opens at",
                if (startsAt > 0) first.get(Calendar.HOUR_OF_DAY) else 8, if (startsAt > 0) first.get(Calendar.MINUTE) else 0) { hh, mm ->
                val start = Calendar.getInstance().apply { clear(); set(fy, fm, fd, hh, mm, 0) }
                // The last day defaults to the stored expiry only if it is still after the chosen
                // start; otherwise it defaults to one hour after the start.
                val last = Calendar.getInstance().apply {
                    timeInMillis = if (expiresAt > start.timeInMillis) expiresAt
                                   else start.timeInMillis + 60 * 60 * 1000  // an hour on, to start from
                }
                pickDate(ctx, "🏁 Last day", last) { ly, lm, ld ->
                    pickTime(ctx, "🔴 Closes at",
                        last.get(Calendar.HOUR_OF_DAY), last.get(Calendar.MINUTE)) { eh, em ->
                        val end = Calendar.getInstance().apply { clear(); set(ly, lm, ld, eh, em, 59) }
                        // The end is set to second 59 of its minute. If it is not after the start,
                        // only the toast shows, onPicked is not called, and the chain ends.
                        if (end.timeInMillis <= start.timeInMillis) {
                            Toast.makeText(ctx, "It must close after it opens", Toast.LENGTH_LONG).show()
                        } else onPicked(start.timeInMillis, end.timeInMillis)
                    }
                }
            }
        }
    }

    private fun pickDate(ctx: Context, title: String, default: Calendar, then: (Int, Int, Int) -> Unit) {
        // The picker's month is zero-based, matching Calendar.MONTH, so it passes straight to
        // Calendar.set.
        DatePickerDialog(ctx, { _, y, m, d -> then(y, m, d) },
            default.get(Calendar.YEAR), default.get(Calendar.MONTH), default.get(Calendar.DAY_OF_MONTH)
        ).apply { setTitle(title) }.show()
    }

    private fun pickTime(ctx: Context, title: String, hour: Int, minute: Int, then: (Int, Int) -> Unit) {
        // The final `true` selects the 24-hour clock.
        TimePickerDialog(ctx, { _, h, m -> then(h, m) }, hour, minute, true)
            .apply { setTitle(title) }.show()
    }

    /**
     * Only the start carries a day word, so a slot running past midnight shows just its end time.
     */
    fun slotText(b: Booking, now: Long = System.currentTimeMillis()): String =
        "${dayWord(b.start, now)} ${timeFmt.format(Date(b.start))}–${timeFmt.format(Date(b.end))}" +
            if (b.note.isNotBlank()) " · ${b.note}" else ""
}
