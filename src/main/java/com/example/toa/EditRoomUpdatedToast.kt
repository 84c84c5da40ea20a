/*
 * Success callback showing a "Room updated" toast.
 */
package com.example.toa

import android.widget.Toast

/** Success toast after the edit-room write. */
internal class EditRoomUpdatedToast(
    private val fragment: RoomsFragment
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
    // requireContext throws IllegalStateException if the fragment is detached when this fires.
    Toast.makeText(fragment.requireContext(), "✅ Room updated", Toast.LENGTH_SHORT).show()
    }
}
