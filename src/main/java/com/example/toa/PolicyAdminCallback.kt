/*
 * Handles a successful switch to the admin-only policy; it only sets the status text.
 */
package com.example.toa

internal class PolicyAdminCallback(
    private val fragment: BroadcastFragment,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        fragment.tvBroadcastStatus.text = "Policy updated to Admin only"
    }
}
