/*
 * Robolectric tests for the rooms tab of `MainTabActivity`. Each test fixes the device at -6.2,
 * 106.8 with a fresh GPS fix and seeds rooms a set distance north of it through `room`. It then
 * opens the tab and reads the laid-out RecyclerView rows or the latest dialog. The tests cover
 * distance ordering and the radius filter, listener cleanup when the tab is left, the offline
 * cache fallback, favourites, join requests, join-by-code and room links, and the range and
 * start-time rules that decide whether Listen starts a session. Database reads go through `value`,
 * and dialogs are answered through `answer`, so the tests do not depend on view ids inside
 * dialogs.
 */
package com.example.toa

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RoomsTabTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseDatabase.getInstance().reference
    private lateinit var uid: String

    @Before
    fun reset() {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        // The fragment keeps the last location in a static field. Clearing it makes every test
        // wait for the location set below.
        RoomsFragment.lastKnownLocation = null
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("r@example.com", "secret1")
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A fresh timestamp, so the fix is current for the fragment's location lookup.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps",
            Location("gps").apply { latitude = -6.2; longitude = 106.8; time = System.currentTimeMillis() })
    }

    @After
    fun stop() { ManagerRegistry.getActiveListenerManager()?.stopListening() }

    /** A room [north] degrees north of the device (0.001° ≈ 111 m). */
    private fun room(id: String, name: String, north: Double, vararg extra: Pair<String, Any>) {
        // `extra` pairs are merged after the base fields and replace any base field of the same
        // name. The admin is another user, so the test user is an ordinary listener.
        db.child("prayerRooms/$id").setValue(mapOf("name" to name, "latitude" to -6.2 + north,
            "longitude" to 106.8, "admin" to "someone") + extra)
    }

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * With no argument, launches a new activity. Given an existing one, it clicks the Rooms tab
     * again; the join-request test relies on this to get a new fragment that reloads its state.
     */
    private fun openTab(a: MainTabActivity = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()): MainTabActivity {
        a.findViewById<View>(R.id.nav_rooms).performClick()
        idle()
        return a
    }

    /**
     * Lays the list out 20000 px tall so every seeded room gets a child view. Rows are returned in
     * display order.
     */
    private fun rows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerRooms)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun names(a: Activity) = rows(a).map { it.text(R.id.tvRoomName) }

    private fun value(path: String): Any? {
        // The "unread" sentinel separates a read that never completed from a path that holds null.
        var v: Any? = "unread"
        db.child(path).get().addOnSuccessListener { v = it.value }
        idle()
        return v
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Collects the text of every TextView in the tree, depth first. Buttons are TextViews, so
     * their labels are included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Presses a button on the latest dialog and lets the resulting work run.
     */
    private fun answer(which: Int) { dialog().getButton(which).performClick(); idle() }

    @Test
    fun roomsListedInOrderWithDistanceWithinTheRadius() {
        // At about 111 m per 0.001°, the rooms are at 111 m (Near), 332 m (Live), 442 m (Far) and
        // about 2.2 km (Outside).
        room("near", "Near", 0.001)
        room("far", "Far", 0.004)
        room("live", "Live", 0.003, "webrtc" to mapOf("isActive" to true))
        room("outside", "Outside", 0.02)
        val a = openTab()
        // Outside is dropped by the radius. The live room comes first even though it is farther
        // away, and the rest follow by distance.
        assertEquals(listOf("Live", "Near", "Far"), names(a))
        assertEquals(listOf("📍 332m away", "📍 111m away", "📍 442m away"), rows(a).map { it.text(R.id.tvDistance) })
        assertEquals("3 rooms", a.findViewById<TextView>(R.id.tvRoomCount).text.toString())
    }

    @Test
    fun leavingTheTabBeforeTheLocationArrivesLeavesNoRoomsListener() {
        // The tabs are switched before any location has been delivered to the rooms fragment.
        val a = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        idle()
        for (tab in listOf(R.id.nav_rooms, R.id.nav_home)) {
            a.findViewById<View>(tab).performClick()
            // Runs each tab switch at once, so the rooms fragment is really created and then
            // removed.
            a.supportFragmentManager.executePendingTransactions()
        }
        idle()
        // Reads the database's private list of registered listeners. The name prefix also matches
        // nested and anonymous classes of RoomsFragment.
        val regs = FirebaseDatabase::class.java.getDeclaredField("registrations").apply { isAccessible = true }
            .get(FirebaseDatabase.getInstance()) as List<*>
        assertTrue(regs.none { r -> r!!.javaClass.getDeclaredField("listener").apply { isAccessible = true }
            .get(r)!!.javaClass.name.startsWith(RoomsFragment::class.java.name) })
    }

    @Test
    fun geofenceUpdatesStopAfterASecondStart() {
        val gm = GeofenceManager(app)
        var fixes = 0
        // Two starts are followed by one stop. The simulated fix must reach neither callback, so
        // the second start must not leave an update running after the stop.
        repeat(2) { gm.startLocationUpdates({ fixes++ }, {}) }
        gm.stopLocationUpdates()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location("gps").apply { latitude = -6.21; longitude = 106.8; time = System.currentTimeMillis() })
        idle()
        assertEquals(0, fixes)
    }

    @Test
    fun loadedRoomsAreCachedAndListedFromTheCacheWhenTheReadIsCancelled() {
        val cache = OfflineCacheManager.getInstance(app)
        // Starts from an empty cache, so only this test's rooms can appear in it.
        runBlocking { cache.clearAllCache() }
        room("a", "Alpha", 0.001, "webrtc" to mapOf("isActive" to true))
        room("b", "Beta", 0.002, "webrtc" to mapOf("isActive" to true))
        val a = openTab()
        // Up to 50 attempts, 50 ms apart, idling between them, then asserts the condition.
        fun until(what: () -> Boolean) { repeat(50) { if (!what()) { Thread.sleep(50); idle() } }; assertTrue(what()) }
        // Waits until both live rooms have been written to the cache.
        until { runBlocking { cache.getCachedRooms() }.map { it.id }.sorted() == listOf("a", "b") }
        // With the rooms gone from the database, the live list becomes empty.
        db.child("prayerRooms").removeValue(); idle()
        assertEquals(emptyList<String>(), names(a))
        val f = a.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // Takes the fragment's own rooms listener by reflection and cancels it with a
        // permission-denied error (code -3). The list must then be rebuilt from the cache.
        val listener = RoomsFragment::class.java.getDeclaredField("roomsDbListener").apply { isAccessible = true }.get(f) as ValueEventListener
        listener.onCancelled(DatabaseError::class.java.getDeclaredConstructor(Int::class.java, String::class.java)
            .apply { isAccessible = true }.newInstance(-3, "Permission denied"))
        until { names(a).sorted() == listOf("Alpha", "Beta") }
    }

    @Test
    fun favouriteRoomComesFirstAndStaysInANewFragment() {
        room("near", "Near", 0.001)
        room("far", "Far", 0.004)
        val a = openTab()
        // Row 1 is Far. Marking it as a favourite moves it ahead of the nearer room.
        rows(a)[1].findViewById<View>(R.id.btnFavorite).performClick()
        assertEquals(listOf("Far", "Near"), names(a))
        // The favourite survives into a new fragment, so it must be stored outside the fragment
        // instance.
        openTab(a)
        assertEquals(listOf("Far", "Near"), names(a))
        assertEquals("★", rows(a)[0].text(R.id.btnFavorite))
    }

    @Test
    fun joinRequestIsWrittenShownPendingAndCancelled() {
        // A members-only room: Listen asks to join instead of listening.
        room("gate", "Gate", 0.001, "access" to "members")
        val a = openTab()
        rows(a)[0].findViewById<View>(R.id.btnListen).performClick()
        assertTrue(texts(dialog().window!!.decorView).contains("🔒 Join Gate?"))
        answer(DialogInterface.BUTTON_POSITIVE)
        // The request is stored under roomJoinRequests/<room>/<uid> with status pending.
        assertEquals("pending", value("roomJoinRequests/gate/$uid/status"))
        assertEquals("⏳ Request sent", rows(a)[0].text(R.id.btnListen))
        openTab(a)  // a new fragment reads the request back from the database
        assertEquals("⏳ Request sent", rows(a)[0].text(R.id.btnListen))
        rows(a)[0].findViewById<View>(R.id.btnListen).performClick()
        // On a pending request, the second tap's dialog cancels it when the negative button is
        // pressed. The request is deleted and the button label is reset.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertNull(value("roomJoinRequests/gate/$uid"))
        assertEquals("🔒 Request to join", rows(a)[0].text(R.id.btnListen))
    }

    @Test
    fun joinByCodeOpensThatRoom() {
        room("secret", "Secret", 0.001, "access" to "private")
        val a = openTab()
        // A private room does not appear in the nearby list.
        assertEquals(emptyList<String>(), names(a))
        a.findViewById<View>(R.id.btnJoinWithCode).performClick()
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The code typed is the room's database id.
        find(dialog().window!!.decorView)!!.setText("secret")
        answer(DialogInterface.BUTTON_POSITIVE)
        // The code opens the same join prompt that a listed room shows.
        assertTrue(texts(dialog().window!!.decorView).contains("🔒 Join Secret?"))
        answer(DialogInterface.BUTTON_POSITIVE)
        // After the request, the private room appears in the list with its pending state.
        assertEquals(listOf("Secret"), names(a))
        assertEquals("⏳ Request sent", rows(a)[0].text(R.id.btnListen))
    }

    @Test
    fun roomLinkOpensThatRoom() {
        room("secret", "Secret", 0.001, "access" to "private")
        // A view link whose last path segment is the room id. Opening the activity with it goes
        // straight to that room's join prompt.
        val link = android.content.Intent(android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("https://rooms.example/r/secret"))
        Robolectric.buildActivity(MainTabActivity::class.java, link).setup()
        idle()
        assertTrue(texts(dialog().window!!.decorView).contains("🔒 Join Secret?"))
    }

    @Test
    fun listeningToALiveRoomInRangeStartsTheListenerAndShowsTheBar() {
        // Stores consent_given as true in toa_prefs before listening.
        app.getSharedPreferences("toa_prefs", 0).edit().putBoolean("consent_given", true).commit()
        room("live", "Live", 0.001, "webrtc" to mapOf("isActive" to true))
        val a = openTab()
        rows(a)[0].findViewById<View>(R.id.btnListen).performClick()
        idle()
        // Listening writes a listener entry keyed L_<uid> with status waiting.
        assertEquals("waiting", value("prayerRooms/live/webrtc/listeners/L_$uid/status"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.globalListeningBar).visibility)
        // The bar's Stop ends it, and Listen on the same room works again.
        a.findViewById<View>(R.id.btnStopListening).performClick(); idle()
        // Stop removes the listener entry, and a second Listen writes it again.
        assertNull(value("prayerRooms/live/webrtc/listeners/L_$uid"))
        rows(a)[0].findViewById<View>(R.id.btnListen).performClick(); idle()
        assertEquals("waiting", value("prayerRooms/live/webrtc/listeners/L_$uid/status"))
    }

    @Test
    fun liveRoomOutOfRangeShowsTheOutOfRangeMessage() {
        app.getSharedPreferences("toa_prefs", 0).edit().putBoolean("consent_given", true).commit()
        // The room is about 332 m away but broadcasts only within 100 m.
        room("live", "Live", 0.003, "broadcastRadius" to 100, "webrtc" to mapOf("isActive" to true))
        val a = openTab()
        rows(a)[0].findViewById<View>(R.id.btnListen).performClick()
        idle()
        // Out of range, the toast gives both distances and no listener entry is written.
        assertEquals("📍 Too far — 332m away (limit: 100m)", ShadowToast.getTextOfLatestToast())
        assertNull(value("prayerRooms/live/webrtc/listeners"))
    }

    @Test
    fun liveRoomWithNoLocationSaysTheLocationIsUnknown() {
        app.getSharedPreferences("toa_prefs", 0).edit().putBoolean("consent_given", true).commit()
        // With location permission taken away, the device position is unknown.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        room("live", "Live", 0.003, "broadcastRadius" to 100, "webrtc" to mapOf("isActive" to true))
        val a = openTab()
        rows(a)[0].findViewById<View>(R.id.btnListen).performClick()
        idle()
        assertEquals("📍 Location unknown — listening needs you within 100m", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun roomBeforeItsStartIsNotOpenYetAndOpensAtItsTime() {
        // The room opens 1.5 s from now.
        val start = System.currentTimeMillis() + 1_500
        room("event", "Event", 0.001, "startsAt" to start, "webrtc" to mapOf("isActive" to true))
        val a = openTab()
        assertEquals(listOf("⏳ Not open yet", "Not open yet"), listOf(rows(a)[0].text(R.id.tvBroadcastInfo), rows(a)[0].text(R.id.btnListen)))
        // Sleeps until 100 ms past the start time, because the open check reads the real clock.
        Thread.sleep(maxOf(0L, start - System.currentTimeMillis() + 100)) // the window reads the wall clock
        // A fresh fragment re-evaluates the window, and the row then shows as live.
        openTab(a)
        assertEquals(listOf("🔴 LIVE", "▶ Listen"), listOf(rows(a)[0].text(R.id.tvBroadcastInfo), rows(a)[0].text(R.id.btnListen)))
    }
}
