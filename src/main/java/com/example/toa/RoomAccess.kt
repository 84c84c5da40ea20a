package com.example.toa

import android.content.Context
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Who-can-enter gate for a live prayer room.
 *
 * Rooms have an `access` mode stored on `prayerRooms/<id>/access`:
 *   - [PUBLIC]  — anyone may join.              (rooms without the field → public)
 *   - [MEMBERS] — only members; others submit a join request.
 *   - [PRIVATE] — only members.
 *
 * This object covers both halves of that contract:
 *   1. **Admission** ([canReceive], [checkCanReceive]) — decides whether a user may
 *      receive a room's content.
 *   2. **Request service** ([requestToJoin], [cancelRequest]) — writes realtime
 *      join-request records under `roomJoinRequests`.
 */
object RoomAccess {

    private const val TAG = "RoomAccess"

    // ── Access policy ───────────────────────────────────────────────────────
    const val PUBLIC = "public"
    const val MEMBERS = "members"
    const val PRIVATE = "private"

    // ── Join-request status ─────────────────────────────────────────────────
    // A request lives at `roomJoinRequests/<roomId>/<uid>`.
    const val REQUEST_PENDING = "pending"
    const val REQUEST_APPROVED = "approved"
    const val REQUEST_DECLINED = "declined"

    /** Normalizes any stored value: missing/unknown reads as [PUBLIC]. */
    fun normalize(raw: String?): String = when (raw) {
        MEMBERS, PRIVATE -> raw
        else -> PUBLIC
    }

    /** The room's access mode, defaulting unset rooms (no field) to [PUBLIC]. */
    fun accessOf(roomSnap: DataSnapshot): String =
        normalize(roomSnap.child("access").getValue(String::class.java))

    /** True when the room enforces membership (Members-only or Private). */
    fun isGated(access: String): Boolean = access == MEMBERS || access == PRIVATE

    /** Human-readable label for an access mode. */
    fun label(access: String): String = when (access) {
        MEMBERS -> "Members only"
        PRIVATE -> "Private"
        else -> "Public"
    }

    /** True when [uid] is the room's admin, a co-admin, an admin of its group or a member; an empty uid never is. */
    fun isMember(roomSnap: DataSnapshot, uid: String): Boolean {
        if (uid.isEmpty()) return false
        return roomSnap.child("admin").getValue(String::class.java) == uid ||
            roomSnap.child("admins").child(uid).getValue(Boolean::class.java) == true ||
            RoomGroups.isAdmin(roomSnap.child("groupId").getValue(String::class.java), uid) ||
            roomSnap.child("members").child(uid).getValue(Boolean::class.java) == true
    }

    /**
     * The admission check for a room, given its snapshot.
     * Allows: any PUBLIC room; members/admins of gated rooms.  Denies: non-members of gated rooms.
     */
    fun canReceive(roomSnap: DataSnapshot, uid: String): Boolean =
        if (!isGated(accessOf(roomSnap))) true else isMember(roomSnap, uid)

    /**
     * Whether [uid] may see the room: a timed or booked room is hidden from non-admins unless it is
     * currently public, and a PRIVATE room is hidden from non-members.
     */
    fun isVisible(roomSnap: DataSnapshot, uid: String): Boolean {
        val explicitEnd = roomSnap.child("expiresAt").getValue(Long::class.java) ?: 0L
        val hasTiming = explicitEnd > 0L ||
            (roomSnap.child("startsAt").getValue(Long::class.java) ?: 0L) > 0L ||
            roomSnap.child("availability").getValue(String::class.java) == "booked"
        if (hasTiming) {
            val admin = roomSnap.child("admin").getValue(String::class.java) == uid ||
                roomSnap.child("admins").child(uid).getValue(Boolean::class.java) == true ||
                RoomGroups.isAdmin(roomSnap.child("groupId").getValue(String::class.java), uid)
            if (!admin && !PrayerRoom.fromSnapshot(roomSnap).isPublic()) return false
        }
        return normalize(roomSnap.child("access").getValue(String::class.java)) != PRIVATE ||
            isMember(roomSnap, uid)
    }

    /**
     * Admission check when only a roomId is known.  PUBLIC/absent access allows; a gated room
     * does a one-shot read of its snapshot and answers via [isMember].  If the access mode cannot
     * be read, or a gated room's snapshot cannot be read, it denies.
     */
    fun checkCanReceive(roomId: String, uid: String, onResult: (Boolean) -> Unit) {
        val root = Firebase.database.reference.child("prayerRooms/$roomId")
        root.child("access").get()
            .addOnSuccessListener { accessSnap ->
                if (!isGated(normalize(accessSnap.getValue(String::class.java)))) {
                    onResult(true)
                    return@addOnSuccessListener
                }
                root.get()
                    .addOnSuccessListener { roomSnap -> onResult(isMember(roomSnap, uid)) }
                    .addOnFailureListener { e ->
                        Log.w(TAG, "Could not read members of $roomId — suppressing: ${e.message}")
                        onResult(false)
                    }
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Could not read access of $roomId — suppressing: ${e.message}")
                onResult(false)
            }
    }

    /** The name shown on a join request: guest's chosen nickname, else the signed-in user's display name/email. */
    fun displayName(ctx: Context): String {
        val user = Firebase.auth.currentUser
        val raw = when {
            user?.isAnonymous == true ->
                ctx.getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                    .getString("guest_nickname", null)
            !user?.displayName.isNullOrBlank() -> user?.displayName
            !user?.email.isNullOrBlank() -> user?.email
            else -> null
        }
        val clean = raw?.trim()?.takeIf { it.isNotEmpty() } ?: "Guest"
        return clean.take(60)
    }

    /**
     * The current user requests to join a gated room.  Writes `roomJoinRequests/<roomId>/<myUid>`,
     * overwriting any earlier request.
     */
    fun requestToJoin(ctx: Context, roomId: String, onDone: (Boolean, String?) -> Unit) {
        val uid = Firebase.auth.currentUser?.uid
            ?: return onDone(false, "Not signed in")
        Firebase.database.reference.child("roomJoinRequests/$roomId/$uid").setValue(
            mapOf(
                "name" to displayName(ctx),
                "requestedAt" to System.currentTimeMillis(),
                "status" to REQUEST_PENDING,
            )
        ).addOnSuccessListener { onDone(true, null) }
            .addOnFailureListener { e -> onDone(false, e.message) }
    }

    /** The current user withdraws their own request. */
    fun cancelRequest(roomId: String, onDone: (Boolean, String?) -> Unit) {
        val uid = Firebase.auth.currentUser?.uid
            ?: return onDone(false, "Not signed in")
        Firebase.database.reference.child("roomJoinRequests/$roomId/$uid").removeValue()
            .addOnSuccessListener { onDone(true, null) }
            .addOnFailureListener { e -> onDone(false, e.message) }
    }
}
