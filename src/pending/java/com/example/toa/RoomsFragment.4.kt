/*
 * Builds a room's prayer-time settings dialog with a live preview of today's times. On Save it
 * writes the chosen parameters under the room's node in Firebase Realtime Database. If automatic
 * queueing is ticked, it then offers to add today's upcoming prayers to the room's queue.
 * confirmFillQueue and fillQueueFromPrayerTimes each recompute the times with the saved
 * parameters, and the fill step writes only queue slots that don't exist yet. A separate groups
 * dialog lists the groups the signed-in user manages and reopens itself after most choices; every
 * database path hangs off one shared root reference.
 */
package com.example.toa

import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RoomsFragment : Fragment() {

    /**
     * Root of the whole database; every read and write here builds a path from it with child().
     */
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * Spinner positions 0 until methods.size are presets, and position methods.size is the custom
     * row; currentParams, the listener and Save all rely on that mapping.
     */
    private fun showPrayerTimesDialog(room: PrayerRoom) {
        val ctx = requireContext()
        val methods = PrayerTimeCalculator.Method.values()

        // Appending the custom label puts it one past the last preset, so with, say, four presets
        // the custom row is index 4 and methods.getOrNull(4) is null.
        val labels = methods.map { it.label } + "Custom (set sun angles below)"
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val methodSpinner = Spinner(ctx).apply {
            // A stored method name that matches no preset makes indexOfFirst return -1, which
            // coerceAtLeast turns into 0, the first preset.
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, labels)
            // Default to custom when the room holds hand-entered angles.
            setSelection(
                if (room.prayerCalcMethod == "CUSTOM") labels.lastIndex
                else methods.indexOfFirst { it.name == room.prayerCalcMethod }.coerceAtLeast(0)
            )
        }
        // Decimal input without the signed flag, so the keyboard gives no way to type a negative
        // value.
        fun numberField(value: String) = android.widget.EditText(ctx).apply {
            setText(value)
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setPadding(16, 12, 16, 12)
        }
        val fajrField = numberField(room.fajrAngle.toString())
        val ishaField = numberField(room.ishaAngle.toString())
        val maghribField = numberField(room.maghribAngle.toString())
        val elevationField = numberField(room.elevationMeters.toString())
        val shadowSpinner = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item,
                listOf("Standard — Shafi'i / Maliki / Hanbali (1×)", "Hanafi (2×)"))
            // Only a stored factor of 2.0 or more selects Hanafi; any other value shows Standard
            // and is saved back as 1.0.
            setSelection(if (room.asrShadowFactor >= 2.0) 1 else 0)
        }
        val autoQueue = android.widget.CheckBox(ctx).apply {
            text = "Fill the queue from these times automatically"
            isChecked = room.autoQueueFromPrayerTimes
        }
        val preview = TextView(ctx).apply {
            textSize = 14f
            setPadding(0, 16, 0, 0)
            setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
        }
        fun label(text: String) = TextView(ctx).apply {
            this.text = text
            textSize = 13f
            setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
            setPadding(0, 12, 0, 2)
        }
        layout.addView(label("Calculation method"))
        layout.addView(methodSpinner)
        layout.addView(label("Fajr — degrees sun is below horizon"))
        layout.addView(fajrField)
        layout.addView(label("Isha — degrees sun is below horizon"))
        layout.addView(ishaField)
        layout.addView(label("Maghrib — degrees below horizon (0.833 = sunset)"))
        layout.addView(maghribField)
        layout.addView(label("Asr shadow length"))
        layout.addView(shadowSpinner)
        layout.addView(label("Elevation above ground (metres)"))
        layout.addView(elevationField)
        layout.addView(autoQueue)
        layout.addView(preview)

        // Switching method or tapping Preview refreshes the live preview so you
        // can see today's actual times before saving.
        fun currentParams(): PrayerTimeCalculator.Params {
            // Reads the widgets at call time, so the preview and Save both reflect whatever is on
            // screen at that moment.
            val methodIdx = methodSpinner.selectedItemPosition
            // A preset uses its own angles and ignores the fields; only the custom row parses
            // them. Unparseable text, such as an empty field, falls back to 18, 17 and 0.833.
            val params = if (methodIdx < methods.size)
                methods[methodIdx].params
            else PrayerTimeCalculator.Params(
                fajrAngle = fajrField.text.toString().toDoubleOrNull() ?: 18.0,
                ishaAngle = ishaField.text.toString().toDoubleOrNull() ?: 17.0,
                maghribAngle = maghribField.text.toString().toDoubleOrNull() ?: 0.833
            )
            // Shadow factor and elevation come from their own widgets for every method, presets
            // included; a blank elevation becomes 0.0.
            return params.copy(
                asrShadowFactor = if (shadowSpinner.selectedItemPosition == 1) 2.0 else 1.0,
                elevationMeters = elevationField.text.toString().toDoubleOrNull() ?: 0.0
            )
        }
        fun refreshPreview() {
            // Uses the device's current date and default time zone, not a zone tied to the room's
            // coordinates.
            val times = PrayerTimeCalculator.compute(
                room.latitude, room.longitude, Calendar.getInstance(), TimeZone.getDefault(), currentParams()
            )
            val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
            // A time of zero or less means the calculator produced none, for example where the sun
            // never reaches the angle at that latitude today.
            preview.text = "Today at this room:\n" + times.asPrayerList().joinToString("\n") { (name, ms) ->
                if (ms <= 0L) "  $name — not available at this latitude today"
                else "  $name  ${clock.format(Date(ms))}"
            }
        }
        // Fills the preview once before any listener is attached, so the dialog opens with times
        // already shown.
        refreshPreview()
        methodSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // For the custom row this is null, so the fields keep what the user typed and only
                // the preview refreshes.
                val m = methods.getOrNull(pos)
                if (m != null) {
                    // Picking a preset shows its angles instead of keeping
                    // whatever was in the fields before.
                    fajrField.setText(m.params.fajrAngle.toString())
                    ishaField.setText(m.params.ishaAngle.toString())
                    maghribField.setText(m.params.maghribAngle.toString())
                }
                refreshPreview()
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        val dialog = AlertDialog.Builder(ctx)
            .setTitle("🕐 Prayer Times: ${room.name}")
            .setView(android.widget.ScrollView(ctx).apply { addView(layout) })
            .setNeutralButton("Preview") { _, _ -> /* wired below so it stays open */ }
            .setPositiveButton("Save") { _, _ ->
                val methodIdx = methodSpinner.selectedItemPosition
                // Rebuilds the parameters from the widgets rather than reusing the last preview,
                // so edits that were never previewed are still saved.
                val params = currentParams()
                // A null Isha interval is stored as 0.
                val updates = mapOf(
                    "prayerCalcMethod" to if (methodIdx < methods.size) methods[methodIdx].name else "CUSTOM",
                    "fajrAngle" to params.fajrAngle,
                    "ishaAngle" to params.ishaAngle,
                    "ishaMinutesAfterMaghrib" to (params.ishaMinutesAfterMaghrib ?: 0),
                    "maghribAngle" to params.maghribAngle,
                    "asrShadowFactor" to params.asrShadowFactor,
                    "elevationMeters" to params.elevationMeters,
                    "autoQueueFromPrayerTimes" to autoQueue.isChecked
                )
                // updateChildren changes only these keys and leaves the room's other fields as
                // they are.
                database.child("prayerRooms/${room.id}").updateChildren(updates)
                    .addOnSuccessListener {
                        // The queue offer runs only after the write succeeds and receives the same
                        // params that were saved.
                        Toast.makeText(ctx,
                            if (autoQueue.isChecked) "✓ Saved — at each prayer time the daily job fills the queue and sends the 'time for X' notification."
                            else "✓ Saved", Toast.LENGTH_LONG).show()
                        // With the box checked, offer to fill today's remaining prayers.
                        if (autoQueue.isChecked) confirmFillQueue(room, params)
                    }
                    .addOnFailureListener { Toast.makeText(ctx, "Failed: ${it.message}", Toast.LENGTH_LONG).show() }
            }
            .setNegativeButton("Cancel", null)
            .show()
        // Wiring the neutral button after show() keeps the dialog open when
        // Preview is tapped.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            ?.setOnClickListener { refreshPreview() }
    }

    /** Offers to fill today's remaining prayers into the queue; prayers that
     *  have passed or aren't available are listed as skipped. */
    fun confirmFillQueue(room: PrayerRoom, params: PrayerTimeCalculator.Params) {
        // Recomputes today's times and captures now once, so every prayer is judged against the
        // same instant.
        val times = PrayerTimeCalculator.compute(
            room.latitude, room.longitude, Calendar.getInstance(), TimeZone.getDefault(), params
        )
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
        val now = System.currentTimeMillis()
        val lines = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        // Sorts each prayer: zero or less is unavailable, at or before now has passed, and
        // anything later is offered. For example, at 14:00 a 13:15 prayer is skipped as passed.
        for ((name, ms) in times.asPrayerList()) {
            when {
                ms <= 0L -> skipped += "$name — not available at this latitude"
                ms <= now -> skipped += "$name ${clock.format(Date(ms))} — already passed today"
                else -> lines += "$name  ${clock.format(Date(ms))}"
            }
        }
        // With nothing upcoming, an information dialog is shown instead and nothing is written.
        if (lines.isEmpty()) {
            AlertDialog.Builder(requireContext())
                .setTitle("Nothing left to add today")
                .setMessage("Every prayer for today has already passed.\n\n" +
                    "Tomorrow's will be added automatically by the daily job.")
                .setPositiveButton("OK", null).show()
            return
        }
        val msg = buildString {
            append("Add these to the queue now?\n\n")
            lines.forEach { append("  • ").append(it).append('\n') }
            if (skipped.isNotEmpty()) {
                append("\nSkipped:\n")
                skipped.forEach { append("  • ").append(it).append('\n') }
            }
            append("\nThe daily job keeps this topped up from now on.")
        }
        // The button count is the number of upcoming prayers. fillQueueFromPrayerTimes recomputes
        // the times itself and does not use this list.
        AlertDialog.Builder(requireContext())
            .setTitle("🕐 Fill queue for today")
            .setMessage(msg)
            .setPositiveButton("Add ${lines.size}") { _, _ ->
                fillQueueFromPrayerTimes(room, params)
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    /** Adds today's upcoming prayers to the room's queue, one `prayer:<name>`
     *  item each; slots that already exist are left untouched. */
    private fun fillQueueFromPrayerTimes(
        room: PrayerRoom,
        params: PrayerTimeCalculator.Params
    ) {
        // The times are recomputed here, and the cutoff is taken later inside the read callback.
        val times = PrayerTimeCalculator.compute(
            room.latitude, room.longitude, Calendar.getInstance(),
            TimeZone.getDefault(), params)
        // Without a signed-in user the method returns before any read or write.
        val myUid = Firebase.auth.currentUser?.uid ?: return

        val queueRef = database.child("prayerRooms/${room.id}/prayerQueue")
        // Reads the whole queue once so existing slots can be detected before anything is written.
        queueRef.get()
            .addOnSuccessListener { snapshot ->
                val now = System.currentTimeMillis()
                val updates = mutableMapOf<String, Any>()
                for ((name, ms) in times.asPrayerList()) {
                    // A single test drops both unavailable times (zero or less) and times that
                    // have passed.
                    if (ms <= now) continue
                    // Locale.ROOT keeps the key the same on every device, so "Fajr" always becomes
                    // "prayer:fajr".
                    val key = "prayer:" + name.lowercase(Locale.ROOT)
                    // Never overwrite a slot that is already queued.
                    if (snapshot.hasChild(key)) continue
                    updates[key] = mapOf(
                        "itemId" to key,
                        "scheduledAt" to ms,
                        "addedBy" to myUid
                    )
                }
                // All new slots go out as one multi-path update; when every slot exists or has
                // passed, nothing is written.
                if (updates.isNotEmpty()) queueRef.updateChildren(updates)
            }
    }

    // ── Groups ───────────────────────────────────────────────────────────

    /** A group wearing a [PrayerRoom]'s clothing; it writes nothing and only
     *  carries the group's id, name and admins. */
    private fun groupAsRoom(g: RoomGroups.Group): PrayerRoom =
        PrayerRoom(
            id = g.id,
            name = g.name,
            admin = g.admin,
            admins = g.admins.associateWith { true },
            rootPath = "roomGroups"
        )

    /**
     * Opens a list of the groups this user manages, a row to create one, and an explanation row.
     * Anonymous or signed-out users get a toast instead.
     */
    fun showGroupsDialog() {
        val ctx = requireContext()
        val user = Firebase.auth.currentUser
        if (user == null || user.isAnonymous) {
            Toast.makeText(ctx, "Sign in to make a group (Settings \u2192 Sign in or create an account)",
                Toast.LENGTH_LONG).show()
            return
        }
        val me = user.uid
        // Only groups that RoomGroups.managedBy returns for this uid appear.
        val all = RoomGroups.managedBy(me)
        // One prefix marks groups whose admin field is this user, and a different prefix marks the
        // rest; a blank name shows as "(no name)".
        val labels = all.map { (if (it.admin == me) "\ud83d\udc51 " else "\ud83d\udee1\ufe0f ") +
            it.name.ifBlank { "(no name)" } }
        // Row 0 is the explanation line; the last row makes a new group.
        val rows = listOf("\u2139\ufe0f A group shares its admins with every room in it." +
            " Add a person once; put a room in a group under Manage \u2192 Group.") +
            labels + "\u2795 New group"
        // There are all.size + 2 rows. With two groups, row 0 is the explanation, rows 1 and 2 map
        // to all[0] and all[1], and row 3 creates a group.
        AlertDialog.Builder(ctx)
            .setTitle("\ud83d\uddc2\ufe0f Room groups")
            .setItems(rows.toTypedArray()) { _, i ->
                when {
                    // Tapping the explanation row dismisses the list, so it is simply reopened.
                    i == 0 -> showGroupsDialog()
                    // After a new group is made, the callback reopens the list so the group shows
                    // up.
                    i == all.size + 1 -> askNewGroup(me) { showGroupsDialog() }
                    else -> showGroupMenu(all[i - 1], me)
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

}
