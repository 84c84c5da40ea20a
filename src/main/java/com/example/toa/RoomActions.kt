/*
 * Checks for nearby live broadcasts before going on air, resets a room's broadcast records in the
 * realtime database, edits a room announcement with an optional expiry, and builds share messages
 * for WhatsApp. Every database call gets a fresh root reference from the getter. The clash check,
 * the share offer after a save and the failure path of the clash check call isAlive after their
 * asynchronous work finishes. Both share paths end in shareText, which tries the WhatsApp packages
 * before the system chooser. clearBroadcastState also resets
 * BroadcastFragment.activeBroadcastRoomId when it points at the cleared room.
 */
package com.example.toa

import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Room-level actions: the nearby-broadcast warning, clearing a stuck broadcast,
 * posting an announcement, and sharing one to the group via WhatsApp.
 *
 * They show dialogs, so each caller passes in a tiny liveness check (`isAlive`,
 * `() -> Boolean`) that is consulted before anything is shown or started.
 */
object RoomActions {

    /** Root reference of the realtime database. */
    private val database: DatabaseReference
        get() = Firebase.database.reference

    // Rooms whose broadcast circles overlap would make phones between them hear
    // two adzans at once. Scan nearby rooms and ask before going on air together.
    fun warnIfNearbyRoomIsLive(
        ctx: android.content.Context,
        roomId: String,
        thisRoom: DataSnapshot,
        isAlive: () -> Boolean,
        onWait: (String) -> Unit,
        proceed: () -> Unit
    ) {
        // Parses this room from the snapshot the caller already holds; its position and radius are
        // compared against every other room.
        val mine = PrayerRoom.fromSnapshot(thisRoom)
        // Signed-out users get an empty uid, which nameOf later passes to isVisibleTo.
        val myUid = Firebase.auth.currentUser?.uid.orEmpty()
        // A one-time read of the whole prayerRooms node; nothing keeps listening after the result
        // arrives.
        database.child("prayerRooms").get()
            .addOnSuccessListener { snapshot ->
                if (!isAlive()) return@addOnSuccessListener
                // Taken once, so every room's heartbeat is aged against the same moment.
                val now = System.currentTimeMillis()
                val clashes = snapshot.children
                    // A live broadcast whose phone has gone silent doesn't count.
                    .mapNotNull { other ->
                        if (other.key == roomId) return@mapNotNull null
                        val room = PrayerRoom.fromSnapshot(other)
                        if (!room.isActive) return@mapNotNull null
                        val heartbeat = other.child("webrtc/broadcasterHeartbeat")
                            .getValue(Long::class.java) ?: 0L
                        // A heartbeat of 0 (missing or reset) is not aged out; only a nonzero
                        // heartbeat older than 40 s drops the room. With now = 100000 and
                        // heartbeat = 55000, the gap is 45000 > 40000, so the room is skipped.
                        if (heartbeat > 0L && now - heartbeat > 40000L) return@mapNotNull null
                        // distanceBetween writes the distance in meters into the first slot of
                        // this array.
                        val meters = FloatArray(1)
                        android.location.Location.distanceBetween(
                            mine.latitude, mine.longitude, room.latitude, room.longitude, meters)
                        // The circles overlap when the distance is below the sum of both radii.
                        // With radii of 300 and 200, a distance of 450 clashes but exactly 500
                        // does not.
                        if (meters[0] < mine.broadcastRadius + room.broadcastRadius) room to meters[0] else null
                    }
                    .sortedBy { it.second }
                // With no overlap, proceed runs at once and no dialog is shown.
                if (clashes.isEmpty()) { proceed(); return@addOnSuccessListener }

                // Sorting by distance makes the first pair the nearest clash, which the title and
                // the wait note use.
                val (nearest, dist) = clashes.first()
                // A room not visible to this user is shown generically, so its name stays hidden;
                // blank names become "A room".
                val nameOf: (PrayerRoom) -> String = { r ->
                    if (!r.isVisibleTo(myUid)) "A private room"
                    else r.name.ifBlank { "A room" }
                }
                // The title names the room when only one clashes, otherwise it gives the count.
                val title = if (clashes.size == 1)
                    "📡 ${nameOf(nearest)} is broadcasting nearby"
                else "📡 ${clashes.size} nearby rooms are broadcasting"
                // toInt truncates, so 249.8 m is shown as 249 m.
                val list = clashes.joinToString("\n") { (r, d) ->
                    "• ${nameOf(r)} — ${d.toInt()} m away, reaching ${r.broadcastRadius} m"
                }
                // The note handed to onWait describes only the nearest room, whatever the number
                // of clashes.
                val waitNote = "⏸ Waiting — ${nameOf(nearest)} is broadcasting ${dist.toInt()} m away"
                val showClashDialog = {
                    AlertDialog.Builder(ctx)
                        .setTitle(title)
                        .setMessage(
                            list + "\n\nYour broadcast reaches " + mine.broadcastRadius + " m, so phones between " +
                            "the rooms would hear two adzans at once.\n\nWait until it ends, or broadcast anyway?"
                        )
                        .setPositiveButton("Broadcast anyway") { _, _ -> proceed() }
                        .setNegativeButton("Wait") { _, _ -> onWait(waitNote) }
                        .setCancelable(true)
                        // Back / tapping outside is the same choice as "Wait".
                        .setOnCancelListener { onWait(waitNote) }
                        .show()
                }
                showClashDialog()
            }
            .addOnFailureListener {
                // If we can't check, never block someone from broadcasting.
                if (isAlive()) proceed()
            }
    }

