/*
 * Tracks the device's location and works out which prayer rooms it is inside, subscribing to a
 * room's topic on entry and unsubscribing on exit. startLocationUpdates registers a callback that
 * drops readings less accurate than 50 m and feeds the rest to checkGeofences. checkGeofences
 * compares each reading with every room's radius against the shared set of rooms already entered,
 * then runs exits before entries. Callers can observe these changes through onGeofenceEnter and
 * onGeofenceExit. getNearbyRooms reuses the last stored location, which is set by setupGeofences
 * or by an accepted update.
 */
package com.example.toa

import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority

/**
 * Geofence-like location tracking manager.
 * 
 * Uses a client-side approach that:
 * 1. Monitors the device's location
 * 2. When location changes, checks all known prayer rooms' broadcast radii
 * 3. Auto-subscribes to topics for rooms the user enters
 * 4. Auto-unsubscribes when the user leaves a room's radius
 */
class GeofenceManager(private val context: Context) {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private var locationCallback: LocationCallback? = null
    private var currentLocation: Location? = null
    
    // The rooms currently known by the app
    private var prayerRooms: List<PrayerRoom> = listOf()
    
    // Room IDs the user is currently inside
    private val insideRoomIds = mutableSetOf<String>()

    /**
     * Default demo rooms for development
     */
    private val defaultRooms = listOf(
        PrayerRoom(
            id = "room_1",
            name = "Main Prayer Room",
            latitude = 37.7749,
            longitude = -122.4194,
            broadcastRadius = 500
        ),
        PrayerRoom(
            id = "room_2",
            name = "East Side Prayer Room",
            latitude = 37.7849,
            longitude = -122.4094,
            broadcastRadius = 500
        )
    )

    init {
        prayerRooms = defaultRooms
    }

    /**
     * Update the list of prayer rooms; an empty list falls back to the default rooms.
     */
    fun setRooms(rooms: List<PrayerRoom>) {
        // Because of the fallback, prayerRooms is never empty. insideRoomIds is left alone here,
        // so a room that disappears from the list is exited on the next check.
        prayerRooms = rooms.ifEmpty { defaultRooms }
    }

    /**
     * Setup location-based monitoring for the given set of rooms.
     * Checks all rooms on each location update.
     */
    fun setupGeofences(
        rooms: List<PrayerRoom>,
        currentLocation: Location?
    ) {
        setRooms(rooms)
        this.currentLocation = currentLocation
        // Passes no-op callbacks, so any error from starting updates is dropped, and new locations
        // reach only the room checks.
        startLocationUpdates({ _ -> }, { _ -> })
    }

