package com.example.toa

import android.content.Context

/**
 * Stores the user's preferred "filter by nearby location" radius (in meters).
 * Backed by SharedPreferences so it survives app restarts.
 */
object NearbySettings {
    const val DEFAULT_METERS = 500f
    /** The radius the rooms list filters by before the stored one is read. */
    const val GPS_FILTER_FALLBACK_METERS = DEFAULT_METERS
    private const val PREFS = "toa_prefs"
    private const val KEY = "filter_radius"

    /**
     * Returns DEFAULT_METERS (500) until set has stored a value.
     */
    fun get(ctx: Context): Float =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getFloat(KEY, DEFAULT_METERS)

    fun set(ctx: Context, meters: Float) {
        // apply writes asynchronously, so a get right after set still sees the new value in
        // memory.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putFloat(KEY, meters).apply()
    }
}
