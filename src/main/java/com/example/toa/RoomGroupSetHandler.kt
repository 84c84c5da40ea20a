/*
 * A no-argument callback that assigns the room to the fixed group given at construction, through
 * RoomsFragment.setRoomGroup.
 */
package com.example.toa

import android.content.Context

class RoomGroupSetHandler(
    private val group: RoomGroups.Group,
    private val fragment: RoomsFragment,
    private val room: PrayerRoom,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        RoomsFragment.setRoomGroup(fragment, room, ctx, group.id)
    }
}
