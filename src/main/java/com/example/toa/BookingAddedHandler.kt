/*
 * Shows a short toast confirming that a booking was added, and ignores the Void result it
 * receives.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

class BookingAddedHandler(
    private val ctx: Context
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        Toast.makeText(ctx, "📅 Booking added", Toast.LENGTH_SHORT).show()
    }
}
