package com.example.toa

/**
 * Stateless, so one shared instance serves every registration.
 */
internal object RoomsFragmentSetupGeofencesErrorCallback : kotlin.jvm.internal.Lambda<Unit>(1), kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(error: String) {
        // Geofence registration errors are ignored.
    }
}
