/*
 * Function object for callers that need a callback but ignore completion.
 */
package com.example.toa

object PrayerTimesNoOpCallback : () -> Unit {

    override fun invoke() {
        // no-op
    }
}