    // Drops every pointer at this room: its currentBroadcast slot, its WebRTC
    // handshake, its listener presence, and the app's active broadcast marker.
    fun clearBroadcastState(roomId: String) {
        // updateChildren writes only the listed keys and leaves other children alone. None of
        // these writes has listeners, so the function returns before they finish.
        database.child("prayerRooms/$roomId/currentBroadcast").updateChildren(
            mapOf(
                "isActive" to false,
                "broadcastId" to "",
                "broadcasterId" to "",
                "chunkIndex" to 0,
                "latestChunkData" to "",
                "chunkTimestamp" to 0L
            )
        )
        // Setting broadcasterHeartbeat to 0 makes the clash check treat it as absent, not as
        // stale.
        database.child("prayerRooms/$roomId/webrtc").updateChildren(
            mapOf(
                "isActive" to false,
                "broadcasterId" to "",
                "broadcasterHeartbeat" to 0L
            )
        )
        // Deletes the whole listeners subtree instead of resetting single fields.
        database.child("prayerRooms/$roomId/webrtc/listeners").removeValue()
        // Resets the marker only when it still names this room, so a broadcast in another room
        // keeps its marker.
        if (BroadcastFragment.activeBroadcastRoomId == roomId) {
            BroadcastFragment.activeBroadcastRoomId = ""
        }
    }

