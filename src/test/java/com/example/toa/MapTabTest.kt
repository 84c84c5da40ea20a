/*
 * Checks the map tab and location features. It loads MainTabActivity in Robolectric, fires the
 * WebView's page-finished callback by hand, and calls the object registered as the "Android"
 * JavaScript interface to stand in for clicks on the page. Database writes should reach the page
 * as evaluated JavaScript, and bridge calls should open sheets, switch tabs or fill dialog fields.
 * Two tests drive GeofenceManager and SilentZone directly with simulated or stored coordinates and
 * check the enter/exit events and notification titles they produce.
 */
package com.example.toa

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the database instance created after the reset.
     */
    private val db get() = FirebaseDatabase.getInstance().reference
    /**
     * Captured when the test object is built and restored after each test, because one test
     * switches the default locale to German.
     */
    private val savedLocale = Locale.getDefault()
    /**
     * Three idle passes, so that work posted by callbacks during one pass still runs before the
     * test continues.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    @Before fun reset() { FirebaseDatabase.resetForTests(); FirebaseAuth.resetForTests() }
    @After fun restore() = Locale.setDefault(savedLocale)

    private fun tab(id: Int): MainTabActivity {
        val a = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        a.findViewById<View>(id).performClick(); idle()
        return a
    }

    /**
     * Robolectric's WebView does not load pages, so onPageFinished is called by hand with the last
     * requested URL to let the fragment start talking to the page.
     */
    private fun mapPage(a: MainTabActivity): Pair<GeofenceMapFragment, WebView> {
        val f = a.supportFragmentManager.findFragmentById(R.id.fragment_container) as GeofenceMapFragment
        val wv = f.requireView().findViewById<WebView>(R.id.webView)
        shadowOf(wv).webViewClient.onPageFinished(wv, shadowOf(wv).lastLoadedUrl); idle()
        return f to wv
    }

    /**
     * Looks the method up by name through reflection and takes the first match, so an overloaded
     * bridge method would be picked arbitrarily. Arguments must match the parameter types exactly.
     */
    private fun bridge(wv: WebView, name: String, vararg args: Any) {
        val o = shadowOf(wv).getJavascriptInterface("Android")
        o.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(o, *args)
        idle()
    }

    @Test fun mapTabDrawsRoomsFromDatabaseAndOpensTheirQueue() {
        FirebaseAuth.getInstance().signInAnonymously()
        val (f, wv) = mapPage(tab(R.id.nav_map))
        assertEquals("file:///android_asset/geofence_map.html", shadowOf(wv).lastLoadedUrl)
        db.child("prayerRooms/r1").setValue(mapOf("name" to "Musholla A", "latitude" to -6.2, "longitude" to 106.8, "broadcastRadius" to 300))
        idle()
        val js = shadowOf(wv).lastEvaluatedJavascript
        // The evaluated script must first clear all rooms and then add r1 as JSON, showing that
        // the full room list is redrawn from the database.
        assertTrue(js, js.startsWith("clearAllRooms();addRoom({\"id\":\"r1\",\"name\":\"Musholla A\""))
        bridge(wv, "openQueue", "r1")
        // A room's queue opens as a QueueBottomSheet tagged "queueSheet" in the map fragment's
        // child fragment manager.
        assertTrue(f.childFragmentManager.findFragmentByTag("queueSheet") is QueueBottomSheet)
    }

    @Test fun mapListenSwitchesToRoomsTabWithRoomPending() {
        FirebaseAuth.getInstance().signInAnonymously()
        val a = tab(R.id.nav_map)
        val o = shadowOf(mapPage(a).second).getJavascriptInterface("Android") as GeofenceMapFragment.GeofenceMapJsInterface
        o.listen("r1")
        // Checked before idling: the pending room id is set at once, while the switch to
        // RoomsFragment only shows up after the posted transaction runs.
        assertEquals("r1", RoomsFragment.pendingListenRoomId)
        idle()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.fragment_container) is RoomsFragment)
    }

    /**
     * Under the German locale a plain format would print a decimal comma. The expected "-6.200123"
     * and "106.800000" show that coordinates get a dot and six decimals whatever the locale.
     */
    @Test fun pickerSetCoordsFillsRegisterDialogLocaleIndependently() {
        Locale.setDefault(Locale.GERMANY)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("admin@example.com", "secret1")
        val a = tab(R.id.nav_broadcast)
        a.findViewById<View>(R.id.btnRegisterRoom).performClick(); idle()
        val register = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        register.findViewById<View>(R.id.btnPickFromMap).performClick(); idle()
        val picker = ShadowDialog.getLatestDialog()
        // Depth-first search through the picker's view tree that returns the first WebView it
        // meets, or null.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val wv = find(picker.window!!.decorView)!!
        assertEquals("file:///android_asset/map.html", shadowOf(wv).lastLoadedUrl)
        bridge(wv, "setCoords", -6.2001234, 106.8)
        assertEquals("-6.200123", register.findViewById<EditText>(R.id.etLat).text.toString())
        assertEquals("106.800000", register.findViewById<EditText>(R.id.etLng).text.toString())
    }

    /**
     * The room is centred at -6.2 with a 200 m radius, and one degree of latitude is about 111 km.
     * -6.3 is about 11 km away, so it is outside. -6.2005 is about 55 m away, so it is inside and
     * fires enter. -6.2006 is about 67 m away, still inside, so it fires nothing. Going back to
     * -6.3 fires exit.
     */
    @Test fun enteringRoomRadiusEntersItAndLeavingExits() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val g = GeofenceManager(app)
        g.setRooms(listOf(PrayerRoom(id = "room_99", name = "X", latitude = -6.2, longitude = 106.8, broadcastRadius = 200)))
        val seen = mutableListOf<String>()
        g.setOnGeofenceEnter { seen += "in:" + it.id }
        g.onGeofenceExit = { seen += "out:" + it.id }
        // Strings passed to the second callback also go into seen, so the exact expected list also
        // proves that nothing else is reported.
        g.startLocationUpdates({}, { seen += it })
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var t = 1_000L
        fun at(lat: Double) {
            // Each fix gets a newer time through t++, so no fix has the same timestamp as the one
            // before it.
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 106.8; accuracy = 10f; time = t++ })
            idle()
        }
        at(-6.3); at(-6.2005); at(-6.2006); at(-6.3)
        assertEquals(listOf("in:room_99", "out:room_99"), seen)
        g.stopLocationUpdates()
    }

    /**
     * Writes room z1 with a 100 m silent radius, then reads it back to get a real DataSnapshot for
     * SilentZone.announce.
     */
    private fun roomSnap(): DataSnapshot {
        db.child("prayerRooms/z1").setValue(mapOf("name" to "Zone", "latitude" to -6.2, "longitude" to 106.8, "silentRadius" to 100))
        var s: DataSnapshot? = null
        db.child("prayerRooms/z1").get().addOnSuccessListener { s = it }; idle()
        return s!!
    }

    @Test fun silentZoneAnnouncesQuietlyInsideAndNormallyOutside() {
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
        val snap = roomSnap()
        // -6.2002 is about 22 m from the room, inside the 100 m silent radius, so the title uses
        // the muted form.
        SilentZone.announce(app, snap, -6.2002, 106.8, "z1", "Zone")
        assertEquals("🔇 Zone is broadcasting", nm.allNotifications.single().extras.getString("android.title"))
        // -6.25 is about 5.5 km away, outside the silent radius, so the title uses the normal
        // form. single() in both checks shows that this announcement replaced the first
        // notification instead of adding a second.
        SilentZone.announce(app, snap, -6.25, 106.8, "z1", "Zone")
        assertEquals("🔊 Broadcast started — Zone", nm.allNotifications.single().extras.getString("android.title"))
    }
}
