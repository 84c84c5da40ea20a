/*
 * Shows the prayer rooms a user may see, filtered by a GPS radius, and handles joining, opening
 * and listening from that list. renderRooms is the hub. It rebuilds the room list from a database
 * snapshot, acts on one-shot requests held in companion fields to open or auto-listen to a room,
 * and stops the active listener when its room no longer qualifies. refreshJoinRequests fetches
 * each gated room's join status asynchronously and re-renders from lastRoomsSnapshot when the
 * result changes; the join dialogs' send and cancel paths do the same. Update myJoinRequests
 * before calling renderRooms, because each render reads it.
 */
package com.example.toa

import android.location.Location
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

/**
 * Every view and adapter field below is lateinit, so renderRooms must not run before they are
 * assigned; its isAdded check does not cover that.
 */
class RoomsFragment : Fragment() {

    private lateinit var tvRoomCount: TextView
    private lateinit var recyclerRooms: RecyclerView
    private lateinit var emptyState: LinearLayout
    private lateinit var adapter: RoomAdapter
    /**
     * Backing list for the adapter, cleared and refilled in place on each render so the adapter
     * keeps the same list instance.
     */
    private val rooms = mutableListOf<PrayerRoom>()
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    // Local radius filter for the room list
    private var userFilterRadius = NearbySettings.GPS_FILTER_FALLBACK_METERS

    private var currentLocation: Location? = null

    /**
     * Id of the room being listened to, or empty when none; renderRooms checks it after every
     * rebuild to decide whether to stop.
     */
    private var activeListenRoomId = ""
    /**
     * Reset to empty whenever renderRooms stops a listener because the room became unreceivable,
     * inactive or out of range.
     */
    private var lastAutoListenRoomId = ""

    // Last rooms snapshot, kept so join-request changes can re-render the list.
    private var lastRoomsSnapshot: DataSnapshot? = null

    // The user's join requests, roomId → status. Rooms with a request stay in
    // the list so their status is visible.
    private val myJoinRequests = mutableMapOf<String, String>()
    /**
     * Wall-clock millis of the last fetch that passed the throttle; it is set before the requests
     * go out, so a failed batch still blocks the next 15 s.
     */
    private var joinRequestsFetchedAt = 0L

    /**
     * Fetches the user's join-request status for every gated room they are not
     * a member of. Throttled to once per 15 s unless forced.
     */
    private fun refreshJoinRequests(snapshot: DataSnapshot, force: Boolean = false) {
        // Without a signed-in user there are no requests to look up, so the map is left as it is.
        val uid = Firebase.auth.currentUser?.uid ?: return
        val now = System.currentTimeMillis()
        // Throttle example: a call at t=0 fetches, one at t=10 s returns here, and one at t=16 s
        // fetches again; force skips the check.
        if (!force && now - joinRequestsFetchedAt < 15_000L) return
        joinRequestsFetchedAt = now

        // Only gated rooms the user has not joined can carry a request; public rooms and joined
        // rooms are never queried.
        val gated = snapshot.children.filter {
            RoomAccess.isGated(RoomAccess.accessOf(it)) && !RoomAccess.isMember(it, uid)
        }.mapNotNull { it.key }
        // With nothing gated, any remembered statuses are stale. They are cleared and the list is
        // re-rendered, but only if there was something to clear, which avoids a needless redraw.
        if (gated.isEmpty()) {
            if (myJoinRequests.isNotEmpty()) {
                myJoinRequests.clear()
                renderRooms(snapshot)
            }
            return
        }

        // Results are collected into a separate map so that myJoinRequests is swapped in one step,
        // only after every request has finished.
        val fresh = mutableMapOf<String, String>()
        // Countdown of outstanding reads; the complete listener fires on success and on failure,
        // so a failed read still counts down but adds no entry.
        var remaining = gated.size
        for (roomId in gated) {
            // A missing status is treated as pending. Any status other than pending or declined is
            // dropped, so that room is not kept in the list by a request.
            database.child("roomJoinRequests/$roomId/$uid/status")
                .get()
                .addOnSuccessListener { statusSnap ->
                    (statusSnap.getValue(String::class.java) ?: "pending")
                        .takeIf { it == "pending" || it == "declined" }
                        ?.let { fresh[roomId] = it }
                }
                .addOnCompleteListener {
                    // Map equality is compared, so a batch that returns the same statuses causes
                    // no re-render. The re-render uses lastRoomsSnapshot rather than the snapshot
                    // passed in, so it reflects the newest room data.
                    if (--remaining == 0 && isAdded && fresh != myJoinRequests) {
                        myJoinRequests.clear()
                        myJoinRequests.putAll(fresh)
                        lastRoomsSnapshot?.let { renderRooms(it) }
                    }
                }
        }
    }

