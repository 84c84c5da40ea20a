/*
 * Builds the admin dialogs of the rooms screen: creating and managing room groups, putting a room
 * into a group, and the per-room manage menu. Every change is written to the Firebase Realtime
 * Database through the shared `database` reference, under `roomGroups` for groups and
 * `prayerRooms` for rooms. Dialogs chain into each other. `showManageDialog` opens
 * `showRoomGroupDialog`, which can open `askNewGroup`, and that hands the new id back so the room
 * is assigned only after the group exists. Menus dispatch by comparing the tapped label text, so
 * each label must be built once and matched exactly.
 */
package com.example.toa

import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.ktx.Firebase

class RoomsFragment : Fragment() {

    /**
     * Every read and write in these dialogs goes through this reference, so it must be assigned
     * before any dialog opens. Otherwise Kotlin throws UninitializedPropertyAccessException on
     * first use.
     */
    private lateinit var database: DatabaseReference

    /** Create a room group inline: just a name. Passes its id to [then]. */
    private fun askNewGroup(me: String, then: (String) -> Unit) {
        // requireContext throws IllegalStateException if the fragment is no longer attached when
        // the dialog is requested.
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            hint = "Group name, e.g. NAIST area"; isSingleLine = true
            minimumHeight = 48; setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        val container = FrameLayout(ctx).apply {
            addView(input, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(48, 32, 48, 32) })
        }
        AlertDialog.Builder(ctx)
            .setTitle("New room group").setView(container)
            .setPositiveButton("Create") { _, _ ->
                val name = input.text.toString().trim().take(60)
                // A blank or whitespace-only name abandons creation silently, because the dialog
                // has already closed on the button press.
                if (name.isEmpty()) return@setPositiveButton
                // push() generates a fresh unique child key on the client. If no key comes back,
                // nothing is written and `then` is never called.
                val id = database.child("roomGroups").push().key ?: return@setPositiveButton
                // With no signed-in user, or an empty short name, admName stays empty and the
                // adminNames entry is skipped below.
                val admName = Firebase.auth.currentUser?.let { QrCodes.shortName(ctx, it) } ?: ""
                val data = mutableMapOf<String, Any>(
                    "name" to name, "admin" to me, "createdAt" to System.currentTimeMillis()
                )
                // The slash in the key makes updateChildren write the nested path adminNames/<me>
                // without replacing any other entries under adminNames.
                if (admName.isNotBlank()) data["adminNames/$me"] = admName.take(60)
                // The fields are sent as one update, and `then(id)` runs only on success. A caller
                // such as the room-group dialog therefore never points a room at a group whose
                // creation failed.
                database.child("roomGroups/$id").updateChildren(data)
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "Group \"$name\" created.", Toast.LENGTH_SHORT).show()
                        then(id)
                    }
                    .addOnFailureListener {
                        Toast.makeText(ctx, "Couldn't create the group: ${it.message}", Toast.LENGTH_LONG).show()
                    }
            }.setNegativeButton("Cancel", null).show()
    }

    /** Menu for a group: the owner can manage admins, transfer ownership,
     *  rename or delete it; other admins can step down. */
    private fun showGroupMenu(g: RoomGroups.Group, me: String) {
        val ctx = requireContext()
        // Only the owner (`me == g.admin`) gets the four management items; any other admin sees
        // just the step-down item. The `when` below matches on these exact strings.
        val items: Array<CharSequence> = if (me == g.admin) arrayOf(
            "👥 Manage admins",
            "🔁 Transfer ownership",
            "✏️ Rename group",
            "🗑️ Delete group"
        ) else arrayOf("🚪 Step down as group admin")
        // The group is passed through groupAsRoom so the admin, transfer and step-down dialogs,
        // which take a PrayerRoom, can act on it.
        val room = groupAsRoom(g)
        AlertDialog.Builder(ctx).setTitle("🗂️ ${g.name}")
            .setItems(items) { _, i ->
                when (items[i]) {
                    "✏️ Rename group" -> {
                        val input = EditText(ctx).apply {
                            setText(g.name); isSingleLine = true
                            minimumHeight = 48; setPadding(10, 10, 10, 10)
                            textSize = 16f
                            setBackgroundResource(R.drawable.edit_text_border)
                        }
                        AlertDialog.Builder(ctx).setTitle("Rename group")
                            .setView(FrameLayout(ctx).apply {
                                addView(input, FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply { setMargins(48, 32, 48, 32) })
                            })
                            .setPositiveButton("Save") { _, _ ->
                                val n = input.text.toString().trim().take(60)
                                // Only the name child is overwritten, capped at 60 characters like
                                // at creation. An empty result writes nothing.
                                if (n.isNotEmpty()) database.child("roomGroups/${g.id}/name").setValue(n)
                            }.setNegativeButton("Cancel", null).show()
                    }
                    "👥 Manage admins" -> showManageAdminsDialog(room)
                    "🔁 Transfer ownership" -> showTransferDialog(room)
                    "🗑️ Delete group" -> {
                        // Removal touches only roomGroups/<id>; no prayerRooms entries are written
                        // here. That matches the dialog's message that the rooms themselves stay.
                        AlertDialog.Builder(ctx)
                            .setTitle("Delete the group ${g.name}?")
                            .setMessage("Its admins stop being admins of the rooms in it. The rooms are not deleted.")
                            .setPositiveButton("Delete") { _, _ ->
                                database.child("roomGroups/${g.id}").removeValue()
                                    .addOnSuccessListener {
                                        Toast.makeText(ctx, "Group deleted.", Toast.LENGTH_SHORT).show()
                                    }
                                    .addOnFailureListener {
                                        Toast.makeText(ctx, "Couldn't delete: ${it.message}", Toast.LENGTH_LONG).show()
                                    }
                            }.setNegativeButton("Keep", null).show()
                    }
                    "🚪 Step down as group admin" -> confirmStepDown(room)
                }
            }.setNegativeButton("Close", null).show()
    }

    /**
     * Put [room] in a group (or take it out). The group's admins become
     * admins of the room.
     */
    private fun showRoomGroupDialog(room: PrayerRoom) {
        val ctx = requireContext()
        // With no signed-in user the dialog simply does not open; anonymous users get a toast
        // instead.
        val me = Firebase.auth.currentUser ?: return
        if (me.isAnonymous) {
            Toast.makeText(ctx, "Sign in to use groups", Toast.LENGTH_LONG).show(); return
        }

        // Writes the room's group id, or removes it when groupId is null.
        fun set(groupId: String?) {
            val ref = database.child("prayerRooms/${room.id}/groupId")
            val task = if (groupId == null) ref.removeValue() else ref.setValue(groupId)
            task.addOnSuccessListener {
                // The success toast looks the name up via RoomGroups.nameOf and falls back to "the
                // group" when that returns null.
                Toast.makeText(
                    ctx,
                    if (groupId == null) "Taken out of its group."
                    else "In ${RoomGroups.nameOf(groupId) ?: "the group"}.",
                    Toast.LENGTH_SHORT
                ).show()
            }.addOnFailureListener {
                Toast.makeText(ctx, "Couldn't change the group: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }

        val mine = RoomGroups.managedBy(me.uid)
        // labels and actions are parallel lists: the tapped index i runs actions[i], so every
        // label must be added together with its action.
        val labels = mutableListOf<CharSequence>()
        val actions = mutableListOf<() -> Unit>()
        mine.forEach { g ->
            labels.add((if (g.id == room.groupId) "✓ " else "") + g.name)
            actions.add { set(g.id) }
        }
        labels.add("➕ New group…")
        // The room is assigned only through askNewGroup's success callback, so it receives the new
        // group's id once the group exists.
        actions.add { askNewGroup(me.uid) { set(it) } }
        // The take-out option appears only when the room already has a non-blank groupId.
        if (room.groupId.isNotBlank()) {
            labels.add("🚫 Take it out of its group")
            actions.add { set(null) }
        }
        // The info line is inserted at index 0 of both lists to keep them aligned. Its action
        // reopens this dialog, because tapping any item closes it. Example: with groups A and B
        // and the room in A, labels are [info, ✓A, B, New, Take out], and index 1 runs set(A.id).
        labels.add(0, "ℹ️ The admins of the group become admins of this room.")
        actions.add(0) { showRoomGroupDialog(room) }
        AlertDialog.Builder(ctx)
            .setTitle("🗂️ Group for ${room.name}")
            .setItems(labels.toTypedArray()) { _, i -> actions[i]() }
            .setNegativeButton("Cancel", null).show()
    }

    private fun showManageDialog(room: PrayerRoom) {
        // Each label is computed once and reused as a branch in the `when` below, so a branch
        // matches exactly the text that was shown.
        val bcLabel = if (room.broadcastPolicy == "proximity")
            "Open (start ${room.broadcastStartRadius}m)" else "Admin only"
        val qLabel = when (room.queuePolicy) {
            "proximity" -> "Open within ${room.effectiveQueueRadius()}m"
            "public"    -> "Public"
            else        -> "Admin only"
        }
        val silentLabel = "🔇 Silent Zone: " + if (room.silentRadius > 0) "${room.silentRadius}m" else "Off"
        val myUid = Firebase.auth.currentUser?.uid ?: ""
        // Only the room's owner (uid equal to room.admin) gets the group, admin, transfer and
        // delete options. Everyone else gets step-down.
        val isAdmin = myUid == room.admin

        // The label offers lifting when isCurrentlyDisabled is true, and suspending otherwise.
        val lifted = room.isCurrentlyDisabled()
        val disableLabel = if (lifted) "🔓 Lift Suspension"
                           else "🚫 Suspend Room"
        val announceLabel = if (room.activeAnnouncement() != null) "📢 Edit Announcement"
                            else "📢 Set Announcement"
        val prayerLabel = "🕐 Prayer Times: ${prayerMethodLabel(room)}"
        // Counts the bookings not yet over at the current moment. That number appears in the label
        // only for rooms open only when booked.
        val upcomingBookings = room.bookings.count {
            !RoomAvailability.isOver(it, System.currentTimeMillis())
        }
        val bookingsLabel = "📅 Bookings: " + if (room.isBookedRoom())
            "only when booked ($upcomingBookings upcoming)" else "room always open"

        // The prefix is stripped so the label doesn't repeat "Access card". A null card line shows
        // "not set".
        val cardShown = room.hours().cardLine()
            ?.removePrefix("🔑 Access card needed ") ?: "not set"
        val cardLabel = "🔑 Access card: $cardShown"
        // Example: expiresAt of 0 reads "no, a permanent room". A passed expiry reads "ended".
        // Otherwise the start-to-expiry window text is shown.
        val tempLine = "⏳ Temporary: " + when {
            room.expiresAt <= 0L -> "no, a permanent room"
            room.isExpired()     -> "ended (hidden from the lists)"
            else -> RoomAvailability.windowText(room.startsAt, room.expiresAt)
        }
        val groupName = RoomGroups.nameOf(room.groupId)
        val groupLabel = "🗂️ Group: ${groupName ?: "none"}"

        val opts = mutableListOf<CharSequence>(
            "✏️ Edit Room Details",
            "📡 Broadcast Policy: $bcLabel",
            "📋 Queue Policy: $qLabel",
            prayerLabel,
            disableLabel,
            announceLabel,
            "🔐 Access: ${RoomAccess.label(room.access)}",
            silentLabel,
            "🕌 Queue & prayer settings",
            bookingsLabel,
            cardLabel,
            tempLine,
            "👥 Members & Requests",
            "🔗 Share Room",
            "📋 Room Activity",
            "🖥️ Show as Room Display"
        )
        // Owner-only options are appended after the shared ones, so their indexes vary, which is
        // why dispatch goes by text.
        if (isAdmin) {
            opts.add(groupLabel)
            opts.add("👥 Manage Admins")
            opts.add("🔁 Transfer ownership")
            opts.add("🗑️ Delete Room")
        } else {
            opts.add("🚪 Step down as admin")
        }

        AlertDialog.Builder(requireContext())
            .setTitle("⚙️ Manage: ${room.name}")
            .setItems(opts.toTypedArray()) { _, which ->
                when (opts[which]) {
                    "✏️ Edit Room Details"      -> showEditDetailsDialog(room)
                    "📡 Broadcast Policy: $bcLabel" -> showBroadcastPolicyDialog(room)
                    "📋 Queue Policy: $qLabel"  -> showQueuePolicyDialog(room)
                    prayerLabel                 -> showPrayerSettingsDialog(room)
                    // Whether to restore or ask to suspend is decided here from room.isDisabled.
                    disableLabel                -> if (room.isDisabled) restoreRoom(room) else confirmDisableRoom(room)
                    announceLabel               -> showAnnouncementDialog(room)
                    "🔐 Access: ${RoomAccess.label(room.access)}" ->
                        showAccessDialog(room)
                    silentLabel                 -> showSilentZoneDialog(room)
                    "🕌 Queue & prayer settings" -> RoomParkHelpers.showRoomQueueSettings(ctx = requireContext(), room = room)
                    bookingsLabel               -> showBookingScheduleDialog(room)
                    cardLabel                   -> showCardPolicyDialog(room)
                    tempLine                    -> showTemporaryDialog(room)
                    // groupLabel is in the list only for the owner, so only the owner can reach
                    // the room-group dialog from here.
                    groupLabel                  -> showRoomGroupDialog(room)
                    "👥 Members & Requests"     -> showMembersSheet(room)
                    "🔗 Share Room"             -> showShareRoomDialog(room)
                    "📋 Room Activity"          -> showActivitySheet(room)
                    "🖥️ Show as Room Display"   -> promptShowOnThisScreen(room)
                    "👥 Manage Admins"          -> showManageAdminsDialog(room)
                    "🔁 Transfer ownership"     -> showTransferDialog(room)
                    "🚪 Step down as admin"     -> confirmStepDown(room)
                    "🗑️ Delete Room" -> {
                        // Nothing is torn down until Delete is pressed; Cancel leaves the room
                        // unchanged. The teardown itself is done by RoomTeardown.teardownAsAdmin.
                        AlertDialog.Builder(requireContext())
                            .setTitle("🗑️ Remove '${room.name}' from the app?")
                            .setMessage(
                                "This ends the room now: members are asked to leave, " +
                                "anyone who has not left within an hour is put in the " +
                                "No-Show Park and refunded their tokens, the connected " +
                                "displays go back to the pairing code, and only you can " +
                                "see the room via the room list filter.\n\n" +
                                "This cannot be undone."
                            )
                            .setPositiveButton("Delete") { _, _ ->
                                RoomTeardown.teardownAsAdmin(room)
                            }
                            .setNegativeButton("Cancel", null)
                            .show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

}
