/*
 * Reads one prayer room record once, then builds a dialog from it that shows live status, the open
 * prayer and who is coming, and the distance with walking time, followed by action buttons. show
 * does the read and drops the result if the activity is closing. render works out every value from
 * that single snapshot before creating the dialog, because each button needs the dialog so that a
 * tap can dismiss it. renderLine and renderButton append to the same vertical layout, so the order
 * of their calls is the order on screen. openDirections is public and tries several map intents in
 * turn.
 */
package com.example.toa

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The action-bearing broadcast popup for a prayer room.
 *
 * Reads the room fresh from the database rather than a cached copy, so the popup shows the
 * queue state as it is right now.
 */
object BroadcastActions {

    /**
     * The listening flag only swaps the Listen button for a disabled "Listening now" one.
     */
    fun show(activity: Activity, roomId: String, roomNameHint: String, listening: Boolean = false) {
        Firebase.database.reference.child("prayerRooms/$roomId").get()
            .addOnSuccessListener { snap ->
                if (activity.isFinishing || activity.isDestroyed) return@addOnSuccessListener
                // A missing room node gives only a toast, while a failed read still offers Listen.
                if (!snap.exists()) {
                    Toast.makeText(activity, "That room is gone", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }
                render(activity, roomId, snap, roomNameHint, listening)
            }
            .addOnFailureListener {
                // The callback can arrive after the activity has closed, so nothing is shown on a
                // window that is going away.
                if (activity.isFinishing || activity.isDestroyed) return@addOnFailureListener
                // The room couldn't be read; still offer Listen using the name we were given.
                AlertDialog.Builder(activity)
                    .setTitle("🔴 $roomNameHint")
                    .setPositiveButton("🔊 Listen") { _, _ ->
                        AudioStreamService.startListening(activity, roomId, roomNameHint)
                    }
                    .setNegativeButton("Not now", null)
                    .show()
            }
    }

    private fun render(
        activity: Activity, roomId: String, snap: DataSnapshot, nameHint: String, listening: Boolean,
    ) {
        val room = PrayerRoom.fromSnapshot(snap)
        // A blank name in the record falls back to the name passed in.
        val roomName = room.name.ifBlank { nameHint }
        val uid = Firebase.auth.currentUser?.uid.orEmpty()
        val now = System.currentTimeMillis()
        val live = room.isActive()
        // Formats the iqomah time as 24-hour HH:mm in the device locale.
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Straight-line distance from the Rooms tab's last known location.
        val here = RoomsFragment.lastKnownLocation
        // Coordinates of exactly 0,0 count as "no location set". Float.MAX_VALUE marks an unknown
        // distance, and the distance line below checks for that value. distanceBetween writes the
        // metres into the array's first slot.
        val distM = if (here != null && (room.latitude != 0.0 || room.longitude != 0.0)) {
            FloatArray(1).also { Location.distanceBetween(here.latitude, here.longitude, room.latitude, room.longitude, it) }[0]
        } else Float.MAX_VALUE
        val walkMin = QueueCards.walkMinutes(distM)

        // Each queue child is paired with its attendees subtree, so attendees can later be found
        // by prayer id.
        val allEntries = snap.child("prayerQueue").children.map {
            PrayerQueue.fromSnapshot(it) to it.child("attendees")
        }
        val prayerTimes = allEntries.map { it.first }
        val openPair = BroadcastPrayer.openPrayer(prayerTimes, now)
        // The attendees subtree comes from the entry whose id matches the open prayer's first
        // element. When no prayer is open, the list is empty.
        val coming = openPair?.let { (p, q) ->
            PrayerQueue.attendeesFor(p, q, allEntries.first { it.first.id == p.id }.second)
        } ?: emptyList()
        val imComing = coming.any { it.uid == uid }

        // Converts 16dp to pixels. At density 2.0 that is 32 px, which gives 48 px side padding
        // and a 10 px gap between views.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad * 3 / 2, pad, pad * 3 / 2, 0)
        }

        body.renderLine(activity, pad, if (live) "🔴 LIVE now" else "The broadcast has ended", 14f, bold = true)
        if (openPair != null) {
            val (_, q) = openPair
            // A waiting entry shows a waiting note in place of the iqomah time.
            val whenLine = q.displayTitle() + if (q.isWaiting) " — someone is waiting"
                else " · iqomah ${hhmm.format(Date(q.iqomahAt()))}"
            body.renderLine(activity, pad, whenLine, 18f, bold = true)
            body.renderLine(activity, pad,
                coming.let { if (it.isEmpty()) "No one has said they're coming yet." else QueueCards.comingSummary(it).orEmpty() })
        }
        // For example, 1234 m shows as "1.2 km" and 850.6 m shows as "850 m", because toInt
        // truncates.
        body.renderLine(activity, pad, if (distM == Float.MAX_VALUE) "📍 Your distance isn't known yet"
            else "📍 ${if (distM >= 1000) "%.1f km".format(distM / 1000) else "${distM.toInt()} m"} away · 🚶 $walkMin min walk")

        // The buttons are added to body after setView. They still appear because the dialog shows
        // that same layout object.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("🕌 $roomName")
            .setView(body)
            .create()

        // Listen comes first, and only while the broadcast is live.
        if (live) {
            // The disabled button has an empty action, so it only reports state.
            if (listening) body.renderButton(activity, dialog, pad, "🔊 Listening now", null, enabled = false) {}
            else body.renderButton(activity, dialog, pad, "🔊 Listen", "#1F7F4D") {
                AudioStreamService.startListening(activity, roomId, roomName)
            }
        }
        // When a prayer is open, a user not yet listed gets Join and a listed user gets Leave.
        // With no open prayer, the third branch applies.
        if (openPair != null && !imComing) {
            body.renderButton(activity, dialog, pad, "🙋 I'm coming — $walkMin min", "#1E88E5") {
                QueueActions.join(activity, roomId, openPair.first.id, walkMin) { ok ->
                    if (ok) Toast.makeText(activity, "🙋 Told $roomName you're coming ($walkMin min)", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (openPair != null) {
            body.renderButton(activity, dialog, pad, "✓ You're coming — tap to cancel", "#6D4C41") {
                QueueActions.leave(activity, roomId, openPair.first.id) { ok ->
                    if (ok) Toast.makeText(activity, "Okay, you're not coming", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (room.isAdminUid(uid) || room.isQueueOpen) {
            // No open prayer: an admin, or anyone while the queue is open, can start waiting.
            body.renderButton(activity, dialog, pad, "🙋 I'm here — wait for others", "#1E88E5") {
                // A room without coordinates files the wait under "Other". Otherwise the first
                // element of the current-prayer pair is used, worked out for the room's location
                // and time.
                val prayer = if (room.latitude == 0.0 && room.longitude == 0.0) "Other"
                    else QueueQuickAdd.currentPrayer(room.latitude, room.longitude, room.prayerParams(), now).first
                QueueActions.callWaiting(activity, roomId, roomName, prayer, prayerTimes)
            }
        }
        // Both location buttons need real coordinates, so they are hidden for a 0,0 room.
        if (room.latitude != 0.0 || room.longitude != 0.0) {
            body.renderButton(activity, dialog, pad, "🗺 Directions to the room", "#8E24AA") {
                openDirections(activity, room, roomName)
            }
            // Focus the room on the in-app map tab.
            body.renderButton(activity, dialog, pad, "📍 Show on Time of Adzan's map", null) {
                // The pending focus is set before the tab switch so the map can pick it up. If the
                // activity isn't a MainTabActivity, only the field is set.
                GeofenceMapFragment.pendingFocusRoomId = roomId
                (activity as? MainTabActivity)?.selectTab(R.id.nav_map)
            }
        }
        // Has an empty action, so tapping it only dismisses the dialog.
        body.renderButton(activity, dialog, pad, "Not now", null) {}

        dialog.show()
    }

    /**
     * The bottom padding of a third of pad spaces the lines apart.
     */
    private fun LinearLayout.renderLine(activity: Activity, pad: Int, text: String, sizeSp: Float = 15f, bold: Boolean = false) {
        addView(TextView(activity).apply {
            this.text = text
            textSize = sizeSp
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 0, 0, pad / 3)
        })
    }

    /** A full-width button that dismisses [dialog] before running [onTap]; [hex] null keeps the default style. */
    private fun LinearLayout.renderButton(
        activity: Activity, dialog: AlertDialog, pad: Int, text: String, hex: String?, enabled: Boolean = true,
        onTap: () -> Unit,
    ): Button = Button(activity).apply {
        this.text = text
        isAllCaps = false
        textSize = 16f
        isEnabled = enabled
        if (hex != null) {
            // The tint replaces the button colour, and the text is made white to contrast with it.
            backgroundTintList = ColorStateList.valueOf(Color.parseColor(hex))
            setTextColor(Color.WHITE)
        }
        // Dismisses before running the action, so any toast or new screen from onTap appears
        // without the dialog.
        setOnClickListener { dialog.dismiss(); onTap() }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = pad / 3 }
    }.also { addView(it) }

    /** Walking directions to the room's coordinates, trying navigation, a geo intent, then web maps. */
    fun openDirections(activity: Activity, room: PrayerRoom, name: String) {
        val lat = room.latitude; val lng = room.longitude
        val attempts = listOf(
            Uri.parse("google.navigation:q=$lat,$lng&mode=w"),   // turn-by-turn, straight into walking
            Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(name)})"),
            Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$lat,$lng&travelmode=walking"),
        )
        for (uri in attempts) {
            // The first URI that some app can handle wins and returns. ActivityNotFoundException
            // moves on to the next URI.
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)); return                   } catch (_: ActivityNotFoundException) { /* next one */ }
        }
        // Reached only when all three intents found no handler.
        Toast.makeText(activity, "No maps app on this phone", Toast.LENGTH_LONG).show()
    }
}
