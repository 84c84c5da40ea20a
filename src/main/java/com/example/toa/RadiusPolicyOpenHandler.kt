/*
 * On success, reloads rooms through the fragment. Then, if the fragment still has a context, it
 * toasts the new Open policy with its start radius.
 */
package com.example.toa

import android.widget.Toast

class RadiusPolicyOpenHandler(
    private val fragment: RoomsFragment,
    private val radius: Int
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        fragment.fetchLocationAndLoadRooms()
        fragment.context?.let { Toast.makeText(
            it,
            "Policy set to Open (start radius ${radius}m)",
            Toast.LENGTH_SHORT
        ).show() }
    }
}
