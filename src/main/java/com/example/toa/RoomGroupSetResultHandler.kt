/*
 * After a group change succeeds, toasts the outcome, reporting a null id as no group. It then
 * reloads rooms through the fragment.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

class RoomGroupSetResultHandler(
    private val ctx: Context,
    private val id: String?,
    private val fragment: RoomsFragment
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        Toast.makeText(
            ctx,
            if (id == null) "Room is in no group" else "✅ Room added to the group",
            Toast.LENGTH_SHORT
        ).show()
        fragment.fetchLocationAndLoadRooms()
    }
}
