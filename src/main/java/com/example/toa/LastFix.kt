package com.example.toa

import android.content.Context
import android.location.Location
import androidx.core.content.edit

/**
 * The last location this device obtained, persisted in shared preferences.
 * A stored fix older than [MAX_AGE_MS] is not trusted by default.
 */
object LastFix {
    private const val PREFS = "toa_last_fix"

    /**
     * Must be set before save or load; until then save does nothing and load returns null.
     */
    @Volatile var appContext: Context? = null

    /** Older than this and the position isn't usable even for a rough figure. */
    const val MAX_AGE_MS = 6 * 60 * 60_000L

    fun save(loc: Location) {
        val ctx = appContext ?: return
        if (loc.accuracy > 150) return            // not worth keeping a bad fix
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            // Raw bits keep the full double precision, which putFloat would lose.
            putLong("lat", loc.latitude.toRawBits())
            putLong("lng", loc.longitude.toRawBits())
            // Falls back to the save time when the fix carries no timestamp, so a saved fix is
            // never read as missing.
            putLong("at", if (loc.time > 0) loc.time else System.currentTimeMillis())
        }
    }

    /** The remembered fix, or null when there is none or it has gone stale. */
    fun load(maxAgeMs: Long = MAX_AGE_MS): Location? {
        val ctx = appContext ?: return null
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = sp.getLong("at", 0L)
        // A zero timestamp means nothing was ever saved; anything older than maxAgeMs counts as
        // stale.
        if (at == 0L || System.currentTimeMillis() - at > maxAgeMs) return null
        return Location("remembered").apply {
            latitude = Double.fromBits(sp.getLong("lat", 0L))
            longitude = Double.fromBits(sp.getLong("lng", 0L))
            time = at
            // Fixed accuracy, since the real value is not stored.
            accuracy = 100f            // a remembered fix is not a live one
        }
    }
}
