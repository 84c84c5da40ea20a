package com.example.toa

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Routes page console output to Logcat with source and line, still keeping the default handling.
 */
class MapPickerChromeClient internal constructor() : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d(
            "MapPickerJS",
            "${consoleMessage?.message()} -- ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()}"
        )
        return super.onConsoleMessage(consoleMessage)
    }
}
