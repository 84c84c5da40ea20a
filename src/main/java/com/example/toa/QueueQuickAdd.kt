/*
 * Builds the flow for adding a prayer gathering (jamaah) to a room's queue, along with the
 * prayer-time arithmetic it needs. The helpers at the top take a moment and a location and work
 * out which prayer it belongs to, when a prayer next falls, and what the current and following
 * prayers are. They do this by running PrayerTimeCalculator over a day or a range of days.
 * `choose` opens a menu of four options that lead to starting a prayer, waiting for others, or the
 * full `show` sheet. That sheet keeps its chosen time, prayer and iqomah in local variables,
 * redraws them through `refresh`, and writes one queue entry per chosen room to Firebase.
 */
package com.example.toa

import android.app.TimePickerDialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object QueueQuickAdd {

    /**
     * The choices offered whenever a prayer is picked from a list; index order is the order shown
     * in each dialog.
     */
    private val PRAYERS = arrayOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha", "Jumuah", "Tarawih", "Other")

    /** Which prayer a time falls in. An adzan a short grace in front
     *  (the lead) already counts. */
    fun prayerFor(at: Long, lat: Double, lng: Double, params: PrayerTimeCalculator.Params): String {
        // The day's times come from the calendar day of `at` in the device's time zone (see
        // `timesFor`).
        val cal = Calendar.getInstance().apply { timeInMillis = at }
        val t = timesFor(cal, lat, lng, params)
        // Any result that would be Dhuhr becomes Jumuah on a Friday.
        val friday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
        // Checked from the latest prayer to the earliest, so the first match is the most recent
        // adzan already reached, lead included. Example: with a 10-minute lead and Asr at 15:20,
        // 15:12 returns "Asr". A time of 0 never matches, so a prayer missing from the calculated
        // times is skipped.
        return when {
            at on t.isha -> "Isha"
            at on t.maghrib -> "Maghrib"
            at on t.asr -> "Asr"
            // Between sunrise and Dhuhr, the morning already reads as Dhuhr, provided a sunrise
            // time was calculated.
            at on t.dhuhr || (t.sunrise > 0 && at >= t.sunrise) -> if (friday) "Jumuah" else "Dhuhr"
            at on t.fajr -> "Fajr"
            // Before Fajr the night still belongs to Isha.
            else -> "Isha"
        }
    }

    /** The next hour:minute — a time already past means tomorrow. */
    fun nextAt(hour: Int, minute: Int, now: Long = System.currentTimeMillis()): Long {
        // The same calendar day as `now`, at the requested clock time with seconds cleared.
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A time equal to `now` also moves to tomorrow. Example: at 14:00, asking for 12:00 gives
        // 12:00 tomorrow.
        if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_MONTH, 1)
        return cal.timeInMillis
    }

    /** Whether a moment is at or after an adzan — with the usual lead, so a
     *  moment just before the adzan reads as that prayer. */
    private infix fun Long.on(prayerTime: Long): Boolean =
        prayerTime > 0 && this >= prayerTime - LEAD_MS

    /**
     * The next time this jamaah can happen, working only from calculated prayer
     * times.
     */
    fun nextCalculated(
        prayer: String?,
        lat: Double,
        lng: Double,
        params: PrayerTimeCalculator.Params,
        now: Long = System.currentTimeMillis()
    ): Long {
        // Tries today and the next seven days, eight in all, and takes the first calculated time
        // after `now` that fits `prayer`. Example: asking for "Jumuah" on a Wednesday skips ahead
        // to Friday's Dhuhr.
        for (offset in 0..7) {
            val cal = Calendar.getInstance().apply {
                timeInMillis = now
                add(Calendar.DAY_OF_MONTH, offset)
            }
            // Each day's times are checked in the order of `asPrayerList`, and only times strictly
            // after `now` count.
            val times = timesFor(cal, lat, lng, params).asPrayerList()
            val isFriday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
            times.firstOrNull { (name, at) ->
                at > now && matchesPrayer(prayer, name, isFriday)
            }?.let { return it.second }
        }
        // With no match in those eight days, it falls back to one hour from now.
        return now + 60 * 60_000L
    }

    /** The prayer whose time it is now, with its adzan time — or now when
     *  that adzan is not found. */
    fun currentPrayer(
        lat: Double,
        lng: Double,
        params: PrayerTimeCalculator.Params,
        now: Long = System.currentTimeMillis()
    ): Pair<String, Long> {
        // Jumuah is searched under its calculated name, Dhuhr, but the returned name keeps
        // "Jumuah".
        val live = prayerFor(now, lat, lng, params)
        val name = if (live == "Jumuah") "Dhuhr" else live
        // Look back a day so the night between Isha and Fajr still shows
        // last night's Isha, which is the one that has come.
        for (back in 0..1) {
            // `back` = 0 is today and `back` = 1 is yesterday.
            val cal = Calendar.getInstance().apply {
                timeInMillis = now
                add(Calendar.DAY_OF_MONTH, -back)
            }
            val at = timesFor(cal, lat, lng, params).asPrayerList()
                .firstOrNull { it.first == name }?.second ?: 0L
            // Accepts a time that was found (not 0) and is not more than the lead ahead of now.
            // With the adzan at 12:05 and now 11:58, 12:05 is returned. Today's adzan of any prayer
            // but Isha is taken even when still ahead; only Isha looks back to yesterday.
            if (at in 1..(now + LEAD_MS) || (back == 0 && at > 0 && name != "Isha")) return live to at
        }
        // When neither day yields a time, the moment itself stands in as the adzan.
        return live to now
    }

    /** The prayer waiting after `after`. */
    fun nextPrayer(lat: Double, lng: Double, params: PrayerTimeCalculator.Params, after: Long): Pair<String, Long> {
        // Scans today and the seven following days for the first calculated time strictly after
        // `after`.
        for (offset in 0..7) {
            val cal = Calendar.getInstance().apply {
                timeInMillis = after
                add(Calendar.DAY_OF_MONTH, offset)
            }
            val friday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
            // The day is taken from `after` shifted by `offset`, so a search started late in the
            // evening rolls over to the next day's first time.
            val next = timesFor(cal, lat, lng, params).asPrayerList().firstOrNull { it.second > after }
            if (next != null) return (if (next.first == "Dhuhr" && friday) "Jumuah" else next.first) to next.second
        }
        // Used only when no time is found in eight days: Dhuhr, one hour after `after`.
        return "Dhuhr" to (after + 60 * 60_000L)
    }

    /** The moment on `at`'s day at a clock time given in minutes after midnight. */
    fun clockOn(at: Long, clock: Int): Long = Calendar.getInstance().apply {
        // Example: `clock` 750 gives 12:30 (750 / 60 = 12, 750 % 60 = 30) on the same calendar day
        // as `at`.
        timeInMillis = at
        set(Calendar.HOUR_OF_DAY, clock / 60)
        set(Calendar.MINUTE, clock % 60)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    // ----- The guided flow -----

    /**
     * Asks what is happening, then asks only what that answer needs.
     */
    fun choose(
        ctx: Context,
        roomId: String,
        roomName: String,
        lat: Double,
        lng: Double,
        params: PrayerTimeCalculator.Params,
        entries: List<PrayerQueue>,
        hours: RoomHours,
        somethingElse: () -> Unit
    ) {
        // The index of each item selects the branch in the `when` below, so reordering this array
        // changes what each choice does.
        val items = arrayOf(
            "🙋  I'm here — waiting for others to pray together",
            "▶  Start the prayer now",
            "🕐  A jamaah at a set time",
            "📖  Something else — khutbah, majelis, TPA, class…"
        )
        AlertDialog.Builder(ctx)
            .setTitle("What is happening?")
            .setItems(items) { _, which ->
                when (which) {
                    // The waiting and start-now paths both first ask which prayer, then hand the
                    // answer on.
                    0 -> askPrayer(ctx, lat, lng, params, "🙋 Waiting for jamaah — which prayer?") { prayer ->
                        chooseWaiting(ctx, roomId, roomName, entries, prayer)
                    }
                    1 -> askPrayer(ctx, lat, lng, params, "▶ Start now — which prayer?") { prayer ->
                        confirmStart(ctx, roomId, roomName, prayer, entries)
                    }
                    // A set time opens the full form, the prayer left to be worked out.
                    2 -> show(ctx, roomId, roomName, lat, lng, params, entries, hours = hours)
                    else -> somethingElse()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * With a location, offers the current prayer and lets another be picked;
     * without one, asks from the full list.
     */
    private fun askPrayer(
        ctx: Context, lat: Double, lng: Double,
        params: PrayerTimeCalculator.Params, title: String, then: (String) -> Unit
    ) {
        // Both coordinates being exactly 0.0 is read as having no location, the same test `show`
        // uses.
        if (lat == 0.0 && lng == 0.0) {
            AlertDialog.Builder(ctx).setTitle(title).setItems(PRAYERS) { _, i -> then(PRAYERS[i]) }.show()
            return
        }
        // The current prayer is worked out once, when the dialog opens; its adzan time is not used
        // here.
        val (current, _) = currentPrayer(lat, lng, params)
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage("It is $current time.")
            .setPositiveButton(current) { _, _ -> then(current) }
            .setNeutralButton("Another prayer…") { _, _ ->
                AlertDialog.Builder(ctx).setTitle(title)
                    .setItems(PRAYERS) { _, i -> then(PRAYERS[i]) }.show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Builds a QuickAddChooseWaiting for the room and entries, then invokes it with the prayer.
     */
    fun chooseWaiting(ctx: Context, roomId: String, roomName: String, entries: List<PrayerQueue>, prayer: String) =
        QuickAddChooseWaiting(ctx, roomId, roomName, entries)(prayer)

    /**
     * Passes straight through to `startNow`.
     */
    internal fun confirmStart(ctx: Context, roomId: String, roomName: String,
                              prayer: String, entries: List<PrayerQueue>) {
        startNow(ctx, roomId, roomName, prayer, entries)
    }

    fun startNow(ctx: Context, roomId: String, roomName: String,
                 prayer: String, entries: List<PrayerQueue>) {
        // Looks for a queued jamaah of this prayer to start, instead of making a new one.
        val now = System.currentTimeMillis()
        // Each entry is paired with its effective entry at `now`, and the tests run on that
        // effective entry. A match must be a prayer that is not done, has not started, has the
        // same name, and is either waiting or falls within 45 minutes of now.
        val prayed = entries.map { it to it.getEffectiveEntry(now) }
            .firstOrNull { (q, eff) ->
                eff.entryType == "prayer" && eff.status != "done" && eff.startedAt == 0L &&
                    eff.prayerName == prayer && (eff.isWaiting || q.occursNear(now, 45 * 60_000L))
            }
        // The first match's effective entry is passed on, or null when nothing matched.
        QueueActions.startPrayer(ctx, roomId, roomName, prayed?.second, prayer)
    }

    /**
     * The window within which an existing prayer entry counts as a possible duplicate in `save`:
     * 30 minutes either side, as checked by `occursNear`.
     */
    private val DUPLICATE_MS = 30 * 60_000L

    // ----- The sheet -----

    /**
     * The sheet for adding a jamaah. It opens with the next time for the
     * prayer, the prayer worked out from that time, and a 15-minute iqomah.
     *
     * If a prayer is already queued near the chosen time, it asks before
     * adding another.
     *
     * `preselectPrayer`, when given, fixes the prayer instead of working it out.
     */
    fun show(
        ctx: Context, roomId: String, roomName: String, lat: Double, lng: Double,
        params: PrayerTimeCalculator.Params, entries: List<PrayerQueue>,
        preselectPrayer: String? = null, hours: RoomHours = RoomHours()
    ) {
        // Nothing is built for a signed-out user; the uid is written into every entry saved below.
        val user = Firebase.auth.currentUser ?: run {
            Toast.makeText(ctx, "❌ Please sign in first", Toast.LENGTH_SHORT).show(); return
        }
        val uid = user.uid
        // Without a location, the time defaults to the next 12:00 and the prayer to Dhuhr.
        val hasLocation = !(lat == 0.0 && lng == 0.0)

        val tf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val df = SimpleDateFormat("EEE d MMM", Locale.getDefault())

        val now = System.currentTimeMillis()
        val currentPair = if (hasLocation) currentPrayer(lat, lng, params, now) else null
        // With a location, the time is the next calculated time matching `preselectPrayer`; when
        // that is null, this is simply the next prayer of any kind.
        var time = if (hasLocation) nextCalculated(preselectPrayer, lat, lng, params) else nextAt(12, 0)
        // A blank preselect is treated the same as none, so the prayer is then worked out from
        // `time`.
        var prayer = preselectPrayer?.takeIf { it.isNotBlank() }
            ?: if (hasLocation) prayerFor(time, lat, lng, params) else "Dhuhr"
        // These three variables, together with `time` and `prayer`, are the sheet's state. Each
        // handler below changes them and then calls `refresh`.
        var iqomah = 15
        // The iqomah at a fixed clock time in minutes after midnight; -1 means
        // minutes after the adzan instead.
        var iqomahClock = -1

        // Example: adzan 12:05 with `iqomah` 15 gives 12:20. With `iqomahClock` 750, it gives
        // 12:30 on the adzan's day instead.
        fun iqomahAt() = if (iqomahClock >= 0) clockOn(time, iqomahClock) else time + iqomah * 60_000L

        // 16dp converted to pixels for the current screen density.
        val pad = (16 * ctx.resources.displayMetrics.density).toInt()
        val small = pad / 2

        val timeButton = Button(ctx).apply { textSize = 30f; isAllCaps = false }
        val prayerLabel = TextView(ctx).apply { textSize = 20f; setPadding(0, small, 0, 0) }
        // Warns when the chosen time falls outside the room's hours.
        val hoursNote = TextView(ctx).apply { textSize = 14f; setPadding(0, small, 0, 0); visibility = View.GONE }
        val notThis = Button(ctx).apply { text = "Not this prayer?"; isAllCaps = false; textSize = 13f }
        // Quick picks for the current and the next prayer.
        val nowButton = Button(ctx).apply { isAllCaps = false; textSize = 13f }
        val nextButton = Button(ctx).apply { isAllCaps = false; textSize = 13f }

        val iqomahLabel = TextView(ctx).apply { textSize = 18f; gravity = Gravity.CENTER }
        val iqMinus = Button(ctx).apply { text = "−2"; textSize = 18f }
        val iqPlus = Button(ctx).apply { text = "+2"; textSize = 18f }
        val exactButton = Button(ctx).apply { isAllCaps = false; textSize = 13f }

        val imamName = EditText(ctx).apply { hint = "Imam (optional)"; setSingleLine(true) }
        val repeat = CheckBox(ctx)

        // Other rooms the user runs, to add the same jamaah to.
        val extraRooms = arrayListOf<Pair<String, String>>() // id to name
        // Holds room ids; insertion order is kept when the ids are matched back to names.
        val chosenRooms = linkedSetOf<String>()
        val buildFor = Button(ctx).apply { isAllCaps = false; textSize = 13f; visibility = View.GONE }
        // Shows the names of the chosen rooms, in the order of `extraRooms`, on the button.
        fun refreshMore() {
            val picked = extraRooms.filter { it.first in chosenRooms }.map { it.second }
            buildFor.text = if (picked.isEmpty()) "➕ Also add to other rooms you run"
                            else "✓ Also in: " + picked.joinToString(", ")
        }
        refreshMore()
        // Reads every room once, asynchronously. QuickAddLoadRooms receives the list to fill, the
        // button, this room's id and the uid.
        Firebase.database.reference.child("prayerRooms").get()
            .addOnSuccessListener { QuickAddLoadRooms(extraRooms, buildFor, roomId, uid)(it) }
        buildFor.setOnClickListener {
            val names = extraRooms.map { it.second }.toTypedArray()
            // Pre-ticks the rooms already chosen. Ticks change `chosenRooms` right away, so Cancel
            // is not offered; "Clear" empties the set instead.
            val checked = BooleanArray(names.size) { extraRooms[it].first in chosenRooms }
            AlertDialog.Builder(ctx)
                .setTitle("Also add this jamaah to…")
                .setMultiChoiceItems(names, checked) { _, which, isChecked ->
                    val id = extraRooms[which].first
                    if (isChecked) chosenRooms.add(id) else chosenRooms.remove(id)
                }
                .setPositiveButton("OK") { _, _ -> refreshMore() }
                .setNegativeButton("Clear") { _, _ -> chosenRooms.clear(); refreshMore() }
                .show()
        }

        // The default text colour, taken from the prayer label.
        fun priorColor() = prayerLabel.currentTextColor

        // Redraws every label from the current state; each handler that changes state calls it
        // afterwards.
        fun refresh() {
            timeButton.text = "🕐 " + tf.format(Date(time))
            prayerLabel.text = "🕌 $prayer · ${dayWord(df, time)}"
            // `warningFor` returns null when the time raises no warning, which hides the note.
            val closedWhy = hours.warningFor(time)
            hoursNote.text = closedWhy ?: ""
            hoursNote.visibility = if (closedWhy == null) View.GONE else View.VISIBLE

            val at = iqomahAt()
            if (iqomahClock >= 0) {
                iqomahLabel.text = "Iqomah ${tf.format(Date(at))}\nat a set time"
                // A clock iqomah earlier than the adzan is shown in red. `save` refuses the same
                // case.
                iqomahLabel.setTextColor(if (at < time) 0xFFC62828.toInt() else priorColor())
                // In clock mode, the minus button stays enabled because the clock is clamped at 0
                // instead.
                iqMinus.isEnabled = true
                exactButton.text = "⏱ Use minutes after the adzan instead"
            } else {
                iqomahLabel.text = "Iqomah ${tf.format(Date(at))}\n$iqomah min after"
                iqomahLabel.setTextColor(priorColor())
                // In minutes mode, minus is disabled below 2; the clamp in the handler keeps the
                // value from going under 0.
                iqMinus.isEnabled = iqomah >= 2
                exactButton.text = "🕐 Set the iqomah at an exact time"
            }
            // The checkbox text follows the recurrence that `doSave` will write.
            repeat.text = if (prayer == "Jumuah") "Every Friday" else "Every day at this time"
        }

        timeButton.setOnClickListener {
            // The picker opens at the current time in 24-hour form.
            val c = Calendar.getInstance().apply { timeInMillis = time }
            TimePickerDialog(ctx, { _, h, m ->
                time = nextAt(h, m)
                // A picked time always becomes its next occurrence, possibly tomorrow. With a
                // location, the prayer is then worked out again, replacing any prayer chosen
                // earlier.
                if (hasLocation) prayer = prayerFor(time, lat, lng, params)
                refresh()
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
        }
        nowButton.text = currentPair?.let { "Now · ${it.first} ${tf.format(Date(it.second))}" } ?: ""
        // The next prayer is searched after whichever is later, now or the current adzan. So when
        // the current adzan is still ahead, "Next" starts after it rather than repeating it.
        val afterCurrent = currentPair?.let { maxOf(now, it.second) }
            ?: now
        val nextPair = if (hasLocation) nextPrayer(lat, lng, params, afterCurrent) else null
        nextButton.text = nextPair?.let { "Next · ${it.first} ${tf.format(Date(it.second))}" } ?: ""
        // Sets the time to the current prayer's adzan exactly; unlike the time picker, this does
        // not move it forward a day.
        nowButton.setOnClickListener {
            currentPair?.let { pair -> prayer = pair.first; time = pair.second; refresh() }
        }
        nextButton.setOnClickListener {
            nextPair?.let { pair -> prayer = pair.first; time = pair.second; refresh() }
        }

        // Changes only the prayer name; the time stays as it is.
        notThis.setOnClickListener {
            AlertDialog.Builder(ctx).setTitle("Which prayer?")
                .setItems(PRAYERS) { _, i -> prayer = PRAYERS[i]; refresh() }.show()
        }

        iqMinus.setOnClickListener {
            // Steps of 2 minutes. The clock stays within one day (0 to 1439) and the delay within
            // 0 to 90 minutes.
            if (iqomahClock >= 0) iqomahClock = (iqomahClock - 2).coerceAtLeast(0)
            else iqomah = (iqomah - 2).coerceAtLeast(0)
            refresh()
        }
        iqPlus.setOnClickListener {
            if (iqomahClock >= 0) iqomahClock = (iqomahClock + 2).coerceAtMost(1439)
            else iqomah = (iqomah + 2).coerceAtMost(90)
            refresh()
        }
        exactButton.setOnClickListener {
            // A second tap returns to minutes mode. `iqomah` was never changed, so the earlier
            // delay comes back.
            if (iqomahClock >= 0) { iqomahClock = -1; refresh(); return@setOnClickListener }
            // The picker starts at the iqomah that minutes mode would give, so switching modes
            // begins at the same moment.
            val c = Calendar.getInstance().apply { timeInMillis = time + iqomah * 60_000L }
            TimePickerDialog(ctx, { _, h, m -> iqomahClock = h * 60 + m; refresh() },
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
        }

        val iqRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, small, 0, 0)
            // The label takes all the width left between the two buttons.
            addView(iqMinus); addView(iqomahLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); addView(iqPlus)
        }

        // Hidden without a location rather than offering buttons that can only
        // ever read blank.
        val prayerPicks = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // With no location, `currentPair` and `nextPair` are null, so both buttons would be
            // empty.
            visibility = if (hasLocation) View.VISIBLE else View.GONE
            addView(nowButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(nextButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad * 3 / 2, small, pad * 3 / 2, 0)
            addView(prayerPicks)
            addView(TextView(ctx).apply { text = "Or tap the time to change it"; textSize = 13f })
            addView(timeButton)
            addView(prayerLabel)
            addView(hoursNote)
            addView(notThis, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(iqRow)
            addView(exactButton)
            addView(imamName)
            addView(repeat)
            addView(buildFor)
            // The first draw happens once the views are in the form.
            refresh()
        }

        fun doSave(roomId: String, roomName: String) {
            // A repeat of Jumuah is weekly and anything else is daily; unticked means once.
            val rec = if (repeat.isChecked) (if (prayer == "Jumuah") "weekly" else "daily") else "once"
            val note = imamName.text.toString().trim()
            // This room always comes first, followed by the chosen rooms in the order they were
            // loaded.
            val targets = listOf(roomId to roomName) + extraRooms.filter { it.first in chosenRooms }
            // `done` counts only successes. If any room fails, it never reaches the number of
            // targets, so the multi-room toast and the WhatsApp offer are skipped.
            var done = 0
            val createdIn = arrayListOf<Pair<String, String>>()
            for ((rid, rname) in targets) {
                // A fresh key in every room.
                val id = Firebase.database.reference.child("prayerRooms/$rid/prayerQueue").push().key ?: continue
                // Both `iqomah` and `iqomahClock` are written, whichever mode is in use.
                val map = QueueActions.entryMap(id, prayer, time, uid, iqomah,
                    iqomahClock, note, rec)
                Firebase.database.reference.child("prayerRooms/$rid/prayerQueue/$id").setValue(map)
                    .addOnSuccessListener {
                        done++
                        createdIn.add(rid to rname)
                        // With a single room, the toast shows on success; with several, it shows
                        // once, after the last success.
                        if (targets.size == 1) Toast.makeText(ctx, "✅ $prayer ${tf.format(Date(time))} added", Toast.LENGTH_SHORT).show()
                        else if (done == targets.size) Toast.makeText(ctx, "✅ $prayer ${tf.format(Date(time))} added to ${targets.size} rooms", Toast.LENGTH_SHORT).show()
                        LiveNotify.queueAdded(rid, id)
                        // A local copy of the saved entry, built only to schedule notifications
                        // for this room.
                        val local = PrayerQueue(
                            id = id, entryType = "prayer", prayerName = prayer,
                            scheduledTime = time,
                            recurrence = rec, iqomahDelayMinutes = iqomah, iqomahClock = iqomahClock
                        )
                        NotificationHelper.schedulePrayerNotifications(ctx, local, rname)
                        // With several rooms, offer to share the jamaah on
                        // WhatsApp once all of them are added.
                        if (targets.size > 1 && done == targets.size) {
                            // The iqomah time is taken from a throwaway PrayerQueue carrying the
                            // same fields, so it follows that class's own rule.
                            RoomActions.offerJamaahToWhatsApp(ctx, createdIn, prayer, time,
                                PrayerQueue(scheduledTime = time, iqomahDelayMinutes = iqomah,
                                    iqomahClock = iqomahClock).iqomahAt())
                        }
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(ctx, "Couldn't add it to $rname: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
        }

        // The order is fixed: first check the iqomah, then look for duplicates, then save.
        fun save() {
            // An iqomah set at a clock time before the adzan is refused.
            if (iqomahClock >= 0 && clockOn(time, iqomahClock) < time) {
                // Returning here leaves nothing written.
                Toast.makeText(ctx, "The iqomah must be after the adzan (${tf.format(Date(time))})",
                    Toast.LENGTH_LONG).show()
                return
            }

            // Checks only the `entries` passed in, not the other rooms chosen.
            val duplicate = entries.firstOrNull { it.entryType == "prayer" && it.occursNear(time, DUPLICATE_MS) }
            if (duplicate != null) {
                // "Add another" saves to every target, the same as saving with no duplicate found.
                AlertDialog.Builder(ctx)
                    .setTitle("Already in the queue")
                    .setMessage("${duplicate.displayTitle()} at ${tf.format(Date(duplicate.getEffectiveEntry().scheduledTime))} is already there. Add another jamaah?")
                    .setPositiveButton("Add another") { _, _ -> doSave(roomId, roomName) }
                    .setNegativeButton("Cancel", null)
                    .show()
            } else doSave(roomId, roomName)
        }

        // `save` runs from the Add button, and the dialog closes either way.
        AlertDialog.Builder(ctx)
            .setTitle("🕌 Add a jamaah")
            .setView(form)
            .setPositiveButton("Add") { _, _ -> save() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ----- Helpers -----

    /** Whether a calculated prayer name matches the prayer asked for. */
    private fun matchesPrayer(prayer: String?, name: String, isFriday: Boolean): Boolean = when (prayer) {
        // Null and blank both mean any prayer will do.
        null -> true
        "Jumuah" -> name == "Dhuhr" && isFriday   // a Friday Dhuhr is Jumuah
        "Tarawih" -> name == "Isha"
        "" -> true
        else -> name == prayer
    }

    // How long before an adzan its prayer already counts.
    private const val LEAD_MS = 10 * 60_000L

    /**
     * The times are for the day `cal` falls on in the device's default time zone.
     */
    private fun timesFor(cal: Calendar, lat: Double, lng: Double, params: PrayerTimeCalculator.Params) =
        PrayerTimeCalculator.compute(lat, lng, cal, TimeZone.getDefault(), params)

    /**
     * Compares calendar days, not 24-hour spans. Example: 01:00 after midnight reads as "tomorrow"
     * even though it is only hours away.
     */
    private fun dayWord(df: SimpleDateFormat, at: Long): String {
        val target = Calendar.getInstance().apply { timeInMillis = at }
        val today = Calendar.getInstance()
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        return when {
            target.sameDay(today) -> "today"
            target.sameDay(tomorrow) -> "tomorrow"
            else -> df.format(Date(at))
        }
    }

    /**
     * Equal when both the year and the day of the year match.
     */
    private fun Calendar.sameDay(other: Calendar) =
        get(Calendar.YEAR) == other.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)

}
