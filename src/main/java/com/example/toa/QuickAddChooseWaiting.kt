/*
 * Holds a room's context, name and queue entries, and when invoked with a prayer name passes them
 * all to QueueActions.callWaiting.
 */
package com.example.toa

import android.content.Context

internal class QuickAddChooseWaiting(
    private val ctx: Context,
    private val roomId: String,
    private val roomName: String,
    private val entries: List<PrayerQueue>
) : (String) -> Unit {

    override fun invoke(prayer: String) {
        QueueActions.callWaiting(ctx, roomId, roomName, prayer, entries)
    }
}
