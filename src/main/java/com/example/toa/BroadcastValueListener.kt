/*
 * Reacts to each change in the active-broadcasts snapshot, as long as location tracking is on. It
 * takes the device's last known location and checks each listed broadcast for auto-connect. For
 * each broadcast it skips ones started by the signed-in user and the one already being listened
 * to, then reads the room record under prayerRooms for coordinates. It then skips muted rooms,
 * measures distance and calls listenerManager.startListening when within 50 meters. The location
 * fetch and each room fetch finish asynchronously, so the guards run at snapshot time while the
 * mute check and connect run later, per room.
 */
package com.example.toa

import android.util.Log
import android.widget.Toast
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import android.location.Location

/**
 * ValueEventListener for activeBroadcasts.
 * Detects nearby broadcasts and auto-connects to them.
 */
class BroadcastValueListener(
    private val logger: AppLogger,
    private val activity: MainTabActivity
) : ValueEventListener {

    /**
     * Firebase calls this with the whole snapshot on every change, so the full scan repeats
     * whenever any broadcast is added, removed or edited. The class keeps no state between calls,
     * so nothing from an earlier scan is reused.
     */
    override fun onDataChange(broadcastsSnapshot: DataSnapshot) {
        Log.d("[BROADCAST]", "━━━━ onDataChange fired ━━━━ ${broadcastsSnapshot.childrenCount} active broadcasts detected")
        logger.d("[BROADCAST]", "🔍 Checking ${broadcastsSnapshot.childrenCount} active broadcasts")

        // If location tracking is disabled, don't proceed with discovery/auto-connect
        if (!SettingsFragment.isLocationEnabled(activity)) {
            // This check runs before the location request, so with tracking off no location is
            // read and no room record is fetched.
            Log.d("[BROADCAST]", "Location Tracking is off — skipping proximity auto-connect")
            return
        }

        // lastLocation returns a cached fix without requesting a new one. It can succeed with
        // null, which the else branch below handles separately from the failure listener.
        val fusedLocationClient = activity.fusedLocationClient
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            if (location != null) {
                Log.d("[BROADCAST]", "✓ Location obtained: ${location.latitude}, ${location.longitude}")
                logger.d("[BROADCAST]", "✓ User location: (${location.latitude}, ${location.longitude})")

                for (broadcastSnapshot in broadcastsSnapshot.children) {
                    // Broadcasts with no key are skipped. A missing broadcasterId becomes empty,
                    // which never matches the self guard below because that guard also needs a
                    // non-empty user ID. A missing roomName falls back to the broadcast ID for
                    // logs and the toast.
                    val broadcastId = broadcastSnapshot.key ?: continue
                    val broadcasterId = broadcastSnapshot.child("broadcasterId").getValue(String::class.java) ?: ""
                    val roomName = broadcastSnapshot.child("roomName").getValue(String::class.java) ?: broadcastId

                    Log.d("[BROADCAST]", "Processing broadcast: $broadcastId from broadcaster $broadcasterId")
                    logger.d("[BROADCAST]", "Processing broadcast in room: $roomName (ID: $broadcastId)")

                    // Empty when no user is signed in
                    val myUserId = Firebase.auth.currentUser?.uid ?: ""

                    // BROADCASTING DEVICE GUARD: Skip if this device started this broadcast
                    // If broadcasterId matches myUserId, we're broadcasting — do NOT attempt to listen
                    if (myUserId.isNotEmpty() && broadcasterId == myUserId) {
                        Log.d("[BROADCAST]", "⏭️ SKIP: This device is broadcasting (prevent self-listen)")
                        logger.i("[BROADCAST]", "⏭️ SKIP: This device is broadcasting $broadcastId (myself)")
                        continue
                    }

                    // ALREADY LISTENING GUARD: Skip if we're already listening to this same broadcast
                    if (activity.listenerManager.currentListenRoomId() == broadcastId &&
                        activity.listenerManager.isCurrentlyListening
                    ) {
                        // Both conditions must hold to skip, so a matching stored room ID while
                        // isCurrentlyListening is false still goes on to the distance check.
                        Log.d("[BROADCAST]", "⏭️ SKIP: Already listening to this room")
                        logger.i("[BROADCAST]", "⏭️ SKIP: Already listening to $broadcastId")
                        continue
                    }

                    // Fetch broadcaster's location to check distance
                    Firebase.database.reference.child("prayerRooms/$broadcastId").get()
                        .addOnSuccessListener { roomSnapshot ->
                            // CHECK MUTE: If this room is muted, don't auto-connect
                            if (activity.isMuted(broadcastId)) {
                                // Mute is checked only once the room read returns, so muted rooms
                                // are still fetched, and the decision uses the mute state at
                                // callback time.
                                Log.d("[BROADCAST]", "Room $roomName is muted, skipping auto-connect")
                                logger.i("[BROADCAST]", "Room $roomName muted (muted rooms don't auto-connect)")
                                return@addOnSuccessListener
                            }
                            // Coordinates come from the room record, not the broadcast entry.
                            // getValue returns null for a missing field, which routes to the
                            // no-location branch below.
                            val broadcasterLat = roomSnapshot.child("latitude").getValue(Double::class.java)
                            val broadcasterLng = roomSnapshot.child("longitude").getValue(Double::class.java)

                            Log.d("[BROADCAST]", "✓ Room $roomName: room lat=$broadcasterLat, lng=$broadcasterLng")
                            logger.d("[BROADCAST]", "Room $roomName location: broadcaster=($broadcasterLat, $broadcasterLng)")

                            if (broadcasterLat != null && broadcasterLng != null) {
                                // distanceBetween writes the distance in meters into results[0],
                                // so a one-slot array is enough here.
                                val results = FloatArray(1)
                                Location.distanceBetween(
                                    location.latitude,
                                    location.longitude,
                                    broadcasterLat,
                                    broadcasterLng,
                                    results
                                )
                                val distanceMeters = results[0]
                                Log.d("[BROADCAST]", "✓ Distance from broadcaster of $roomName: ${distanceMeters.toInt()}m (threshold: 50m)")
                                logger.d("[BROADCAST]", "Distance to $roomName: ${distanceMeters.toInt()}m (threshold: 50m)")

                                // The limit is inclusive: 50.0 m connects and 50.4 m does not.
                                // Because the logs truncate with toInt, 50.4 m appears as 50m even
                                // though it is rejected.
                                if (distanceMeters <= 50) {
                                    // On proximity detection, trigger auto-connect
                                    Log.d("[BROADCAST]", "✅ WITHIN 50m: Auto-connecting to $roomName")
                                    logger.i("[BROADCAST]", "✅ Within 50m of $roomName - AUTO-CONNECTING")
                                    Toast.makeText(
                                        activity, "🎤 Auto-connecting to $roomName nearby!",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // Every room in range reaches this call, so with two nearby
                                    // broadcasts startListening runs twice, in the order their
                                    // fetches return. The already-listening guard was evaluated
                                    // before the fetch and is not rechecked here.
                                    activity.listenerManager.startListening(broadcastId)
                                } else {
                                    Log.d("[BROADCAST]", "❌ TOO FAR: ${distanceMeters.toInt()}m > 50m - NOT auto-connecting")
                                    logger.d("[BROADCAST]", "❌ Outside 50m of $roomName (${distanceMeters.toInt()}m away)")
                                }
                            } else {
                                // Room location data unavailable
                                Log.e("[BROADCAST]", "❌ SKIPPED: Room $roomName has no location data in database")
                                logger.w("[BROADCAST]", "❌ Cannot calculate distance to $roomName - no location data in database")
                            }
                        }
                        .addOnFailureListener { e ->
                            // Fetch failure path
                            Log.e("[BROADCAST]", "❌ CRITICAL: Failed to fetch prayerRooms/$broadcastId: ${e.message}", e)
                            logger.e("[BROADCAST]", "❌ CRITICAL: Failed to fetch room data: ${e.message}")
                            Log.e("[BROADCAST]", "This prevents distance check - check Firebase permissions and network")
                            // A failed room read affects only that broadcast. The loop has already
                            // moved on, and one toast is shown for each failed room.
                            Toast.makeText(activity, "❌ Failed to fetch room data: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                }
            } else {
                // Location unavailable/null path
                Log.w("[BROADCAST]", "❌ NO LOCATION AVAILABLE - Cannot check geofence")
                logger.w("[BROADCAST]", "❌ NO LOCATION - Cannot check geofence for broadcasts")
                // With no cached fix, every broadcast in this snapshot goes unchecked until the
                // next change fires onDataChange again. One toast covers them all.
                Toast.makeText(activity, "❌ Location not available - cannot detect broadcasts", Toast.LENGTH_SHORT).show()
            }
        }.addOnFailureListener { e ->
            // Location call failure path
            Log.e("[BROADCAST]", "❌ CRITICAL: Failed to get location for broadcast check: ${e.message}", e)
            logger.e("[BROADCAST]", "❌ CRITICAL: Failed to get location: ${e.message}")
            Log.e("[BROADCAST]", "Location fetch failed - check location permissions and GPS connectivity")
            // This runs when the location task itself fails rather than returning null. As with a
            // null fix, no broadcast is checked this round.
            Toast.makeText(activity, "❌ Location error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Firebase calls this when it stops delivering updates for the path, for example on denied
     * read access. After that, onDataChange is not called again for this listener, so auto-connect
     * stays off until a listener is attached anew.
     */
    override fun onCancelled(error: DatabaseError) {
        // Error in broadcasts listener
        Log.e("[BROADCAST]", "❌ CRITICAL: activeBroadcasts listener cancelled: ${error.message}", error.toException())
        logger.e("[BROADCAST]", "❌ CRITICAL: Broadcast listener cancelled: ${error.message}")
        Log.e("[BROADCAST]", "App can no longer detect broadcasts - check Firebase connection")
        Toast.makeText(activity, "❌ Broadcast listener error: ${error.message}", Toast.LENGTH_SHORT).show()
    }
}
