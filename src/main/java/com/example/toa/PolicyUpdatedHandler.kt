/*
 * After a policy update succeeds, reloads rooms through the fragment and, if it still has a
 * context, toasts the Admin-only policy.
 */
package com.example.toa

import android.widget.Toast

class PolicyUpdatedHandler(
    private val fragment: RoomsFragment
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        fragment.fetchLocationAndLoadRooms()
        fragment.context?.let { Toast.makeText(it, "Policy updated to Admin only", Toast.LENGTH_SHORT)
            .show() }
    }
}
