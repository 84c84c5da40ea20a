/*
 * Sends each edit of a radius field to the map page's setRadius as the user types.
 */
package com.example.toa

import android.text.Editable
import android.text.TextWatcher
import android.webkit.WebView

class RadiusTextWatcher internal constructor(
    private val webView: WebView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val r = s?.toString()?.toDoubleOrNull()
        // Text that doesn't parse, such as an empty field, sends nothing, so the map keeps its
        // last radius; zero and negative numbers are still sent.
        if (r != null) {
            webView.post {
                webView.evaluateJavascript("setRadius(${r});") { }
            }
        }
    }
}
