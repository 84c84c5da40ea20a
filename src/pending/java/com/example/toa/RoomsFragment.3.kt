/*
 * Lists prayer rooms and lets the user join one by code, sort the list, listen to a room's live
 * broadcast, or delete a room, all against paths in the Firebase Realtime Database. A code lookup
 * reads prayerRooms/<code>, checks any earlier join request, then hands the room to onRequestJoin.
 * Listening runs through maybeStartListening's silent-zone and consent dialogs into
 * startListeningTo, which records the room in activeListenRoomId and prefs before starting
 * liveManager; stopListening undoes both. Deletion is a callback chain: confirm, clear
 * activeBroadcasts, remove join requests, then remove the room, with each step started only from
 * the previous step's callback.
 */
package com.example.toa

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class RoomsFragment : Fragment() {

    /**
     * Reordered in place by sortRooms, so anything holding this list sees the new order without
     * receiving a new list.
     */
    private val rooms = mutableListOf<PrayerRoom>()

    /** Current user's favorite room ids; favorites sort to the top. */
    private var favoriteIds: Set<String> = emptySet()

    /**
     * Database root; every path in this class is a child of it.
     */
    private val database: DatabaseReference = Firebase.database.reference

    /**
     * Set only after every guard in startListeningTo passes, and blanked by stopListening;
     * startListeningTo compares against it to skip a room already playing.
     */
    private var activeListenRoomId: String? = null
    /**
     * Must be assigned before startListeningTo or stopListening runs, or the access throws
     * UninitializedPropertyAccessException, which their catch blocks log.
     */
    private lateinit var liveManager: LiveBroadcastManager

    /** "Join by code" — looks up the typed code for a room and sends
     *  a join request for it. Open rooms are called out rather than
     *  joined, because there is nothing to join. */
    private fun lookUpRoomCode(code: String) {

        // Realtime Database keys may not contain . # $ [ ] or /, and a slash would reach a nested
        // path, so such a code cannot name a room; an empty code would point at prayerRooms
        // itself.
        if (code.isEmpty() || code.any { it in ".#\$[]/" }) {
            Toast.makeText(
                requireContext(), "That isn't a valid room code", Toast.LENGTH_SHORT
            ).show()
            return
        }

        val myUserId = Firebase.auth.currentUser?.uid ?: ""

        // A one-time read rather than a listener, so later changes to the room do not re-run this
        // lookup.
        database.child("prayerRooms/$code").get()

            .addOnSuccessListener { snap ->

                if (!isAdded) return@addOnSuccessListener
                // Falls back to the code so every message below has a label even when the room has
                // no name field.
                val name = snap.child("name").getValue(String::class.java) ?: code

                // First matching branch wins, so order matters: a gated room the user already
                // belongs to shows the member message and never sends a request.
                when {
                    !snap.exists() ->
                        Toast.makeText(requireContext(),
                            "No room has the code \"$code\"", Toast.LENGTH_LONG).show()

                    !RoomAccess.isGated(RoomAccess.accessOf(snap)) ->
                        Toast.makeText(requireContext(),
                            "\"$name\" is open to everyone — no need to join",
                            Toast.LENGTH_LONG).show()

                    RoomAccess.isMember(snap, myUserId) ->
                        Toast.makeText(requireContext(),
                            "You're already a member of \"$name\"",
                            Toast.LENGTH_SHORT).show()

                    else -> {
                        // Reached only for an existing gated room the user is not a member of; its
                        // id is the typed code, which is what onRequestJoin receives.
                        val pendingRoom = PrayerRoom(id = code, name = name,
                            access = RoomAccess.accessOf(snap))
                        // Report the status of an earlier request for
                        // this code; the request itself is sent by the
                        // complete listener below.
                        database.child("roomJoinRequests/$code/$myUserId/status")
                            .get()
                            .addOnSuccessListener { s ->
                                if (!isAdded) return@addOnSuccessListener
                                // An absent or unknown status matches neither case and shows
                                // nothing, so a first request is silent here.
                                when (s.getValue(String::class.java)) {
                                    "rejected" ->
                                        Toast.makeText(requireContext(),
                                            "The code works, but you were removed from " +
                                            "\"$code\" before — only its creator can let " +
                                            "you back in.", Toast.LENGTH_LONG).show()
                                    "pending" ->
                                        Toast.makeText(requireContext(),
                                            "Your request to join \"$code\" is already waiting",
                                            Toast.LENGTH_SHORT).show()
                                    else -> {}
                                }
                            }
                            // The status check is advisory, so a failed
                            // read must not block joining by code.
                            .addOnCompleteListener {
                                // The complete listener fires after success or failure and for
                                // every status, so onRequestJoin runs after the rejected and
                                // pending toasts as well.
                                if (isAdded) onRequestJoin(pendingRoom)
                            }
                    }
                }
            }

            .addOnFailureListener { e ->
                if (isAdded) Toast.makeText(requireContext(),
                    "Could not look up the code: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /** Favorites first, then live rooms, then the nearest. */
    private fun sortRooms() {
        // Descending on a Boolean puts true first, and the sort is stable. Example: a favorite
        // idle room 900 m away comes before a non-favorite live room 50 m away, and a live room
        // 800 m away comes before an idle one 10 m away.
        rooms.sortWith(
            compareByDescending<PrayerRoom> { it.id in favoriteIds }
                .thenByDescending { it.isActive }
                .thenBy { it.distanceMeters }
        )
    }

    /** Warns when inside the room's silent zone, and asks for recording
     *  consent once before the first broadcast is played. */
    private fun maybeStartListening(room: PrayerRoom, silentZoneConfirmed: Boolean = false) {
        // The confirm button re-enters with the flag set, so the consent check below still runs
        // after the silent-zone warning.
        if (room.isInSilentZone && !silentZoneConfirmed) {
            AlertDialog.Builder(requireContext())
                .setTitle("🔇 You're inside ${room.name}")
                .setMessage("You're within the room's silent zone " +
                        "(${room.silentRadius} m), where broadcasts don't play " +
                        "automatically. Playing it here through the speaker can " +
                        "cause echo for people around you — earphones recommended.")
                .setPositiveButton("Listen anyway") { _, _ ->
                    maybeStartListening(room, silentZoneConfirmed = true)
                }
                .setNegativeButton("Cancel", null)
                .show()
            // The dialog does not block, so the method must return here; Cancel then does nothing.
            return
        }
        // Consent is stored once and never cleared here, so later calls go straight to
        // startListeningTo.
        if (prefs.getBoolean("consent_given", false)) startListeningTo(room)
        else AlertDialog.Builder(requireContext())
            .setTitle("📢 Recording Consent")
            .setMessage("By listening to this broadcast you acknowledge that the " +
                        "prayer room may be capturing live audio.\n\n" +
                        "You consent to receiving this audio stream.")
            .setPositiveButton("I Agree") { _, _ ->
                prefs.edit().putBoolean("consent_given", true).apply()
                // The flag is saved before listening starts, so the dialog will not reappear on
                // the next room.
                startListeningTo(room)
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun startListeningTo(room: PrayerRoom) {
        try {
            // Guards run in order, and the first failure returns. Same-room checks come first so a
            // repeated tap does nothing.
            if (activeListenRoomId == room.id) { Log.d("RoomsFragment", "Already listening to ${room.id}, skipping");
                return }
            // Blocks listening to the room this device is broadcasting from.
            if (BroadcastFragment.activeBroadcastRoomId == room.id) { Log.d("RoomsFragment", "Cannot listen to own broadcast in room ${room.id}");
                (activity as? MainTabActivity)?.showGlobalListeningBar("Cannot listen to your own broadcast");
                return }
            val currentUserId = Firebase.auth.currentUser?.uid ?: ""
            // Blocks listening in any room while the signed-in user is the active broadcaster; it
            // applies only when a user id is known.
            if (currentUserId.isNotEmpty() && currentUserId == BroadcastFragment.activeBroadcasterId) { Log.d("RoomsFragment", "Current user is broadcasting, cannot listen to own broadcast");
                (activity as? MainTabActivity)?.showGlobalListeningBar("Cannot listen to your own broadcast");
                return }
            // The bar update is posted to the UI thread through runOnUiThread.
            if (!room.isActive) { activity?.runOnUiThread {
                (activity as? MainTabActivity)?.showGlobalListeningBar("No active broadcast in this room")
            }
                Log.d("RoomsFragment", "Room ${room.id} not active"); return }
            // %.0f rounds the distance: 1234.6 m with a 1000 m radius shows "Out of range (1235m >
            // 1000m)". stopListening below also ends whatever stream is currently playing.
            if (room.distanceMeters > room.broadcastRadius) { activity?.runOnUiThread {
                (activity as? MainTabActivity)?.showGlobalListeningBar("Out of range (${String.format("%.0f", room.distanceMeters)}m > ${room.broadcastRadius}m)")
                Toast.makeText(requireContext(),
                    "📍 Too far — ${String.format("%.0f", room.distanceMeters)}m away (limit: ${room.broadcastRadius}m)",
                    Toast.LENGTH_SHORT).show()
            }
                Log.d("RoomsFragment", "Out of range: ${room.distanceMeters} > ${room.broadcastRadius}"); stopListening()
                return }
            Log.d("RoomsFragment", "Starting listener for room: ${room.id} (${room.name})")
            // Recorded before liveManager starts, and mirrored into prefs on the next line.
            activeListenRoomId = room.id
            // Both keys are written together, and stopListening blanks the same pair.
            prefs.edit().putString("lastDiscoveredBroadcastId", room.broadcastId).putString("activeListenRoomId", room.id).apply()
            liveManager.startListening(room.id, room.name); (activity as? MainTabActivity)?.showGlobalListeningBar("Listening: ${room.name}")
        } catch (e: Exception) { Log.e("RoomsFragment", "Error in startListeningTo: ${e.message}", e)
            // Any exception in the guards or the start is logged and shown as a toast instead of
            // propagating to the caller.
            activity?.runOnUiThread { Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_SHORT).show() } }
    }

    private fun stopListening() {
        try {
            // Stops the audio service and then liveManager before any state is cleared.
            Log.d("RoomsFragment", "Stopping listener (room: $activeListenRoomId)"); AudioStreamService.stopListening(requireContext())
            liveManager.stopListening()
            // Cleared together with the prefs keys below so the field and the stored values agree.
            activeListenRoomId = ""
            prefs.edit().putString("lastDiscoveredBroadcastId", "").putString("activeListenRoomId", "").apply()
            (activity as? MainTabActivity)?.hideGlobalListeningBar()
        } catch (e: Exception) { Log.e("RoomsFragment", "Error stopping listener: ${e.message}", e) }
    }

    private fun deleteRoom(room: PrayerRoom) {
        // The extra warning is added only when the room is broadcasting.
        val nowWarning = if (room.isActive)
            "\n\n⚠️ This room is broadcasting right now. Listeners " +
            "will be cut off." else ""
        AlertDialog.Builder(requireContext())
            .setTitle("Delete Room?")
            .setMessage("Delete \"${room.name}\"?\n\n" +
                "The room, its prayer queue and its broadcast history " +
                "are all removed. This cannot be undone.$nowWarning")
            .setPositiveButton("DELETE") { _, _ -> performRoomDeletion(room) }
            .setNegativeButton("CANCEL", null).show()
    }

    private fun performRoomDeletion(room: PrayerRoom) {
        // Captured once so the callbacks below can show toasts without calling requireContext,
        // which throws if the fragment has been detached by the time they fire.
        val ctx = requireContext()

        // Clear the live announcement first; the room is only removed
        // once that has succeeded.
        val activeBroadcast = database.child("activeBroadcasts/${room.id}")
        // A failed read reaches the failure listener below, and the room is kept.
        activeBroadcast.get()
            .addOnSuccessListener { snap ->
                if (!snap.exists()) {
                    // Nothing is announced, so removal goes straight on.
                    removeRoomNode(ctx, room)
                    return@addOnSuccessListener
                }
                // The room is removed only if this succeeds; otherwise the toast explains why it
                // was kept.
                activeBroadcast.removeValue()
                    .addOnCompleteListener { cleared ->
                        if (cleared.isSuccessful) {
                            removeRoomNode(ctx, room)
                        } else {
                            // Leave the room intact.
                            Toast.makeText(ctx,
                                "\"${room.name}\" is still announced as live and " +
                                "that could not be cleared, so the room was NOT " +
                                "deleted. Stop the broadcast, then try again. " +
                                "(${cleared.exception?.message})",
                                Toast.LENGTH_LONG).show()
                        }
                    }
            }
            // A failed check stops the deletion.
            .addOnFailureListener { e ->
                Toast.makeText(ctx,
                    "Could not check whether \"${room.name}\" is live, so " +
                    "it was NOT deleted: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /** Removes the room's join requests, then the room node itself. */
    private fun removeRoomNode(ctx: Context, room: PrayerRoom) {
        // Best-effort: the room is removed whether or not this succeeds.
        database.child("roomJoinRequests/${room.id}").removeValue()
            .addOnCompleteListener { removeRoomItself(ctx, room) }
    }

    /**
     * Last step of the chain; the result is reported only as a toast.
     */
    private fun removeRoomItself(ctx: Context, room: PrayerRoom) {
        database.child("prayerRooms/${room.id}").removeValue()
            .addOnSuccessListener { _ ->
                Toast.makeText(ctx,
                    "\"${room.name}\" deleted", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { e ->
                Toast.makeText(ctx,
                    "Failed to delete: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /** Human-readable label for a room's prayer calculation method. */
    private fun prayerMethodLabel(room: PrayerRoom): String = when (room.prayerCalcMethod) {
        "CUSTOM" -> "Custom (${room.fajrAngle}°/${room.ishaAngle}°)"
        else -> PrayerTimeCalculator.Method
            .fromNameOrNull(room.prayerCalcMethod)?.name ?: "MWL"
    }

}
