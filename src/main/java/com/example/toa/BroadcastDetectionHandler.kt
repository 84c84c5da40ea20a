/*
 * Decides, for one room snapshot, whether the device's last known location lies inside the room's
 * broadcast radius, and reacts to the result. It checks receive access with RoomAccess.canReceive,
 * reads the room's coordinates and radius, and measures the distance from lastLoc. In range, it
 * either starts playback or announces through SilentZone; out of range, it only logs. The chunk
 * timestamp comes from broadcastSnap, given at construction, not from the snapshot passed to
 * invoke.
 */
package com.example.toa

import android.location.Location
import android.util.Log
import android.widget.Toast

import com.google.firebase.database.DataSnapshot

/**
 * Built with the caller's uid, the room's identity, a location and the broadcast snapshot, then
 * invoked with the room's own snapshot.
 */
class BroadcastDetectionHandler(
    private val myUid: String,
    private val roomId: String,
    private val logger: AppLogger,
    private val roomName: String,
    private val lastLoc: Location,
    private val activity: MainTabActivity,
    private val broadcastSnap: DataSnapshot,
) : (DataSnapshot) -> Unit {

        override fun invoke(snapshot: DataSnapshot) {
            try {
                // Access is checked before anything is read. A false result returns early with
                // only a debug log, so no distance is computed and no toast is shown.
                if (!RoomAccess.canReceive(snapshot, myUid)) {
                    Log.d("[BROADCAST]",
                        "⏭️ SKIP: not a member of members-only room $roomId")
                    return
                }
                // A missing latitude or longitude becomes 0.0, and the distance is then measured
                // to that point.
                val roomLat = snapshot.child("latitude").getValue(Double::class.java) ?: 0.0
                val roomLng = snapshot.child("longitude").getValue(Double::class.java) ?: 0.0

                // Broadcast radius in meters, 500m when not set
                val broadcastRadius = snapshot.child("broadcastRadius")
                    .getValue(Long::class.java) ?: 500L
                // The stored Long radius is turned into a Float only for the comparison below; for
                // example, a stored 750 gives 750.0f.
                val effectiveRadius = broadcastRadius.toFloat()

                Log.d("[BROADCAST]", "Room location: ($roomLat, $roomLng), Broadcast radius: ${effectiveRadius.toInt()}m")
                logger.d("[BROADCAST]", "Room '$roomName' location: ($roomLat, $roomLng), radius: ${effectiveRadius.toInt()}m")

                // distanceBetween writes the distance in meters into results[0]. A one-element
                // array suffices because no bearings are read.
                val results = FloatArray(1)
                Location.distanceBetween(
                    lastLoc.latitude, lastLoc.longitude,
                    roomLat, roomLng, results
                )
                // Truncated to whole meters, so 500.9 becomes 500 and still passes a 500 m radius
                // check.
                val distanceMeters = results[0].toInt()

                Log.d("[BROADCAST]", "Distance to $roomId: ${distanceMeters}m")
                logger.d("[BROADCAST]", "Distance to '$roomName': ${distanceMeters}m")

                // The boundary is inclusive: a distance exactly equal to the radius counts as in
                // range.
                if (distanceMeters <= effectiveRadius) {
                    // User is in range - notify
                    Log.d("[BROADCAST]", "✅ IN RANGE: ${distanceMeters}m <= ${effectiveRadius.toInt()}m")
                    Log.d("[BROADCAST]", "📢 NOTIFYING USER: $roomName")
                    logger.i("[BROADCAST]", "✅ IN RANGE: $roomName (${distanceMeters}m <= ${effectiveRadius.toInt()}m)")
                    Toast.makeText(activity,
                        "📢 Broadcast detected: $roomName (${distanceMeters}m away)",
                        Toast.LENGTH_SHORT).show()

                    // Auto-play if enabled AND not already listening to another room
                    if (!activity.listenerManager.isCurrentlyListening &&
                        SettingsFragment.isAutoplayEnabled(activity)) {
                        // This branch runs only when no other room is being listened to and
                        // autoplay is enabled; otherwise the room is announced instead. The
                        // timestamp is 0 when broadcastSnap has none.
                        val chunkTimestamp = broadcastSnap.child("timestamp")
                            .getValue(Long::class.java) ?: 0L

                        Log.d("[BROADCAST]", "🔊 AUTO-PLAY ENABLED - Starting AudioStreamService")
                        logger.i("[BROADCAST]", "🔊 AUTO-PLAY: Starting audio stream for $roomName")
                        // autoStartPlaysImmediately is queried before
                        // AudioStreamService.autoStartListening is called. Its result alone
                        // decides whether the global listening bar is shown.
                        activity.runOnUiThread {
                            val listeningStarted = activity.autoStartPlaysImmediately(roomId, chunkTimestamp)
                            AudioStreamService.autoStartListening(activity, roomId, roomName, chunkTimestamp)
                            if (listeningStarted) {
                                activity.showGlobalListeningBar("Listening: $roomName …")
                            }
                        }
                    } else {
                        // Otherwise announce the broadcast through SilentZone
                        SilentZone.announce(
                            activity          = activity,
                            roomSnapshot      = snapshot,
                            myLat             = lastLoc.latitude,
                            myLng             = lastLoc.longitude,
                            roomId            = roomId,
                            roomName          = roomName,
                        )
                        logger.i("[BROADCAST]", "📬 Notification sent to user")
                        Log.d("[BROADCAST]", "ℹ️ Auto-play disabled or already listening")
                        logger.d("[BROADCAST]", "ℹ️ Auto-play disabled or already listening to another room")
                    }
                } else {
                    // Out of range produces only log lines, with no toast and no announcement.
                    Log.d("[BROADCAST]", "❌ OUT OF RANGE: ${distanceMeters}m > ${effectiveRadius.toInt()}m - User too far away")
                    logger.d("[BROADCAST]", "❌ OUT OF RANGE: $roomName (${distanceMeters}m > ${effectiveRadius.toInt()}m)")
                }
            } catch (e: Exception) {
                // Failures, including Firebase type-conversion errors from getValue, are reported
                // to Log, logger and a short toast instead of propagating to the caller.
                Log.e("[BROADCAST]", "❌ Error processing broadcast " + roomId + ": " + e.message, e)
                logger.e("[BROADCAST]", "❌ Error processing broadcast " + roomId + ": " + e.message)
                Toast.makeText(activity,
                    "❌ Error processing broadcast: " + e.message,
                    Toast.LENGTH_SHORT).show()
            }
        }
}
