/*
 * Builds a settings menu for one prayer room from the values in the PrayerRoom passed in, and
 * turns each pick into a number prompt, a confirm dialog or the relay dialog in VoiceRelay. Number
 * picks go through askNumber, which checks the range before calling back. Each callback hands a
 * database write on a child of prayerRooms/<id> to save, which reports the outcome in a toast. The
 * labels are built once when the menu opens, so they show the room as it was then, not after a
 * save.
 */
package com.example.toa

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Room settings menu: how long unused queue entries are kept, how long a
 * started prayer lasts, outside / inside broadcasts, this device as a voice
 * relay and the voice relay distance. Each change is written to the room's
 * node in the database.
 */
object RoomUpkeep {

    /**
     * isAlive is only passed on to VoiceRelay.showDialog; by default it reports whether the
     * activity is not finishing.
     */
    fun show(
        activity: Activity,
        room: PrayerRoom,
        isAlive: () -> Boolean = { !activity.isFinishing }
    ) {
        val ref = Firebase.database.reference.child("prayerRooms/${room.id}")
        // Zero or negative shows "never", a whole number of days shows days, and anything else
        // shows hours: 24 gives "1 day", 48 gives "2 days", 30 gives "30 h".
        val keepLabel = if (room.queueKeepHours <= 0) "never"
            else if (room.queueKeepHours % 24 == 0)
                "${room.queueKeepHours / 24} day" + if (room.queueKeepHours / 24 > 1) "s" else ""
            else "${room.queueKeepHours} h"
        // A null scope shows as "no"; any other value is shown as it is.
        val relayScope = VoiceRelay.scopeOf(activity, room.id)
        val relayCount = room.relays.size
        // The position of each row is the `which` index in the click handler below, so reordering
        // rows means updating the when branches too.
        val items = arrayOf(
            "🧹 Clear unused queue after: $keepLabel",
            "🕌 A started prayer lasts: ${room.prayerMinutes} min",
            "📢 Outside / inside broadcasts: ${if (room.splitBroadcast) "on" else "off"}",
            "🔊 This device as voice relay: " +
                (relayScope ?: "no") +
                if (relayCount > 0) "   ($relayCount set for this room)" else "",
            "📏 Voice relay distance: " +
                if (room.relayRadius > 0) "${room.relayRadius} m"
                else "${room.broadcastRadius} m (the broadcast distance)"
        )
        AlertDialog.Builder(activity)
            .setTitle("🕌 Queue & prayer — ${room.name}")
            .setItems(items) { _, which ->
                when (which) {
                    // The range 0 to 720 hours allows up to 30 days, and 0 saves the "kept"
                    // message.
                    0 -> askNumber(
                        activity,
                        "Clear unused queue after how many hours?",
                        "Finished or never-used one-off entries older than this are removed by the room's board or an admin's app. 24 = a day, 0 = keep them.",
                        current = room.queueKeepHours, min = 0, max = 720
                    ) { hours ->
                        save(activity, ref.child("queueKeepHours").setValue(hours),
                            if (hours == 0) "Old entries are kept" else "Cleared after $hours h")
                    }
                    // The range is 1 to 90, so 0 minutes is rejected by askNumber.
                    1 -> askNumber(
                        activity,
                        "How long does a prayer last (minutes)?",
                        "After Start prayer the room is “in prayer” this long: the board shows its prayer screen and phones in the silent zone stay quiet. Then the jamaah is cleared from the queue.",
                        current = room.prayerMinutes, min = 1, max = 90
                    ) { minutes ->
                        save(activity, ref.child("prayerMinutes").setValue(minutes),
                            "A prayer lasts $minutes min")
                    }
                    2 -> toggleSplit(activity, room, ref)
                    // Index 3, the relay row, has no case of its own and falls to else. A relay
                    // distance of 0 matches the label above, which then shows the broadcast
                    // distance.
                    4 -> askNumber(
                        activity,
                        "How far from the room does a voice relay still play (metres)?",
                        "A voice relay plays the room's broadcasts even inside the silent zone, but only while it is within this distance of the room — like the broadcast distance, for relays. 0 = the same as the room's broadcast distance (${room.broadcastRadius} m).",
                        current = room.relayRadius, min = 0, max = 5000
                    ) { metres ->
                        save(activity, ref.child("relayRadius").setValue(metres),
                            if (metres == 0) "Relays follow the broadcast distance"
                            else "Relays play within $metres m")
                    }
                    else -> VoiceRelay.showDialog(activity, room.id, room.name, isAlive)
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /** Turns outside / inside broadcasts on or off; turning it on needs a silent zone. */
    private fun toggleSplit(activity: Activity, room: PrayerRoom, ref: DatabaseReference) {
        // The target state is the opposite of the value read when the menu opened.
        val on = !room.splitBroadcast
        // Only turning the split on needs a silent zone, so turning it off always reaches the
        // confirm dialog.
        if (on && room.silentRadius <= 0) {
            AlertDialog.Builder(activity)
                .setTitle("Set a silent zone first")
                .setMessage("“Inside” means inside the room's silent zone, so the room needs one (Manage → Silent Zone) before broadcasts can be made for outside and inside.")
                .setPositiveButton("OK", null).show()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(if (on) "Outside / inside broadcasts?" else "Stop splitting broadcasts?")
            .setMessage(
                if (on) "Whoever broadcasts will be asked: outside (the adzan for the street), inside (for the people in the room) or both. Phones inside the silent zone play “inside” and “both”; phones outside play “outside” and “both”. Voice relays play what they were set for."
                else "Every broadcast goes out as before: phones outside the silent zone play it, phones inside get a quiet notification.")
            .setPositiveButton(if (on) "Turn on" else "Turn off") { _, _ ->
                save(activity, ref.child("splitBroadcast").setValue(on),
                    if (on) "📢 Outside / inside is on" else "Outside / inside is off")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The success listener shows a short toast with the given message, and the failure listener
     * shows a long toast with the exception's message.
     */
    private fun save(activity: Activity, task: Task<Void>, done: String) {
        task.addOnSuccessListener {
            Toast.makeText(activity, "✅ $done", Toast.LENGTH_SHORT).show()
        }.addOnFailureListener {
            Toast.makeText(activity, "Couldn't save it: ${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun askNumber(
        activity: Activity,
        title: String,
        message: String,
        current: Int,
        min: Int,
        max: Int,
        onValue: (Int) -> Unit
    ) {
        // The field starts with the current value and the cursor at its end. TYPE_CLASS_NUMBER
        // without the signed flag keeps a minus sign from being typed. The padding values are raw
        // pixels.
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(current.toString())
            setSelection(text.length)
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val n = input.text.toString().toIntOrNull()
                // toIntOrNull returns null for an empty field or a value too large for Int, such
                // as 99999999999. Because the Save button has already closed the dialog, a bad
                // entry only gets a toast and the user must open the prompt again.
                if (n == null || n !in min..max) {
                    Toast.makeText(activity, "Enter a number from $min to $max",
                        Toast.LENGTH_LONG).show()
                } else onValue(n)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
