/*
 * Robolectric tests that drive the app through its settings tab and through push messages. Each
 * test seeds preferences, the offline cache, the in-process Firebase database or the shadow
 * LocationManager. It then clicks views, hands a data message to a built ToaMessagingService, or
 * calls a receiver, and checks notifications, ringer mode, WorkManager jobs, database values or
 * on-screen text. Queued main-thread work runs only when the helpers idle the main looper, and
 * waitFor polls for results that take longer.
 */
package com.example.toa

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsAndPushTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(SettingsFragment.PREF_FILE, 0)
    private val cache get() = OfflineCacheManager.getInstance(app)

    @Before fun reset() {
        // The resets come first, so sign-in starts from empty auth and every test runs as a fresh
        // anonymous user; the relay test makes that user's uid the room admin.
        FirebaseDatabase.resetForTests(); FirebaseAuth.resetForTests()
        FirebaseAuth.getInstance().signInAnonymously()
    }
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    private fun waitFor(what: String, cond: () -> Boolean) {
        // The condition is checked before each pause, so one that is already true returns at once.
        // Otherwise up to 100 rounds of a 50 ms sleep plus idle (at least 5 s in all) pass before
        // the test fails with the label.
        repeat(100) { if (cond()) return; Thread.sleep(50); idle() }
        fail(what)
    }
    /**
     * Reads each posted notification's title from the standard android.title extra, treats a
     * missing title as empty, and keeps only broadcast-start titles, so other notifications do not
     * change the counts.
     */
    private fun broadcastTitles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title").orEmpty() }.filter { it.startsWith("🔊 Broadcast started") }
    private fun settingsTab(): MainTabActivity {
        val a = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        a.findViewById<View>(R.id.nav_settings).performClick()
        idle()
        return a
    }
    private fun standAt(lat: Double, lng: Double) {
        // Granting fine location passes the permission check of the FusedLocationProviderClient
        // shown here, which then takes this 5 m GPS fix as its best last-known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location("gps").apply { latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f })
    }
    private fun push(vararg data: Pair<String, String>) {
        Robolectric.buildService(ToaMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("toa@fcm.example").setData(mapOf(*data)).build())
        idle()
    }
    /**
     * Only latitude varies, and one degree of it is about 111 km. From -6.2, a room at -6.2001
     * lies about 11 m away, inside the 500 m radius, and one at -6.3 lies about 11 km away,
     * outside it.
     */
    private fun broadcastStart(room: String, lat: Double) = push("type" to "broadcast_start", "roomId" to room,
        "roomName" to "Room $room", "broadcasterId" to "someoneElse", "latitude" to "$lat", "longitude" to "106.8", "broadcastRadius" to "500")

    @Test fun quietHoursSetInSettingsSilenceBroadcastNotification() {
        val a = settingsTab()
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        a.findViewById<SwitchCompat>(R.id.switchQuietHours).isChecked = true
        val start = a.findViewById<EditText>(R.id.etQuietHoursStart)
        val end = a.findViewById<EditText>(R.id.etQuietHoursEnd)
        fun window(from: Int, to: Int) {
            // No save button is pressed, so the edits must take effect through text and focus
            // changes alone, because the notification call follows at once.
            start.requestFocus(); start.setText("$from"); end.requestFocus(); end.setText("$to"); start.requestFocus()
        }
        // For h = 23 this sets 23 to 0, a window across midnight that contains the current hour;
        // the modulo keeps both ends within 0 to 23.
        window(h, (h + 1) % 24)
        NotificationHelper.notifyBroadcastStart(app, "r1", "Room r1")
        assertEquals(0, broadcastTitles().size)
        // One hour later (for h = 23, 0 to 1) the current hour falls outside the window, so the
        // same call must now post exactly one broadcast notification.
        window((h + 1) % 24, (h + 2) % 24)
        NotificationHelper.notifyBroadcastStart(app, "r1", "Room r1")
        assertEquals(1, broadcastTitles().size)
    }

    @Test fun broadcastStartPushInRangePostsItsNotification() {
        prefs.edit().putBoolean(SettingsFragment.PREF_AUTOPLAY, false).apply()
        standAt(-6.2, 106.8)
        broadcastStart("r1", -6.2001)
        assertEquals(listOf("🔊 Broadcast started — Room r1"), broadcastTitles())
    }

    @Test fun broadcastStartPushForMutedOrFarRoomPostsNone() {
        prefs.edit().putBoolean(SettingsFragment.PREF_AUTOPLAY, false).putString("pref_muted_rooms", "r10,r2").apply()
        standAt(-6.2, 106.8)
        broadcastStart("r1", -6.3)
        // r2 is about 11 m away but is in the comma-separated muted list, and r1 above is out of
        // range, so neither may notify.
        broadcastStart("r2", -6.2001)
        assertEquals(emptyList<String>(), broadcastTitles())
    }

    @Test fun queueAddedPushOpensItsRoom() {
        push("type" to "queue_added", "roomId" to "r1", "queueId" to "q1", "roomName" to "Room r1",
            "scheduledTime" to "${System.currentTimeMillis() + 3_600_000}")
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's PendingIntent is unwrapped to its saved Intent, which launches the
        // activity as tapping the notification would.
        val a = Robolectric.buildActivity(MainTabActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()
        assertEquals(R.id.nav_rooms, a.bottomNav.selectedItemId)
    }

    @Test fun prayerStartPushSilencesAndPrayerEndRestores() {
        prefs.edit().putBoolean(SettingsFragment.PREF_SILENCE_IN_PRAYER, true).apply()
        standAt(-6.2, 106.8)
        val audio = app.getSystemService(AudioManager::class.java)
        // The device stands exactly at the room's coordinates, well inside the 100 m silent
        // radius, and endsAt is ten minutes (600,000 ms) ahead.
        push("type" to "prayer_start", "roomId" to "r1", "roomName" to "Room r1", "by" to "someoneElse",
            "endsAt" to "${System.currentTimeMillis() + 600_000}", "latitude" to "-6.2", "longitude" to "106.8", "silentRadius" to "100")
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        push("type" to "prayer_end", "roomId" to "r1")
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    }

    @Test fun bootReceiverSchedulesTheThreeWorkers() {
        val wm = WorkManager.getInstance(app)
        // Waiting on the cancel result clears work left by earlier tests, so only the receiver's
        // scheduling can satisfy the checks.
        wm.cancelAllWork().result.get()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        for (name in listOf("periodic_broadcast_check", "prayer_queue_autofill", "offline_broadcast_discovery"))
            assertTrue(name, wm.getWorkInfosForUniqueWork(name).get().any { !it.state.isFinished })
    }

    @Test fun finishedListenIsRecordedAndAnalyticsShowsIt() {
        runBlocking { cache.clearAllCache() }
        // The room is live with another user broadcasting, and its current broadcast points at
        // queue entry m1, a Maghrib prayer, which the analytics later name as the most popular
        // prayer.
        FirebaseDatabase.getInstance().reference.child("prayerRooms/rA").setValue(mapOf("name" to "Room A",
            "webrtc" to mapOf("isActive" to true, "broadcasterId" to "someoneElse"), "currentBroadcast" to mapOf("prayerEntryId" to "m1"),
            "prayerQueue" to mapOf("m1" to QueueActions.entryMap("m1", "Maghrib", System.currentTimeMillis(), "someoneElse"))))
        val listener = LiveBroadcastManager(app)
        listener.startListening("rA", "Room A")
        idle()
        listener.stopListening()
        waitFor("history recorded") { runBlocking { cache.getRecentBroadcasts() }.map { it.roomId } == listOf("rA") }
        val a = settingsTab()
        a.findViewById<View>(R.id.btnViewAnalytics).performClick()
        waitFor("analytics shown") { a.findViewById<TextView>(R.id.tvTotalBroadcasts)?.text == "1" }
        // The favourite room is shown by its id, rA, not by the name Room A.
        assertEquals("rA", a.findViewById<TextView>(R.id.tvFavoriteRoom).text)
        assertEquals("Maghrib", a.findViewById<TextView>(R.id.tvMostPopularPrayer).text)
    }

    @Test fun logsScreenListsRecordedLine() {
        AppLogger.get().i("LogsTest", "a line to find")
        val a = settingsTab()
        a.findViewById<View>(R.id.btnViewLogs).performClick()
        idle()
        assertTrue(a.findViewById<TextView>(R.id.tvLogs).text.contains("LogsTest: a line to find"))
    }

    @Test fun clearCacheEmptiesCachedRooms() {
        runBlocking { cache.cachePrayerRooms(listOf(PrayerRoom(id = "r1", name = "Room r1", isActive = true))) }
        assertEquals(1, runBlocking { cache.getCachedRooms() }.size)
        val a = settingsTab()
        a.findViewById<View>(R.id.rowClearCache).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Cache cleared" }
        assertEquals(0, runBlocking { cache.getCachedRooms() }.size)
    }

    @Test fun relayChosenInTheQueueAndPrayerMenuIsStoredAndItsScopePlaysFromAPush() {
        prefs.edit().putBoolean(SettingsFragment.PREF_AUTOPLAY, false).apply()
        FirebaseDatabase.getInstance().reference.child("prayerRooms/r1")
            .setValue(mapOf("name" to "Room r1", "admin" to FirebaseAuth.getInstance().currentUser!!.uid))
        val a = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        a.findViewById<View>(R.id.nav_rooms).performClick()
        idle()
        // RecyclerView creates its item views only during layout, so the list is measured and laid
        // out by hand before its first child is read.
        val rooms = a.findViewById<RecyclerView>(R.id.recyclerRooms).apply { measure(1000, 2000); layout(0, 0, 1000, 2000) }
        rooms.getChildAt(0).findViewById<View>(R.id.btnManage).performClick()
        idle()
        // Each click opens the next list dialog. Items are matched by prefix, so any text after
        // these labels is ignored.
        for (row in listOf("🕌 Queue & prayer", "🔊 This device as voice relay: no", "🏠 Relay inside")) {
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(row) }
            list.performItemClick(null, i, i.toLong())
            idle()
        }
        var stored: Any? = null
        // The chosen scope is read back from the database under this device's relay id, and idle()
        // lets the success listener run before the check.
        FirebaseDatabase.getInstance().reference.child("prayerRooms/r1/relays/${VoiceRelay.deviceId(app)}/scope").get()
            .addOnSuccessListener { stored = it.value }
        idle()
        assertEquals("inside", stored)
        // Drains the services recorded so far, so the next read returns only what the push starts.
        while (shadowOf(app).nextStartedService != null) {}
        push("type" to "broadcast_start", "roomId" to "r1", "roomName" to "Room r1", "broadcasterId" to "someoneElse", "scope" to "inside")
        assertEquals("r1", shadowOf(app).nextStartedService.getStringExtra(AudioStreamService.EXTRA_ROOM_ID))
        // With the relay started, no broadcast notification is posted either, even though autoplay
        // is off.
        assertEquals(emptyList<String>(), broadcastTitles())
    }
}
