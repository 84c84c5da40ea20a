/*
 * Builds and shows the admin-management list for a prayer room from a database snapshot of that
 * room, reading its admins map (uid to a true flag) and adminNames map (uid to display name). Rows
 * run: owner, each co-admin, a divider, four fixed add/copy actions, then one remove action per
 * co-admin, and tap positions are mapped back to uids through commonEnd and fixed.size. While
 * building the list, it stores the signed-in owner's own short name under adminNames if none is
 * stored yet. Adding goes through QrCodes.parseAccount and fragment.addAdminWithName or the
 * fragment's QR scan launcher. Removal deletes both map entries for a uid in one updateChildren
 * call.
 */
package com.example.toa

import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/**
 * Invoked as a function with the room's snapshot; room supplies the owner uid (admin), path, id
 * and title, and fragment supplies the database reference, scan launcher and the add, edit and
 * reject-reason helpers.
 */
internal class ManageAdminsCallback(
    private val room: PrayerRoom,
    private val ctx: android.content.Context,
    private val fragment: RoomsFragment,
) : (com.google.firebase.database.DataSnapshot) -> Unit {
    override fun invoke(snap: com.google.firebase.database.DataSnapshot) {
        // Render uids as human names (their name tag), not raw ids.
        val adminSnap = snap.child("admins")
        // A null key or null value becomes an empty string, so a blank stored name is treated the
        // same as a missing one in every check below.
        val nameSnap = snap.child("adminNames").children
            .associate { it.key.orEmpty() to (it.getValue(String::class.java).orEmpty()) }
        // Only uids whose flag is exactly true are kept; false or null flags drop the uid from the
        // list entirely.
        val adminUids = adminSnap.children
            .filter { it.getValue(Boolean::class.java) == true }
            .map { it.key.orEmpty() }
        // Empty when nobody is signed in; me is then null too, which turns off both the owner
        // re-stamp and the self-name fallback in nameOf.
        val myUid = Firebase.auth
            .currentUser?.uid.orEmpty()
        val me = Firebase
            .auth.currentUser
        // Re-stamp only OUR own tag, only when we are the owner, and
        // only if it's empty. Anyone else's tag is left untouched.
        if (myUid == room.admin && me != null
            && nameSnap[myUid].isNullOrBlank()
        ) {
            val myName = QrCodes.shortName(ctx, me)
            if (myName.isNotBlank()) {
                // The write does not change nameSnap, so this list still labels the owner through
                // nameOf's signed-in fallback; the stored name is read from the next snapshot on.
                fragment.database.child("${room.path}/${room.id}/adminNames/$myUid")
                    .setValue(myName)
            }
        }
        // Owner first, then the rest of the admins.
        fun nameOf(uid: String): String {
            // Lookup order is stored non-blank name, then the signed-in user's own short name,
            // then a shortened uid, so every row always gets some label.
            nameSnap[uid]?.takeIf { it.isNotBlank() }?.let { return it }
            if (uid == myUid && me != null) {
                QrCodes.shortName(ctx, me).takeIf { it.isNotBlank() }
                    ?.let { return it }
            }
            return RoomsFragment.shortUid(uid)
        }
        // you(m): tags the current user's own row so they can spot
        // themselves in the list
        fun you(m: String) = if (m == myUid) " (you)" else ""
        // The owner row comes from room.admin whether or not that uid is flagged true under
        // admins, and it always sits at index 0.
        val owner = "👑 ${nameOf(
            room.admin,
        )}${you(room.admin)} — owner"
        // Keeps the admins-map order minus the owner, so coAdminUids[i] is the row at index i+1
        // and also the i-th remove action after the fixed ones.
        val coAdminUids = adminUids.filter { it != room.admin }
        val coAdmins = coAdminUids.map { "🛡️ ${nameOf(it)}${you(it)}  ›" }
        val lines = mutableListOf<String>()
        lines.add(owner)
        lines.addAll(coAdmins)
        if (lines.size == 1) {
            // The placeholder takes index 1 and counts toward commonEnd; the tap handler finds no
            // uid for it, so tapping it does nothing.
            lines.add("(no other admins yet)")
        }
        val divider = "──────────────"
        val addScanLabel = "📷 Scan QR to add admin"
        val addUidLabel = "➕ Add Admin by UID"
        val addClipLabel = "📋 Add Admin from Clipboard"
        val copyUidLabel = "📎 Copy My UID"
        // The fixed actions always occupy the first four slots after the divider, and fixed.size
        // is what the remove branch subtracts to reach the removable index.
        val fixed = listOf(
            addScanLabel,
            addUidLabel,
            addClipLabel,
            copyUidLabel,
        )
        // Every co-admin (everyone but the owner) gets a Remove option.
        // nameOf(uid) here is the SAME function used for the
        // dialog's row labels, so the option label always matches
        // the admin's row.
        val removable = coAdminUids
        val actions = mutableListOf<String>()
        actions.addAll(fixed)
        for (r in removable) {
            actions.add("❌ Remove: ${nameOf(r)}")
        }
        // Example with co-admins A and B: 0 owner, 1 A, 2 B, 3 divider, 4 to 7 fixed actions, 8
        // remove A, 9 remove B; commonEnd is lines.size + 1, here 4, the index of the first
        // action.
        val items = (lines + listOf(divider) + actions).toTypedArray()
        // Rows above the divider are the admins; tapping a co-admin
        // opens an Edit / Remove sub-dialog for that admin. Rows
        // after the divider map onto `actions`.
        val commonEnd =
            lines.size + 1
        // Tapping any item also closes this list, so every branch below acts once and the admin
        // reopens the dialog to see changes; Done only closes it.
        AlertDialog.Builder(ctx)
            .setTitle(
                "👥 Admins: ${room.name}",
            )
            .setItems(items) { _, which ->
                if (which < commonEnd) {
                    // any tap on a co-admin row opens the
                    // Edit/Remove sub-dialog for that admin. `which`
                    // 1..coAdminUids.size maps onto coAdminUids[which-1].
                    val target = if (
                        which >= 1 && (which - 1) in coAdminUids.indices
                    ) {
                        coAdminUids[which - 1]
                    } else {
                        // The owner row (which 0), the placeholder and the divider all land here,
                        // so tapping them just closes the list.
                        null
                    }
                    if (target != null) {
                        // Passes the same nameOf label the tapped row showed.
                        fragment.showAdminActions(
                            room, target,
                            nameOf(target),
                        )
                    }
                    // Without this return, seg below would be negative for these rows and
                    // actions[seg] would throw.
                    return@setItems
                }
                // Index into actions: with commonEnd 4, which 4 gives 0 (scan) and which 8 gives 4
                // (the first remove entry).
                val seg = which - commonEnd
                val segLabel = actions[seg]
                // Fixed actions are matched by label text, not position; a remove label can never
                // equal one of them because it starts with the remove prefix.
                when (segLabel) {
                    addScanLabel -> {
                        // Stored before launching because the scan result arrives later through
                        // the launcher's own callback, which needs to know which room to add to.
                        fragment.pendingAdminRoom = room
                        // Scans QR codes only, without a beep, in any orientation.
                        fragment.scanAdminQr.launch(
                            com.journeyapps.barcodescanner.ScanOptions()
                                .setDesiredBarcodeFormats(
                                    com.journeyapps.barcodescanner.ScanOptions.QR_CODE,
                                )
                                .setPrompt(
                                    "Point at the QR on the " +
                                        "other device — " +
                                        "Settings → Show my " +
                                        "account QR",
                                )
                                .setBeepEnabled(false)
                                .setOrientationLocked(false),
                        )
                    }
                    addUidLabel -> {
                        // Two inputs: the uid (required) and a display
                        // name (optional; left blank, the name carried by
                        // the pasted account is used).
                        val uidInput = android.widget.EditText(ctx).apply {
                            hint = "Paste their ID (from Settings → Copy my ID)"
                            // minimumHeight and padding are raw pixels while textSize is in sp, so
                            // the box height does not follow the font scale.
                            minimumHeight = 48
                            setPadding(10, 10, 10, 10)
                            textSize = 16f
                            setBackgroundResource(
                                R.drawable.edit_text_border,
                            )
                        }
                        val nameInput = android.widget.EditText(ctx).apply {
                            hint = "Name (shown in the admin list)"
                            // Only the name box is single-line; the uid box accepts pasted text
                            // that wraps or spans lines.
                            isSingleLine = true
                            minimumHeight = 48
                            setPadding(10, 10, 10, 10)
                            textSize = 16f
                            setBackgroundResource(
                                R.drawable.edit_text_border,
                            )
                        }
                        // Auto-paste from clipboard if it already
                        // parses as an account.
                        val clipTxt = RoomsFragment.readUidFromClipboard(ctx)
                        // Prefill happens only when the clipboard parses as an account; otherwise
                        // both boxes stay empty and show their hints.
                        QrCodes.parseAccount(clipTxt)?.let { acct ->
                            uidInput.setText(acct.uid)
                            if (!acct.name.isNullOrBlank()) {
                                nameInput.setText(acct.name)
                            }
                        }
                        val layout = android.widget.LinearLayout(ctx).apply {
                            orientation = android.widget.LinearLayout.VERTICAL
                            // Horizontal padding insets both boxes from the dialog edges; the name
                            // box's topMargin separates it from the uid box.
                            setPadding(48, 16, 48, 0)
                            addView(uidInput)
                            addView(
                                nameInput,
                                android.widget.LinearLayout.LayoutParams(
                                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                ).apply { topMargin = 24 },
                            )
                        }
                        AlertDialog.Builder(ctx)
                            .setTitle("Add Admin")
                            .setMessage(
                                "They copy their ID in Settings → " +
                                    "Copy my ID and send it to you. Paste " +
                                    "it here.",
                            )
                            .setView(layout)
                            .setPositiveButton("Add") { _, _ ->
                                val raw = uidInput.text.toString().trim()
                                // Route through parseAccount: it
                                // yields (uid, suggestedName), and
                                // the suggested name is used only
                                // when the admin hasn't typed their
                                // own.
                                val acct = QrCodes.parseAccount(raw)
                                // The positive button closes this dialog even on this path, so
                                // after the toast the admin must reopen Add Admin to try again.
                                if (acct == null) {
                                    // Surface the exact reason for
                                    // the rejection.
                                    val reason =
                                        fragment.uidRejectReason(raw)
                                    android.widget.Toast.makeText(
                                        ctx, reason,
                                        android.widget.Toast.LENGTH_LONG,
                                    ).show()
                                    return@setPositiveButton
                                }
                                val uid = acct.uid
                                val explicitName =
                                    nameInput.text.toString().trim()
                                // A typed name wins; if blank, acct.name is used, which may itself
                                // be null and is passed on as is.
                                val chosen = explicitName.takeIf(
                                    String::isNotBlank,
                                )
                                    ?: acct.name
                                fragment.addAdminWithName(room, uid, chosen)
                            }
                            .setNegativeButton("Cancel", null)
                            .show()
                    }
                    addClipLabel -> {
                        // Read + validate the clipboard.
                        val clipTxt = RoomsFragment.readUidFromClipboard(ctx)
                        // Unlike the UID dialog nothing is editable here: the clipboard text alone
                        // decides both the uid and the name.
                        val acct = QrCodes.parseAccount(clipTxt)
                        if (acct == null) {
                            // Helpful inline error: tell the
                            // admin why, not just that it failed.
                            val reason =
                                fragment.uidRejectReason(clipTxt)
                            android.widget.Toast.makeText(
                                ctx, reason,
                                android.widget.Toast.LENGTH_LONG,
                            ).show()
                            return@setItems
                        }
                        // acct.name is passed unchanged, possibly null or blank.
                        fragment.addAdminWithName(room, acct.uid, acct.name)
                    }
                    copyUidLabel -> QrCodes.copyMyId(ctx)
                    else -> {
                        // Must start with the ❌ prefix; the
                        // index past the fixed options points
                        // into `removable` directly.
                        if (segLabel?.startsWith(REMOVE_PREFIX) ==
                            true
                        ) {
                            // Shadows the outer seg; subtracting fixed.size moves from the action
                            // index to the removable index, e.g. which 9 with commonEnd 4 and four
                            // fixed actions gives 1, so removable[1].
                            val seg =
                                which - commonEnd - fixed.size
                            // An index outside removable does nothing.
                            if (seg !in removable.indices) {
                                return@setItems
                            }
                            val victim = removable[seg]
                            if (victim == room.admin) {
                                android.widget.Toast.makeText(
                                    ctx,
                                    "Cannot remove the primary " +
                                        "manager",
                                    android.widget.Toast.LENGTH_SHORT,
                                ).show()
                                return@setItems
                            }
                            // Atomic update of both entries.
                            fragment.database.child("${room.path}/${room.id}")
                                .updateChildren(
                                    mapOf(
                                        "admins/$victim" to null,
                                        "adminNames/$victim" to null,
                                    ),
                                )
                                .addOnSuccessListener {
                                    // The list has already closed on the tap, so these toasts are
                                    // the only feedback of the outcome.
                                    android.widget.Toast.makeText(
                                        ctx,
                                        "Admin removed",
                                        android.widget.Toast.LENGTH_SHORT,
                                    ).show()
                                }
                                .addOnFailureListener { e ->
                                    android.widget.Toast.makeText(
                                        ctx,
                                        "Failed to remove admin: " +
                                            e.message,
                                        android.widget.Toast.LENGTH_LONG,
                                    ).show()
                                }
                        }
                    }
                }
            }
            .setPositiveButton("Done", null)
            .show()
    }
}

// Reports whether the fragment is still added.
internal typealias DialogAddedCheckOne =
    () -> Boolean

// Reports whether the fragment is still added.
internal typealias DialogAddedCheckTwo =
    () -> Boolean

/**
 * Must match the start of every remove label built in invoke; the dispatcher uses it to tell
 * remove entries apart from the fixed actions.
 */
private const val REMOVE_PREFIX = "❌ Remove:"
