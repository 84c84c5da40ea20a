/*
 * Receives Firebase Cloud Messaging pushes and routes each one by its "type" field to
 * prayer-silence handling, queue notifications, or broadcast start and stop handling. The push
 * token is saved under fcmTokens/uid/deviceId whenever it changes. Broadcast starts pass an
 * own-broadcast check, a 30-second same-room dedup, an asynchronous room-access check, then relay,
 * mute, distance and autoplay decisions. Queue additions pass settings, mute, quiet-hour,
 * staleness and last-shown filters, then the same access and distance checks. Dedup state lives in
 * the toa_fcm_prefs SharedPreferences file: isDuplicate only reads it, and recordBroadcast or the
 * queue path must write it.
 */
package com.example.toa

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ToaMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "ToaMessagingService"
        private const val PREFS_FILE = "toa_fcm_prefs"
        private const val KEY_LAST_BROADCAST = "last_broadcast_roomId"
        private const val KEY_LAST_BROADCAST_TIME = "last_broadcast_time"
        /**
         * An Int in milliseconds, compared against a Long time difference; a repeat for the same
         * room at 29,999 ms is dropped, but one at 30,000 ms passes.
         */
        private const val DEDUP_WINDOW_MS = 30_000

        fun persistToken(token: String) {
            // With no signed-in user the token is not written anywhere.
            val uid = Firebase.auth.currentUser?.uid ?: return
            // One child per install, so a refreshed token replaces this device's older one.
            val deviceId = BoardStatus.deviceId(FirebaseApp.getInstance().applicationContext)
            Firebase.database.reference
                .child("fcmTokens/$uid/$deviceId")
                .setValue(token)
                .addOnSuccessListener { Log.d(TAG, "FCM token saved for uid=$uid") }
                .addOnFailureListener { e -> Log.w(TAG, "FCM token save failed: ${e.message}") }
        }

        /**
         * Only one room id and time are remembered, so pushes for A, then B, then A within 30 s
         * all pass. With nothing stored, lastTime is 0L and the elapsed time far exceeds the
         * window.
         */
        private fun isDuplicate(context: Context, roomId: String): Boolean {
            val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            val lastRoom = prefs.getString(KEY_LAST_BROADCAST, "")
            val lastTime = prefs.getLong(KEY_LAST_BROADCAST_TIME, 0L)
            val now = System.currentTimeMillis()
            if (lastRoom == roomId && (now - lastTime) < DEDUP_WINDOW_MS) {
                Log.d(TAG, "Duplicate FCM for room=$roomId within $DEDUP_WINDOW_MS ms, skipping")
                return true
            }
            return false
        }

        /** Stamps the last broadcast room id and time, used by [isDuplicate]. */
        internal fun recordBroadcast(context: Context, roomId: String) {
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putString(KEY_LAST_BROADCAST, roomId)
                .putLong(KEY_LAST_BROADCAST_TIME, System.currentTimeMillis())
                .apply()
        }

        private fun isRoomMuted(context: Context, roomId: String): Boolean {
            // Muted rooms are read from the separate "toa_settings" file, not PREFS_FILE.
            val muted = context.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
                .getString("pref_muted_rooms", "") ?: ""
            // The stored value is a comma-separated list of room ids.
            return muted.split(',').map { it.trim() }.contains(roomId)
        }

        internal fun isInQuietHours(context: Context): Boolean {
            return SettingsFragment.isQuietHoursActive(context)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "FCM token refreshed — persisting to Firebase")
        persistToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data

        Log.d(TAG, "FCM received: type=${data["type"]}, roomId=${data["roomId"]}")

        // A missing type falls through to the else branch and is only logged.
        when (data["type"]) {
            "prayer_start" -> PrayerSilence.onPush(this, data)
            "prayer_end" -> data["roomId"]?.let { PrayerSilence.onPrayerEnd(this, it) }
            "queue_added" -> handleQueueAdded(data)
            "broadcast_stop" -> {
                Log.d(TAG, "FCM broadcast_stop received")
                // Only the room being heard is stopped.
                val playing = ManagerRegistry.getActiveListenerManager()?.currentListenRoomId()
                // The null check keeps a push without roomId from matching when nothing is playing
                // and currentListenRoomId() is null.
                if (data["roomId"] != null && data["roomId"] == playing) AudioStreamService.stopListening(this)
            }
            "broadcast_start" -> {
                val roomId = data["roomId"]
                if (roomId == null) {
                    Log.w(TAG, "Missing roomId in broadcast_start")
                    return
                }
                val roomName = data["roomName"] ?: "Broadcast"
                val broadcasterId = data["broadcasterId"] ?: ""
                val currentUid = Firebase.auth.currentUser?.uid ?: ""
                // When signed out, currentUid is empty and the self-broadcast check is skipped.
                if (currentUid.isNotEmpty() && broadcasterId == currentUid) {
                    Log.d(TAG, "Skipping own broadcast in room=$roomId")
                    return
                }
                // The dedup check runs before the access check and does not stamp anything.
                // Stamping happens later in handleBroadcastStart, so pushes that are denied or out
                // of range never block a retry.
                if (isDuplicate(this, roomId)) return
                RoomAccess.checkCanReceive(roomId, currentUid) { canReceive ->
                    if (canReceive) {
                        handleBroadcastStart(data, roomId, roomName)
                    } else {
                        Log.d(TAG, "Not a member of room=$roomId — suppressing notification and audio")
                    }
                }
            }
            else -> Log.d(TAG, "Unhandled FCM type: ${data["type"]}")
        }
    }

    private fun handleQueueAdded(data: Map<String, String>) {
        val roomId = data["roomId"] ?: return
        val queueId = data["queueId"] ?: return
        val currentUid = Firebase.auth.currentUser?.uid ?: ""
        // Cheap local filters run first, so the asynchronous access and location checks start only
        // for messages that can still be shown.
        if (!SettingsFragment.isJamaahAddedEnabled(this)) return
        // Don't notify the person who did the adding
        if (currentUid.isNotEmpty() && data["addedBy"] == currentUid) return
        if (isRoomMuted(this, roomId)) return
        if (isInQuietHours(this)) return
        // A missing or non-numeric scheduledTime drops the message; the value is compared with
        // currentTimeMillis, so it is epoch milliseconds.
        val scheduledTime = (data["scheduledTime"] ?: return).toLongOrNull() ?: return
        val recurrence = data["recurrence"] ?: "once"
        val isWaiting = data["waiting"] == "true"
        // Skip one-time entries scheduled more than 30 minutes ago.
        val thirtyMinsAgo = System.currentTimeMillis() - 30 * 60 * 1000L
        // A one-time entry scheduled 31 minutes ago is dropped, but a recurring entry is kept
        // whatever its time.
        if (recurrence == "once" && scheduledTime < thirtyMinsAgo) return
        // Deduplicate: skip if this exact entry was the last one shown
        val prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val lastAdded = prefs.getString("last_queue_added", "")
        // Only the last shown entry is remembered, so an entry shown again after a different one
        // will notify a second time.
        if (lastAdded == "$roomId/$queueId") return

        RoomAccess.checkCanReceive(roomId, currentUid) { canReceive ->
            if (canReceive) {
                withinRange(data) { inRange ->
                    if (inRange) {
                        // The key is stamped only after access and range pass, just before the
                        // notification is posted.
                        prefs.edit().putString("last_queue_added", "$roomId/$queueId").apply()
                        NotificationHelper.notifyQueueAdded(
                            ctx = this,
                            roomId = roomId,
                            roomName = data["roomName"] ?: "the room",
                            queueId = queueId,
                            label = data["label"] ?: "Jamaah",
                            scheduledTime = scheduledTime,
                            recurrence = recurrence,
                            waiting = isWaiting,
                            prayer = data["prayerName"] ?: ""
                        )
                    }
                }
            }
        }
    }

    /**
     * Relay scope takes priority over mute, and mute over the distance check, because each branch
     * returns early.
     */
    private fun handleBroadcastStart(data: Map<String, String>, roomId: String, roomName: String) {
        // Voice Relay: a designated phone plays this room's audio when its
        // relay scope covers the broadcast's scope, without a notification.
        val relayScope = VoiceRelay.scopeOf(this, roomId)
        if (relayScope != null) {
            // The stamp is written even when the scopes don't match, so a repeat push within 30 s
            // is dropped. This branch never posts a notification.
            recordBroadcast(this, roomId)
            if (VoiceRelay.plays(relayScope, VoiceRelay.broadcastScope(data["scope"]))) {
                Log.d(TAG, "Relaying $roomId ($relayScope) — starting audio")
                AudioStreamService.autoStartListening(this, roomId, roomName)
            }
            return
        }

        // Check if this room is muted
        if (isRoomMuted(this, roomId)) {
            Log.d(TAG, "Room $roomId is muted, showing silent notification only")
            NotificationHelper.notifyBroadcastStartSilent(this, roomId, roomName)
            recordBroadcast(this, roomId)
            return
        }

        // Location gate: suppress if phone is outside the broadcaster's set
        // broadcastRadius. Silent skip — no notification, no audio.
        withinRange(data) { inRange ->
            if (!inRange) {
                Log.d(TAG, "Out of range for room=$roomId — suppressing notification and audio")
                return@withinRange
            }
            recordBroadcast(this, roomId)
            val isQuietHoursActive = isInQuietHours(this)
            // During quiet hours, autoplay needs both the quiet-hours override and the autoplay
            // setting. Outside quiet hours it needs only the autoplay setting.
            val shouldAutoplay = if (isQuietHoursActive && !SettingsFragment.isAutoplayDuringQuietHours(this)) {
                false
            } else {
                SettingsFragment.isAutoplayEnabled(this)
            }
            if (shouldAutoplay) {
                Log.d(TAG, "Autoplay enabled, starting audio stream for room=$roomId")
                AudioStreamService.autoStartListening(this, roomId, roomName)
            } else {
                Log.d(TAG, "Showing broadcast start notification for room=$roomId")
                NotificationHelper.notifyBroadcastStart(this, roomId, roomName)
                Log.d(TAG, "Autoplay disabled or in quiet hours - notification only")
            }
        }
    }

    /**
     * Calls [onResult] with true if this device is within the broadcaster's
     * configured broadcastRadius metres of the room, or if there is no
     * usable location permission/fix (fallback). Calls it with false when
     * Location Tracking is turned off in settings.
     */
    private fun withinRange(data: Map<String, String>, onResult: (Boolean) -> Unit) {
        // If any of the three fields is missing or unparsable, the message is allowed.
        val lat = data["latitude"]?.toDoubleOrNull()
        val lng = data["longitude"]?.toDoubleOrNull()
        val radius = data["broadcastRadius"]?.toFloatOrNull()
        if (lat == null || lng == null || radius == null) {
            Log.d(TAG, "No room coordinates in payload — allowing (fallback)")
            onResult(true)
            return
        }
        // Checked before the permission test, so with tracking turned off the message is
        // suppressed whether or not permission was granted.
        if (!SettingsFragment.isLocationEnabled(this)) {
            Log.d(TAG, "Location Tracking is off — suppressing proximity-triggered playback")
            onResult(false)
            return
        }
        // Either fine or coarse permission is enough to go on to the position lookup.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "No location permission — allowing (fallback)")
            onResult(true)
            return
        }
        // The result is delivered through SilentZone.locate's callback, so onResult runs only
        // after a position lookup completes.
        SilentZone.locate(this) { location ->
            if (location == null) {
                Log.d(TAG, "No position at all — allowing (fallback)")
                onResult(true)
                return@locate
            }
            val results = FloatArray(1)
            // distanceBetween writes the distance in metres into results[0]. At 120 m against a
            // radius of 100 the result is false; exactly 100 m counts as in range.
            Location.distanceBetween(location.latitude, location.longitude, lat, lng, results)
            val inRange = results[0] <= radius
            Log.d(TAG, "Proximity check: ${results[0].toInt()}m vs ${radius.toInt()}m → inRange=$inRange")
            onResult(inRange)
        }
    }
}
