/*
 * Passes a picked group id, along with the room and context, to RoomsFragment.setRoomGroup.
 */
package com.example.toa

import android.content.Context

class RoomGroupPickedHandler(
    private val fragment: RoomsFragment,
    private val room: PrayerRoom,
    private val ctx: Context
) : (String) -> Unit {
    override fun invoke(id: String) {
        RoomsFragment.setRoomGroup(fragment, room, ctx, id)
    }
}
