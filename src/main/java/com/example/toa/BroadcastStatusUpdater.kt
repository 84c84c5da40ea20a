/*
 * Callable that writes the given text into the fragment's status view.
 */
package com.example.toa

internal class BroadcastStatusUpdater(private val fragment: BroadcastFragment) : (String) -> Unit {
    override fun invoke(text: String) {
        fragment.tvBroadcastStatus.text = text
    }
}
