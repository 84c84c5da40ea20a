/*
 * Runs the listener service and two background workers directly, without WorkManager scheduling,
 * against the test Firebase database. It checks database state, saved preferences and posted
 * notifications. liveRoomNearby has one user start a broadcast in r1, then signs in as a second
 * user placed about 11 m from the room, so the workers see a live room from a listener's side.
 * Workers are invoked through doWork with hand-built parameters. run(ms) advances the main
 * looper's clock so that timed callbacks fire.
 */
package com.example.toa

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.*
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class BroadcastWorkersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    @Before fun reset() { FirebaseDatabase.resetForTests(); FirebaseAuth.resetForTests() }
    /**
     * ms is split into whole 100 ms steps, so run(250) advances only 200 ms. Callbacks scheduled
     * during one step can fire in a later step.
     */
    private fun run(ms: Long) { repeat((ms / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
    /**
     * Each read advances 200 ms so the get can complete; a null result means either nothing is
     * stored or the get has not yet answered.
     */
    private fun read(path: String): Any? { var v: Any? = null; FirebaseDatabase.getInstance().reference.child(path).get().addOnSuccessListener { v = it.value }; run(200); return v }
    private fun params(): WorkerParameters {
        val ex = Executors.newSingleThreadExecutor()
        return WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0, ex,
            WorkManagerTaskExecutor(ex), WorkerFactory.getDefaultWorkerFactory(), ProgressUpdater { _, _, _ -> TODO() }, ForegroundUpdater { _, _, _ -> TODO() })
    }
    private fun liveRoomNearby() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("a@example.com", "secret1")
        FirebaseDatabase.getInstance().reference.child("prayerRooms/r1").setValue(mapOf("name" to "Masjid", "latitude" to -6.2, "longitude" to 106.8, "broadcastRadius" to 500))
        // The first user is still signed in here, so that user becomes the broadcaster; one second
        // lets the start writes settle before the user is switched.
        LiveBroadcastManager(app).startBroadcast("r1"); run(1000)
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("x@example.com", "secret1")
        // Latitude -6.2001 against the room's -6.2 is about 11 m, well inside broadcastRadius 500.
        RoomsFragment.lastKnownLocation = Location("gps").apply { latitude = -6.2001; longitude = 106.8; time = System.currentTimeMillis(); accuracy = 5f }
    }
    private fun posted() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    private fun settings() = app.getSharedPreferences(SettingsFragment.PREF_FILE, 0).edit()

    @Test fun serviceStartsListener() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("a@example.com", "secret1")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Here the broadcaster and the listener are the same signed-in user, which is why the
        // listener node below is keyed L_ plus that uid.
        val b = ManagerRegistry.getBroadcasterManager(app); b.startBroadcast("r3"); run(2000)
        AudioStreamService.startListening(app, "r3", "Room 3")
        // startListening only queues a service start; the test builds the service from the queued
        // intent and delivers the start command itself.
        Robolectric.buildService(AudioStreamService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        run(6000)
        assertEquals("connected", read("prayerRooms/r3/webrtc/listeners/L_$uid/status"))
        assertEquals("r3", app.getSharedPreferences("audio_service_prefs", 0).getString("last_room_id", null))
        // Stopping the broadcast must end listening and clear the saved last room.
        b.stopBroadcast(); run(3000)
        assertFalse(ManagerRegistry.getListenerManager(app).isCurrentlyListening)
        assertNull(app.getSharedPreferences("audio_service_prefs", 0).getString("last_room_id", null))
    }

    @Test fun checkWorkerNotifiesLiveRoomInRange() {
        liveRoomNearby()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, RoomsFragment.lastKnownLocation)
        // With autoplay off, the expected outcome of the check is exactly one notification
        // carrying the room's name in its title.
        settings().putBoolean(SettingsFragment.PREF_AUTOPLAY, false).apply()
        runBlocking { BroadcastCheckWorker(app, params()).doWork() }
        run(500)
        assertEquals("🔊 Broadcast started — Masjid", posted().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun discoveryWorkerKeepsQuietHours() {
        liveRoomNearby()
        // Quiet hours run from the current hour to the next one, wrapping through % 24. With h =
        // 23 the window is 23 to 0, so the current time always falls inside it.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        settings().putBoolean(SettingsFragment.PREF_QUIET_HOURS, true).putInt(SettingsFragment.PREF_QUIET_HOURS_START, h)
            .putInt(SettingsFragment.PREF_QUIET_HOURS_END, (h + 1) % 24).apply()
        runBlocking { OfflineBroadcastDiscoveryWorker(app, params()).doWork() }
        assertEquals(0, posted().size)
        settings().putBoolean(SettingsFragment.PREF_QUIET_HOURS, false).apply()
        // The same live room with quiet hours off now produces exactly one notification.
        runBlocking { OfflineBroadcastDiscoveryWorker(app, params()).doWork() }
        assertEquals(1, posted().size)
    }

    @Test fun checkWorkerLeavesAMutedRoomFarAwayAlone() {
        liveRoomNearby()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // Latitude -6.3 is about 11 km from the room at -6.2, far outside its 500 m radius.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location("gps").apply { latitude = -6.3; longitude = 106.8; time = System.currentTimeMillis(); accuracy = 5f })
        // The room is also listed as muted, so both distance and muting point away from notifying.
        settings().putString("pref_muted_rooms", "r1").apply()
        runBlocking { BroadcastCheckWorker(app, params()).doWork() }
        run(500)
        assertEquals(0, posted().size)
    }
}
