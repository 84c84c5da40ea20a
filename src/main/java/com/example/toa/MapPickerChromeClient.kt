/*
 * Forwards JavaScript console messages from the map page to Logcat under the MapPickerJS tag, with
 * the source and line.
 */
package com.example.toa

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class MapPickerChromeClient internal constructor() : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d(
            "MapPickerJS",
            "${consoleMessage?.message()} -- ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()}"
        )
        // Returning the base result keeps WebChromeClient's default console handling.
        return super.onConsoleMessage(consoleMessage)
    }
}
