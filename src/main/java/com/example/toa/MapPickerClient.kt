/*
 * Sets up the map page once it has loaded by centering it and then applying the radius field.
 * Centering tries the coordinates typed in the two fields first. If those don't parse, it tries
 * the fused client's last known location, then a fresh high-accuracy fix. Without fine location
 * permission it does no centering at all. Every page call is an evaluateJavascript posted to the
 * view.
 */
package com.example.toa

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.Priority

class MapPickerClient internal constructor(
    private val etLat: EditText,
    private val etLng: EditText,
    private val fragment: BroadcastFragment,
    private val etRadius: EditText?,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        val lat = etLat.text.toString().toDoubleOrNull()
        val lng = etLng.text.toString().toDoubleOrNull()

        // Both fields must parse; one valid coordinate on its own is ignored.
        if (lat != null && lng != null) {
            recenter(view, lat, lng)
        } else if (ActivityCompat.checkSelfPermission(
                    fragment.requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            val fused = fragment.fusedLocationClient
            fused.lastLocation.addOnSuccessListener { last ->
                if (last != null) {
                    recenter(view, last.latitude, last.longitude)
                } else {
                    fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                        .addOnSuccessListener { cur ->
                            if (cur != null) recenter(view, cur.latitude, cur.longitude)
                        }
                }
            }
        }

        // Apply radius from UI
        val r = etRadius?.text?.toString()?.toDoubleOrNull() ?: 500.0
        // A missing or unparsable radius field gives 500, and zero or negative values are not sent
        // to the page.
        if (r > 0 && view != null) {
            view.post {
                view.evaluateJavascript("setRadius(${r});") { }
            }
        }
    }

    private fun recenter(view: WebView?, lat: Double, lng: Double) {
        view?.post {
            view.evaluateJavascript("setCenter(${lat},${lng});") { }
        }
    }
}
