/*
 * Runs as a periodic WorkManager job that, for a signed-in user with a recent valid location,
 * reads every room under "prayerRooms" and takes the first one whose broadcast is active, in
 * radius, not the user's own, receivable through RoomAccess and not disabled. For that room it
 * then checks two SharedPreferences keys, the autoplay setting and quiet hours before posting
 * either a silent-zone notification or a broadcast-start notification. This worker writes the keys
 * activeListenRoomId and lastDiscoveredBroadcastId when it announces a match and clears them when
 * a run finds no room. schedulePeriodicDiscovery registers the job under one unique name.
 */
package com.example.toa

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await

/**
 * Periodic background job that checks for active broadcasts in range
 * and triggers notifications + autoplay if not already subscribed.
 *
 * Runs every 15 minutes (WorkManager minimum interval).
 */
class OfflineBroadcastDiscoveryWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Root reference of the Realtime Database; each run reads the whole "prayerRooms" child in one
     * get.
     */
    private val database: DatabaseReference = Firebase.database.reference
    private val auth: FirebaseAuth = Firebase.auth
    /**
     * Private preferences file holding the two keys this worker reads to avoid repeating an
     * announcement for the same room or broadcast.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)

    /**
     * Returns success whenever the run ends on its own terms: no user, match already handled,
     * settings forbid, announced, or nothing in range. It returns retry when no usable location
     * exists or an exception escapes the per-room handling, so WorkManager runs it again.
     */
    override suspend fun doWork(): Result {
        return try {
            Log.d("OfflineBroadcastDiscoveryWorker", "Starting periodic broadcast discovery")

            // Get current user
            val userId = auth.currentUser?.uid ?: run {
                // Success rather than retry here, so the job simply waits for its next periodic
                // run.
                Log.d("OfflineBroadcastDiscoveryWorker", "No user logged in, skipping")
                return Result.success()
            }

            // Get last known valid location
            val location = RoomsFragment.lastKnownLocation
                ?: LocationServices.getFusedLocationProviderClient(applicationContext).lastLocation.await()
            // Location comes from a shared in-memory value, else fused location's last fix; if both
            // are absent or it fails the age/accuracy check the run retries rather than searching
            // with a bad position.
            if (location == null) {
                Log.d("OfflineBroadcastDiscoveryWorker", "No location available, skipping")
                return Result.retry()
            }
            if (!RoomsFragment.isLocationValid(location)) {
                Log.d("OfflineBroadcastDiscoveryWorker", "Location invalid (too old or inaccurate)")
                return Result.retry()
            }

            // Fetch all rooms
            val roomsSnapshot = database.child("prayerRooms").get().await()

            // The first in-range room with an active broadcast is used
            var bestMatch: PrayerRoom? = null

            // Rooms are checked in the snapshot's order and the loop breaks on the first that
            // passes. With two qualifying rooms the earlier one wins even if it is farther away.
            for (snap in roomsSnapshot.children) {
                // Per-room try: a room whose data throws is logged and skipped, and the remaining
                // rooms are still checked.
                try {
                    // Check if broadcast is active
                    val isActive =
                        snap.child("currentBroadcast/isActive").getValue(Boolean::class.java) ?: false
                    // A missing isActive flag counts as inactive.
                    if (!isActive) continue

                    // A snapshot without a key can't be identified as a room, so it is skipped.
                    val roomId = snap.key ?: continue

                    // Calculate distance
                    val roomLat = snap.child("latitude").getValue(Double::class.java) ?: 0.0
                    val roomLon = snap.child("longitude").getValue(Double::class.java) ?: 0.0
                    // Radius is stored as a Long in meters and narrowed to Int; a room without one
                    // gets 500.
                    val radius =
                        (snap.child("broadcastRadius").getValue(Long::class.java) ?: 500).toInt()

                    // distanceBetween writes the distance in meters into index 0; a one-element
                    // array asks for distance only.
                    val results = FloatArray(1)
                    Location.distanceBetween(
                        location.latitude,
                        location.longitude,
                        roomLat,
                        roomLon,
                        results
                    )
                    val distance = results[0].toDouble()
                    // A distance equal to the radius still counts as in range: with radius 500, a
                    // distance of 500.0 passes and 500.4 is skipped.
                    if (distance > radius) continue

                    // Skip if user is broadcaster
                    val broadcasterId =
                        snap.child("currentBroadcast/broadcasterId").getValue(String::class.java)
                            ?: ""
                    // The user's own broadcast is never announced to them.
                    if (broadcasterId == userId) continue

                    // Check receive permission
                    if (!RoomAccess.canReceive(snap, userId)) continue

                    // Check if disabled
                    val isDisabled =
                        snap.child("isDisabled").getValue(Boolean::class.java) ?: false
                    // Example: isDisabled true with disabledUntil 0 skips the room; with a
                    // disabledUntil an hour in the past it passes.
                    val disabledUntil =
                        snap.child("disabledUntil").getValue(Long::class.java) ?: 0
                    // A disabled room is skipped while disabledUntil is still in the future or
                    // missing (0, no end); an expired end time lets the room through.
                    if (isDisabled && (disabledUntil == 0L || disabledUntil > System.currentTimeMillis())) continue

                    // Build PrayerRoom object
                    val admins = mutableMapOf<String, Boolean>()
                    // Copies each admin entry; an entry whose key is null is stored under "".
                    snap.child("admins").children.forEach { adminSnap ->
                        admins[adminSnap.key ?: ""] =
                            adminSnap.getValue(Boolean::class.java) ?: false
                    }

                    // Absent fields get defaults here: name "Unknown", both policies "admin_only",
                    // broadcastStartRadius 10, queueRadius 0. The silent radius comes from
                    // SilentZone.radiusOf on the same snapshot.
                    val room = PrayerRoom(
                        id = roomId,
                        name = snap.child("name").getValue(String::class.java) ?: "Unknown",
                        address = snap.child("address").getValue(String::class.java) ?: "",
                        latitude = roomLat,
                        longitude = roomLon,
                        broadcastRadius = radius,
                        broadcastStartRadius = (snap.child("broadcastStartRadius").getValue(Long::class.java)
                            ?: 10).toInt(),
                        isActive = isActive,
                        broadcastId = snap.child("currentBroadcast/broadcastId")
                            .getValue(String::class.java) ?: "",
                        admin = snap.child("admin").getValue(String::class.java) ?: "",
                        admins = admins,
                        broadcastPolicy = snap.child("broadcastPolicy")
                            .getValue(String::class.java) ?: "admin_only",
                        queuePolicy = snap.child("queuePolicy").getValue(String::class.java)
                            ?: "admin_only",
                        queueRadius = (snap.child("queueRadius").getValue(Long::class.java)
                            ?: 0).toInt(),
                        isDisabled = isDisabled,
                        disabledUntil = disabledUntil,
                        disabledReason = snap.child("disabledReason").getValue(String::class.java)
                            ?: "",
                        announcement = snap.child("announcement").getValue(String::class.java) ?: "",
                        announcementExpiry = snap.child("announcementExpiry")
                            .getValue(Long::class.java) ?: 0,
                        groupId = snap.child("groupId").getValue(String::class.java) ?: "",
                        silentRadius = SilentZone.radiusOf(snap)
                    )

                    // distanceMeters is set after construction and before the break, so the chosen
                    // room carries this run's measured distance.
                    bestMatch = room
                    room.distanceMeters = distance.toFloat()
                    break
                } catch (e: Exception) {
                    // Only the message is logged, and the loop continues with the next room.
                    Log.e(
                        "OfflineBroadcastDiscoveryWorker",
                        "Error processing room: ${e.message}"
                    )
                }
            }

            // If we found a broadcast and user is not already listening
            if (bestMatch != null) {
                // If the matched room is already the one stored as being listened to, nothing is
                // posted and both keys stay as they are.
                val activeRoomId = prefs.getString("activeListenRoomId", "") ?: ""
                if (activeRoomId == bestMatch.id) {
                    Log.d(
                        "OfflineBroadcastDiscoveryWorker",
                        "Already listening, no action"
                    )
                    return Result.success()
                }

                // Check if autoplay is enabled
                if (!SettingsFragment.isAutoplayEnabled(applicationContext)) {
                    Log.d("OfflineBroadcastDiscoveryWorker", "Autoplay disabled")
                    return Result.success()
                }

                // Check quiet hours, as Settings stores them
                if (SettingsFragment.isQuietHoursActive(applicationContext) &&
                    !SettingsFragment.isAutoplayDuringQuietHours(applicationContext)) {
                    // Quiet hours block the run only when the setting to autoplay during them is
                    // off.
                    Log.d("OfflineBroadcastDiscoveryWorker", "In quiet hours, skipping")
                    return Result.success()
                }

                // Check if we already discovered this broadcast
                val lastDiscoveredBroadcastId =
                    prefs.getString("lastDiscoveredBroadcastId", "") ?: ""
                // A new broadcast id in the same room passes this check, so a restarted broadcast
                // is announced again.
                if (lastDiscoveredBroadcastId == bestMatch.broadcastId) {
                    Log.d(
                        "OfflineBroadcastDiscoveryWorker",
                        "Already discovered this broadcast session"
                    )
                    return Result.success()
                }

                // Mark this broadcast as discovered
                prefs.edit()
                    .putString("lastDiscoveredBroadcastId", bestMatch.broadcastId)
                    .putString("activeListenRoomId", bestMatch.id)
                    .apply()

                // Trigger notification
                Log.d(
                    "OfflineBroadcastDiscoveryWorker",
                    "🔔 Discovered: ${bestMatch.name}"
                )
                // The keys are already written before this branch, so either path marks the
                // broadcast as handled.
                if (bestMatch.isInSilentZone) {
                    // Inside the silent zone: don't autoplay — surface a
                    // notification the user can tap to listen.
                    NotificationHelper.showBroadcastNotificationOnly(
                        applicationContext,
                        bestMatch.id,
                        bestMatch.name,
                        "🔇 ${bestMatch.name} is broadcasting",
                        "You're inside the room's silent zone — tap to listen anyway"
                    )
                } else {
                    // Autoplay path: notify that the broadcast started
                    NotificationHelper.notifyBroadcastStart(
                        applicationContext,
                        bestMatch.id,
                        bestMatch.name
                    )
                }
                // One notification per run at most, since only the first qualifying room is acted
                // on.
                return Result.success()
            }

            // No active broadcasts in range
            Log.d("OfflineBroadcastDiscoveryWorker", "No broadcasts in range")

            // Clear any stale discovery info
            prefs.edit()
                .putString("lastDiscoveredBroadcastId", "")
                .putString("activeListenRoomId", "")
                .apply()

            // With both keys emptied, a broadcast that comes back in range on a later run is
            // announced again.
            return Result.success()
        } catch (e: Exception) {
            // Failures reaching here include the database read and the location lookup, so a
            // transient outage leads to a retry.
            Log.e("OfflineBroadcastDiscoveryWorker", "Error in discovery: ${e.message}", e)
            return Result.retry()
        }
    }

    /**
     * Scheduling entry point; it can be called repeatedly without stacking jobs.
     */
    companion object {
        /**
         * Schedule periodic broadcast discovery.
         * Runs every 15 minutes (WorkManager minimum).
         */
        fun schedulePeriodicDiscovery(context: Context) {
            // Built without constraints, so runs are not held back for network.
            val workRequest = PeriodicWorkRequestBuilder<OfflineBroadcastDiscoveryWorker>(
                repeatInterval = 15,
                repeatIntervalTimeUnit = TimeUnit.MINUTES
            )
                .build()

            // With KEEP, an existing job under this name is left running and the new request is
            // dropped. Repeated calls don't reset the schedule, and a changed interval only
            // applies once the existing job is cancelled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "offline_broadcast_discovery",
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )

            // Logged on every call, including when KEEP left the existing job in place.
            Log.d(
                "OfflineBroadcastDiscoveryWorker",
                "Scheduled periodic broadcast discovery (every 15m)"
            )
        }
    }
}
