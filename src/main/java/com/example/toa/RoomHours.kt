package com.example.toa

import android.os.Bundle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One room's opening rule.
 *
 *  - Open by default            → booked=false, no bookings
 *  - Open only when booked      → booked=true, bookings lists the timeslots
 *  - Card can be required       → cardFrom/cardUntil, in minutes from
 *                                 midnight; -1 when unset. A missing
 *                                 cardUntil means "until 07:00".
 *                                 Can be combined with the two above.
 */
class RoomHours(
    val booked: Boolean = false,
    val cardFrom: Int = -1,
    val cardUntil: Int = -1,
    val bookings: List<Booking> = emptyList()
) {
    val hasCardHours get() = cardFrom >= 0

    /** Occurrences of this room's bookings between `from` and `to`, sorted by start. */
    fun between(from: Long, to: Long): List<Booking> =
        bookings.flatMap { RoomAvailability.occurrences(it, from, to) }
            .sortedBy { it.start }

    /** The booking running at `now`, if the room is currently booked. */
    fun current(now: Long = System.currentTimeMillis()): Booking? =
        between(now, now + 1).firstOrNull { now >= it.start && now < it.end }

    /** Next upcoming booking after `now`, within the next 90 days. */
    fun next(now: Long = System.currentTimeMillis()): Booking? =
        between(now, now + 90L * 24 * 60 * 60_000).firstOrNull { it.start > now }

    /** Is the room open at `ms`? */
    fun openAt(ms: Long): Boolean =
        if (!booked) true
        else between(ms, ms + 1).any { ms >= it.start && ms < it.end }

    /** Is there a booking anywhere in [dayStart, dayEnd)? */
    fun hasBookingBetween(dayStart: Long, dayEnd: Long): Boolean =
        between(dayStart, dayEnd).isNotEmpty()

    /** Is the access card needed at `ms`? */
    fun cardNeededAt(ms: Long): Boolean {
        if (cardFrom < 0) return false
        // Uses the device's default time zone, so the minute of day depends on where the phone is.
        val lc = Calendar.getInstance().apply { timeInMillis = ms }
        val min = lc[Calendar.HOUR_OF_DAY] * 60 + lc[Calendar.MINUTE]
        // An unset cardUntil falls back to 07:00, which is 420 minutes.
        val until = if (cardUntil < 0) 7 * 60 else cardUntil
        // When cardFrom > until the window wraps past midnight, e.g. 22:00–07:00 (1320, 420):
        // 23:30 (1410) and 06:00 (360) need the card, 12:00 does not. Equal bounds give an empty
        // window.
        return if (cardFrom > until) min >= cardFrom || min < until   // window spans midnight
        else min in cardFrom until until
    }

    /** One line for the info sheet, or null when there are no card hours. */
    fun cardLine(): String? = when {
        // Card hours count as unset whenever cardFrom is negative, whatever cardUntil holds.
        cardFrom < 0 -> null
        cardUntil >= 0 -> "🔑 Access card needed ${RoomAvailability.clock(cardFrom)} – " +
                RoomAvailability.clock(cardUntil)
        else -> "🔑 Access card needed from ${RoomAvailability.clock(cardFrom)} " +
                "until the building opens in the morning"
    }

    fun bookingLine(now: Long = System.currentTimeMillis()): String? {
        if (!booked) return null
        val cur = current(now)
        if (cur != null) {
            // End time is shown in the device's locale and time zone, as 24-hour HH:mm.
            val end = SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(Date(cur.end))
            return "📅 Booked now until $end" + if (cur.note.isNotBlank()) " · ${cur.note}" else ""
        }
        val nxt = next(now)
            ?: return "📅 Open only when booked · not booked now, no upcoming booking"
        return "📅 Open only when booked · not booked now · next " +
                RoomAvailability.slotText(nxt, now)
    }

    /**
     * Warnings about the given moment. Returns a human-readable string, or
     * null if the room can be taken at `ms` without fuss.
     */
    fun warningFor(ms: Long): String? {
        val lines = mutableListOf<String>()
        // Only rooms open when booked can raise this warning; openAt is always true otherwise.
        if (booked && !openAt(ms))
            lines += "📅 That time is not in a booking. This room is only open when booked."
        if (cardNeededAt(ms))
            lines += "🔑 You will need your access card at this time."
        // With no warnings the joined text is empty and becomes null, meaning no fuss.
        return lines.joinToString("\n").ifEmpty { null }
    }

    // ── Bundle transport ──────────────────────────────────────────────
    // Bookings are flattened to
    //   start,end,repeat-count, start,end,repeat-count, ...

    fun toBundle(b: Bundle = Bundle()): Bundle = b.apply {
        putBoolean(K_BOOKED, booked)
        putInt(K_FROM, cardFrom)
        putInt(K_UNTIL, cardUntil)
        // Each booking takes three slots (start, end, repeat count), the layout fromBundle reads
        // back by index.
        putLongArray(K_SLOTS, bookings
            .flatMap { listOf(it.start, it.end, it.repeatCount.toLong()) }.toLongArray())
    }

    companion object {
        private const val K_BOOKED = "hoursBooked"
        private const val K_FROM = "hoursCardFrom"
        private const val K_SLOTS = "hoursSlots"
        private const val K_UNTIL = "hoursCardUntil"

        fun fromBundle(b: Bundle?): RoomHours {
            // A null Bundle yields the default: open, no card hours, no bookings.
            if (b == null) return RoomHours()
            val raw = b.getLongArray(K_SLOTS) ?: longArrayOf()
            return RoomHours(
                booked = b.getBoolean(K_BOOKED, false),
                cardFrom = b.getInt(K_FROM, -1),
                cardUntil = b.getInt(K_UNTIL, -1),
                bookings = (0 until raw.size / 3).map {
                    // Notes are not transported, so bookings read back from a Bundle always have
                    // an empty note.
                    Booking("", raw[it * 3], raw[it * 3 + 1], repeatCount = raw[it * 3 + 2].toInt())
                }
            )
        }
    }
}
