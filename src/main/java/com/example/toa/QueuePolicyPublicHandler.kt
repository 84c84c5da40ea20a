/*
 * Confirms with a toast that the queue policy is Public. It reloads nothing, and requireContext
 * throws if the fragment is detached.
 */
package com.example.toa

import android.widget.Toast

class QueuePolicyPublicHandler(
    private val fragment: RoomsFragment
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        Toast.makeText(
            fragment.requireContext(),
            "Queue policy set to Public (location-based)",
            Toast.LENGTH_SHORT
        ).show()
    }
}