    /**
     * Start continuous location updates that check all rooms on each update.
     */
    fun startLocationUpdates(
        onLocationUpdate: (Location) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            // A callback from an earlier start is removed first, so only one stays registered.
            stopLocationUpdates()
            // Asks for a reading about every 30 s at balanced power, but accepts readings as often
            // as every 10 s if they are available.
            val locationRequest = LocationRequest.Builder(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                30000L // update every 30 seconds (balanced power)
            )
                .setMinUpdateIntervalMillis(10000L)
                .build()

            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // One result can hold several locations. Each one is processed in order, so a
                    // batch can both enter and exit rooms.
                    locationResult.locations.forEach { location ->
                        // Filter out inaccurate locations (GPS jitter)
                        // If accuracy is worse than 50 meters, ignore it to prevent false exits
                        if (location.accuracy > 50f) return@forEach

                        currentLocation = location
                        onLocationUpdate(location)
                        
                        // Check all rooms for geofence crossings
                        checkGeofences(location)
                    }
                }
            }

            // Runs inside the try because this call throws a SecurityException when location
            // permission has not been granted.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                null
            )

        } catch (e: Exception) {
            onError("Location error: ${e.message}")
        }
    }

    /**
     * Check current location against all known room radii.
     * Automatically subscribes/unsubscribes from topics.
     */
    private fun checkGeofences(location: Location) {
        // Build the set of rooms we are currently allowed to be in
        val currentlyValidRooms = mutableSetOf<String>()

        // Collects every room whose distance falls within the effective radius. Rooms with blank
        // IDs never get into this set, so they are never entered.
        prayerRooms.forEach { room ->
            // Guard against rooms with blank IDs that would produce bad topics
            if (room.id.isBlank()) return@forEach

            val distance = FloatArray(1)
            Location.distanceBetween(
                location.latitude, location.longitude,
                room.latitude, room.longitude,
                distance
            )

            // Apply hysteresis:
            // If already inside, use a larger trigger radius for exit. Prevent flapping at the edge.
            val effectiveRadius = if (insideRoomIds.contains(room.id)) {
                // Int radius plus the Float buffer gives a Float. For a 500 m room, entry needs
                // 500 m or less, but exit needs more than 550 m. At a distance of 520 m, a user
                // already inside stays inside, and one outside is not entered.
                room.broadcastRadius + EXIT_HYSTERESIS_METERS
            } else {
                room.broadcastRadius.toFloat()
            }

            if (distance[0] <= effectiveRadius) {
                currentlyValidRooms.add(room.id)
            }
        }

        // EXIT: Rooms we are no longer valid in
        val roomsToExit = insideRoomIds - currentlyValidRooms
        // Exits run before entries, so subscriptions are released before new ones are added.
        roomsToExit.forEach { roomId ->
            insideRoomIds.remove(roomId)
            TopicSubscriptionManager.unsubscribe(context, roomId)
            // The lookup fails for a room that has been removed from prayerRooms. In that case the
            // topic is still unsubscribed, but onGeofenceExit is not called.
            val room = prayerRooms.find { it.id == roomId }
            if (room != null) {
                onGeofenceExit?.invoke(room)
            }
        }

        // ENTER: Rooms we are newly valid in
        prayerRooms.forEach { room ->
            if (currentlyValidRooms.contains(room.id) && !insideRoomIds.contains(room.id)) {
                // The ID is added before the subscription and callback run, so a later check will
                // not enter the same room again.
                insideRoomIds.add(room.id)
                onUserEnteredGeofence(room)
            }
        }
    }

    /**
     * Called when the user enters a prayer room radius.
     */
    private fun onUserEnteredGeofence(room: PrayerRoom) {
        TopicSubscriptionManager.subscribe(context, room.id)
        onGeofenceEnter?.invoke(room)
    }

    // Callbacks for UI/other components
    private var onGeofenceEnter: ((PrayerRoom) -> Unit)? = null
    fun setOnGeofenceEnter(callback: (PrayerRoom) -> Unit) { onGeofenceEnter = callback }
    var onGeofenceExit: ((PrayerRoom) -> Unit)? = null


    /**
     * Get all rooms within a certain distance of the current location.
     * Useful for showing "nearby rooms" in the UI.
     */
    fun getNearbyRooms(maxDistanceMeters: Int = 2000): List<Pair<PrayerRoom, Float>> {
        // Returns an empty list until a location has been stored. This does not start or wait for
        // updates.
        val location = currentLocation ?: return emptyList()
        
        return prayerRooms.mapNotNull { room ->
            val distance = FloatArray(1)
            Location.distanceBetween(
                location.latitude, location.longitude,
                room.latitude, room.longitude,
                distance
            )
            // Unlike checkGeofences, this applies no hysteresis and no blank-ID filter. Results
            // are sorted from nearest to farthest.
            if (distance[0] <= maxDistanceMeters) Pair(room, distance[0]) else null
        }.sortedBy { it.second }
    }

    /**
     * Stop location monitoring.
     */
    fun stopLocationUpdates() {
        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
        }
        // Clearing the reference makes a second stop call do nothing.
        locationCallback = null
    }

    companion object {
        // Buffer in meters to prevent rapid GPS bouncing on the edge of the radius
        private const val EXIT_HYSTERESIS_METERS = 50f
    }
}
