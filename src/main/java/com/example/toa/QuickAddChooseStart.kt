/*
 * Holds a room's context, name and queue entries, and when invoked with a prayer name passes them
 * all to QueueQuickAdd.confirmStart.
 */
package com.example.toa

import android.content.Context

internal class QuickAddChooseStart(
    private val ctx: Context,
    private val roomId: String,
    private val roomName: String,
    private val entries: List<PrayerQueue>
) : (String) -> Unit {

    override fun invoke(prayer: String) {
        QueueQuickAdd.confirmStart(ctx, roomId, roomName, prayer, entries)
    }
}
