/*
 * Records the given broadcaster id in BroadcastFragment's shared activeBroadcasterId and logs it
 * under the fragment's tag.
 */
package com.example.toa

import android.util.Log

internal object BroadcastIdSetter : (String) -> Unit {
    override fun invoke(broadcasterId: String) {
        BroadcastFragment.activeBroadcasterId = broadcasterId
        Log.d("BroadcastFragment", "Broadcaster ID set to: $broadcasterId")
    }
}
