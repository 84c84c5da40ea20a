/*
 * Handles a successful save of an edited room; it only sets the fragment's status text.
 */
package com.example.toa

internal class EditRoomSavedCallback(
    private val fragment: BroadcastFragment,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        fragment.tvBroadcastStatus.text = "Room updated!"
    }
}
