/*
 * Centers the map web view on a given fix, or, when none is given, requests one high-accuracy fix
 * and centers on that.
 */
package com.example.toa

internal class MapPickerRequestLocation(
    private val webView: android.webkit.WebView,
    private val fragment: RoomsFragment,
) : (android.location.Location?) -> Unit {
    override fun invoke(location: android.location.Location?) {
        if (location != null) {
            centerOnLocation(webView, location)
            return
        }
        // If this request also yields null, the map stays where it is.
        fragment.fusedLocationClient.getCurrentLocation(
            com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY,
            null,
        )
            .addOnSuccessListener { MapPickerCenterOnLocation(webView).invoke(it) }
    }
}
