package com.example.toa

/**
 * Sends the page's JavaScript console output to logcat under the MapPickerJS tag.
 */
internal class MapPickerChromeClient : android.webkit.WebChromeClient() {
    override fun onConsoleMessage(
        consoleMessage: android.webkit.ConsoleMessage?,
    ): Boolean {
        android.util.Log.d(
            "MapPickerJS",
            "${consoleMessage?.message()} -- ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()}",
        )
        // Defers to the default handling, so logging does not mark the message as consumed.
        return super.onConsoleMessage(consoleMessage)
    }
}
