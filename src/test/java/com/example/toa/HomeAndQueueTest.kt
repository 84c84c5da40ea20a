/*
 * Exercises the home tab and the prayer-queue sheet of MainTabActivity end to end under
 * Robolectric. It runs against the test Firebase database, a LocalServer on a free port, and a GPS
 * fix at room r1's own coordinates. Every test starts from an anonymous user who administers r1,
 * which uses the MAKKAH method. Queue entries are either seeded with QueueActions.entryMap or
 * added through the sheet's dialogs. Besides the text on screen, the tests check the ringer mode,
 * notifications, alarms, location listeners, and the auto-fill worker and sweep. settle() advances
 * the looper's clock so that timed refreshes and database callbacks run.
 */
package com.example.toa

import android.Manifest
import android.app.Application
import android.app.TimePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.LocalServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class HomeAndQueueTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseDatabase.getInstance().reference
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * JUnit creates a new instance for each test, so each test starts its own server, and stop()
     * shuts it down afterwards.
     */
    private val server = LocalServer.start(0)
    private lateinit var uid: String
    private val lat = 21.4225
    private val lng = 39.8262

    @Before fun reset() {
        FirebaseDatabase.resetForTests(); FirebaseAuth.resetForTests()
        // Both base URLs point at this test's server and are set before any activity is built.
        System.setProperty("toa.rooms.base", server.base()); System.setProperty("toa.notify.base", server.base())
        // The static fix is cleared so a location left by an earlier test is not reused.
        RoomsFragment.lastKnownLocation = null
        FirebaseAuth.getInstance().signInAnonymously()
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        db.child("prayerRooms/r1").setValue(mapOf("name" to "Masjid", "admin" to uid, "latitude" to lat, "longitude" to lng,
            "silentRadius" to 100, "prayerCalcMethod" to "MAKKAH"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix equals the room's coordinates, so the user is 0 m from r1.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location("gps").apply { latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis() })
    }

    @After fun stop() = server.stop()

    /**
     * Five 200 ms steps, giving one second of fake time per call.
     */
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
    /**
     * Every seeded entry uses id e1, prayer Asr and room r1, created by this user; writing again
     * replaces it.
     */
    private fun entry(at: Long) = db.child("prayerRooms/r1/prayerQueue/e1").setValue(QueueActions.entryMap("e1", "Asr", at, uid))
    private fun home() = Robolectric.buildActivity(MainTabActivity::class.java).setup().get().also { settle() }
    private fun sheet(a: MainTabActivity, room: String = "r1"): View {
        QueueBottomSheet.forRoom(PrayerRoom(id = room, name = "Masjid"), uid).show(a.supportFragmentManager, "queueSheet"); settle()
        return a.supportFragmentManager.findFragmentByTag("queueSheet")!!.requireView()
    }
    /**
     * RecyclerView creates no rows until it is measured and laid out, so a 1080×4000 pass is
     * forced first. The !! fails the test if position 0 has no holder.
     */
    private fun row(rv: RecyclerView): View {
        val spec = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
        rv.measure(spec(1080), spec(4000)); rv.layout(0, 0, 1080, 4000)
        return rv.findViewHolderForAdapterPosition(0)!!.itemView
    }
    /**
     * .result is read at once, and a Task's result throws if the get has not completed, so this
     * depends on the test database answering synchronously.
     */
    private fun count() = db.child("prayerRooms/r1/prayerQueue/e1/attendeeCount").get().result.getValue(Long::class.java)
    /**
     * Depth-first list of the view and all of its descendants, with each parent before its
     * children.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test fun entryAddedInSheetShowsOnHomeWithCountdown() {
        val a = home()
        // Item 3 of the chooser opens the entry form; confirming that form adds one entry.
        sheet(a).findViewById<View>(R.id.btnQueueSheetAdd).performClick(); settle()
        val choose = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        choose.performItemClick(choose.adapter.getView(3, null, choose), 3, 3L); settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle()
        // single() fails if the add wrote no entry or more than one, and the prayer name is read
        // back rather than assumed.
        val name = db.child("prayerRooms/r1/prayerQueue").get().result.children.single().child("prayerName").getValue(String::class.java)!!
        // More than a minute of fake time passes before the card and the next-prayer line are
        // checked for the name and an "in …" countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); settle()
        val card = row(a.findViewById(R.id.recyclerHomeQueue))
        assertTrue(card.findViewById<TextView>(R.id.tvHomeQueuePrayer).text.contains(name))
        assertTrue(card.findViewById<TextView>(R.id.tvHomeQueueCountdown).text.startsWith("in "))
        assertTrue(a.findViewById<TextView>(R.id.tvNextPrayerCountdown).text.contains(name))
    }

    @Test fun activityEntryIsNamedInTheCountdown() {
        // An activity entry has an empty prayer name, so the countdown must name it from entryType
        // and quote the room name.
        db.child("prayerRooms/r1/prayerQueue/e1").setValue(QueueActions.entryMap("e1", "", System.currentTimeMillis() + 30 * 60_000L, uid)
            + mapOf("entryType" to "majelis", "topic" to "Tafsir Al-Kahf"))
        val a = home()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); settle()
        assertTrue(a.findViewById<TextView>(R.id.tvNextPrayerCountdown).text.startsWith("🕌 Next: Majelis @ \"Masjid\""))
    }

    @Test fun attendingRaisesTheCountAndLeavingLowersIt() {
        entry(System.currentTimeMillis() + 30 * 60_000L)
        val rv = home().findViewById<RecyclerView>(R.id.recyclerHomeQueue)
        // Join works as a toggle: the first press adds the user and sets attendeeCount to 1, and
        // the second press removes them and brings it back to 0.
        row(rv).findViewById<Button>(R.id.btnHomeQueueJoin).performClick(); settle()
        assertEquals(1L, count()); assertEquals("👥 1", row(rv).findViewById<Button>(R.id.btnHomeQueueAttendees).text.toString())
        // The row is fetched again after each settle because the adapter may have rebound it.
        row(rv).findViewById<Button>(R.id.btnHomeQueueJoin).performClick(); settle()
        assertEquals(0L, count()); assertEquals("👥 0", row(rv).findViewById<Button>(R.id.btnHomeQueueAttendees).text.toString())
    }

    @Test fun timePickedInTheFormStaysWhenThePrayerFollowsIt() {
        val a = home()
        sheet(a).findViewById<View>(R.id.btnQueueSheetAdd).performClick(); settle()
        val choose = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        choose.performItemClick(choose.adapter.getView(3, null, choose), 3, 3L); settle()
        val form = ShadowDialog.getLatestDialog().window!!.decorView
        // The second Spinner in depth-first order is the prayer choice. The target is whichever of
        // Asr and Isha is not already selected, so a change can be seen.
        val prayer = all(form).filterIsInstance<Spinner>()[1]
        val target = if (prayer.selectedItem == "Asr") "Isha" else "Asr"
        // The picked time is 20 minutes after the target's next calculated time. The form must
        // then select the target and keep the picked HH:mm on its time button.
        val at = Calendar.getInstance().apply {
            timeInMillis = QueueQuickAdd.nextCalculated(target, lat, lng, PrayerTimeCalculator.Method.MAKKAH.params) + 20 * 60_000L }
        // The first Button in the form opens the time picker.
        all(form).filterIsInstance<Button>().first().performClick(); settle()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle()
        assertEquals(target, prayer.selectedItem)
        assertTrue(all(form).filterIsInstance<Button>().first().text.startsWith(SimpleDateFormat("HH:mm").format(at.time)))
    }

    @Test fun leavingAndClosingTheSheetAtOnceDoesNotCrash() {
        entry(System.currentTimeMillis() + 30 * 60_000L)
        // The user is seeded as already attending e1, so the sheet's row offers Leave.
        db.child("prayerRooms/r1/prayerQueue/e1/attendees/$uid").setValue(mapOf("uid" to uid, "joinedAt" to System.currentTimeMillis()))
        val a = home()
        // Leave is pressed and the sheet dismissed before the leave write's callbacks run.
        // executePendingTransactions completes the dismissal first, yet the attendance must still
        // be removed.
        row(sheet(a).findViewById(R.id.recyclerQueueSheet)).findViewById<Button>(R.id.btnLeaveQueue).performClick()
        (a.supportFragmentManager.findFragmentByTag("queueSheet") as DialogFragment).dismiss(); a.supportFragmentManager.executePendingTransactions(); settle()
        assertNull(db.child("prayerRooms/r1/prayerQueue/e1/attendees/$uid").get().result.value)
    }

    @Test fun fillArrivingAfterTheRoomsTabLeftStillAddsThePrayers() {
        // The fill callback is called directly with a RoomsFragment that is never attached, as
        // when the query answers after the Rooms tab has gone. Every prayer later than now must
        // still be written.
        val times = PrayerTimeCalculator.compute(lat, lng, Calendar.getInstance(), TimeZone.getDefault(), PrayerTimeCalculator.Method.MAKKAH.params)
        val q = db.child("prayerRooms/r1/prayerQueue")
        RoomsFragmentFillQueueFromPrayerTimesCallback(times, RoomsFragment(), q, uid, "Masjid")(q.get().result)
        assertEquals(times.asPrayerList().count { it.second > System.currentTimeMillis() }.toLong(), q.get().result.childrenCount)
    }

    @Test fun leavingHomeLeavesNoLocationRequestBehind() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        fun leave(a: MainTabActivity) { a.selectTab(R.id.nav_settings); a.supportFragmentManager.executePendingTransactions() }
        // Left while home's 30 s refresh is looking up the location, with no cached fix to find.
        val a = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        // With no cached fix, the refresh has to request one. The listener leaves home as soon as
        // the status shows "Finding", posting the switch so it happens after the current callback.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        a.findViewById<TextView>(R.id.tvLocationStatus).doAfterTextChanged { if ("Finding" in it.toString()) Handler(Looper.getMainLooper()).post { leave(a) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); settle()
        // Leaving home must remove every location listener.
        assertEquals(0, shadowOf(lm).locationUpdateListeners.size)
        // The one-shot request, waiting for a fix, when home is left.
        leave(home())
        // The GPS fix is still null from above, so the new home's first lookup cannot be served
        // from the cache.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); settle()
        assertEquals(0, shadowOf(lm).locationUpdateListeners.size)
    }

    @Test fun weeklyEntryRepeatsOnTheNextWeek() {
        val now = System.currentTimeMillis()
        // The entry was done a week ago and scheduled 7 days minus 1 hour before now, so next
        // week's occurrence is 1 hour from now.
        val stored = PrayerQueue(id = "w", prayerName = "Jumuah", recurrence = "weekly", status = "done",
            scheduledTime = now - 7 * 86_400_000L + 3_600_000L, startedAt = now - 7 * 86_400_000L)
        // Calendar adds 7 days while keeping the wall-clock time across a daylight-saving change,
        // and getEffectiveEntry must agree with it.
        val nextWeek = Calendar.getInstance().apply { timeInMillis = stored.scheduledTime; add(Calendar.DAY_OF_MONTH, 7) }.timeInMillis
        val next = stored.getEffectiveEntry(now)
        // The repeat comes back pending, with startedAt reset to 0.
        assertEquals(nextWeek, next.scheduledTime); assertEquals("pending", next.status); assertEquals(0L, next.startedAt)
        // occursNear matches the recurring time within 60 s, but not 3 days before it.
        assertTrue(stored.occursNear(nextWeek, 60_000L)); assertFalse(stored.occursNear(nextWeek - 3 * 86_400_000L, 60_000L))
        // An end date of now stops the repeat, so the entry comes back equal to itself.
        val ended = stored.copy(recurrenceEndDate = now)
        assertEquals(ended, ended.getEffectiveEntry(now))
    }

    private fun startFromSheet(): RecyclerView {
        // Silencing during prayer is turned on, and the entry starts in 5 minutes; the test then
        // presses Start on it.
        app.getSharedPreferences(SettingsFragment.PREF_FILE, 0).edit().putBoolean(SettingsFragment.PREF_SILENCE_IN_PRAYER, true).apply()
        entry(System.currentTimeMillis() + 5 * 60_000L)
        val rv = sheet(home()).findViewById<RecyclerView>(R.id.recyclerQueueSheet)
        row(rv).findViewById<Button>(R.id.btnStartPrayer).performClick(); settle()
        // Starting must switch the ringer to vibrate; the two tests below check that it is
        // restored.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        return rv
    }

    @Test fun startingAPrayerSilencesAndEndingItRestores() {
        val rv = startFromSheet()
        row(rv).findViewById<Button>(R.id.btnEndPrayer).performClick(); settle()
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    }

    @Test fun undoOnTheNoticeRestoresTheRinger() {
        startFromSheet()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notice is the only notification carrying an action, and its first action is undo.
        // Its saved intent is handed straight to PrayerSilenceReceiver.
        val undo = shadowOf(nm).allNotifications.single { it.actions?.isNotEmpty() == true }.actions[0].actionIntent
        PrayerSilenceReceiver().onReceive(app, shadowOf(undo).savedIntent)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    }

    private fun params(): WorkerParameters {
        val ex = Executors.newSingleThreadExecutor()
        return WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0, ex,
            WorkManagerTaskExecutor(ex), WorkerFactory.getDefaultWorkerFactory(), ProgressUpdater { _, _, _ -> TODO() }, ForegroundUpdater { _, _, _ -> TODO() })
    }

    @Test fun autoFillAddsTodayAndTomorrowOnce() {
        // Auto-fill is switched on for r1 only.
        db.child("prayerRooms/r1/autoQueueFromPrayerTimes").setValue(true)
        val now = System.currentTimeMillis()
        // The expected entries are the calculated prayers of today and tomorrow that are still
        // ahead of now.
        val due = (0..1).flatMap { d ->
            PrayerTimeCalculator.compute(lat, lng, Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, d) }, TimeZone.getDefault(),
                PrayerTimeCalculator.Method.MAKKAH.params).asPrayerList().filter { it.second > now }
        }
        fun run() = runBlocking { PrayerQueueAutoFillWorker(app, params()).doWork() }
        fun queued() = db.child("prayerRooms/r1/prayerQueue").get().result.children.map { it.child("scheduledTime").getValue(Long::class.java) }
        assertEquals(ListenableWorker.Result.success(), run())
        // Queued times must match the expected times exactly, compared after sorting.
        assertEquals(due.map { it.second }.sorted(), queued().sortedBy { it })
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).scheduledAlarms
        // An alarm must also be scheduled at each queued time.
        assertTrue(alarms.map { it.triggerAtTime }.containsAll(due.map { it.second }))
        // A second run must add nothing, so the count stays at due.size.
        run()
        assertEquals(due.size, queued().size)
    }

    @Test fun nudgeNearAnIqomahWithNoOneComingMovesItFiveMinutes() {
        // The entry was scheduled 13 minutes ago and has no attendees, so the sheet shows the
        // nudge.
        val at = System.currentTimeMillis() - 13 * 60_000L
        entry(at)
        sheet(home())
        val nudge = all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
        assertTrue(nudge.any { it.text.endsWith("No one has said they're coming.") })
        nudge.single { it is Button && it.text == "+5 min" }.performClick(); settle()
        val e = PrayerQueue.fromSnapshot(db.child("prayerRooms/r1/prayerQueue/e1").get().result)
        // After +5 min the iqomah falls 20 minutes after the scheduled time, so before the press
        // it was 15 minutes after.
        assertEquals(at + 20 * 60_000L, e.iqomahAt())
    }

    @Test fun sweepRemovesAnOldOnceEntryAndClosesAWeeklyOnePastItsDeleteAt() {
        val now = System.currentTimeMillis()
        val q = db.child("prayerRooms/swept/prayerQueue")  // a room no other test sweeps: sweeps are throttled per room
        // A one-time entry 25 hours old must be removed.
        q.child("old").setValue(QueueActions.entryMap("old", "Fajr", now - 25 * 3_600_000L, uid))
        // A weekly entry that started 15 minutes ago, with deleteAt 1 minute in the past, must be
        // kept but marked done.
        q.child("wk").setValue(QueueActions.entryMap("wk", "Asr", now - 20 * 60_000L, uid, recurrence = "weekly") +
            mapOf("startedAt" to now - 15 * 60_000L, "deleteAt" to now - 60_000L))
        // Opening the sheet on this room is what runs the sweep.
        sheet(home(), "swept")
        assertNull(q.child("old").get().result.value)
        assertEquals("done", q.child("wk/status").get().result.value)
    }
}
