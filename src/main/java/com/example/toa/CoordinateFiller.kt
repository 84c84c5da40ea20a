/*
 * Writes a location's latitude and longitude into two text fields and does nothing when the
 * location is null.
 */
package com.example.toa

import android.location.Location
import android.widget.EditText
import java.util.Locale

internal class CoordinateFiller(
    private val etLat: EditText,
    private val etLng: EditText,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        location?.let {
            etLat.setText(String.format(Locale.US, "%.6f", it.latitude))
            etLng.setText(String.format(Locale.US, "%.6f", it.longitude))
        }
    }
}
