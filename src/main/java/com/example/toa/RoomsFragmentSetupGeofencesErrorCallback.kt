package com.example.toa

/**
 * Stateless, so one shared instance serves every registration.
 */
internal object RoomsFragmentSetupGeofencesErrorCallback : (String) -> Unit {
    override fun invoke(error: String) {
        // Geofence registration errors are ignored.
    }
}
