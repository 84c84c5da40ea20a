/*
 * Forwards a start and end pair, together with the bound room and context, to
 * RoomsFragment.writeTemporary.
 */
package com.example.toa

import android.content.Context

class TemporaryWriteHandler(
    private val fragment: RoomsFragment,
    private val room: PrayerRoom,
    private val ctx: Context
) : (Long, Long) -> Unit {
    override fun invoke(start: Long, end: Long) {
        RoomsFragment.writeTemporary(fragment, room, ctx, start, end)
    }
}
