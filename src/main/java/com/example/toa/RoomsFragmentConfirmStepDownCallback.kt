/*
 * After stepping down, shows a long toast that the user is no longer an admin here, then has the
 * fragment fetch the location and load rooms again.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentConfirmStepDownCallback(
    val ctx: Context,
    val fragment: RoomsFragment
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        android.widget.Toast.makeText(ctx, "You are no longer an admin here", android.widget.Toast.LENGTH_LONG)
            .show()
        fragment.fetchLocationAndLoadRooms()
    }
}
