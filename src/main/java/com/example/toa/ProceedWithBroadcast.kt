/*
 * Callable that starts the fragment's broadcast for the stored room and selected index.
 */
package com.example.toa

internal class ProceedWithBroadcast(private val fragment: BroadcastFragment, private val roomId: String, private val selectedIdx: Int) : () -> Unit {
    override fun invoke() {
        fragment.proceedWithBroadcast(roomId, selectedIdx)
    }
}
