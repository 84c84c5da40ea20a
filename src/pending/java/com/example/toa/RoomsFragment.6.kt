/*
 * Lets an admin manage one prayer room through chained AlertDialogs and pickers, writing each
 * change straight to the Firebase Realtime Database under prayerRooms/<room id>. A tap in the
 * manage menu is routed by comparing the tapped label text with known labels. The bookings dialog
 * lists current bookings with remove actions and an open/booked switch. Adding a booking runs a
 * day picker, then a start-time picker, then an end-time picker, then a note and repeat dialog,
 * each opened from the previous one's callback. Card hours are picked as minutes of the day and
 * written through a helper.
 */
package com.example.toa

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase
import java.util.Calendar

class RoomsFragment : Fragment() {

    /**
     * Root reference shared by every read path and write in this fragment; per-room paths are
     * built below it from the room id.
     */
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * Routes one tap in the manage menu by comparing the tapped label with fixed strings and with
     * the label arguments. Those must be exactly the strings used to build options, including any
     * text embedded in them such as policyLabel, or the tap matches nothing.
     */
    private fun showManageDialogChoice(
        options: List<String>,
        fragment: RoomsFragment,
        room: PrayerRoom,
        policyLabel: String,
        queuePolicyLabel: String,
        prayerTimesLabel: String,
        suspendLabel: String,
        announcementLabel: String,
        accessLabel: String,
        silentLabel: String,
        upkeepLabel: String,
        bookingsLabel: String,
        cardLabel: String,
        temporaryLabel: String,
        groupLabel: String,
        dialog: DialogInterface,
        which: Int,
    ) {
        // which indexes options, so options must be in the same order as the rows the dialog
        // showed; an index past the end throws.
        val choice = options[which]
        // Branches are tried in order and the first equal one wins, so if two labels were
        // identical only the earlier action would run; a label that matches nothing does nothing.
        when {
            choice == "✏️ Edit Room Details" -> fragment.showEditDialog(room)
            choice == "📡 Broadcast Policy: $policyLabel" -> fragment.showPolicyDialog(room)
            choice == "📋 Queue Policy: $queuePolicyLabel" -> fragment.showQueuePolicyDialog(room)
            choice == prayerTimesLabel -> fragment.showPrayerTimesDialog(room)
            choice == suspendLabel -> fragment.showSuspendDialog(room)
            choice == announcementLabel ->
                RoomActions.showAnnouncementDialog(fragment.requireContext(), room) {
                    // The callback redraws only while the fragment is still added, because the
                    // dialog can outlive it; view may also be null by then.
                    if (fragment.isAdded) fragment.view?.invalidate()
                }
            choice == accessLabel -> fragment.showAccessDialog(room)
            choice == silentLabel -> fragment.showSilentZoneDialog(room)
            choice == upkeepLabel ->
                RoomUpkeep.show(fragment.requireActivity(), room) {
                    if (fragment.isAdded) fragment.view?.invalidate()
                }
            choice == bookingsLabel -> fragment.showBookingsDialog(room)
            choice == cardLabel -> fragment.showCardHoursDialog(room)
            choice == temporaryLabel -> fragment.showTemporaryDialog(room)
            choice == "👥 Members & Requests" -> fragment.showMembersDialog(room)
            choice == "🔗 Share Room" -> fragment.shareRoom(room)
            choice == "📋 Room Activity" -> RoomLog.showActivity(fragment.requireContext(), room)
            choice == "🖥️ Show as Room Display" -> RoomDisplayActivity.start(fragment.requireContext(), room.id)
            choice == "👥 Manage Admins" -> fragment.showManageAdminsDialog(room)
            choice == groupLabel -> fragment.showRoomGroupDialog(room)
            choice == "🔁 Transfer ownership" -> fragment.showTransferDialog(room)
            choice == "🚪 Step down as admin" -> fragment.confirmStepDown(room)
            choice == "🗑️ Delete Room" -> fragment.deleteRoom(room)
        }
    }

