/*
 * Handles a successful room delete; it only sets the status text.
 */
package com.example.toa

internal class RoomDeletedCallback(
    private val fragment: BroadcastFragment,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        fragment.tvBroadcastStatus.text = "Room deleted"
    }
}
