/*
 * Robolectric tests for the room display screen and the microphone monitor it uses. `display`
 * seeds one room with a two-entry queue under the signed-in user. It then launches
 * `RoomDisplayActivity` for that room, and the tests read back its views and its status record in
 * the database. The `MicMonitor` tests run on real threads with fake input devices. They poll with
 * `until`, so the monitor's capture loop is observed in wall-clock time rather than through the
 * looper.
 */
package com.example.toa

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RoomDisplayTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseDatabase.getInstance().reference
    /**
     * Drains the main looper three times, so work queued while one drain runs (a database callback
     * that posts a UI update, for example) also runs before the test checks anything.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Clears the database and auth state before each test, so rooms and users from earlier tests
     * cannot leak in.
     */
    @Before fun reset() { FirebaseDatabase.resetForTests(); FirebaseAuth.resetForTests() }

    private fun display(split: Boolean): RoomDisplayActivity {
        // The new user's uid becomes the room's admin below.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("board@example.com", "secret1")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // One hour ahead, so both queue entries lie in the future.
        val at = System.currentTimeMillis() + 3_600_000L
        // q1 (Maghrib, at + 1 h) is written before q2 (Asr, at). The test expects Asr first, so
        // the display must order entries by scheduledTime, not by key or insertion order.
        db.child("prayerRooms/r1").setValue(mapOf("name" to "Musholla A", "admin" to uid, "splitBroadcast" to split,
            "prayerQueue" to mapOf("q1" to mapOf("prayerName" to "Maghrib", "entryType" to "prayer", "scheduledTime" to at + 3_600_000L),
                "q2" to mapOf("prayerName" to "Asr", "entryType" to "prayer", "scheduledTime" to at, "status" to "pending"))))
        // Lets the room write settle before the activity attaches its listeners.
        idle()
        // `setup()` drives the activity through create, start and resume with the room id extra.
        val a = Robolectric.buildActivity(RoomDisplayActivity::class.java,
            Intent(app, RoomDisplayActivity::class.java).putExtra(RoomDisplayActivity.EXTRA_ROOM_ID, "r1")).setup().get()
        // Lets the activity's first reads of the room arrive and fill its views.
        idle()
        return a
    }

    @Test fun displayShowsRoomAndNextEntryAndReportsItself() {
        val a = display(false)
        assertEquals("Musholla A", a.findViewById<TextView>(R.id.tvDisplayRoom).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.tvDisplayNext).text.startsWith("Next: 🕌 Asr"))
        val list = a.findViewById<RecyclerView>(R.id.recyclerDisplayQueue)
        // A RecyclerView creates no child rows until it is measured and laid out. 1080×2000 px
        // gives both entries room.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        // Each row's text is split on three spaces, and only the leading part (icon plus prayer
        // name) is compared.
        assertEquals(listOf("🕌 Asr", "🕌 Maghrib"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.split("   ")[0] })
        var status: Any? = null
        // Looks up this device's entry under roomDisplays/r1. An `online` value of true shows that
        // the activity registered itself.
        db.child("roomDisplays/r1/" + BoardStatus.deviceId(app)).get().addOnSuccessListener { status = it.child("online").value }
        idle()
        assertEquals(true, status)
    }

    @Test fun broadcastFromDisplayWithEmptyScopeGivesUp() {
        // Same room, but with splitBroadcast on.
        val a = display(true)
        a.findViewById<Button>(R.id.btnDisplayBroadcast).performClick(); idle()
        // Cancelling the dialog that Broadcast opens must leave the status at "Broadcast not
        // started" and re-enable the button.
        ShadowDialog.getLatestDialog().cancel(); idle()
        assertEquals("Broadcast not started", a.findViewById<TextView>(R.id.tvDisplayStatus).text.toString())
        assertTrue(a.findViewById<Button>(R.id.btnDisplayBroadcast).isEnabled)
    }

    /**
     * Grants microphone permission and installs one fake input device per type. The devices are
     * returned in the given order, so callers can index them.
     */
    private fun mic(vararg types: Int): List<AudioDeviceInfo> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val devices = types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(devices)
        return devices
    }

    /**
     * Polls every 10 ms for up to 5 s of real time. It does not fail on timeout, so the caller's
     * assertion reports it.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000L
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test fun silentChosenMicFallsBackToAnotherInput() {
        // Index 1 is the USB device; the headset is the only other input to fall back to.
        val usb = mic(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE)[1]
        RoomMic.choose(app, RoomMic.key(usb))
        val m = MicMonitor(app).apply { start() }
        // Waits until the monitor has actually opened the chosen USB input.
        until { m.inputLabel.startsWith("USB audio") }
        // Gives the capture thread time to start reading before the clock jump.
        Thread.sleep(200)
        // Moves the Robolectric clock 21 s ahead without waiting, so the chosen input appears to
        // have been silent that long.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
        until { m.usingFallback }
        // The label is passed as the failure message, which shows which input was in use.
        assertTrue(m.inputLabel, m.usingFallback && m.inputLabel.startsWith("Headset"))
        m.stop()
    }

    /**
     * No device types are given: only the permission grant and an empty device list.
     */
    @Test fun startRightAfterStopKeepsListening() {
        mic()
        val frames = AtomicInteger()
        val gate = CountDownLatch(1)
        // The first frame blocks its calling thread on `gate`. The old capture loop is therefore
        // still stuck inside the callback while stop and start run.
        val m = MicMonitor(app).apply { onFrame = { if (frames.getAndIncrement() == 0) gate.await() } }
        m.start()
        until { frames.get() > 0 }
        // Releases the stuck frame 300 ms later, after the stop/start pair has already returned.
        Thread { Thread.sleep(300); gate.countDown() }.start()
        m.stop(); m.start()
        // Waits past the release and takes a snapshot. Frames must keep coming 200 ms later, which
        // shows the restarted monitor is still listening.
        Thread.sleep(700)
        val seen = frames.get()
        Thread.sleep(200)
        assertTrue(frames.get() > seen)
        m.stop()
    }
}
