/*
 * Handles a successful switch to the open policy; the status quotes the radius passed in, so 10
 * shows "start 10m".
 */
package com.example.toa

internal class PolicyOpenCallback(
    private val fragment: BroadcastFragment,
    private val radius: Int,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        fragment.tvBroadcastStatus.text = "Policy set to Open (start ${radius}m)"
    }
}
