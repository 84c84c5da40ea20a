/*
 * Checks, on a periodic schedule and only while location tracking is enabled, which prayer rooms
 * are near the device's last known position and reacts to their broadcasts. It reads every room
 * under prayerRooms once, then walks the snapshot twice. The first pass collects nearby room ids,
 * plus rooms this device relays or broadcasts, for TopicSubscriptionManager.reconcile. The second
 * pass handles active rooms broadcast by another user that this user may receive and that lie
 * strictly inside their radius, choosing between a silent notice, an announcement and autoplay. A
 * shared-preferences record keeps one room from being handled twice within 30 seconds.
 */
package com.example.toa

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.tasks.await
import java.util.concurrent.TimeUnit

private const val TAG = "BroadcastCheckWorker"

/** Returns the approximate distance in meters between two GPS coordinates. */
private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
    // Location.distanceBetween writes the distance into results[0]; a one-element array receives
    // only that value.
    val results = FloatArray(1)
    Location.distanceBetween(lat1, lon1, lat2, lon2, results)
    return results[0]
}

class BroadcastCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Log.d(TAG, "running periodic broadcast check")

        // Returning success instead of retry keeps the job on its normal period while tracking is
        // off.
        if (!SettingsFragment.isLocationEnabled(applicationContext)) {
            Log.d(TAG, "Location Tracking is off — skipping periodic proximity check")
            return Result.success()
        }

        return try {
            val fusedClient = LocationServices.getFusedLocationProviderClient(applicationContext)
            // With no cached location the run returns retry, so WorkManager reruns it under the
            // backoff set in schedule().
            val location = fusedClient.lastLocation.await() ?: return Result.retry()

            val userLat = location.latitude
            val userLng = location.longitude

            val snapshot = Firebase.database.reference.child("prayerRooms").get().await()
            // When no user is signed in the uid is empty, and the self-broadcaster check below
            // then never skips a room.
            val currentUid = Firebase.auth.currentUser?.uid.orEmpty()

            val nearbyRoomIds = mutableSetOf<String>()
            for (roomSnap in snapshot.children) {
                // The relay and broadcast test on the next line runs before the coordinate reads,
                // so such a room is kept even without latitude or longitude.
                val roomId = roomSnap.key ?: continue
                // Rooms this device relays or broadcasts in keep their topic whatever the distance.
                if (VoiceRelay.scopeOf(applicationContext, roomId) != null || roomId == BroadcastFragment.activeBroadcastRoomId) nearbyRoomIds.add(roomId)
                val roomLat = roomSnap.child("latitude").getValue(Double::class.java) ?: continue
                val roomLng = roomSnap.child("longitude").getValue(Double::class.java) ?: continue
                // A missing radius defaults to 500 m. This pass includes the boundary (<=) while
                // the second pass excludes it (>=), so a room exactly at its radius gets a topic
                // but no alert.
                val radius = (roomSnap.child("broadcastRadius").getValue(Long::class.java) ?: 500L).toFloat()
                if (distanceMeters(userLat, userLng, roomLat, roomLng) <= radius) {
                    nearbyRoomIds.add(roomId)
                }
            }
            // Reconcile runs before any alert is sent, so subscriptions are updated even if the
            // second pass later throws.
            TopicSubscriptionManager.reconcile(applicationContext, nearbyRoomIds)

            for (roomSnap in snapshot.children) {
                val isActive = roomSnap.child("webrtc/isActive").getValue(Boolean::class.java) ?: false
                if (!isActive) continue

                val broadcasterId = roomSnap.child("webrtc/broadcasterId").getValue(String::class.java).orEmpty()
                if (currentUid.isNotEmpty() && broadcasterId == currentUid) {
                    Log.d(TAG, "Skipping room ${roomSnap.key} — this device is the broadcaster")
                    continue
                }

                if (!RoomAccess.canReceive(roomSnap, currentUid)) continue

                val roomId = roomSnap.key ?: continue

                // Only the single most recently recorded room is remembered, so alternating rooms
                // A and B are never suppressed.
                if (isDuplicate(applicationContext, roomId)) continue

                val roomLat = roomSnap.child("latitude").getValue(Double::class.java) ?: continue
                val roomLng = roomSnap.child("longitude").getValue(Double::class.java) ?: continue

                val radius = (roomSnap.child("broadcastRadius").getValue(Long::class.java) ?: 500L).toFloat()
                val dist = distanceMeters(userLat, userLng, roomLat, roomLng)
                if (dist >= radius) continue

                // Muted rooms get a silent notification only, without autoplay
                if (isRoomMuted(applicationContext, roomId)) {
                    Log.d(TAG, "Room $roomId is muted, showing silent notification only")
                    val roomName = roomSnap.child("name").getValue(String::class.java) ?: "Broadcast"
                    NotificationHelper.notifyBroadcastStartSilent(applicationContext, roomId, roomName)
                    // Recording the silent case too keeps the next run within 30 s from notifying
                    // again.
                    recordBroadcast(applicationContext, roomId)
                    continue
                }

                val roomName = roomSnap.child("name").getValue(String::class.java) ?: "Broadcast"
                // The record is written before the autoplay decision, so both branches below share
                // one dedup window.
                recordBroadcast(applicationContext, roomId)

                val inQuiet = isInQuietHours(applicationContext)
                // Quiet hours block autoplay only when autoplay during quiet hours is off;
                // otherwise the ordinary autoplay setting decides.
                val quietBlocks = inQuiet && !SettingsFragment.isAutoplayDuringQuietHours(applicationContext)
                val autoplay = if (quietBlocks) false else SettingsFragment.isAutoplayEnabled(applicationContext)
                if (autoplay) {
                    // Autoplay enabled: start the broadcast audio stream directly.
                    Log.d(TAG, "Autoplay enabled, starting audio stream for room=$roomId")
                    AudioStreamService.autoStartListening(applicationContext, roomId, roomName)
                } else {
                    // Autoplay disabled: notify-only, no audio.
                    SilentZone.announce(applicationContext, roomSnap, userLat, userLng, roomId, roomName)
                    Log.d(TAG, "Autoplay disabled or in quiet hours — notification only for $roomName")
                }
            }
            Result.success()
        } catch (e: Exception) {
            // Any exception, such as a failed location or database read, becomes retry.
            Log.w(TAG, "check failed", e)
            Result.retry()
        }
    }

    companion object {
        private const val PREFS_FILE = "toa_fcm_prefs"
        private const val KEY_LAST_BROADCAST = "last_broadcast_roomId"
        private const val KEY_LAST_BROADCAST_TIME = "last_broadcast_time"
        private const val DEDUP_WINDOW_MS = 30_000
        private const val WORK_NAME = "periodic_broadcast_check"

        private fun isDuplicate(context: Context, roomId: String): Boolean {
            val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            val lastRoom = prefs.getString(KEY_LAST_BROADCAST, "")
            val lastTime = prefs.getLong(KEY_LAST_BROADCAST_TIME, 0L)
            val now = System.currentTimeMillis()
            // Example: a room recorded at t=0 is skipped at now=20 000 ms (difference below 30
            // 000) but handled again at now=30 000 ms.
            return if (lastRoom == roomId && (now - lastTime) < DEDUP_WINDOW_MS) {
                Log.d(TAG, "Duplicate check for room=$roomId within $DEDUP_WINDOW_MS ms, skipping")
                true
            } else {
                false
            }
        }

        private fun recordBroadcast(context: Context, roomId: String) {
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_BROADCAST, roomId)
                .putLong(KEY_LAST_BROADCAST_TIME, System.currentTimeMillis())
                .apply()
        }

        private fun isRoomMuted(context: Context, roomId: String): Boolean {
            val prefs = context.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
            val mutedRooms = prefs.getString("pref_muted_rooms", "") ?: ""
            // Muted rooms are stored as one comma-separated string; entries are trimmed, so "a, b"
            // mutes both "a" and "b".
            return mutedRooms.split(',').map { it.trim() }.contains(roomId)
        }

        private fun isInQuietHours(context: Context): Boolean =
            SettingsFragment.isQuietHoursActive(context)

        fun schedule(context: Context) {
            // The job runs every 15 minutes; a retry waits one minute at first and then longer,
            // growing exponentially.
            val request = PeriodicWorkRequest.Builder(BroadcastCheckWorker::class.java, 15, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an already enqueued job with this name untouched, so calling schedule()
            // again does not restart its period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
            Log.d(TAG, "scheduled periodic broadcast worker")
        }
    }
}
