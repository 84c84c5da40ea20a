/*
 * Handles a GPS result for the room form. With a fix, it stores the fix as the fragment's
 * currentLocation, fills both fields with six US-locale decimals and reports success. With null,
 * it only reports that GPS was unavailable.
 */
package com.example.toa

import android.location.Location
import android.widget.EditText
import java.util.Locale

internal class RoomLocationCallback(
    private val fragment: BroadcastFragment,
    private val etLat: EditText,
    private val etLng: EditText,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        location?.let {
            fragment.currentLocation = it
            etLat.setText(String.format(Locale.US, "%.6f", it.latitude))
            etLng.setText(String.format(Locale.US, "%.6f", it.longitude))
            fragment.tvBroadcastStatus.text = "✓ Location loaded from GPS"
        } ?: run {
            fragment.tvBroadcastStatus.text = "GPS location unavailable"
        }
    }
}
