/*
 * Success callback that ignores its Void? result and shows a registered message naming the stored
 * room.
 */
package com.example.toa

internal class RegisterRoomStatusUpdater(private val fragment: BroadcastFragment, private val name: String) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        fragment.tvBroadcastStatus.text = "✅ Room '$name' registered! Admin can manage broadcast via dashboard."
    }
}
