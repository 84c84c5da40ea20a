/*
 * Once the WebView's map page finishes loading, pushes a center and a radius into it by evaluating
 * JavaScript calls. The center comes from the two coordinate fields or from the fragment's last
 * known location. The radius comes from the optional radius field.
 */
package com.example.toa

import android.content.pm.PackageManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.core.app.ActivityCompat

class MapPickerWebViewClient(
    private val etLat: EditText,
    private val etLng: EditText,
    private val fragment: RoomsFragment,
    private val etRadius: EditText?
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val lat = etLat.text.toString().toDoubleOrNull()
        val lng = etLng.text.toString().toDoubleOrNull()
        // Typed coordinates take priority; the device position is used only when they don't both
        // parse and fine location is granted.
        when {
            lat != null && lng != null -> recenter(view, lat, lng)
            ActivityCompat.checkSelfPermission(
                fragment.requireContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
                // This lookup is asynchronous, so its setCenter may run after the setRadius below.
                // When permission is denied and the fields don't parse, the map is not recentered.
                fragment.fusedLocationClient.lastLocation
                    .addOnSuccessListener { location ->
                        // No coordinates entered: center on the last known device position
                        if (location != null) recenter(view, location.latitude, location.longitude)
                    }
            }
        }

        // A null field or unparsable text falls back to 500.0. Text such as "0" or "-5" parses and
        // is then skipped below.
        val radiusMeters = etRadius?.text?.toString()?.toDoubleOrNull() ?: 500.0
        if (radiusMeters > 0) {
            view?.post {
                view.evaluateJavascript("setRadius($radiusMeters);") {}
            }
        }
    }

    private fun recenter(view: WebView?, lat: Double, lng: Double) {
        view?.post {
            view.evaluateJavascript("setCenter($lat,$lng);") {}
        }
    }

}
