/*
 * Confirms and then deletes one booking: invoke opens a dialog whose title and message change when
 * the booking is a weekly series, and only the Remove button deletes the booking's node under its
 * room in the database, while Keep just dismisses without writing.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * Asks for confirmation, then drops the booking from
 * `prayerRooms/{roomId}/bookings/`.
 */
internal class RemoveBookingAction(
    private val context: Context,
    private val booking: Booking,
    private val now: Long,
    private val fragment: RoomsFragment,
    private val room: PrayerRoom
) : () -> Unit {
    override fun invoke() {
        // Only a failed removal is reported here, as a long toast with the error message; a
        // successful one shows nothing from this dialog.
        AlertDialog.Builder(context)
            .setTitle(
                if (booking.isSeries) "Remove this weekly booking?"
                else "Remove this booking?"
            )
            .setMessage(
                RoomAvailability.seriesText(booking, now) +
                    (if (booking.isSeries) "\n\nEvery week of it goes, from now on." else "")
            )
            .setPositiveButton("Remove") { _, _ ->
                fragment.database
                    .child("prayerRooms/${room.id}/bookings/${booking.id}")
                    .removeValue()
                    .addOnFailureListener { e ->
                        Toast.makeText(
                            context, "Couldn't remove it: ${e.message}", Toast.LENGTH_LONG
                        ).show()
                    }
            }
            .setNegativeButton("Keep", null)
            .show()
    }
}