    /** The booking windows, with add + remove, and the open/booked toggle. */
    private fun showBookingsDialog(room: PrayerRoom) {
        val ctx = requireContext()
        val now = System.currentTimeMillis()
        // Only bookings that RoomAvailability.isOver does not report as over are listed. now is
        // read once, so every row and action in this dialog uses the same instant.
        val live = room.bookings.filter { !RoomAvailability.isOver(it, now) }
        val items = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        // Adds text and action together, so row i always runs actions[i]; rows with no action get
        // an empty lambda and a tap on them only closes the list.
        fun item(text: String, act: () -> Unit = {}) { items.add(text); actions.add(act) }

        // The first row only informs; when bookingLine returns null the fallback text is shown
        // instead.
        item(room.hours().bookingLine(now) ?: "Room always open — bookings are not used")
        item("➕ Add a booking") { startAddBooking(room) }
        for (booking in live) {
            item("🗓 ${RoomAvailability.seriesText(booking, now)}   (tap to remove)") {
                AlertDialog.Builder(ctx)
                    .setTitle("Remove this booking?")
                    .setMessage("${RoomAvailability.seriesText(booking, now)}\n\n" +
                            "A repeating booking leaves " + booking.repeat?.let {
                                RoomSupport.pluralise(it.count, "one week")
                            } + " as well. Remove the whole series instead if the " +
                            "arrangement has ended.")
                    .setPositiveButton("Just this one") { _, _ ->
                        RoomLog.log(room.id, ctx.getString(R.string.log_booking_removed,
                            RoomAvailability.seriesText(booking, now)))
                        // For a repeating booking, off is written as the value loaded with this
                        // room plus one, e.g. off 2 becomes 3; it is based on the room object
                        // passed in, not on a fresh read.
                        val repeat = booking.repeat
                        if (repeat != null) {
                            RoomAudit.record(room.id, ctx.getString(R.string.log_repeat_week_off,
                                RoomAvailability.seriesText(booking, now)))
                            database.child("prayerRooms").child(room.id).child("bookings")
                                .child(booking.id).child("repeat").child("off")
                                .setValue(repeat.off + 1)
                        } else {
                            RoomAudit.record(room.id, ctx.getString(R.string.log_repeat_week_off,
                                RoomAvailability.seriesText(booking, now)))
                        }
                        RoomAudit.record(room.id, ctx.getString(R.string.log_booking_removed,
                            RoomAvailability.seriesText(booking, now)))
                        RoomAudit.forget(room.id, booking.id)
                        database.child("prayerRooms").child(room.id).child("bookings")
                            .child(booking.id).removeValue()
                    }
                    .setNeutralButton("Whole series") { _, _ ->
                        RoomLog.log(room.id, ctx.getString(R.string.log_booking_removed,
                            RoomAvailability.seriesText(booking, now)))
                        RoomAudit.record(room.id, ctx.getString(R.string.log_booking_removed,
                            RoomAvailability.seriesText(booking, now)))
                        RoomAudit.forget(room.id, booking.id)
                        // Deleting the booking node removes its repeat settings with it, so every
                        // week of the series goes in one write.
                        database.child("prayerRooms").child(room.id).child("bookings")
                            .child(booking.id).removeValue()
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }
        // toggle is the state the tap switches to: true means the room is not booked-only now and
        // becomes booked-only.
        val toggle = !room.isBookedRoom
        item(if (toggle) "🔒 Make this room open only when booked"
            else "🔓 Make this room always open") {
            // Writes the string booked or always; the toast appears only once the server accepts
            // or rejects the write.
            database.child("prayerRooms/${room.id}/availability")
                .setValue(if (toggle) "booked" else "always")
                .addOnSuccessListener {
                    Toast.makeText(ctx,
                        ctx.getString(if (toggle) R.string.rooms_availability_changed_booked
                            else R.string.rooms_availability_changed_always),
                        Toast.LENGTH_LONG).show()
                }
                .addOnFailureListener { e ->
                    Toast.makeText(ctx, "Couldn't change it: ${e.message}", Toast.LENGTH_LONG).show()
                }
        }
        // Tapping a row dismisses this list and then runs that row's action, so each action opens
        // its own follow-up dialog.
        AlertDialog.Builder(ctx)
            .setTitle("📅 Bookings: ${room.name}")
            .setItems(items.toTypedArray()) { _, i -> actions[i]() }
            .setNegativeButton("Close", null).show()
    }
    /** Add a booking: pick a day, then a from-time, then when it ends. */
    private fun startAddBooking(room: PrayerRoom) {
        val ctx = requireContext()
        // Without a signed-in user there is no uid for the by field, so nothing opens.
        val uid = Firebase.auth.currentUser?.uid ?: return
        val today = Calendar.getInstance()
        // Each picker's callback creates and shows the next dialog, so day, start and end are
        // always chosen in that order, and cancelling any step ends the flow with nothing written.
        DatePickerDialog(ctx, { _, year, month, day ->
            val from = Calendar.getInstance().apply {
                // clear() drops the current seconds and milliseconds so the start lands exactly on
                // the chosen minute; the 12:00 is overwritten by the start-time picker, and month
                // arrives zero-based as Calendar expects.
                clear(); set(year, month, day, 12, 0, 0)
            }
            TimePickerDialog(ctx, { _, h, min ->
                from.set(Calendar.HOUR_OF_DAY, h); from.set(Calendar.MINUTE, min)
                // until starts one hour after from and only sets where the end picker opens, e.g.
                // a start of 18:30 opens it at 19:30.
                val until = (from.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) }
                // Worked case: start 22:00 and end 01:00 on the same day gives an earlier end, so
                // a day is added and the booking runs until 01:00 the next day; an end equal to
                // the start becomes a full 24 hours.
                TimePickerDialog(ctx, { _, h2, min2 ->
                    until.set(Calendar.HOUR_OF_DAY, h2); until.set(Calendar.MINUTE, min2)
                    // An end before the start means past midnight.
                    if (until.timeInMillis <= from.timeInMillis) until.add(Calendar.DATE, 1)
                    val note = EditText(ctx).apply {
                        hint = "Note (optional), e.g. Friday prayer"
                        setSingleLine(true); minimumHeight = 48; setPadding(10, 10, 10, 10); textSize = 16f
                        setBackgroundResource(R.drawable.edit_text_border)
                    }
                    val noteLayout = FrameLayout(ctx).apply {
                        addView(note, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(48, 32, 48, 32) })
                    }
                    // Built only to format the dialog title from the chosen times; its empty id is
                    // never saved.
                    val preview = Booking("", from.timeInMillis, until.timeInMillis)
                    val repeatOpts = arrayOf(
                        "Just this once",
                        "Every week, no end",
                        "Every week for 4 weeks",
                        "Every week for 10 weeks",
                        "Every week for another number…"
                    )
                    // repeatCounts[i] belongs to repeatOpts[i], so the two arrays must change
                    // together.
                    val repeatCounts = intArrayOf(-1, 0, 4, 10, -2) // -2 = another number, asked next
                    val repeatSpin = Spinner(ctx).apply {
                        adapter = ArrayAdapter(ctx,
                            android.R.layout.simple_spinner_dropdown_item, repeatOpts)
                    }
                    val etWeeks = EditText(ctx).apply {
                        hint = "Number of weeks"
                        inputType = android.text.InputType.TYPE_CLASS_NUMBER
                        visibility = View.GONE
                        minimumHeight = 48; setPadding(10, 10, 10, 10); textSize = 16f
                        setBackgroundResource(R.drawable.edit_text_border)
                    }
                    // The weeks field is visible only while the option mapped to -2 is selected.
                    repeatSpin.onItemSelectedListener =
                        object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                p: AdapterView<*>?, v: View?, pos: Int, id: Long
                            ) {
                                etWeeks.visibility =
                                    if (repeatCounts[pos] == -2) View.VISIBLE else View.GONE
                            }
                            override fun onNothingSelected(p: AdapterView<*>?) {}
                        }
                    val repeatPane = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(48, 0, 48, 16)
                        addView(repeatSpin)
                        addView(etWeeks)
                    }
                    val body = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(noteLayout)
                        addView(repeatPane)
                    }
                    AlertDialog.Builder(ctx)
                        .setTitle("📅 ${RoomAvailability.slotText(preview)}")
                        .setView(body)
                        .setPositiveButton("Add booking") { _, _ ->
                            val pick = repeatCounts[repeatSpin.selectedItemPosition]
                            // A blank or non-numeric entry counts as 0, and entries are capped,
                            // e.g. 800 becomes 520.
                            val count = if (pick == -2) (etWeeks.text.toString().toIntOrNull() ?: 0)
                                .coerceIn(0, 520) else pick
                            // The note is trimmed and cut to 60 characters; by records the user
                            // who added the booking.
                            val values = mutableMapOf<String, Any>(
                                "start" to from.timeInMillis, "end" to until.timeInMillis,
                                "note" to note.text.toString().trim().take(60),
                                "by" to uid
                            )
                            // -1 = this once only; 0 = every week, no end; n = the next n weeks.
                            if (count >= 0 && !(pick == -2 && count == 0)) {
                                // Worked cases: pick 0 writes weekly with count 0 (no end), pick 4
                                // writes count 4, pick -1 writes neither key, and another number
                                // with 0 or a blank entry writes neither, so it is saved as a
                                // single booking.
                                values["repeat"] = "weekly" as Any
                                values["repeatCount"] = count as Any
                            }
                            // push() makes a new unique key each time, so every confirm adds a
                            // separate booking.
                            database.child("prayerRooms/${room.id}/bookings")
                                .push().setValue(values)
                                .addOnSuccessListener {
                                    Toast.makeText(ctx, R.string.rooms_booking_added,
                                        Toast.LENGTH_LONG).show()
                                }
                                .addOnFailureListener { e ->
                                    Toast.makeText(ctx, "Couldn't add it: ${e.message}",
                                        Toast.LENGTH_LONG).show()
                                }
                        }
                        .setNegativeButton("Cancel", null).show()
                }, until.get(Calendar.HOUR_OF_DAY), until.get(Calendar.MINUTE), true).run {
                    // The end picker opens at until's hour and minute in 24-hour mode.
                    setTitle("Until what time?"); show()
                }
            }, 12, 0, true).run { setTitle("From what time?"); show() }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
            .run { setTitle("Which day?"); show() }
    }

    /**
     * Shows the room's access-card window and lets the admin set its evening start, set its
     * morning end, clear only the end, or clear both. Stored values are minutes of the day, and a
     * negative value counts as not set, as the >= 0 checks read them.
     */
    private fun showCardHoursDialog(room: PrayerRoom) {
        val ctx = requireContext()
        val from = if (room.cardFrom >= 0) RoomAvailability.clock(room.cardFrom) else "not set"
        val until = if (room.cardUntil >= 0) RoomAvailability.clock(room.cardUntil)
            else "not known (07:00 is assumed, the earliest)"
        val opts = arrayOf(
            "🌙 Card needed from: $from — tap to set",
            "🌅 Until the morning: $until — tap to set",
            "❔ Morning time not known yet",
            "Turn card hours off"
        )
        // host is the fragment handed to the write helper from inside the item callback.
        val host = this
        AlertDialog.Builder(ctx)
            .setTitle("🔑 Access card: ${room.name}")
            .setItems(opts) { _, which ->
                when (which) {
                    // When cardFrom is unset the picker starts at 19 * 60 = 1140 minutes, i.e.
                    // 19:00, and the chosen minutes are written to cardFrom.
                    0 -> showCardHoursDialogPick(ctx, "Card needed from", room.cardFrom.takeIf { it >= 0 } ?: 19 * 60) { mins ->
                        showCardHoursDialogWrite(host, room, ctx, "cardFrom" to mins)
                    }
                    // When unset it starts at 7 * 60 = 420 minutes, i.e. 07:00, matching the
                    // earliest time the label says is assumed.
                    1 -> showCardHoursDialogPick(ctx, "Card stops being needed at", room.cardUntil.takeIf { it >= 0 } ?: 7 * 60) { mins ->
                        showCardHoursDialogWrite(host, room, ctx, "cardUntil" to mins)
                    }
                    // Writing null for cardUntil clears only the morning end, which this dialog
                    // then shows as not known.
                    2 -> showCardHoursDialogWrite(host, room, ctx, "cardUntil" to null as Any?)
                    // Both keys are passed as null in one call, which clears the whole card
                    // window.
                    3 -> showCardHoursDialogWrite(host, room, ctx, "cardFrom" to null as Any?, "cardUntil" to null)
                }
            }
            .setNegativeButton("Close", null).show()
    }

}
