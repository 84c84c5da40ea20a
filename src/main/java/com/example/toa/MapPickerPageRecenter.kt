package com.example.toa

// Recenters the loaded page on a freshly obtained fix, if one arrived.
internal class MapPickerPageRecenter(
    private val view: android.webkit.WebView,
) : (android.location.Location?) -> Unit {
    /**
     * A null fix leaves the page on its current center.
     */
    override fun invoke(location: android.location.Location?) {
        if (location != null) {
            centerOnLocation(view, location)
        }
    }
}
