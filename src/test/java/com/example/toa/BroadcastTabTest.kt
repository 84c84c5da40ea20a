/*
 * Drives the broadcast tab of MainTabActivity against the test Firebase database, then checks what
 * each attempt writes and what the tab shows. Each test seeds a room under prayerRooms and sets
 * BroadcastFragment.pendingSelectRoomId. It then opens the tab, presses the broadcast button and
 * reads back the currentBroadcast, webrtc and activeBroadcasts paths. The signed-in user, the
 * granted permissions and the last GPS fix are set up before every test. Whether the user is the
 * admin, and how far away they are, is therefore decided only by each room's seeded fields.
 */
package com.example.toa

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BroadcastTabTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseDatabase.getInstance().reference
    private lateinit var uid: String

    @Before
    fun reset() {
        // Both fakes are cleared first so no room or user carries over from another test. The
        // freshly created user's uid is what the seeded rooms name as admin.
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("b@example.com", "secret1")
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        // A manager built for this test is registered, so the tab does not reuse broadcast state
        // from an earlier test.
        ManagerRegistry.setBroadcasterManager(LiveBroadcastManager(app))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is at -6.2, 106.8. Rooms seeded at latitude -6.2001 are about 11 m away, and
        // rooms at -6.21 are about 1.1 km away, which decides the proximity cases.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.2; longitude = 106.8; time = System.currentTimeMillis()
        })
    }

    /**
     * Three passes, so tasks queued while the looper is running also get run.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * v stays null both when nothing is stored at the path and when the get has not completed by
     * the end of idle().
     */
    private fun read(path: String): Any? {
        var v: Any? = null
        db.child(path).get().addOnSuccessListener { v = it.value }
        idle()
        return v
    }

    private fun openTab(roomId: String): MainTabActivity {
        // Set before the activity is built so the fragment selects this room when it is created.
        BroadcastFragment.pendingSelectRoomId = roomId
        val a = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        idle()
        a.findViewById<View>(R.id.nav_broadcast).performClick()
        idle()
        a.findViewById<Button>(R.id.btnBroadcast).performClick()
        idle()
        return a
    }

    private fun status(a: MainTabActivity) = a.findViewById<TextView>(R.id.tvBroadcastStatus).text.toString()

    @Test
    fun adminStartsAndStopsABroadcast() {
        db.child("prayerRooms/r1").setValue(mapOf("name" to "North Hall", "admin" to uid,
            "latitude" to -6.2001, "longitude" to 106.8, "broadcastRadius" to 500))
        val a = openTab("r1")
        val button = a.findViewById<Button>(R.id.btnBroadcast)
        // A successful start is recorded in three places: currentBroadcast, the webrtc node, and
        // the activeBroadcasts marker.
        assertEquals(true, read("prayerRooms/r1/currentBroadcast/isActive"))
        assertEquals(uid, read("prayerRooms/r1/webrtc/broadcasterId"))
        assertEquals(uid, read("activeBroadcasts/r1/broadcasterId"))
        assertEquals("STOP\nBROADCAST", button.text.toString())
        // The looper's fake clock alone does not advance the timer, so real time must pass too.
        // After about 2 s of each, the display lies between 00:02 and 00:05.
        Thread.sleep(2000) // the timer reads the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(a.findViewById<TextView>(R.id.tvBroadcastTimer).text.matches(Regex("00:0[2-5]")))
        assertEquals("🔴 Live — waiting for listeners", status(a))

        button.performClick()
        idle()
        assertEquals("START\nBROADCAST", button.text.toString())
        // After stopping, isActive may be either false or removed and both pass; the
        // activeBroadcasts marker must be gone entirely.
        assertFalse(read("prayerRooms/r1/currentBroadcast/isActive") == true)
        assertNull(read("activeBroadcasts/r1"))
    }

    @Test
    fun refusalInALiveRoomStaysThroughTheBroadcastersHeartbeat() {
        db.child("prayerRooms/r3").setValue(mapOf("name" to "Busy Hall", "admin" to uid, "latitude" to -6.2001,
            "longitude" to 106.8, "webrtc" to mapOf("isActive" to true, "broadcasterId" to "other",
                "broadcasterHeartbeat" to System.currentTimeMillis())))
        val a = openTab("r3")
        // A fresh heartbeat from the other broadcaster arrives after the refusal, and the refusal
        // text must not be replaced by it.
        db.child("prayerRooms/r3/webrtc/broadcasterHeartbeat").setValue(System.currentTimeMillis()); idle()
        assertEquals("❌ Another broadcast is already active in this room", status(a))
    }

    @Test
    fun nonAdminFarFromAProximityRoomIsRefused() {
        // Not the admin, and about 1.1 km away: inside broadcastRadius 5000 but outside
        // broadcastStartRadius 10.
        db.child("prayerRooms/r2").setValue(mapOf("name" to "Far Room", "admin" to "someone-else",
            "latitude" to -6.21, "longitude" to 106.8, "broadcastPolicy" to "proximity",
            "broadcastRadius" to 5000, "broadcastStartRadius" to 10))
        val a = openTab("r2")
        // The refusal quotes the start radius, not the broadcast radius.
        assertEquals("Must be within 10m to start broadcast", status(a))
        // A refused start must write nothing under webrtc.
        assertNull(read("prayerRooms/r2/webrtc/broadcasterId"))
    }

    @Test
    fun onlyARoomsAdminsManageOrClearIt() {
        // r1 is administered by the test user; r2 belongs to someone else and is the room selected
        // below.
        db.child("prayerRooms/r1").setValue(mapOf("name" to "Mine", "admin" to uid, "latitude" to -6.2001, "longitude" to 106.8))
        db.child("prayerRooms/r2").setValue(mapOf("name" to "Open Room", "admin" to "someone-else",
            "latitude" to -6.21, "longitude" to 106.8, "broadcastPolicy" to "proximity", "broadcastRadius" to 5000))
        BroadcastFragment.pendingSelectRoomId = "r2"
        val a = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        idle()
        a.findViewById<View>(R.id.nav_broadcast).performClick()
        idle()
        // A long press on the room spinner tries to manage r2, which the user does not administer.
        a.findViewById<View>(R.id.spinnerRoom).performLongClick()
        idle()
        assertEquals("Only the room's admin can manage it", status(a))

        // A long press on the status line opens a confirmation. Once confirmed, the user's own
        // room r1 is deleted while r2 keeps its name.
        a.findViewById<View>(R.id.tvBroadcastStatus).performLongClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(read("prayerRooms/r1"))
        assertEquals("Open Room", read("prayerRooms/r2/name"))
    }
}
