/*
 * After the access mode changes, shows a long toast: a gated choice is named through
 * RoomAccess.label and noted as members and admins only, otherwise the room is reported public.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentShowAccessDialogCallback(
    val chosen: String,
    val ctx: Context
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        android.widget.Toast.makeText(
            ctx,
            if (RoomAccess.isGated(chosen))
                "🔒 Now ${RoomAccess.label(chosen)}: only members and admins receive its broadcasts"
            else "🌐 Room is public again",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}
