/*
 * Appends to the caller's extraRooms list each room in the snapshot that the user administers and
 * that is neither expired nor disabled, then sorts the list and shows the more button.
 */
package com.example.toa

import android.view.View
import android.widget.Button
import com.google.firebase.database.DataSnapshot
import java.util.Locale

internal class QuickAddLoadRooms(
    private val extraRooms: ArrayList<Pair<String, String>>,
    private val btnMore: Button,
    private val roomId: String,
    private val uid: String
) : (DataSnapshot) -> Unit {

    override fun invoke(all: DataSnapshot) {
        for (c in all.children) {
            val id = c.key ?: continue
            if (id == roomId || PhoneRoom.isPhoneRoom(id)) continue
            val r = PrayerRoom.fromSnapshot(c)
            if (r.isAdminUid(uid) && !r.isExpired() && !r.isCurrentlyDisabled()) extraRooms.add(id to r.name)
        }
        // Lowercasing with Locale.ROOT makes the name order case-insensitive and the same whatever
        // the device language.
        extraRooms.sortBy { it.second.lowercase(Locale.ROOT) }
        if (extraRooms.isNotEmpty()) btnMore.visibility = View.VISIBLE
    }
}
