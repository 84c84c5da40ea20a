package com.example.toa

/**
 * Callback for currentLocation.
 *
 * Responsibilities:
 *  - Validate obtained location
 *  - Set activity.currentLocation
 *  - Update RoomsFragment lastKnownLocation
 *  - Log result
 */
class CurrentLocationHandler(
    private val activity: MainTabActivity
) : (android.location.Location?) -> Unit {

    /**
     * A location that is null or fails isLocationValid is dropped silently, and the previous
     * currentLocation stays in place.
     */
    override fun invoke(location: android.location.Location?) {
        if (location != null && RoomsFragment.isLocationValid(location)) {
            // The activity field is set before the shared last-known value so that both end up
            // holding the same fix.
            activity.currentLocation = location
            RoomsFragment.setLastKnownLocation(location)
            android.util.Log.d(
                "MainTabActivity",
                "CurrentLocation obtained: ${location.latitude}, ${location.longitude}"
            )
        }
    }
}
