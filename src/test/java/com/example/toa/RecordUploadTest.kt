/*
 * Checks recording, upload, playback and listening on MainActivity by tapping its buttons and
 * reading its status and list text views. Broadcasts are written under broadcasts/<room> in the
 * database, and the listening screen should show each one exactly once. ShadowMediaPlayer records
 * every player created, so the tests can check that replaced or failed players have reached the
 * END state.
 */
package com.example.toa

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Looper
import android.widget.Button
import android.widget.TextView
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordUploadTest {
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    @Before fun reset() { FirebaseDatabase.resetForTests(); FirebaseAuth.resetForTests() }

    /**
     * Builds and sets up a fresh MainActivity, then idles so that work it posts while starting has
     * run.
     */
    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    private fun MainActivity.tap(id: Int) { findViewById<Button>(id).performClick(); idle() }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun uploadWithoutRecordingAsksToRecordFirst() {
        val a = screen()
        a.tap(R.id.uploadButton)
        assertEquals("Record first before uploading", a.text(R.id.statusText))
    }

    @Test fun recordedClipUploadsToRoomAndListenerHearsIt() {
        val a = screen()
        a.tap(R.id.listenButton)
        a.tap(R.id.recordButton)
        val name = a.text(R.id.statusText).removePrefix("Recording: ")
        // The test writes the clip's bytes itself under toa_recordings, using the name shown in
        // the status, so the upload has a known size of 24,000 bytes.
        File(File(a.getExternalFilesDir(null), "toa_recordings"), name).writeBytes(ByteArray(24_000) { it.toByte() })
        a.tap(R.id.stopButton)
        a.tap(R.id.uploadButton)
        var clips: Map<*, *>? = null
        FirebaseDatabase.getInstance().reference.child("broadcasts/room_1").get().addOnSuccessListener { clips = it.value as Map<*, *> }
        idle()
        val clip = clips!!.values.single() as Map<*, *>
        assertEquals(24_000L, (clip["audio_size"] as Number).toLong())
        assertEquals(2L, (clip["duration"] as Number).toLong())
        // 24,000 / 1024 = 23.4375, shown with one decimal as "23.4 KB".
        assertTrue(a.text(R.id.broadcastList), a.text(R.id.broadcastList).startsWith("🎙️") && a.text(R.id.broadcastList).endsWith("23.4 KB"))
    }

    /**
     * Writes a broadcast with the fixed key "5" into the given room.
     */
    private fun broadcast(room: String) = FirebaseDatabase.getInstance().reference.child("broadcasts/$room/5")
        .setValue(mapOf("timestamp" to 5L, "audio_data" to "AAAA", "audio_size" to 3, "status" to "active")).also { idle() }

    @Test fun listeningAgainAfterStopHearsEachBroadcastOnce() {
        val a = screen()
        // Three taps on listen, with stop in between, must still leave exactly one subscription,
        // so one broadcast gives one line.
        repeat(3) { a.tap(R.id.listenButton) }
        broadcast("room_1")
        assertEquals(1, a.text(R.id.broadcastList).lines().size)
    }

    @Test fun movingToAnotherRoomStopsHearingTheFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = screen()
        val lm = a.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The second fix is about 1.4 km from the first, far enough to leave the first room. A
        // later broadcast to room_1 then leaves the status at "Ready".
        listOf(37.7749 to -122.4194, 37.7849 to -122.4094).forEachIndexed { i, (lat, lng) ->
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 10f; time = 1_000L + i })
            idle()
        }
        broadcast("room_1")
        assertEquals("Ready", a.text(R.id.statusText))
    }

    @Test fun replacedAndFailedPlayersAreReleased() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        val a = screen()
        a.tap(R.id.recordButton)
        val path = File(File(a.getExternalFilesDir(null), "toa_recordings"), a.text(R.id.statusText).removePrefix("Recording: ")).absolutePath
        a.tap(R.id.stopButton)
        // No media info is registered yet, so the first play fails. Its player must still be
        // released, reaching END.
        a.tap(R.id.playButton)                      // no such media: setDataSource throws
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        // Registers a 100 ms clip for the recording's path, so the next play can start and finish
        // within the one-second idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(100, 0))
        a.tap(R.id.playButton)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Playback complete", a.text(R.id.statusText))
        a.tap(R.id.playButton)
        // The third tap must release the player from the second tap and leave only the new one
        // started.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.drop(1).map { shadowOf(it).state })
    }
}
