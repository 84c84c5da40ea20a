package com.example.toa

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/** Room silent zones: whether this phone is inside a room's chosen radius, and how a
 *  broadcast is announced and played accordingly. Without a position, everything
 *  falls back to the normal behaviour. */
object SilentZone {
    private const val TAG = "SilentZone"

    /** One-shot location. Tries the last known fix, then the position the screen
     *  already holds (if under 30 minutes old), then the remembered position, then
     *  requests a fresh one and gives up after 8 seconds; delivers null if there is
     *  no location either way. Delivers at most once. */
    fun locate(ctx: Context, onResult: (Location?) -> Unit) {
        // Several paths can race to deliver here: the 8-second timer, the fresh request, and the
        // failure listeners. This flag makes sure only the first one reaches onResult.
        var done = false
        val handler = Handler(Looper.getMainLooper())
        val cancel = CancellationTokenSource()
        fun finish(l: Location?) {
            if (done) return
            done = true
            // Cancelling the token stops a fresh request that is still running once another path
            // has already answered.
            cancel.cancel()
            onResult(l)
        }
        try {
            val client = LocationServices.getFusedLocationProviderClient(ctx)
            client.lastLocation
                .addOnSuccessListener { last ->
                    if (last != null) finish(last)
                    else {
                        // The position the screen already has, if it is recent enough.
                        val inMemory = RoomsFragment.lastKnownLocation
                        // The age is measured against the fix's own time. For example, a fix taken
                        // 31 minutes ago is skipped and the remembered position is tried next.
                        if (inMemory != null &&
                            System.currentTimeMillis() - inMemory.time < 30 * 60_000L) {
                            finish(inMemory)
                            return@addOnSuccessListener
                        }
                        // A position this phone remembered from an earlier fix.
                        LastFix.load()?.let {
                            Log.d(TAG, "Using the remembered position")
                            finish(it)
                            return@addOnSuccessListener
                        }
                        // No cached fix at all — ask for one now, with a time cap.
                        handler.postDelayed({ finish(null) }, 8_000L)
                        client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                                cancel.token)
                            .addOnSuccessListener { finish(it) }
                            .addOnFailureListener { finish(null) }
                    }
                }
                .addOnFailureListener {
                    // When the cached lookup fails, no fresh request is made, so this can deliver
                    // null straight away.
                    finish(RoomsFragment.lastKnownLocation ?: LastFix.load())
                }
        } catch (e: SecurityException) {
            Log.d(TAG, "No location permission: ${e.message}")
            finish(null)
        }
    }

    /** The silent-zone radius a room chose, in metres. 0 means no silent zone. */
    fun radiusOf(roomSnap: DataSnapshot): Int =
        (roomSnap.child("silentRadius").getValue(Long::class.java) ?: 0).toInt()

    /** Whether a point lies inside the room's silent zone. False when the room has
     *  no silent zone. */
    fun isInside(roomSnap: DataSnapshot, lat: Double, lng: Double): Boolean {
        val radius = radiusOf(roomSnap)
        if (radius <= 0) return false
        val rLat = roomSnap.child("latitude").getValue(Double::class.java) ?: return false
        val rLng = roomSnap.child("longitude").getValue(Double::class.java) ?: return false
        val dist = FloatArray(1)
        Location.distanceBetween(lat, lng, rLat, rLng, dist)
        // Distance is in metres, so a point exactly on the radius still counts as inside.
        return dist[0] <= radius
    }

    /** Decide how a fresh broadcast is announced. Inside the zone: only the broadcast
     *  notification. Anywhere else, or when the position is unknown, the normal
     *  broadcast start announcement. */
    fun announce(
        activity: Context,
        roomSnapshot: DataSnapshot,
        myLat: Double?,
        myLng: Double?,
        roomId: String,
        roomName: String
    ) {
        // An unknown position never counts as inside, so it falls back to the normal start
        // announcement.
        if (myLat != null && myLng != null && isInside(roomSnapshot, myLat, myLng)) {
            NotificationHelper.showBroadcastNotificationOnly(
                activity, roomId, roomName,
                "🔇 $roomName is broadcasting",
                "You're inside the room's silent zone — tap to listen anyway"
            )
        } else {
            NotificationHelper.notifyBroadcastStart(activity, roomId, roomName)
        }
    }

    /** Reads the room's current broadcast scope and delivers
     *  `(shouldPlay, insideZone, scope)`. When this phone relays the room, the audio
     *  plays only if the relay plays that scope and the phone is within the relay
     *  radius. Otherwise the silent zone decides: scope "both" always plays, "inside"
     *  plays only inside the zone, any other scope only outside it. A read failure
     *  plays. */
    fun decide(
        ctx: Context,
        roomId: String,
        onResult: (shouldPlay: Boolean, insideZone: Boolean, broadcastScope: String) -> Unit
    ) {
        Firebase.database.reference.child("prayerRooms/$roomId").get()
            .addOnSuccessListener { room ->
                val broadcastScope = VoiceRelay.broadcastScope(
                    room.child("currentBroadcast/scope").getValue(String::class.java))
                fun finish(inside: Boolean) {
                    // For example, scope "inside" with inside=false does not play, while scope
                    // "outside" with inside=false plays.
                    val play = when (broadcastScope) {
                        "both" -> true
                        "inside" -> inside
                        else -> !inside
                    }
                    onResult(play, inside, broadcastScope)
                }
                val relayScope = VoiceRelay.scopeOf(ctx, roomId)
                if (relayScope == null) {
                    // Not a relay: the silent zone decides.
                    if (radiusOf(room) <= 0) {
                        // With no zone, the phone is treated as outside without asking for a
                        // location, so only the "inside" scope stays silent.
                        finish(false)
                        return@addOnSuccessListener
                    }
                    locate(ctx) { here ->
                        finish(here != null && isInside(room, here.latitude, here.longitude))
                    }
                    return@addOnSuccessListener
                }
                if (!VoiceRelay.plays(relayScope, broadcastScope)) {
                    // The insideZone value is always false on the relay path. The relay distance
                    // decides playback, not the silent zone.
                    onResult(false, false, broadcastScope)
                    return@addOnSuccessListener
                }
                val maxMeters = VoiceRelay.relayRadiusOf(room)
                locate(ctx) { here ->
                    val inRange = here == null || run {
                        val d = FloatArray(1)
                        Location.distanceBetween(
                            here.latitude, here.longitude,
                            // A room without a stored point counts as right beside you.
                            room.child("latitude").getValue(Double::class.java) ?: here.latitude,
                            room.child("longitude").getValue(Double::class.java) ?: here.longitude,
                            d
                        )
                        d[0] <= maxMeters
                    }
                    if (!inRange) {
                        Log.d(TAG, "Relay for $roomId is beyond its relay distance (${maxMeters} m) — not playing")
                    }
                    // Here shouldPlay simply mirrors whether the phone is within the relay
                    // distance.
                    onResult(inRange, false, broadcastScope)
                }
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Could not read $roomId — playing: ${e.message}")
                // A failed read reports scope "outside" with insideZone=false, which is consistent
                // with shouldPlay=true.
                onResult(true, false, "outside")
            }
    }

    /** True only when the room has a silent zone AND this phone's location falls inside
     *  it. With no location or a failed read this delivers false. */
    fun check(ctx: Context, roomId: String, onResult: (isInsideZone: Boolean) -> Unit) {
        Firebase.database.reference.child("prayerRooms/$roomId").get()
            .addOnSuccessListener { room ->
                if (radiusOf(room) <= 0) { onResult(false); return@addOnSuccessListener }
                locate(ctx) { here ->
                    onResult(here != null && isInside(room, here.latitude, here.longitude))
                }
            }
            .addOnFailureListener { e ->
                // Couldn't read the room — treat as outside.
                Log.w(TAG, "Could not read $roomId — treating as outside: ${e.message}")
                onResult(false)
            }
    }
}
