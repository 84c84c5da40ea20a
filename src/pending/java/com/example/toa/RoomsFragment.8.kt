/*
 * Manages a prayer room's suspension and its admins from dialogs that write straight into Firebase
 * Realtime Database through the shared `database` root reference. Suspension fields always live
 * under `prayerRooms/<id>`, while admin changes go under `room.path/room.id`, so the same code
 * serves single rooms and room groups. Admins come in from a scanned account QR or from
 * `addAdminWithName`, and they are edited or removed through `showAdminActions`.
 * `showTransferDialog` reads the room node once and offers only current non-owner admins, then
 * hands the chosen one to `confirmTransfer`. Every write is asynchronous, so results are reported
 * by toasts from success or failure listeners.
 */
package com.example.toa

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RoomsFragment : Fragment() {

    /**
     * Root reference shared by every method here; each write builds its child path from
     * `room.path` or the fixed `prayerRooms` node plus `room.id`.
     */
    private val database: DatabaseReference = FirebaseDatabase.getInstance(DATABASE_URL).reference

    // ── Announcements / Suspend ───────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    private fun showSuspendDialog(room: PrayerRoom) {
        // Acts as a toggle. A room that is already suspended is reactivated at once by resetting
        // all three suspension fields, with `disabledUntil` back to 0 and the reason cleared, and
        // no dialog is shown.
        if (room.isCurrentlyDisabled) {
            // Lift suspension immediately, no dialog needed
            database.child("prayerRooms/${room.id}").updateChildren(
                mapOf("isDisabled" to false, "disabledUntil" to 0L, "disabledReason" to "")
            ).addOnSuccessListener {
                Toast.makeText(requireContext(), "✅ Room suspension lifted", Toast.LENGTH_SHORT).show()
            }.addOnFailureListener { e ->
                Toast.makeText(requireContext(), "Failed to lift suspension: ${e.message}", Toast.LENGTH_LONG).show()
            }
            return
        }

        // Build dialog: reason field + optional until-date field
        val ctx = requireContext()

        val reasonEdit = EditText(ctx).apply {
            hint = "Reason for suspension (optional)"
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }

        // Date Picker for until date
        var suspendUntilMs = 0L
        // Used only for the button label; the value that is stored is the epoch milliseconds in
        // `suspendUntilMs`, which stays 0 unless a date is picked, and the label then reads
        // "Indefinite".
        val dateFormat = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
        val untilBtn = Button(ctx).apply {
            setText("📅 Indefinite (tap to set expiry)")
            setBackgroundColor(Color.parseColor("#f5f5f5"))
            setTextColor(Color.parseColor("#333333"))
            setOnClickListener {
                val cal = Calendar.getInstance()
                // The picker opens on today because `cal` is fresh. Calendar months are
                // zero-based, and `m` is passed through unchanged, so picking 3 March gives
                // set(year, 2, 3, 23, 59, 59), the last second of that local day.
                DatePickerDialog(ctx, { _, y, m, d ->
                    cal.set(y, m, d, 23, 59, 59)
                    suspendUntilMs = cal.timeInMillis
                    // `setText` here resolves to the Button from the enclosing apply, so the label
                    // shows the chosen expiry.
                    setText("📅 Until ${dateFormat.format(cal.time)}")
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
            }
        }

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(TextView(ctx).apply { text = "Reason:" })
            addView(reasonEdit)
            addView(TextView(ctx).apply { text = "Suspend until:"; setPadding(0, 8, 0, 4) })
            addView(untilBtn)
        }

        AlertDialog.Builder(ctx)
            .setTitle("🚫 Suspend Room: ${room.name}")
            .setMessage("The room will be unavailable for broadcasts and queue entries while suspended.")
            .setView(layout)
            .setPositiveButton("Suspend") { _, _ ->
                val reason = reasonEdit.text.toString().trim()
                // Writes all three fields in one `updateChildren` call, so they change together.
                // The reason may be an empty string, and `disabledUntil` is whatever the picker
                // left, or 0.
                database.child("prayerRooms/${room.id}").updateChildren(
                    mapOf(
                        "isDisabled" to true,
                        "disabledUntil" to suspendUntilMs,
                        "disabledReason" to reason
                    )
                ).addOnSuccessListener {
                    Toast.makeText(ctx, "🚫 Room suspended", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Settings / Admins ─────────────────────────────────────────────────────

    /**
     * Does this look like a Firebase UID: 20 to 40 characters, all letters and digits?
     */
    private fun isPlausibleUid(s: String): Boolean =
        s.length in 20..40 && s.all { it.isLetterOrDigit() }

    /**
     * Turns the pasted value into a sentence that tells the owner what to actually do,
     * instead of a generic wall.
     */
    @Suppress("RedundantIf")
    internal fun uidRejectReason(s: String): String {
        if (s.isEmpty()) {
            return "No UID provided — ask the user to tap “Copy My UID” and paste it here"
        }
        if (s.contains('@')) {
            return "That looks like an email address. " +
                "Time of Adzan needs the Firebase UID — ask them to tap “Copy My UID”"
        }
        if (!s.all { it.isLetterOrDigit() }) {
            return "A UID contains only letters and digits — that value has other characters in it"
        }
        // Reached by any all-alphanumeric value, including one that `isPlausibleUid` would accept,
        // so callers should use this only for values they have already rejected.
        return "That doesn't look like a Firebase UID (expected about 28 letters and digits)"
    }

    @Suppress("DEPRECATION")
    private fun onAdminQrScanned(room: PrayerRoom, content: String?) {
        // A detached fragment or a cancelled scan (null content) ends the flow silently with no
        // toast.
        val ctx = context ?: return
        if (content == null) return
        // Room-link QRs are recognised before account parsing, so a user who scans the wrong kind
        // of code gets directions instead of a generic failure.
        if (QrCodes.isRoomLink(content)) {
            Toast.makeText(ctx, "That's a room's QR. On the other device open Settings → Show my account QR, and scan that.", Toast.LENGTH_LONG).show()
            return
        }
        val account = QrCodes.parseAccount(content)
        if (account == null) {
            Toast.makeText(ctx, "That isn't a Time of Adzan account QR", Toast.LENGTH_LONG).show()
            return
        }
        // Already an admin: no confirmation is needed. A non-blank name from the QR is written
        // alone under `adminNames`, and a blank one only produces a toast.
        if (room.isAdminUid(account.uid)) {
            if (account.name.isBlank()) {
                Toast.makeText(ctx, "${shortUid(account.uid)} is already an admin here", Toast.LENGTH_SHORT).show()
            } else {
                // Already an admin — the QR is the fastest way to attach a name to them.
                database.child("${room.path}/${room.id}/adminNames/${account.uid}")
                    .setValue(account.name)
                    .addOnSuccessListener {
                        // `isAdded` is checked because the write can finish after the fragment is
                        // gone.
                        if (isAdded) Toast.makeText(ctx, "✅ ${account.name} is already an admin — name saved", Toast.LENGTH_SHORT).show()
                    }
            }
            return
        }

        // Label for the dialog, for example "Sam\n(<short uid>)", or just the short UID when the
        // QR carries no name.
        val who = if (account.name.isNotBlank()) "${account.name}\n(${shortUid(account.uid)})" else shortUid(account.uid)
        // A node under `roomGroups` makes the grant cover every room in the group, and only the
        // dialog wording changes with it.
        val isGroup = room.path == "roomGroups"
        AlertDialog.Builder(ctx)
            .setTitle((if (isGroup) "Make an admin of the group " else "Make an admin of ") + "${room.name}?")
            .setMessage(
                if (isGroup) "$who\n\nThey become an admin of every room in this group, now and later. They can't change the group's admins."
                else "$who\n\nThey'll be able to manage the queue and announcements and broadcast. They won't be able to delete the room or change its admins."
            )
            .setPositiveButton("Make admin") { _, _ ->
                val updates = mutableMapOf<String, Any?>("admins/${account.uid}" to true)
                // The name key is added only when it is non-blank, so a nameless QR never
                // overwrites an existing `adminNames` entry.
                if (account.name.isNotBlank()) updates["adminNames/${account.uid}"] = account.name
                // `updateChildren` with relative keys sets `admins/<uid>` and `adminNames/<uid>`
                // in one update on the room node.
                database.child("${room.path}/${room.id}").updateChildren(updates)
                    .addOnSuccessListener {
                        if (isAdded) Toast.makeText(ctx, "✅ ${account.name.ifBlank { shortUid(account.uid) }} is now an admin", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener { e ->
                        if (isAdded) Toast.makeText(ctx, "Failed to add admin: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    @Suppress("DEPRECATION")
    internal fun addAdminWithName(room: PrayerRoom, uid: String, name: String) {
        val ctx = context ?: return
        val updates = mutableMapOf<String, Any?>("admins/$uid" to true)
        // Stored names are cut to 60 characters, the same limit as the rename dialog. The toast
        // still shows the full `name` as it was passed in.
        if (name.isNotBlank()) updates["adminNames/$uid"] = name.take(60)
        database.child("${room.path}/${room.id}").updateChildren(updates)
            .addOnSuccessListener {
                Toast.makeText(ctx, "✅ $name added as admin", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { e ->
                Toast.makeText(ctx, "Failed to add admin: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    @SuppressLint("SetTextI18n")
    internal fun showAdminActions(room: PrayerRoom, uid: String, label: String) {
        val ctx = context ?: return
        // The index order of these labels is what the `when (which)` branches below rely on.
        val actions = arrayOf("✏️ Set their name", "👑 Make them the owner", "❌ Remove as admin")
        AlertDialog.Builder(ctx)
            .setTitle(label)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> {
                        val nameEdit = EditText(ctx).apply {
                            hint = "Name shown in the admin list"
                            isSingleLine = true
                            minimumHeight = 48
                            setPadding(10, 10, 10, 10)
                            textSize = 16f
                            setBackgroundResource(R.drawable.edit_text_border)
                        }
                        val layout = FrameLayout(ctx).apply {
                            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field spans the
                            // dialog width inside the 48/32 margins.
                            addView(nameEdit, FrameLayout.LayoutParams(-1, -2).apply {
                                setMargins(48, 32, 48, 32)
                            })
                        }
                        AlertDialog.Builder(ctx)
                            .setTitle("Name for ${shortUid(uid)}")
                            .setView(layout)
                            .setPositiveButton("Save") { _, _ ->
                                val name = nameEdit.text.toString().trim().take(60)
                                if (name.isNotEmpty()) {
                                    database
                                        .child("${room.path}/${room.id}/adminNames/$uid")
                                        .setValue(name)
                                        .addOnSuccessListener {
                                            Toast.makeText(ctx, "✅ Saved", Toast.LENGTH_SHORT).show()
                                        }
                                }
                            }
                            .setNegativeButton("Cancel", null)
                            .show()
                    }
                    // The owner-transfer flow is delegated to `confirmTransfer`, using the same
                    // uid and label that this menu was opened for.
                    1 -> confirmTransfer(room, uid, label)
                    2 -> AlertDialog.Builder(ctx)
                        .setTitle("Remove $label?")
                        .setPositiveButton("Remove") { _, _ ->
                            database.child("${room.path}/${room.id}")
                                .updateChildren(
                                    mapOf<String, Any?>("admins/$uid" to null, "adminNames/$uid" to null)
                                )
                                .addOnSuccessListener {
                                    Toast.makeText(ctx, "✅ Admin removed", Toast.LENGTH_SHORT).show()
                                }
                                .addOnFailureListener { e ->
                                    Toast.makeText(ctx, "Failed to remove admin: ${e.message}", Toast.LENGTH_LONG).show()
                                }
                        }
                        .setNegativeButton("Keep", null)
                        .show()
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    @SuppressLint("SetTextI18n")
    private fun showTransferDialog(room: PrayerRoom) {
        val ctx = requireContext()
        // Reads the current room node instead of trusting `room`, so the candidate list reflects
        // admins added or removed since `room` was loaded.
        @Suppress("DEPRECATION")
        database.child("${room.path}/${room.id}").get().addOnSuccessListener { snapshot ->
            if (!isAdded) return@addOnSuccessListener
            // Ownership can only go to an existing admin other than the current owner.
            val others = snapshot.child("admins").children
                .filter { it.getValue(Boolean::class.java) == true && it.key != room.admin }
                .mapNotNull { it.key }

            // With no other admin, this explains how to add one first and stops. No transfer
            // dialog is built.
            if (others.isEmpty()) {
                AlertDialog.Builder(ctx)
                    .setTitle("🔁 Transfer ownership")
                    .setMessage(
                        "Ownership can only go to an admin of this room. " +
                        "Add them first: Manage → Manage Admins, then come back here."
                    )
                    .setPositiveButton("OK", null)
                    .show()
                return@addOnSuccessListener
            }

            // `labels` is built from `others` in the same order, so `which` indexes both lists. An
            // admin without a non-blank saved name is shown by short UID.
            val labels = others.map { uid ->
                snapshot.child("adminNames").child(uid).getValue(String::class.java)?.takeIf { it.isNotBlank() }
                    ?: shortUid(uid)
            }
            AlertDialog.Builder(ctx)
                .setTitle("🔁 Who becomes the owner of ${room.name}?")
                .setItems(labels.toTypedArray()) { _, which ->
                    confirmTransfer(room, others[which], labels[which])
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }
}
