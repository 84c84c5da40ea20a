package com.example.toa

/**
 * Center-on-location helper; moves the map to the given fix, if any.
 */
internal fun centerOnLocation(
    view: android.webkit.WebView,
    location: android.location.Location?,
) {
    // With no fix the map keeps its current center.
    if (location != null) {
        // Posted so the script runs on the WebView's own thread; the result callback is ignored.
        view.post {
            view.evaluateJavascript(
                "setCenter(${location.latitude},${location.longitude});",
            ) {}
        }
    }
}

// Centers the map on a freshly obtained fix, if one arrived.
internal class MapPickerCenterOnLocation(
    private val webView: android.webkit.WebView,
) : (android.location.Location?) -> Unit {
    override fun invoke(location: android.location.Location?) {
        centerOnLocation(webView, location)
    }
}
