/*
 * Centers the map page in a WebView on a location. It uses the location passed in, and when that
 * is null it asks the fragment's fused location client for a fresh high-accuracy fix.
 */
package com.example.toa

import android.location.Location
import android.webkit.WebView
import com.google.android.gms.location.Priority

internal class LocationRequestCallback(
    private val webView: WebView,
    private val fragment: BroadcastFragment,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        if (location != null) {
            // The script call is posted to the WebView's thread and needs the page to define
            // setCenter.
            webView.post {
                webView.evaluateJavascript("setCenter(${location.latitude},${location.longitude});") { /* ignore result */ }
            }
            return
        }
        // No cached location: ask for a fresh fix
        val fused = fragment.fusedLocationClient
        val currentTask = fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
        currentTask.addOnSuccessListener { loc ->
            if (loc != null) {
                webView.post {
                    webView.evaluateJavascript("setCenter(${loc.latitude},${loc.longitude});") { /* ignore result */ }
                }
            }
        }
    }
}