    // Edits the room announcement with an optional expiry (end of the picked day);
    // blank text clears it, and a saved one can be shared to WhatsApp.
    fun showAnnouncementDialog(
        ctx: android.content.Context,
        room: PrayerRoom,
        isAlive: () -> Boolean = { true }
    ) {
        // Null when no announcement is active. This decides the prefilled text and whether the
        // Clear button is added.
        val current = room.activeAnnouncement()
        val input = android.widget.EditText(ctx).apply {
            hint = "Announcement text…"
            setMinLines(3); setMaxLines(6); setMinimumHeight(48)
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
            current?.let { setText(it) }
        }
        // 0 means no expiry; stored values of 0 or less all collapse to 0.
        var expiry = if (room.announcementExpiry > 0) room.announcementExpiry else 0L
        val fmt = java.text.SimpleDateFormat("EEE, d MMM yyyy", java.util.Locale.getDefault())
        val dateBtn = android.widget.Button(ctx).apply {
            text = if (expiry > 0) "📅 Expires ${fmt.format(java.util.Date(expiry))}" else "📅 No expiry (tap to set)"
            setBackgroundColor(android.graphics.Color.parseColor("#f5f5f5"))
            setTextColor(android.graphics.Color.parseColor("#333333"))
            setOnClickListener {
                // The picker opens on the saved expiry date, or on today when none is set.
                val cal = java.util.Calendar.getInstance().apply { if (expiry > 0) timeInMillis = expiry }
                android.app.DatePickerDialog(ctx, { _, y, m, d ->
                    cal.set(y, m, d, 23, 59, 59)
                    // Updates the captured var, so Save writes the latest pick.
                    expiry = cal.timeInMillis
                    text = "📅 Expires ${fmt.format(cal.time)}"
                }, cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH)).show()
            }
        }
        val col = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(input)
            addView(android.widget.TextView(ctx).apply { text = "Expires:"; setPadding(0, 8, 0, 4) })
            addView(dateBtn)
        }
        // The builder is kept in a variable so the Clear button can be added conditionally before
        // show.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("📢 Room Announcement")
            .setView(col)
            .setPositiveButton("Save") { _, _ ->
                val text = input.text.toString().trim()
                // Text and expiry go in one update. Empty text clears the announcement, but the
                // picked expiry is still written.
                database.child("prayerRooms/${room.id}")
                    .updateChildren(mapOf("announcement" to text, "announcementExpiry" to expiry))
                    .addOnSuccessListener {
                        // The change is logged only after the write succeeds.
                        RoomLog.announcement(ctx, room.id, text)
                        // A cleared announcement shows a toast and gets no share offer.
                        if (text.isEmpty()) {
                            android.widget.Toast.makeText(ctx, "📢 Announcement cleared", android.widget.Toast.LENGTH_SHORT).show()
                        } else if (isAlive()) {
                            // Saved — now offer to take it to the group chat. A
                            // cleared announcement has nothing to share.
                            AlertDialog.Builder(ctx)
                                .setTitle("📢 Announcement saved")
                                .setMessage("Share it to your WhatsApp group too?")
                                .setPositiveButton("Share to WhatsApp") { _, _ ->
                                    shareAnnouncementToWhatsApp(ctx, room, text)
                                }
                                .setNegativeButton("Not now", null)
                                .show()
                        }
                    }
                    .addOnFailureListener { e ->
                        android.widget.Toast.makeText(ctx, "Couldn't save the announcement: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
        // Clear appears only when an announcement is active. It writes empty text with expiry 0
        // and logs the empty text on success.
        if (current != null) dialog.setNeutralButton("Clear") { _, _ ->
            database.child("prayerRooms/${room.id}")
                .updateChildren(mapOf("announcement" to "", "announcementExpiry" to 0L))
                .addOnSuccessListener { RoomLog.announcement(ctx, room.id, "") }
        }
        dialog.show()
    }

    // Offers to share the jamaah time and the room links as a plain message.
    fun offerJamaahToWhatsApp(
        ctx: android.content.Context,
        rooms: List<Pair<String, String>>, // id to display name
        prayer: String,
        at: Long,
        iqomahAt: Long
    ) {
        // The jamaah and iqomah times both use this 24-hour pattern.
        val hmm = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        val wnCal = java.util.Calendar.getInstance().apply { timeInMillis = at }
        val todayCal = java.util.Calendar.getInstance()
        // Tomorrow is found by adding one day to the current date.
        val tomorrowCal = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, 1) }
        // The day is compared with today and tomorrow; any other day is shown as a short date such
        // as a weekday, day and month.
        val whenText = when {
            sameDay(wnCal, todayCal) -> "today"
            sameDay(wnCal, tomorrowCal) -> "tomorrow"
            else -> java.text.SimpleDateFormat("EEE d MMM", java.util.Locale.getDefault()).format(java.util.Date(at))
        }
        val msg = buildString {
            append("🕌 $prayer jamaah — $whenText ${hmm.format(java.util.Date(at))} (iqomah ${hmm.format(java.util.Date(iqomahAt))})\n\n")
            // Rooms are sorted by name, ignoring case, regardless of the order the caller passed;
            // each entry links to its room by id.
            rooms.sortedBy { it.second.lowercase() }.forEach { (id, name) ->
                append("• $name\n  https://rooms.example/r/$id\n")
            }
            append("\nSee you there, in sha Allah.")
        }
        // The message is built before the dialog but is sent only if the user taps Share.
        AlertDialog.Builder(ctx)
            .setTitle("📢 Tell the WhatsApp group?")
            .setMessage("The $prayer jamaah is in ${rooms.size} rooms. Send the announcement to your group — WhatsApp opens with it written; you choose the group.")
            .setPositiveButton("Share to WhatsApp") { _, _ -> shareText(ctx, msg, "Share jamaah") }
            .setNegativeButton("Not now", null)
            .show()
    }

    /**
     * Only the year and day-of-year are compared, so the time of day is ignored and the same day
     * number in different years does not match.
     */
    private fun sameDay(a: java.util.Calendar, b: java.util.Calendar) =
        a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR) &&
        a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR)

    // Opens WhatsApp (or WhatsApp Business) with the text written; falls back to
    // the system share sheet when neither is installed.
    private fun shareText(ctx: android.content.Context, fullMsg: String, chooserTitle: String) {
        // No recipient is set; the user chooses the chat in the opened app.
        val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_TEXT, fullMsg)
            // Which group you share to is up to you, not assumed by the app.
        }
        // Tries WhatsApp first, then WhatsApp Business; the first that starts ends the function.
        for (pack in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            // Copies the intent, so setPackage leaves the original unpinned for the chooser below.
            try { ctx.startActivity(android.content.Intent(send).setPackage(pack)); return }
            catch (_: android.content.ActivityNotFoundException) { /* try next */ }
        }
        // Reached only when both launches threw ActivityNotFoundException; the chooser opens and
        // the toast says why.
        ctx.startActivity(android.content.Intent.createChooser(send, chooserTitle))
        android.widget.Toast.makeText(ctx, "WhatsApp isn't installed here", android.widget.Toast.LENGTH_SHORT).show()
    }
    /**
     * Builds the message from the room name as a heading, the announcement text and the room link,
     * in the same link form as the jamaah message.
     */
    fun shareAnnouncementToWhatsApp(ctx: android.content.Context, room: PrayerRoom, announcement: String) {
        val msg = "📢 ${room.name}\n\n$announcement\n\nhttps://rooms.example/r/${room.id}"
        shareText(ctx, msg, "Share announcement")
    }

}
