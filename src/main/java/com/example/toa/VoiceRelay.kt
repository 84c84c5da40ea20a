package com.example.toa

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.UUID

/**
 * Voice relay — lets a device play a room's broadcasts aloud.
 *
 * A relay device is listed under `prayerRooms/{roomId}/relays/{deviceId}` and remembers the
 * chosen scope for each room in its own preferences.
 */
object VoiceRelay {

    private const val TAG = "VoiceRelay"
    private const val PREFS = "voice_relay"
    private const val KEY_DEVICE = "device_id"

    const val OUTSIDE = "outside"
    const val INSIDE = "inside"
    const val BOTH = "both"

    /** A random device id, generated once and kept in the preferences. */
    fun deviceId(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return sp.getString(KEY_DEVICE, null) ?: run {
            // Firebase refuses a key containing . $ # [ ] /, so keep it to a plain hex id.
            val fresh = UUID.randomUUID().toString().replace("-", "").take(20)
            sp.edit().putString(KEY_DEVICE, fresh).apply()
            fresh
        }
    }

    /** What this device should play for a room: outside, inside, both, or null (not a relay). */
    fun scopeOf(ctx: Context, roomId: String): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("room_$roomId", null)

    /**
     * The room's relay radius. Falls back to the room's `broadcastRadius` (or 500) when
     * `relayRadius` is missing or not positive.
     */
    fun relayRadiusOf(roomSnap: DataSnapshot): Int {
        // A stored 0 or a negative value is treated like a missing one, so a room cannot set a
        // zero relay radius.
        val relayRadius = roomSnap.child("relayRadius").getValue(Long::class.java)?.toInt() ?: 0
        if (relayRadius > 0) return relayRadius
        // Only here does 500 apply: when relayRadius is not positive and broadcastRadius is
        // absent. A broadcastRadius of 0 is returned as is.
        return roomSnap.child("broadcastRadius").getValue(Long::class.java)?.toInt() ?: 500
    }

    /** Whether a relay set to [relay] plays a broadcast of [scope]. */
    fun plays(relay: String, scope: String): Boolean =
        relay == BOTH || scope == BOTH || relay == scope

    /** The scope of a broadcast of the given kind; anything but inside or both counts as outside. */
    fun broadcastScope(raw: String?): String =
        raw?.takeIf { it == INSIDE || it == BOTH } ?: OUTSIDE

    /**
     * Lists this device to relay [scope] for the room, or stops relaying when [scope] is null.
     *
     * Writes `room_{id}` and the RTDB node together.
     */
    fun set(ctx: Context, roomId: String, roomName: String, scope: String?) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val node = Firebase.database.reference.child("prayerRooms/$roomId/relays/${deviceId(ctx)}")
        // Clearing the scope does not unsubscribe from the room's topic, since the device may
        // still hear that room without being a relay.
        if (scope == null) {
            sp.edit().remove("room_$roomId").apply()
            node.removeValue()
        } else {
            // The preference is written before the network call, so the dialog shows the new
            // choice even if listing the relay later fails.
            sp.edit().putString("room_$roomId", scope).apply()
            TopicSubscriptionManager.subscribe(ctx, roomId)
            node.setValue(mapOf(
                "scope"  to scope,
                "uid"    to (Firebase.auth.currentUser?.uid ?: ""),
                "device" to Build.MODEL.take(40),
                "since"  to System.currentTimeMillis(),
            ))
                .addOnFailureListener { Log.w(TAG, "Could not list the relay: ${it.message}") }
        }
    }

    /** Shows the relay choices for a room, marking the current one. */
    fun showDialog(
        activity: Activity,
        roomId: String,
        roomName: String,
        isAlive: () -> Boolean = { !activity.isFinishing },
    ) {
        val here = scopeOf(activity, roomId)
        val labels = arrayOf<CharSequence>(
            "ℹ️ Plays the room's broadcast aloud, even in the silent zone, ignoring Autoplay and quiet hours — for a speaker or the room's tablet.",
            "Not a relay" + if (here == null) "  ✓" else "",
            "🔊 Relay everything (outside + inside)" + if (here == BOTH) "  ✓" else "",
            "📢 Relay outside broadcasts — the adzan for the street" + if (here == OUTSIDE) "  ✓" else "",
            "🏠 Relay inside broadcasts — for the people in the room" + if (here == INSIDE) "  ✓" else "",
        )
        AlertDialog.Builder(activity)
            .setTitle("🔊 Voice relay — $roomName")
            // Tapping the info row just shows the dialog again.
            .setItems(labels) { _, i ->
                if (i == 0) return@setItems showDialog(activity, roomId, roomName, isAlive)
                // Indices follow the labels array: 1 and any other index not listed mean "Not a
                // relay" and clear the scope.
                val scope = when (i) { 2 -> BOTH; 3 -> OUTSIDE; 4 -> INSIDE; else -> null }
                set(activity, roomId, roomName, scope)
                // Only toast while the activity is still alive.
                if (isAlive()) Toast.makeText(activity,
                    if (scope == null) "This device is no longer a relay"
                    else "🔊 This device now relays $scope broadcasts of $roomName",
                    Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("Close", null)
            .show()
    }
}
