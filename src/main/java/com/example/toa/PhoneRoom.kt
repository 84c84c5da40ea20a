package com.example.toa

import android.content.Context
import android.location.Location
import android.util.Log
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Broadcast from your phone: a prayer room placed where the phone is, open to
 * anyone. It is a normal prayerRooms entry that stays open for four hours.
 *
 * One phone, one room — keyed by uid as `phone_<uid>`.
 */
object PhoneRoom {

    private const val TAG = "PhoneRoom"

    /** How long a phone room stays open after it is written. 4 h. */
    private const val OPEN_MS = 4 * 60L * 60 * 1000

    /** Broadcast radius of a phone room, written when the room is created. */
    const val RADIUS_M = 300

    fun isPhoneRoom(roomId: String) = roomId.startsWith("phone_")

    fun idFor(uid: String) = "phone_$uid"

    fun nameFor(ctx: Context, user: FirebaseUser): String {
        // A blank short name falls back to "My", which gives the label without a possessive.
        val who = QrCodes.shortName(ctx, user).ifBlank { "My" }
        return if (who == "My") "📍 My phone" else "📍 $who's phone"
    }

    /**
     * Checks that a real (non-anonymous) account is signed in, finds the phone's
     * position and writes the room. The callback gets an error to show, or null
     * once the room is written.
     */
    fun prepare(ctx: Context, cached: Location?, done: (String?) -> Unit) {
        val user = Firebase.auth.currentUser
        if (user == null) { done("Sign in first"); return }
        // Anonymous accounts may not broadcast; refuse with the reason.
        if (user.isAnonymous) {
            done("Sign in with an account to broadcast from your phone")
            return
        }
        val fused = LocationServices.getFusedLocationProviderClient(ctx)
        try {
            // A fresh fix is preferred. If it comes back null or the request fails, the cached
            // location passed in is used instead, and it may itself be null.
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { fresh -> prepareWithLocation(done, ctx, user, fresh ?: cached) }
                .addOnFailureListener { prepareWithLocation(done, ctx, user, cached) }
        } catch (se: SecurityException) {
            prepareWithLocation(done, ctx, user, cached)
        }
    }

    private fun prepareWithLocation(done: (String?) -> Unit, ctx: Context, user: FirebaseUser, loc: Location?) {
        if (loc == null) { done("Can't find where this phone is — turn on location and try again"); return }
        write(ctx, user, loc, done)
    }

    /** Opens the room at the phone's position. A room already claimed by
     *  another of the user's devices is left alone. */
    private fun write(ctx: Context, user: FirebaseUser, loc: Location, done: (String?) -> Unit) {
        val uid = user.uid
        val roomId = idFor(uid)
        val db = Firebase.database.reference.child("prayerRooms/$roomId")
        val device = VoiceRelay.deviceId(ctx)
        val name = nameFor(ctx, user)
        // The expiry is fixed when write starts, before the read. Reopening moves expiresAt
        // forward to four hours from now, for example 10:00 becomes 14:00.
        val until = System.currentTimeMillis() + OPEN_MS

        db.get().addOnSuccessListener { snap ->
            val ours = snap.child("phoneDevice").getValue(String::class.java)
            // Another device blocks this one only when the room exists and records a non-empty
            // device id that differs from this one. A missing or empty phoneDevice lets any device
            // of the same user take the room over.
            if (snap.exists() && !ours.isNullOrEmpty() && ours != device) {
                done("This phone room belongs to another of your devices — broadcast from that one, or from here after it stops")
                return@addOnSuccessListener
            }
            // Fields refreshed on every open: name, position, expiry and device.
            val fields = mapOf(
                "name" to name,
                "latitude" to loc.latitude,
                "longitude" to loc.longitude,
                "expiresAt" to until,
                "phoneDevice" to device,
            )
            // An existing room only gets these fields updated, leaving its other
            // children untouched.
            val work =
                if (snap.exists()) db.updateChildren(fields)
                // A new room is written whole, once, with the user as its admin.
                else db.setValue(fields + mapOf(
                    "address" to "A phone's position", "broadcastRadius" to RADIUS_M,
                    "broadcastStartRadius" to 10, "admin" to user.uid, "broadcastPolicy" to "admin_only",
                    "queuePolicy" to "admin_only", "access" to "public", "silentRadius" to 0, "startsAt" to 0L,
                ))
            work.addOnSuccessListener {
                Log.d(TAG, "Phone room $roomId at ${loc.latitude},${loc.longitude}")
                done(null)
            }.addOnFailureListener { e -> done("Couldn't set up the room: ${e.message}") }
        }.addOnFailureListener { e -> done("Couldn't reach the server: ${e.message}") }
    }

    /**
     * Closes a phone room by setting its end time to the past. The entry is
     * not deleted.
     */
    fun close(roomId: String) {
        // Ids without the phone_ prefix are ignored, so this never ends an ordinary room.
        if (!isPhoneRoom(roomId)) return
        // Only expiresAt is written, one millisecond in the past, so the entry and its other
        // fields stay. A later prepare on the same uid finds the entry and updates it instead of
        // recreating it.
        Firebase.database.reference.child("prayerRooms/$roomId/expiresAt")
            .setValue(System.currentTimeMillis() - 1)
    }
}
