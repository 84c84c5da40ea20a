/*
 * Handles a successful switch to the public policy; it only sets the status text.
 */
package com.example.toa

internal class PolicyPublicCallback(
    private val fragment: BroadcastFragment,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        fragment.tvBroadcastStatus.text = "Policy updated to Public"
    }
}
