/*
 * Success callback for a group deletion: shows a short toast, then calls the fragment's
 * fetchLocationAndLoadRooms; the Void argument is unused.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

/** "Group deleted" success path — toast + rooms refresh. */
internal class GroupDeletedHandler(
    private val context: Context,
    private val fragment: RoomsFragment
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
    Toast.makeText(context, "Group deleted", Toast.LENGTH_SHORT).show()
    fragment.fetchLocationAndLoadRooms()
    }
}
