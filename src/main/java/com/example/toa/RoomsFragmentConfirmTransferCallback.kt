/*
 * After ownership is transferred, shows a long toast naming label as the new owner, then has the
 * fragment fetch the location and reload rooms.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentConfirmTransferCallback(
    val ctx: Context,
    val label: String,
    val fragment: RoomsFragment
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        android.widget.Toast.makeText(ctx, "👑 $label is now the owner", android.widget.Toast.LENGTH_LONG)
            .show()
        fragment.fetchLocationAndLoadRooms()
    }
}
