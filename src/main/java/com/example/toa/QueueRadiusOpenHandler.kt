/*
 * Toasts that the queue policy is Open, using the radius given at construction. For example,
 * radius 300 reads "Open (300m radius)".
 */
package com.example.toa

import android.widget.Toast

class QueueRadiusOpenHandler(
    private val fragment: RoomsFragment,
    private val radius: Int
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        Toast.makeText(
            fragment.requireContext(),
            "Queue policy set to Open (${radius}m radius)",
            Toast.LENGTH_SHORT
        ).show()
    }
}
