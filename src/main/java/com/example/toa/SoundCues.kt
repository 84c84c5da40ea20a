package com.example.toa

import android.content.Context
import android.content.SharedPreferences
import kotlin.ranges.LongRange

/** Settings for the adzan and iqomah sound cues, kept in their own preferences
 *  file, and the durations assumed around them. */
object SoundCues {
    private const val PREFS = "toa_sound_cues"

    // ── Adhan styles ──
    const val SHAFII = "shafii"
    const val HANAFI = "hanafi"

    // ── durations, in milliseconds ──
    /** Window around an adzan's time: how early, and how late. */
    const val ADZAN_EARLY_MS = 6 * 60_000L
    const val ADZAN_LATE_MS = 15 * 60_000L
    /** Floor and cap for a heard adzan's length. */
    const val ADZAN_MIN_MS = 70_000L
    /**
     * The adzan cap equals ADZAN_EARLY_MS, 6 minutes each.
     */
    const val ADZAN_MAX_MS = 6 * 60_000L
    /** An iqomah following an adzan: the gap's floor, the cap on its length, and
     *  the gap's cap. */
    const val IQOMAH_AFTER_ADZAN_MIN_MS = 30_000L
    const val IQOMAH_AFTER_ADZAN_LEN_MAX_MS = 150_000L
    /**
     * For example, an iqomah heard between 30 s and 40 min after an adzan counts as following it,
     * and it may run up to 2.5 minutes.
     */
    const val IQOMAH_AFTER_ADZAN_MAX_MS = 40 * 60_000L
    /** Window around an iqomah's time: how early, and how late. */
    const val IQOMAH_EARLY_MS = 6 * 60_000L
    /**
     * The late side is 12 minutes, shorter than the adzan's 15, while the early side matches it at
     * 6 minutes.
     */
    const val IQOMAH_LATE_MS = 12 * 60_000L
    /** Floor for a heard iqomah's length. */
    const val IQOMAH_MIN_MS = 12_000L
    /** Window around a prayer's time: how early. */
    const val LINE_EARLY_MS = 30 * 60_000L
    /** Window around a prayer's time: how late. */
    const val LINE_LATE_MS = 60 * 60_000L

    /** Opt-in switch for the adzan broadcast cue. */
    fun adzanBroadcast(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("adzan", false)
    fun setAdzanBroadcast(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("adzan", on).apply()
    }

    /** Whether a heard iqomah starts the prayer. */
    fun iqomahStartsPrayer(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("iqomah", false)
    fun setIqomahStartsPrayer(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("iqomah", on).apply()
    }

    /** Whether the cues also work outside prayer times. */
    fun anyTime(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("anytime", false)
    fun setAnyTime(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("anytime", on).apply()
    }

    /**
     * A missing value falls back to SHAFII. Any stored value other than HANAFI is treated as
     * SHAFII by the iqomah lengths below.
     */
    fun style(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("style", SHAFII) ?: SHAFII
    fun setStyle(ctx: Context, style: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("style", style).apply()
    }

    /** The assumed range of a full iqomah's length for a style. */
    fun iqomahLengthMs(style: String): LongRange =
        if (style == HANAFI) 25_000L..140_000L else 15_000L..60_000L
    fun iqomahMaxMs(style: String): Long =
        if (style == HANAFI) 75_000L else 55_000L
}
