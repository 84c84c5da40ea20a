/*
 * Robolectric tests of the launch flow, the login form and the main tab screen. Each test builds
 * an activity, clicks its views and checks what it started next, which fragment or text it shows,
 * and the state left in the in-process FirebaseAuth and database. Auth and database are reset
 * before each test with nobody signed in, so each test signs in or creates its user itself.
 * Chained screens are followed by hand: an intent recorded by one activity's shadow builds the
 * next activity, and a recorded service intent creates and starts that service.
 */
package com.example.toa

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartAndTabsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    @Before fun reset() { FirebaseDatabase.resetForTests(); FirebaseAuth.resetForTests() }
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Depth-first search for a TextView whose text equals the given string exactly. The first
     * match in child order wins, and null means there was none.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    @Test fun launcherSignsInGuestThenOnboardingThenMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        // With nobody signed in, the launcher signs in as an anonymous guest before handing over
        // to onboarding.
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        assertTrue(login.isFinishing)
        val toOnboarding = shadowOf(login).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, toOnboarding.component!!.className)
        // Each later activity is built from the intent the previous one recorded, so the extras
        // passed along are kept.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, toOnboarding).setup().get()
        onboarding.findViewById<View>(R.id.btnSkip).performClick()
        val toMain = shadowOf(onboarding).nextStartedActivity
        assertEquals(MainTabActivity::class.java.name, toMain.component!!.className)
        val main = Robolectric.buildActivity(MainTabActivity::class.java, toMain).setup().get()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
    }

    @Test fun signedInLaunchBeforeOnboardingOpensTheSavedRoomDisplayWhenLocked() {
        // In the FirebaseAuth shown here, creating the account also makes it the current user, so
        // the launch starts signed in with email.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("d@example.com", "secret1")
        // commit() writes synchronously, so the saved room is stored before the login screen reads
        // it.
        app.getSharedPreferences("toa_room_display", 0).edit().putString(RoomDisplayActivity.EXTRA_ROOM_ID, "r1").commit()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(login.isFinishing)
        assertEquals(RoomDisplayActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test fun eachTabShowsItsFragment() {
        FirebaseAuth.getInstance().signInAnonymously()
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        for ((tab, cls) in listOf(R.id.nav_rooms to RoomsFragment::class.java, R.id.nav_broadcast to BroadcastFragment::class.java,
                R.id.nav_map to GeofenceMapFragment::class.java, R.id.nav_settings to SettingsFragment::class.java,
                R.id.nav_home to HomeFragment::class.java)) {
            // Home is visited last, so returning to HomeFragment, the screen the main activity
            // starts on, is checked after the other tabs.
            main.findViewById<View>(tab).performClick()
            idle()
            assertEquals(cls, main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.javaClass)
        }
    }

    @Test fun notificationIntentStartsListeningToItsRoom() {
        FirebaseDatabase.getInstance().reference.child("prayerRooms/r1").setValue(mapOf("name" to "Masjid",
            "webrtc" to mapOf("isActive" to true, "broadcasterId" to "someoneElse", "heartbeat" to System.currentTimeMillis())))
        FirebaseAuth.getInstance().signInAnonymously()
        val intent = Intent(app, MainTabActivity::class.java)
            .putExtra("start_listening_room_id", "r1").putExtra("start_listening_room_name", "Masjid")
        Robolectric.buildActivity(MainTabActivity::class.java, intent).setup()
        // After idling, the dialog that the main screen shows for these extras is searched for its
        // Listen button by exact text.
        idle()
        (find(ShadowDialog.getLatestDialog().window!!.decorView, "🔊 Listen") as Button).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(AudioStreamService::class.java.name, started.component!!.className)
        assertEquals("r1", started.getStringExtra(AudioStreamService.EXTRA_ROOM_ID))
        // Robolectric records startService intents but does not run the service, so it is created
        // and given a start command by hand.
        Robolectric.buildService(AudioStreamService::class.java, started).create().startCommand(0, 1)
        assertEquals("r1", ManagerRegistry.getListenerManager(app).currentListenRoomId())
    }

    @Test fun signUpWithTakenEmailFails() {
        // Creating the account signs in as it. After signing out, the anonymous sign-in yields a
        // new guest, so the form sees both a guest and an existing account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("taken@example.com", "secret1")
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().signInAnonymously()
        val login = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(app, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_SHOW_FORM, true)).setup().get()
        login.findViewById<View>(R.id.tabSignUp).performClick()
        login.findViewById<EditText>(R.id.etEmailSignUp).setText("taken@example.com")
        login.findViewById<EditText>(R.id.etPasswordSignUp).setText("secret2")
        login.findViewById<View>(R.id.btnSignUp).performClick()
        idle()
        // The FirebaseAuth here reports a collision as already in use by another account, so this
        // wording comes from the login screen itself.
        assertEquals("That email already has an account — use Sign In", login.findViewById<TextView>(R.id.tvLoginError).text.toString())
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test fun guestSignUpKeepsItsUidAndAWrongPasswordIsRefused() {
        val auth = FirebaseAuth.getInstance()
        auth.signInAnonymously()
        val guest = auth.currentUser!!.uid
        fun form() = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(app, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_SHOW_FORM, true)).setup().get()
        val up = form()
        up.findViewById<View>(R.id.tabSignUp).performClick()
        up.findViewById<EditText>(R.id.etName).setText("Aisha")
        up.findViewById<EditText>(R.id.etEmailSignUp).setText("aisha@example.com")
        up.findViewById<EditText>(R.id.etPasswordSignUp).setText("secret1")
        up.findViewById<View>(R.id.btnSignUp).performClick()
        idle()
        // createUserWithEmailAndPassword in the FirebaseAuth shown here mints a new random uid. An
        // unchanged uid therefore shows that the guest user itself was given the email, password
        // and name.
        assertEquals(listOf(guest, "aisha@example.com", "Aisha"), auth.currentUser!!.run { listOf(uid, email, displayName) })
        assertEquals(OnboardingActivity::class.java.name, shadowOf(up).nextStartedActivity.component!!.className)
        auth.signOut()
        val login = form()
        login.findViewById<EditText>(R.id.etEmail).setText("aisha@example.com")
        // secret2 differs from the secret1 the account was created with.
        login.findViewById<EditText>(R.id.etPassword).setText("secret2")
        login.findViewById<View>(R.id.btnSignIn).performClick()
        idle()
        // This text is exactly the FirebaseAuth exception message for a wrong password, so the
        // screen shows it unchanged.
        assertEquals("The password is invalid or the user does not have a password.", login.findViewById<TextView>(R.id.tvLoginError).text.toString())
        assertNull(auth.currentUser)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test fun mainScreenClearsAStaleBroadcastAndLeavesAFreshOne() {
        FirebaseAuth.getInstance().signInAnonymously()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location("gps").apply { latitude = -6.2; longitude = 106.8; accuracy = 5f; time = System.currentTimeMillis() })
        val db = FirebaseDatabase.getInstance().reference.child("prayerRooms")
        val now = System.currentTimeMillis()
        // The stale heartbeat is 120,000 ms (two minutes) old and the fresh one is current.
        // Otherwise both rooms look the same: active, with one connected listener.
        for ((id, beat) in listOf("stale" to now - 120_000L, "fresh" to now)) db.child(id).setValue(mapOf("name" to id,
            "currentBroadcast" to mapOf("isActive" to true, "broadcasterId" to "someoneElse"),
            "webrtc" to mapOf("isActive" to true, "broadcasterHeartbeat" to beat, "listeners" to mapOf("L_x" to mapOf("status" to "connected")))))
        Robolectric.buildActivity(MainTabActivity::class.java).setup()
        idle()
        fun at(path: String) = db.child(path).get().result.value
        // The stale room must be marked inactive in both places and its listener list removed,
        // which reads as null.
        assertEquals(listOf(false, false, null), listOf(at("stale/currentBroadcast/isActive"), at("stale/webrtc/isActive"), at("stale/webrtc/listeners")))
        // The fresh room's one listener must remain, so its child count is 1.
        assertEquals(listOf(true, true, 1L), listOf(at("fresh/currentBroadcast/isActive"), at("fresh/webrtc/isActive"),
            db.child("fresh/webrtc/listeners").get().result.childrenCount))
    }
}
