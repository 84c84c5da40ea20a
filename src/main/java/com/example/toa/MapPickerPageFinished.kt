package com.example.toa

// Used once the HTML page finishes loading. Uses the given location
// if available, otherwise requests a fresh fix.
internal class MapPickerPageFinished(
    private val fragment: RoomsFragment,
    private val view: android.webkit.WebView,
) : (android.location.Location?) -> Unit {
    /**
     * Runs once the page has loaded, so the page's setCenter function is available.
     */
    override fun invoke(location: android.location.Location?) {
        if (location != null) {
            centerOnLocation(view, location)
            return
        }
        // The fresh fix is applied through the page recenter callback, which ignores a null
        // result.
        fragment.fusedLocationClient.getCurrentLocation(
            com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY,
            null,
        )
            .addOnSuccessListener { MapPickerPageRecenter(view).invoke(it) }
    }
}
