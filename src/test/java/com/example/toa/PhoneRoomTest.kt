/*
 * Checks PhoneRoom.prepare, which sets up a room for broadcasting from the phone. It needs a full
 * account and uses the device's last known location to place the room under
 * prayerRooms/phone_<uid>. The callback gets null on success and a message on refusal.
 */
package com.example.toa

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneRoomTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        // Location permission is granted for every test, so a refusal can only come from the
        // account check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun prepare(): String? {
        // Starts from a marker value so that a callback that never runs can be told apart from a
        // successful call, which passes null.
        var result: String? = "not called"
        PhoneRoom.prepare(app, null) { result = it }
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
        return result
    }

    @Test
    fun guestMayNotOpenAPhoneRoom() {
        FirebaseAuth.getInstance().signInAnonymously()
        // An anonymous sign-in counts as a guest and gets the refusal message instead of a room.
        assertEquals("Sign in with an account to broadcast from your phone", prepare())
    }

    @Test
    fun phoneRoomIsPlacedWhereTheDeviceIs() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("a@example.com", "secret1")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is stamped with the current time so that it is recent when prepare reads it.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.2; longitude = 106.8; time = System.currentTimeMillis()
        })

        assertEquals(null, prepare())

        var lat: Any? = null
        var admin: Any? = null
        // The room id is "phone_" plus the uid, and the admin field holds that same uid.
        FirebaseDatabase.getInstance().reference.child("prayerRooms/phone_$uid").get().addOnSuccessListener {
            lat = it.child("latitude").value
            admin = it.child("admin").value
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-6.2, lat)
        assertEquals(uid, admin)
    }
}
