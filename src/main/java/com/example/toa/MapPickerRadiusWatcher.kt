package com.example.toa

/**
 * TextWatcher for the radius field. Parses the text as a Double and
 * pushes it to the map via setRadius.
 */
private class RadiusWatcher(
    private val webView: android.webkit.WebView,
) : android.text.TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {
    }

    override fun afterTextChanged(s: android.text.Editable?) {
        // Empty or non-numeric text, such as a lone "-" or ".", is ignored, so the map keeps the
        // last valid radius.
        val v = s?.toString()?.toDoubleOrNull() ?: return
        webView.post {
            // Posted to the WebView's thread; the JavaScript result is discarded.
            webView.evaluateJavascript("setRadius($v);") {}
        }
    }
}

// Radius watcher handed to the map picker's radius field.
internal class MapPickerRadiusWatcher(
    private val webView: android.webkit.WebView,
) : android.text.TextWatcher by RadiusWatcher(webView)
