/*
 * Handles a successful delete of the user's rooms by showing a status and emptying the fragment's
 * room id and name lists.
 */
package com.example.toa

internal class ClearAllDoneCallback(
    private val fragment: BroadcastFragment,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        fragment.tvBroadcastStatus.text = "✓ Your rooms deleted"
        fragment.roomIds.clear()
        fragment.roomNames.clear()
        // Refreshes the spinner so it stops listing rooms from the lists just cleared.
        fragment.roomSpinnerAdapter.notifyDataSetChanged()
    }
}
