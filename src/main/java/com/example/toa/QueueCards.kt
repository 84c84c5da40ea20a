/*
 * Builds the texts, colours and time checks for prayer-queue cards, plus a dialog of who is
 * coming. Time checks take the current time as an argument. An entry stays live until the latest
 * of an hour past its scheduled time, its end time and its delete time.
 */
package com.example.toa

import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

object QueueCards {

    private const val HOUR_MS = 60L * 60_000

    const val WAITING_KEEP_MS = HOUR_MS

    private const val WALK_M_PER_MIN = 80f

    /**
     * Not done, scheduled, still live and starting within 24 hours. An entry at 10:00 with no
     * later end or delete time stays upcoming until 11:00.
     */
    fun isUpcoming(e: PrayerQueue, now: Long): Boolean =
        e.status != "done" &&
        e.scheduledTime > 0 &&
        now <= maxOf(e.scheduledTime + HOUR_MS, e.endTime, e.deleteAt) &&
        e.scheduledTime <= now + 24 * HOUR_MS

    /**
     * Not the exact opposite of isUpcoming: an entry with no scheduled time, or one more than 24
     * hours ahead, is neither.
     */
    fun isOver(e: PrayerQueue, now: Long): Boolean =
        e.status == "done" ||
        (e.scheduledTime > 0 &&
            now > maxOf(e.scheduledTime + HOUR_MS, e.endTime, e.deleteAt))

    fun dotColor(e: PrayerQueue): Int = when (e.status) {
        "done" -> 0xFF9E9E9E.toInt()
        "iqomah", "ongoing" -> 0xFF43A047.toInt()
        else -> 0xFFFB8C00.toInt()
    }

    /**
     * Checks run in order, so a waiting entry always shows WAITING, and a started, unfinished one
     * shows PRAYING even when its status is iqomah.
     */
    fun badge(e: PrayerQueue): String? = when {
        e.isWaiting -> "WAITING"
        e.startedAt > 0 && e.status != "done" -> "PRAYING"
        e.status == "iqomah" || e.iqomahStatus == "started" -> "IQOMAH"
        e.status == "ongoing" -> "ONGOING"
        else -> null
    }

    fun title(e: PrayerQueue): String {
        val main = if (e.entryType != "prayer" && e.topic.isNotBlank()) e.topic
                   else e.displayTitle()
        return "${e.typeIcon()} $main".trim()
    }

    fun leader(e: PrayerQueue): String = e.displaySpeaker()

    fun time(e: PrayerQueue): String = if (e.isWaiting) {
        "🙋 Since " + SimpleDateFormat("HH:mm", Locale.getDefault())
            .format(Date(e.scheduledTime))
    } else "🕐 " + if (e.scheduledTime > 0) e.displayTimeRange() else "—"

    fun countdown(e: PrayerQueue, now: Long): String {
        val diff = e.scheduledTime - now
        if (diff <= 0) return ""
        // Whole units, rounded down: 59.9 min shows "in 59 min", 150 min shows "in 2h"; the last
        // minute shows "in 1 min".
        return if (diff < HOUR_MS) "in ${maxOf(1L, diff / 60_000)} min" else "in ${diff / HOUR_MS}h"
    }

    /**
     * Only unfinished prayer entries with a time get a line. The minute suffix is dropped when the
     * entry uses an exact iqomah time.
     */
    fun iqomah(e: PrayerQueue): String? {
        if (e.entryType != "prayer" || e.scheduledTime <= 0 || e.status == "done")
            return null
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return when {
            e.isWaiting -> "Waiting for others to pray together"
            e.startedAt > 0 -> "🕌 Prayer started ${sdf.format(Date(e.startedAt))}"
            e.iqomahStatus == "started" -> "🔔 Iqomah started: ${sdf.format(Date(e.iqomahStartTime))}"
            else -> "🔔 Iqomah: ${sdf.format(Date(e.iqomahAt()))}" +
                    (if (e.usesExactIqomah()) "" else " (+${e.iqomahMinutes()} min)")
        }
    }

    // Shows only the part before '@' so e-mail addresses are not displayed
    fun publicName(raw: String?): String {
        val n = raw?.trim().orEmpty()
        if (n.isEmpty()) return "Guest"
        // "ali@host" shows "ali", and "@host" falls back to Guest.
        return if ('@' in n) n.substringBefore('@').ifBlank { "Guest" } else n
    }

    fun walkMinutes(meters: Float): Int {
        // Negative, NaN or Float.MAX_VALUE distances give 5. Otherwise it walks 80 m per minute,
        // rounded up and kept within 1..60, so 170 m gives 3.
        if (meters < 0f || meters == Float.MAX_VALUE || meters.isNaN()) return 5
        return ceil(meters / WALK_M_PER_MIN).toInt().coerceIn(1, 60)
    }

    fun comingSummary(coming: List<AttendeeEntry>): String? {
        if (coming.isEmpty()) return null
        // Five minutes or less counts as near, so walks of 3, 5 and 12 give "2 within 5 min, 1 up
        // to 12 min away".
        val near = coming.count { it.walkingMinutes <= 5 }
        val far = coming.filter { it.walkingMinutes > 5 }
        val parts = mutableListOf<String>()
        if (near > 0) parts.add("$near within 5 min")
        if (far.isNotEmpty()) parts.add("${far.size} up to ${far.maxOf { it.walkingMinutes }} min away")
        return "👥 ${coming.size} coming · 🚶 ${parts.joinToString(", ")}"
    }

    fun showAttendees(
        ctx: Context,
        e: PrayerQueue,
        coming: List<AttendeeEntry>
    ) {
        val lines = if (coming.isEmpty()) {
            arrayOf("No one has said they're coming yet.")
        } else {
            val summary = comingSummary(coming)
            // The first line is the summary without its leading count, then one line per person,
            // nearest first.
            val list = listOfNotNull(summary?.substringAfter(" · ")).plus(
                coming.sortedBy { it.walkingMinutes }.map { "${publicName(it.displayName)}   ·   🚶 ${it.walkingMinutes} min walk" }
            )
            list.toTypedArray()
        }
        AlertDialog.Builder(ctx)
            .setTitle("👥 ${coming.size} coming — ${e.displayTitle()}")
            .setItems(lines, null)
            .setPositiveButton("OK", null)
            .show()
    }
}
