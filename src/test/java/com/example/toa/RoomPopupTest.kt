/*
 * Robolectric tests for the room popup that `MainTabActivity` shows when it is opened with a room
 * id and name, the same way a notification tap opens it. `tapInPopup` launches the activity,
 * searches the latest dialog for a button by its label prefix, and clicks it. The tests then check
 * the outcome either in the service intent that was started or in the database through `read`.
 * Each test gets a fresh database, a signed-in user, and a `LiveBroadcastManager` registered as
 * the listener manager.
 */
package com.example.toa

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RoomPopupTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseDatabase.getInstance().reference
    private lateinit var uid: String

    @Before
    fun reset() {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("p@example.com", "secret1")
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Registers a real listener manager so the Listen test can read `isCurrentlyListening`
        // from it afterwards.
        ManagerRegistry.setListenerManager(LiveBroadcastManager(app))
    }

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Returns null both for a missing path and for a read whose success callback never ran.
     * Callers asserting null cannot tell these cases apart.
     */
    private fun read(path: String): Any? {
        var v: Any? = null
        db.child(path).get().addOnSuccessListener { v = it.value }
        idle()
        return v
    }

    /** Opens the room's popup the way a notification tap does, and taps the button whose text starts with [label]. */
    private fun tapInPopup(label: String) {
        // Passes the room id and name extras the way a notification tap does. `setup()` runs the
        // activity up to resume, which shows the popup.
        Robolectric.buildActivity(MainTabActivity::class.java, Intent(app, MainTabActivity::class.java)
            .putExtra(MainTabActivity.EXTRA_ROOM_ID, "r1").putExtra(MainTabActivity.EXTRA_ROOM_NAME, "North Hall")).setup()
        idle()
        // Depth-first search of the dialog's view tree that returns the first Button whose text
        // starts with `label`.
        fun find(v: View): Button? = if (v is Button && v.text.startsWith(label)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
        idle()
    }

    @Test
    fun listenStartsTheListeningService() {
        // Gives the room an active broadcast with a broadcaster, the case in which the popup
        // offers Listen.
        db.child("prayerRooms/r1").setValue(mapOf("name" to "North Hall",
            "currentBroadcast" to mapOf("isActive" to true), "webrtc" to mapOf("broadcasterId" to "someone")))
        tapInPopup("🔊 Listen")
        // Takes the oldest service intent the app has started. Robolectric records that intent but
        // does not run the service.
        val started = shadowOf(app).nextStartedService
        assertEquals(AudioStreamService::class.java.name, started.component!!.className)
        assertEquals(AudioStreamService.ACTION_START_LISTENING, started.action)
        assertEquals("r1", started.getStringExtra(AudioStreamService.EXTRA_ROOM_ID))
        // Creates the service and delivers the captured intent to it (flags 0, start id 1), so its
        // start-listening path runs.
        Robolectric.buildService(AudioStreamService::class.java, started).create().startCommand(0, 1)
        idle()
        assertEquals(true, ManagerRegistry.getListenerManager(app).isCurrentlyListening)
    }

    @Test
    fun imComingWritesAndCancelRemovesTheAttendance() {
        // One prayer entry ten minutes ahead, the one the popup's attendance button refers to.
        db.child("prayerRooms/r1").setValue(mapOf("name" to "North Hall", "prayerQueue" to mapOf("q1" to mapOf(
            "entryType" to "prayer", "prayerName" to "Asr", "scheduledTime" to System.currentTimeMillis() + 600_000))))
        tapInPopup("🙋 I'm coming")
        // Tapping records the user under the entry's attendees, keyed by uid.
        assertEquals(uid, read("prayerRooms/r1/prayerQueue/q1/attendees/$uid/uid"))
        // After joining, the reopened popup labels the same button "✓ You're coming". Tapping it
        // removes the attendance record.
        tapInPopup("✓ You're coming")
        assertNull(read("prayerRooms/r1/prayerQueue/q1/attendees/$uid"))
    }
}
