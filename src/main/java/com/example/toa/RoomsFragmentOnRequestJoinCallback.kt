/*
 * Handles the result of cancelling a join request: on success it drops the room from
 * myJoinRequests, redraws the last rooms snapshot and toasts; on failure it toasts err.
 */
package com.example.toa

internal class RoomsFragmentOnRequestJoinCallback(
    val fragment: RoomsFragment,
    val room: PrayerRoom
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, err: String?) {
        // Returning early when detached keeps the requireContext calls below from throwing.
        if (!fragment.isAdded) return
        if (ok) {
            fragment.myJoinRequests.remove(room.id)
            // When no rooms snapshot has been kept yet, nothing is redrawn.
            fragment.lastRoomsSnapshot?.let { fragment.renderRooms(it) }
            android.widget.Toast.makeText(fragment.requireContext(), "Request cancelled", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            android.widget.Toast.makeText(fragment.requireContext(), "Could not cancel: $err", android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
