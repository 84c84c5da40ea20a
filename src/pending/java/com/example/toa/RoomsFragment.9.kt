/*
 * Provides dialogs for managing a prayer room stored in Firebase Realtime Database: handing over
 * ownership, stepping down as admin, listing and changing admins, choosing who may broadcast, and
 * editing the room's details. Each dialog starts from a PrayerRoom object, collects the user's
 * choice in an AlertDialog, and then writes to that room's node with setValue or updateChildren.
 * Success and failure are reported with Toasts. The ownership and admin dialogs address the node
 * as room.path/room.id, while the policy, radius and edit dialogs always write under
 * prayerRooms/room.id. No state is shared between the dialogs except the root database reference.
 */
package com.example.toa

import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class RoomsFragment : Fragment() {

    /**
     * Root reference; every read and write builds a child path from here.
     */
    private val database: DatabaseReference = Firebase.database.reference

    /**
     * Shows nothing when the fragment has no context or nobody is signed in. Otherwise, confirming
     * sends a multi-path update to the room node. For example, with path "prayerRooms" and id
     * "abc", it sets prayerRooms/abc/admin, deletes prayerRooms/abc/admins/<newOwnerUid> and sets
     * prayerRooms/abc/admins/<me> to true.
     */
    private fun confirmTransfer(room: PrayerRoom, newOwnerUid: String, label: String) {
        // Captured once and reused in the Toast callbacks, so they do not read the fragment's
        // context again.
        val context = context ?: return
        // The caller's UID is needed so the update can keep the caller listed as an admin.
        val me = Firebase.auth.currentUser?.uid ?: return
        AlertDialog.Builder(context)
            .setTitle("Make $label the owner?")
            .setMessage(
                "$label becomes the owner of ${room.name} and controls its admins and " +
                        "whether it exists. You stay an admin, and the new owner can remove you. " +
                        "You cannot undo this yourself."
            )
            .setPositiveButton("Transfer") { _, _ ->
                val updates = mapOf<String, Any?>(
                    "admin" to newOwnerUid,
                    // One write: hand over ownership, drop the new owner's admin entry and keep us as an admin.
                    "admins/$newOwnerUid" to null,
                    "admins/$me" to true
                )
                // Slash-separated keys address nested children, and null values delete them, all
                // in a single updateChildren call.
                database.child("${room.path}/${room.id}").updateChildren(updates)
                    .addOnSuccessListener {
                        Toast.makeText(context, "$label is now the owner", Toast.LENGTH_LONG)
                            .show()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(context, "Couldn't transfer: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Removes only the caller's entries under admins and adminNames, in one update, and leaves
     * every other field of the room untouched.
     */
    private fun confirmStepDown(room: PrayerRoom) {
        val context = context ?: return
        val uid = Firebase.auth.currentUser?.uid ?: return
        AlertDialog.Builder(context)
            .setTitle("Step down as admin of ${room.name}?")
            .setMessage("You will no longer manage this room. The owner can make you an admin again.")
            .setPositiveButton("Step down") { _, _ ->
                // Remove our own admin entries.
                val updates = mapOf<String, Any?>(
                    "admins/$uid" to null,
                    "adminNames/$uid" to null
                )
                // Both deletions go out together, so the caller's name entry cannot outlive their
                // admin entry.
                database.child("${room.path}/${room.id}").updateChildren(updates)
                    .addOnSuccessListener {
                        Toast.makeText(context, "You stepped down as an admin", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(
                            context,
                            "Couldn't step down: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Add, promote, or remove admins of [room]. The owner appears too, as a locked row.
     */
    private fun showManageAdminsDialog(room: PrayerRoom) {
        // Taken before the asynchronous read, so the dialog later uses the context that was
        // current when this method was called.
        val context = requireContext()

        // Shortens long UIDs for display. For example, a 28-character
        // "abcdefghijklmnopqrstuvwxyz12" becomes "abcdef...yz12". UIDs of 12 characters or fewer
        // are returned whole.
        fun shortUid(uid: String): String =
            if (uid.length > 12) uid.take(6) + "..." + uid.takeLast(4) else uid

        /**
         * Reads a UID off the clipboard, trimmed; empty when there is none.
         */
        fun readUidFromClipboard(context: Context): String {
            // Returns an empty string if the system service is missing or is not a
            // ClipboardManager.
            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
            // Reads only the first clip item. coerceToText turns non-text items into text, and a
            // null at any step also gives an empty string.
            return cb.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim() ?: ""
        }

        // A one-time get rather than a listener, so the dialog shows the admins as they were when
        // it opened.
        database.child("${room.path}/${room.id}").get()
            .addOnSuccessListener { snapshot ->
                val meUid = Firebase.auth.currentUser?.uid ?: return@addOnSuccessListener
                // Maps UID to display name from adminNames. A null key is stored under "" and a
                // null value becomes "".
                val names = HashMap<String, String>()
                for (child in snapshot.child("adminNames").children) {
                    names[child.key ?: ""] = child.getValue(String::class.java) ?: ""
                }
                val entries = ArrayList<RoomPrivacy.GroupMember>()
                // The owner row is always added first, labelled "Owner" when no name is stored.
                entries.add(
                    RoomPrivacy.GroupMember(room.owner, names[room.owner] ?: "Owner", isOwner = true)
                )
                // Each key under admins becomes a row. The name comes from adminNames, or the
                // shortened UID is shown when no name is stored.
                for (child in snapshot.child("admins").children) {
                    val uid = child.key ?: continue
                    if (uid == room.owner) continue // already the pinned owner row
                    entries.add(RoomPrivacy.GroupMember(uid, names[uid] ?: shortUid(uid)))
                }

                // The callbacks passed here link the group dialog back to this room. onAdd starts
                // promotion using the application context. onStepDown passes whether the departing
                // row is the caller, so removing yourself can be told apart from removing someone
                // else.
                RoomPrivacy.showGroupDialog(
                    context = context,
                    title = "Admins of " + room.name,
                    searchHint = "Add admin - name, email, phone or UID",
                    // Only the owner may remove or demote other admins; everyone else sees a
                    // read-only list and can only add.
                    canManage = meUid == room.owner,
                    currentMembers = entries,
                    onAdd = { target -> promoteAdminFlow(RoomPrivacy.appContext(context), room, target) },
                    onStepDown = { leaving ->
                        confirmRemoveAdmin(
                            context,
                            room,
                            leaving,
                            leaving.uid == meUid
                        )
                    }
                )
            }
    }

    /**
     * Index 0 writes admin_only straight away. Index 1 defers to the radius dialog, which writes
     * the policy and radius together.
     */
    private fun showPolicyDialog(room: PrayerRoom) {
        val options = arrayOf(
            "\uD83D\uDD12 Admin only \u2014 only you can broadcast",
            "\uD83D\uDCE1 Open (proximity) \u2014 anyone within custom range can broadcast"
        )
        // Any stored policy other than "proximity", including null, preselects Admin only.
        val checkedItem = if (room.broadcastPolicy == "proximity") 1 else 0
        AlertDialog.Builder(requireContext())
            .setTitle("Broadcast Policy")
            .setSingleChoiceItems(options, checkedItem) { dialog, which ->
                if (which == 1) {
                    // Open policy needs a start radius first.
                    showRadiusInputDialog(room)
                } else {
                    // Writes only the policy field and leaves the stored start radius as it is.
                    database.child("prayerRooms/${room.id}/broadcastPolicy").setValue("admin_only")
                        .addOnSuccessListener {
                            Toast.makeText(
                                requireContext(),
                                "Broadcast policy set to Admin only",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                }
                // Dismisses after either choice. If the radius dialog that follows is cancelled,
                // the policy stays unchanged.
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Builds the input field in code, prefilled with the room's current start radius.
     */
    private fun showRadiusInputDialog(room: PrayerRoom) {
        val input = EditText(requireContext())
        input.hint = "Start radius in meters (e.g., 10, 50, 500)"
        // A plain number class with no signed or decimal flag, so the keyboard offers whole digits
        // only.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(room.broadcastStartRadius.toString())
        // These sizes, the padding and the margins below are raw pixels, not dp.
        input.setMinimumHeight(48)
        input.setPadding(10, 10, 10, 10)
        input.gravity = Gravity.CENTER_VERTICAL
        input.textSize = 16f
        input.setBackgroundResource(R.drawable.edit_text_border)
        // The wrapper gives the field LayoutParams, so the 64-pixel margins inset it inside the
        // dialog.
        val container = FrameLayout(requireContext())
        container.addView(
            input,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ).apply { setMargins(64, 64, 64, 64) }
        )
        AlertDialog.Builder(requireContext())
            .setTitle("\uD83D\uDCE1 Set Start Radius")
            .setMessage("Users within this distance can start a broadcast")
            .setView(container)
            .setPositiveButton("\u2705 Set") { _, _ ->
                val text = input.text.toString().trim()
                // Anything that isn't a number keeps the room's current start radius.
                val finalRadius = text.toIntOrNull() ?: room.broadcastStartRadius
                // Only empty input shows the default notice. For example, "120" saves 120, empty
                // saves the current radius with a Toast, and "99999999999" overflows Int, so
                // toIntOrNull returns null and the current radius is saved silently.
                if (text.isEmpty()) {
                    Toast.makeText(
                        requireContext(),
                        "Using default: ${room.broadcastStartRadius}m",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Policy and radius go in one update, so the room never becomes proximity-open
                // without a start radius being written in the same call.
                database.child("prayerRooms/${room.id}")
                    .updateChildren(
                        mapOf<String, Any>(
                            "broadcastPolicy" to "proximity",
                            "broadcastStartRadius" to finalRadius
                        )
                    )
                    .addOnSuccessListener {
                        Toast.makeText(
                            requireContext(),
                            "Open (proximity) policy enabled! Users within $finalRadius m can start.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Reuses the room registration layout, prefilled with this room's values, and saves every
     * field in a single update.
     */
    private fun showEditDialog(room: PrayerRoom) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_register_room, null)
        val etName = dialogView.findViewById<EditText>(R.id.etRoomName)
        val etAddress = dialogView.findViewById<EditText>(R.id.etAddress)
        val etLat = dialogView.findViewById<EditText>(R.id.etLat)
        val etLng = dialogView.findViewById<EditText>(R.id.etLng)
        val etRadius = dialogView.findViewById<EditText>(R.id.etRadius)
        val etQueueRadius = dialogView.findViewById<EditText>(R.id.etQueueRadius)
        val etStartRadius = dialogView.findViewById<EditText>(R.id.etStartRadius)
        etName.setText(room.name)
        etAddress.setText(room.address)
        // Coordinates are shown to six decimal places, and the unformatted text is parsed back on
        // save.
        etLat.setText(String.format("%.6f", room.latitude))
        etLng.setText(String.format("%.6f", room.longitude))
        etRadius.setText(room.broadcastRadius.toString())
        etQueueRadius.setText(if (room.queueRadius > 0) room.queueRadius.toString() else "")
        etStartRadius.setText(room.broadcastStartRadius.toString())
        val cbOnlyBooked = dialogView.findViewById<CheckBox>(R.id.cbOnlyBooked)
        cbOnlyBooked.isChecked = room.isBookedRoom
        // Local copies that the window picker callback overwrites and the Save handler reads. An
        // expiresAt greater than zero marks the room as temporary.
        var startsAt = room.startsAt
        var expiresAt = room.expiresAt
        val btnTemporary = dialogView.findViewById<Button>(R.id.btnTemporary)

        // Label the button with the chosen opening window, or invite setting one.
        fun showTemporary() {
            btnTemporary.text = if (expiresAt > 0L)
                "\u23F3 Temporary: " + RoomAvailability.windowText(startsAt, expiresAt)
            else
                "\u23F3 A temporary event room? Tap to set when it opens and closes"
        }

        showTemporary()
        btnTemporary.setOnClickListener {
            // The picker opens at the current window, and its result updates both locals and
            // refreshes the button label.
            RoomAvailability.pickWindow(requireContext(), startsAt, expiresAt) { startMs: Long, endMs: Long ->
                startsAt = startMs
                expiresAt = endMs
                showTemporary()
            }
        }
        // Both location buttons are made visible here. The map button hands the latitude,
        // longitude and radius fields to showMapPickerDialog.
        dialogView.findViewById<View>(R.id.btnUseCurrentLocation)?.visibility = View.VISIBLE
        dialogView.findViewById<Button>(R.id.btnPickFromMap)?.visibility = View.VISIBLE
        dialogView.findViewById<Button>(R.id.btnPickFromMap)?.setOnClickListener {
            showMapPickerDialog(etLat, etLng, etRadius)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Edit Room")
            .setView(dialogView)
            .setPositiveButton("Save") { _, _ ->
                val name = etName.text.toString().trim()
                val address = etAddress.text.toString().trim()
                // Fields that don't parse keep the room's current values.
                val lat = etLat.text.toString().toDoubleOrNull() ?: room.latitude
                val lng = etLng.text.toString().toDoubleOrNull() ?: room.longitude
                val radius = etRadius.text.toString().toIntOrNull() ?: room.broadcastRadius
                val queueRadius = etQueueRadius.text.toString().toIntOrNull() ?: radius
                val startRadius = etStartRadius.text.toString().toIntOrNull() ?: room.broadcastStartRadius
                // The empty-name check runs after parsing. The dialog still closes on Save, so the
                // other edits are discarded without being written.
                if (name.isEmpty()) {
                    Toast.makeText(requireContext(), "Name cannot be empty", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The availability field is derived from the checkbox, "booked" when checked and
                // "always" otherwise, and is written alongside the temporary window.
                database.child("prayerRooms/${room.id}")
                    .updateChildren(
                        mapOf<String, Any>(
                            "name" to name,
                            "address" to address,
                            "latitude" to lat,
                            "longitude" to lng,
                            "broadcastRadius" to radius,
                            "queueRadius" to queueRadius,
                            "broadcastStartRadius" to startRadius,
                            "availability" to if (cbOnlyBooked.isChecked) "booked" else "always",
                            "startsAt" to startsAt,
                            "expiresAt" to expiresAt
                        )
                    )
                    .addOnSuccessListener {
                        Toast.makeText(requireContext(), "Room updated", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(requireContext(), "Save failed: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
