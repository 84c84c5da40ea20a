package com.example.toa

import android.content.Context
import android.widget.Toast

/** Success toast after the room's open rule has been switched. */
internal class BookingOpenRuleToast(
    private val context: Context,
    private val toBooked: Boolean
) : (Void?) -> Unit {
    /**
     * The argument is unused; only the toBooked flag from construction picks the message.
     */
    override fun invoke(v: Void?) {
    Toast.makeText(
        context,
        if (toBooked) "📅 Open only when booked" else "Open always",
        Toast.LENGTH_SHORT
    ).show()
    }
}
