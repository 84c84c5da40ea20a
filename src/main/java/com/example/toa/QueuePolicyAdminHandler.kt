/*
 * Toasts that the queue policy is now Admin only. requireContext throws if the fragment is
 * detached.
 */
package com.example.toa

import android.widget.Toast

class QueuePolicyAdminHandler(
    private val fragment: RoomsFragment
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        Toast.makeText(fragment.requireContext(), "Queue policy set to Admin only", Toast.LENGTH_SHORT)
            .show()
    }
}