    /**
     * Both fields are static, so a value set while one fragment instance exists is acted on by
     * whichever instance renders next.
     */
    companion object {
        // Room to open once the room list is rendered.
        private var pendingOpenRoomId: String? = null

        // Room to auto-listen to on the next render; consumed there. Static so it
        // survives the fragment being recreated.
        var pendingListenRoomId: String? = null
    }

    /**
     * Runs the steps in a fixed order: filter and display rooms, open a linked room, start a
     * requested auto-listen, stop an invalid listener, then call setupGeofences. The later steps
     * search the freshly filtered rooms list, so it must be rebuilt first.
     */
    private fun renderRooms(snapshot: com.google.firebase.database.DataSnapshot) {
        if (!isAdded) return
        // Falls back to an empty uid when signed out, so the visibility and admin checks run
        // against an empty id.
        val uid = Firebase.auth.currentUser?.uid ?: ""

        // Update radius filter from settings
        userFilterRadius = NearbySettings.get(requireContext())
        // The radius is re-read from settings on every render, so a change takes effect on the
        // next snapshot or re-render.
        view?.findViewById<Button>(R.id.btnFilterRadius)?.text = "Radius: ${userFilterRadius.toInt()}m"

        // A room is kept if it is visible to the user or has a remembered join request. It is then
        // dropped if it lies beyond the radius, unless the user administers it.
        rooms.clear()
        for (child in snapshot.children) {
            val room   = PrayerRoom.fromSnapshot(child)
            val latLng = room.latitude  // non-nullable Double on PrayerRoom
            val lonLng = room.longitude

            // Keep rooms visible to the user, plus rooms they have a join request
            // for, so its pending/declined status shows.
            if (!room.isVisibleTo(uid) && !myJoinRequests.containsKey(room.id)) continue

            // Apply local GPS radius filter — admins see all their rooms
            val loc = getCurrentLocation()
            // Example: with a 500 m radius, a room 620 m away is left out for a regular user but
            // kept for its admin. With no location, every room passes and distanceMeters is not
            // set here.
            val include = if (loc != null) {
                val results = FloatArray(1)
                Location.distanceBetween(loc.latitude, loc.longitude, latLng, lonLng, results)
                room.distanceMeters = results[0]
                room.isAdminUid(uid) || results[0] <= userFilterRadius
            } else true

            if (include) rooms.add(room)
        }

        sortRooms()
        adapter.notifyDataSetChanged()
        // Pluralises the count: 0 gives "0 rooms", 1 gives "1 room", 2 gives "2 rooms".
        tvRoomCount.text = "${rooms.size} room${if (rooms.size != 1) "s" else ""}"
        emptyState.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
        recyclerRooms.visibility = if (rooms.isEmpty()) View.GONE else View.VISIBLE

        // Open a room reached through a link; one that is not in the list is
        // fetched directly.
        pendingOpenRoomId?.let { wantedId ->
            pendingOpenRoomId = null
            // The pending id is cleared before the lookup, so a later snapshot arriving while the
            // remote fetch is in flight does not open the room twice.
            val local = rooms.firstOrNull { it.id == wantedId }
            if (local != null) {
                openRoomFromLink(local, uid)
            } else {
                // A room fetched this way skips both the visibility filter and the radius filter;
                // openRoomFromLink then decides between the queue sheet and the join dialog.
                database.child("prayerRooms/$wantedId").get()
                    .addOnSuccessListener { roomSnap ->
                        if (!isAdded) return@addOnSuccessListener
                        if (!roomSnap.exists()) {
                            android.widget.Toast.makeText(
                                requireContext(),
                                "That room no longer exists",
                                android.widget.Toast.LENGTH_LONG
                            ).show()
                            return@addOnSuccessListener
                        }
                        val remoteRoom = PrayerRoom.fromSnapshot(roomSnap)
                        // Distance is filled in only when a location is available, matching the
                        // list path.
                        val loc = getCurrentLocation()
                        if (loc != null) {
                            val results = FloatArray(1)
                            Location.distanceBetween(loc.latitude, loc.longitude,
                                remoteRoom.latitude, remoteRoom.longitude, results)
                            remoteRoom.distanceMeters = results[0]
                        }
                        openRoomFromLink(remoteRoom, uid)
                    }
                    .addOnFailureListener { e ->
                        if (isAdded) android.widget.Toast.makeText(
                            requireContext(),
                            "Could not open that room: ${e.message}",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
            }
        }

        // Auto-listen to a pending room only if it is in the list, still active,
        // and the user is allowed to receive — the one-shot signal is consumed
        // here so it does not re-trigger on later snapshots.
        pendingListenRoomId?.let { wantedId ->
            pendingListenRoomId = null
            // A room can be missing because of visibility as well as radius, but every missing
            // case gets the same radius message.
            val triggerRoom = rooms.firstOrNull { it.id == wantedId }
            when {
                triggerRoom == null ->
                    // Not in the filtered list: tell the user to widen the Radius.
                    android.widget.Toast.makeText(
                        requireContext(),
                        "That room is outside your Radius — widen it to listen",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                // Listening starts only when the room is active and the user may receive. A room
                // that is listed but fails either check gets the short "not broadcasting" notice.
                triggerRoom.isActive() && triggerRoom.canReceive(uid) ->
                    maybeStartListening(triggerRoom)
                else ->
                    android.widget.Toast.makeText(
                        requireContext(),
                        "\"${triggerRoom.name}\" isn't broadcasting now",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
            }
        }

        // Stop listening if the active room is gone, no longer receivable, inactive or out of range
        if (activeListenRoomId.isNotEmpty()) {
            // The checks run in order and the first match wins. A vanished room stops the listener
            // without clearing lastAutoListenRoomId; the other three cases clear it.
            val activeRoom = rooms.find { it.id == activeListenRoomId }
            when {
                // No longer in the list
                activeRoom == null -> stopListening()
                // Membership revoked or now denied — never deliver content the
                // caller is not allowed to receive
                !activeRoom.canReceive(uid) -> {
                    Log.d("RoomsFragment", "No longer a member of ${activeRoom.id}, stopping listener")
                    lastAutoListenRoomId = ""; stopListening()
                }
                // Broadcast window ended
                !activeRoom.isActive() -> {
                    Log.d("RoomsFragment", "Broadcast ended, stopping listener")
                    lastAutoListenRoomId = ""; stopListening()
                }
                // Outside the broadcast radius
                activeRoom.distanceMeters > activeRoom.broadcastRadius -> {
                    Log.d("RoomsFragment", "Out of range, stopping")
                    lastAutoListenRoomId = ""; stopListening()
                }
            }
        }

        // Update geofences whenever the room list changes
        setupGeofences()
    }

    /**
     * Opens a room reached through a link or a code: a gated room the user is
     * not a member of gets the join dialog, any other room the queue sheet.
     */
    private fun openRoomFromLink(room: PrayerRoom, uid: String) {
        // Ungated rooms and rooms the user already belongs to go straight to the queue sheet;
        // everyone else is asked to join.
        if (!room.isGated() || room.isMemberUid(uid)) {
            showQueueSheet(room)
        } else {
            onRequestJoin(room)
        }
    }

    /**
     * Join dialog for a private/members-only room; a pending request can be
     * cancelled instead.
     */
    private fun onRequestJoin(room: PrayerRoom) {
        val context = requireContext()
        // A pending request is not asked again; offer to withdraw it instead.
        if (myJoinRequests[room.id] == "pending") {
            AlertDialog.Builder(context)
                .setTitle("⏳ Request pending")
                .setMessage(
                    "You asked to join \"${room.name}\". One of its admins needs " +
                        "to approve it before you receive its broadcasts."
                )
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel request") { _, _ ->
                    RoomAccess.cancelRequest(room.id) { ok, error ->
                        if (!isAdded) return@cancelRequest
                        if (ok) {
                            // The entry is removed locally and the list re-rendered at once.
                            // Without a remaining request, an invisible room drops out of the
                            // list.
                            myJoinRequests.remove(room.id)
                            lastRoomsSnapshot?.let { renderRooms(it) }
                            android.widget.Toast.makeText(
                                requireContext(),
                                "Request cancelled",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            android.widget.Toast.makeText(
                                requireContext(),
                                "Could not cancel the request: $error",
                                android.widget.Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                .show()
            return
        }
        // Any access value other than exactly "private" is described as members-only.
        val isPrivate = room.access == "private"
        val reason = if (isPrivate) "a private room" else "a members-only room"
        // A declined request does not block a new one; it only adds a note to the message.
        val declinedNote = if (myJoinRequests[room.id] == "declined")
            "\n\nYour previous request was declined. You can ask again." else ""
        AlertDialog.Builder(context)
            .setTitle("🔒 Join ${room.name}?")
            .setMessage(
                "\"${room.name}\" is $reason: only approved members hear its " +
                    "broadcasts and see its queue.\n\nThe admins will see your " +
                    "request as \"${RoomAccess.displayName(context)}\"." +
                    declinedNote
            )
            .setPositiveButton("Request to join") { _, _ ->
                sendJoinRequest(room.id, room.name)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun sendJoinRequest(roomId: String, roomName: String) {
        // If the fragment is already detached, nothing is sent and no message is shown.
        val context = context ?: return
        RoomAccess.requestToJoin(context, roomId) { ok, error ->
            if (!isAdded) return@requestToJoin
            if (ok) {
                // Reflect the request here at once instead of waiting for the next refresh.
                myJoinRequests[roomId] = "pending"
                lastRoomsSnapshot?.let { renderRooms(it) }
                android.widget.Toast.makeText(
                    requireContext(),
                    "⏳ Request sent to the admins of \"$roomName\"",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            } else {
                android.widget.Toast.makeText(
                    requireContext(),
                    "Could not send the request: $error",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Asks for a room code and looks the room up by it.
     */
    private fun showJoinWithCodeDialog() {
        val context = requireContext()
        // Padding and minimumHeight here are raw pixel values, so they do not scale with screen
        // density.
        val input = EditText(context).apply {
            hint = "Room code"
            setSingleLine()
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        // The field is wrapped in a FrameLayout so that the margins apply inside the dialog's
        // custom view area.
        val padded = FrameLayout(context).apply {
            addView(
                input,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(48, 32, 48, 32) }
            )
        }
        AlertDialog.Builder(context)
            .setTitle("🔑 Join with room code")
            .setMessage(
                "Private rooms don't appear in the list. Ask the room's admin " +
                    "for its code — they approve your request."
            )
            .setView(padded)
            .setPositiveButton("Find room") { _, _ ->
                lookUpRoomCode(input.text.toString().trim())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

}
