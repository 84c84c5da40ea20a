/*
 * Shows a short toast naming the room in quotes once it has been deleted; the result is ignored.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentRemoveRoomItselfCallback(
    val ctx: Context,
    val room: PrayerRoom
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        android.widget.Toast.makeText(ctx, "🗑️ \"${room.name}\" deleted", android.widget.Toast.LENGTH_SHORT).show()
    }
}
