/*
 * Admin dialogs for one prayer room kept in Firebase Realtime Database: each reads current values
 * from the PrayerRoom passed in, checks any input, writes under prayerRooms/<id> or
 * roomJoinRequests/<id>, and reports the outcome with a toast. Membership runs as a chain:
 * showMembersDialog loads join requests once, showMembersList turns them and room.members into a
 * tappable list, and each tap leads to reviewJoinRequest then decideJoinRequest, or to
 * confirmRemoveMember. Dialogs show the PrayerRoom values they were given, so a write shows up
 * only when the caller supplies a fresh room. Writes that touch several paths go through one
 * updateChildren call on the root reference, so they succeed or fail together.
 */
package com.example.toa

import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class RoomsFragment : Fragment() {

    /**
     * Root reference; every path below is relative to it, which lets one multi-path update reach
     * both prayerRooms and roomJoinRequests.
     */
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    /** Writes the given fields of the room's card hours in one update. */
    private fun writeCardHours(room: PrayerRoom, ctx: Context, vararg pairs: Pair<String, Any>) {
        // updateChildren replaces only the keys given in pairs and leaves the room's other fields
        // alone. The listeners use the ctx argument, not requireContext, which would throw if the
        // fragment were detached when the write finishes.
        database.child("prayerRooms/${room.id}")
            .updateChildren(mapOf(*pairs))
            .addOnSuccessListener {
                Toast.makeText(ctx, "🔑 Saved", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { e ->
                Toast.makeText(ctx, "Couldn't save it: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /** Shows a 24-hour time picker; times are minutes since midnight. */
    private fun pickCardTime(ctx: Context, title: String, minutes: Int, onPicked: (Int) -> Unit) {
        // The callback joins the picked clock time into one count: choosing 21:30 returns 21 * 60
        // + 30 = 1290. The starting time splits minutes the other way, so 375 opens at 6:15. The
        // final true asks for the 24-hour view.
        TimePickerDialog(ctx, { _, hour, minute ->
            onPicked(hour * 60 + minute)
        }, minutes / 60, minutes % 60, true).apply {
            setTitle(title)
            show()
        }
    }

    /** Lets an admin set the window a temporary room exists in, or make it
     *  permanent again (both bounds 0). */
    private fun showTemporaryDialog(room: PrayerRoom) {
        val ctx = requireContext()
        // Both bounds go in one update so a saved window never pairs a new start with an old end.
        // An expiresAt of 0 is read as permanent, both here and in the toast text.
        fun write(startsAt: Long, expiresAt: Long) {
            database.child("prayerRooms/${room.id}")
                .updateChildren(mapOf("startsAt" to startsAt, "expiresAt" to expiresAt))
                .addOnSuccessListener {
                    Toast.makeText(
                        ctx,
                        if (expiresAt == 0L) "A permanent room" else "⏳ Saved",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .addOnFailureListener { e ->
                    Toast.makeText(ctx, "Couldn't save it: ${e.message}", Toast.LENGTH_LONG).show()
                }
        }
        val options = arrayOf(
            "📅 Set when it opens and closes",
            "Make it a permanent room"
        )
        // Index 1 is the permanent option and writes (0, 0). Index 0 passes the room's current
        // bounds to RoomAvailability.pickWindow and saves whatever it hands back.
        AlertDialog.Builder(ctx)
            .setTitle("⏳ Temporary room: ${room.name}")
            .setItems(options) { _, which ->
                if (which == 1) write(0, 0)
                else RoomAvailability.pickWindow(ctx, room.startsAt, room.expiresAt) { from, until ->
                    write(from, until)
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /** Shortens a long uid to its first 6 and last 4 characters. */
    private fun shortUid(uid: String): String = if (uid.length > 12) "${uid.take(6)}...${uid.takeLast(4)}" else uid

    /** Distance around the room within which phones don't play its broadcast
     *  automatically and get a quiet notification instead. It must stay below
     *  the broadcast radius; 0 turns the zone off. */
    private fun showSilentZoneDialog(room: PrayerRoom) {
        val ctx = requireContext()
        // The number-only input type limits the keyboard to digits. Empty or too-long text still
        // reaches the Save handler, where toIntOrNull returns null for it.
        val input = EditText(ctx).apply {
            hint = "Metres, e.g. 30 (0 = off)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(room.silentRadius.toString())
            minimumHeight = 48; setPadding(10, 10, 10, 10); textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        // The EditText is wrapped in a FrameLayout because its margins only take effect through a
        // parent's LayoutParams. setMargins takes pixels, not dp.
        val container = FrameLayout(ctx).apply {
            addView(input, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(48, 32, 48, 32)
            })
        }
        AlertDialog.Builder(ctx)
            .setTitle("🔇 Silent Zone: ${room.name}")
            .setMessage(
                "Phones within this distance of the room never play its broadcast " +
                    "automatically — people inside already hear the adzan, and many " +
                    "phones replaying it cause echo and feedback. They get a quiet " +
                    "notification instead and can still choose to listen.\n\n" +
                    "Cover the building itself, e.g. 20–50 m. It must stay below the " +
                    "broadcast radius (${room.broadcastRadius} m). 0 turns it off."
            )
            .setView(container)
            .setPositiveButton("Save") { _, _ ->
                val metres = input.text.toString().trim().toIntOrNull()
                // Checks run in order. Given broadcastRadius 100: blank or negative text is
                // rejected, 100 and above are rejected because the zone must be strictly smaller,
                // 30 is saved, and 0 is saved and switches the zone off.
                when {
                    metres == null || metres < 0 -> Toast.makeText(
                        ctx, "Enter a distance in metres (0 = off)", Toast.LENGTH_LONG
                    ).show()
                    metres >= room.broadcastRadius -> Toast.makeText(
                        ctx,
                        "The silent zone must be smaller than the broadcast radius " +
                            "(${room.broadcastRadius} m)",
                        Toast.LENGTH_LONG
                    ).show()
                    else -> database.child("prayerRooms/${room.id}/silentRadius")
                        .setValue(metres)
                        .addOnSuccessListener {
                            Toast.makeText(
                                ctx,
                                if (metres == 0) "🔇 Silent Zone off" else "🔇 Silent Zone: $metres m",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        .addOnFailureListener { e ->
                            Toast.makeText(ctx, "Could not save: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Who is allowed to receive this room's broadcasts. */
    private fun showAccessDialog(room: PrayerRoom) {
        // values and labels are parallel arrays: the index a user taps in labels picks the string
        // written from values.
        val values = arrayOf("public", "members", "private")
        val labels = arrayOf(
            "🌐 Public — anyone in range hears broadcasts",
            "🔒 Members only — listed; people ask to join and an admin approves",
            "🙈 Private — hidden; found with the room code, admin approves. Test here without disturbing anyone"
        )
        // An access value not in the list gives indexOf -1, which coerceAtLeast turns into 0, so
        // Public is preselected.
        AlertDialog.Builder(requireContext())
            .setTitle("🔐 Who receives \"${room.name}\"")
            .setSingleChoiceItems(labels, values.indexOf(room.access).coerceAtLeast(0)) { dialog, which ->
                dialog.dismiss()
                val chosen = values[which]
                // Choosing the current setting only closes the dialog, with no write.
                if (chosen == room.access) return@setSingleChoiceItems
                // context is null once the fragment is detached; the change is dropped then
                // instead of throwing.
                val ctx = context ?: return@setSingleChoiceItems
                database.child("prayerRooms/${room.id}/access").setValue(chosen)
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "🔐 Access: $chosen", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(ctx, "Could not change access: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Loads the room's join requests once, then shows the member list; if
     *  loading fails the list is shown without them. */
    private fun showMembersDialog(room: PrayerRoom) {
        // A single get, not a listener, so the list is a snapshot. isAdded is checked before
        // building any dialog because requireContext would throw after detachment.
        database.child("roomJoinRequests/${room.id}").get()
            .addOnSuccessListener { if (isAdded) showMembersList(room, it) }
            .addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                Toast.makeText(
                    requireContext(),
                    "Could not load join requests: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
                // With a null snapshot there are no names and no pending requests, so approved
                // members are listed by shortened uid.
                showMembersList(room, null)
            }
    }

    /**
     * Merges the request snapshot with room.members into one dialog whose rows each run their own
     * action.
     */
    private fun showMembersList(room: PrayerRoom, requestsSnap: DataSnapshot?) {
        // One pass, resolving names for both pending and approved uids.
        val names = LinkedHashMap<String, String>()
        val pending = mutableListOf<String>()
        // Names are taken from every request, whatever its status, so approved members who once
        // requested still show a name. A pending request for a uid already marked true in members
        // is left out, so nobody appears twice.
        requestsSnap?.children?.forEach { child ->
            val uid = child.key ?: return@forEach
            child.child("name").getValue(String::class.java)?.let { names[uid] = it }
            if (child.child("status").getValue(String::class.java) == "pending" && room.members[uid] != true) {
                pending.add(uid)
            }
        }
        // Without a name from a request, the shortened uid is shown instead.
        fun nameOf(uid: String): String = names[uid] ?: shortUid(uid)
        // Sorted by resolved display name.
        val approved = room.members.filterValues { it }.keys
            .filterNot { room.isAdminUid(it) }
            .sortedBy { nameOf(it) }

        // items and actions grow in step, and every row gets an action, even an empty one, so the
        // tapped index which always selects the matching lambda. Rows come in this order: public
        // notice, pending, approved, empty notice.
        val items = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        if (!room.isGated) {
            items.add("ℹ️ Room is public — membership applies once Access is Members only or Private")
            actions.add { }
        }
        pending.forEach { uid ->
            items.add("⏳ ${nameOf(uid)} — tap to approve or decline")
            actions.add { reviewJoinRequest(room, uid, nameOf(uid)) }
        }
        approved.forEach { uid ->
            items.add("✅ ${nameOf(uid)}")
            actions.add { confirmRemoveMember(room, uid, nameOf(uid)) }
        }
        // Admin uids are filtered out of approved, so a room whose only members are admins still
        // shows the empty notice.
        if (pending.isEmpty() && approved.isEmpty()) {
            items.add("No members or requests yet. Admins are always members.")
            actions.add { }
        }

        // The counts in the title leave out admins and the notice rows.
        AlertDialog.Builder(requireContext())
            .setTitle("👥 ${room.name}: ${approved.size} member(s), ${pending.size} pending")
            .setItems(items.toTypedArray()) { _, which -> actions[which]() }
            .setPositiveButton("Done", null)
            .show()
    }

    /**
     * Later dismisses without writing, so the request stays pending.
     */
    private fun reviewJoinRequest(room: PrayerRoom, uid: String, name: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("⏳ $name wants to join")
            .setMessage("Approving lets $name hear \"${room.name}\"'s broadcasts and see its queue.\n\nUser ID: ${shortUid(uid)}")
            .setPositiveButton("Approve") { _, _ -> decideJoinRequest(room, uid, name, true) }
            .setNegativeButton("Decline") { _, _ -> decideJoinRequest(room, uid, name, false) }
            .setNeutralButton("Later", null)
            .show()
    }

    private fun decideJoinRequest(room: PrayerRoom, uid: String, name: String, approve: Boolean) {
        val ctx = context ?: return
        // Both outcomes record a status and a decidedAt timestamp. Approval also sets the member
        // flag in the same update, so status and membership change together or not at all. A
        // decline leaves members as it was.
        val updates = mutableMapOf<String, Any?>(
            "roomJoinRequests/${room.id}/$uid/status" to if (approve) "approved" else "declined",
            "roomJoinRequests/${room.id}/$uid/decidedAt" to System.currentTimeMillis()
        )
        if (approve) updates["prayerRooms/${room.id}/members/$uid"] = true
        database.updateChildren(updates)
            .addOnSuccessListener {
                Toast.makeText(
                    ctx,
                    if (approve) "✅ $name approved" else "$name declined",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .addOnFailureListener { e ->
                Toast.makeText(ctx, "Could not save the decision: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    private fun confirmRemoveMember(room: PrayerRoom, uid: String, name: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("Remove $name?")
            .setMessage("$name will stop receiving \"${room.name}\"'s broadcasts. They can ask to join again.")
            .setPositiveButton("Remove") { _, _ ->
                val ctx = context ?: return@setPositiveButton
                // Writing null deletes each path, so the member flag and the whole request node go
                // in one update and no request record is left for that uid.
                database.updateChildren(mapOf<String, Any?>(
                    "prayerRooms/${room.id}/members/$uid" to null,
                    "roomJoinRequests/${room.id}/$uid" to null
                ))
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "$name removed", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(ctx, "Could not remove: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Copies the room id to the clipboard when the clipboard service is available, then opens a
     * share chooser with a prepared message.
     */
    private fun shareRoom(room: PrayerRoom) {
        val ctx = requireContext()
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText("toa_room_code", room.id))
        // The note about admin approval is added only for gated rooms.
        val gatedNote = if (room.isGated) "\n\nIt's a members-only room, so an admin approves each request." else ""
        val message = "\"${room.name}\" on Time of Adzan — prayer times and jamaah.\n\n" +
            "https://rooms.example/r/${room.id}\n" +
            "In Time of Adzan: Rooms → 🔑 Join with code → ${room.id}$gatedNote"
        // createChooser shows the app picker on every share instead of reusing a default target.
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, message)
            },
            "Share room"
        ))
        // The toast shows as soon as the chooser opens, whether or not anything is actually
        // shared.
        Toast.makeText(ctx, "📎 Room code copied", Toast.LENGTH_SHORT).show()
    }

}
