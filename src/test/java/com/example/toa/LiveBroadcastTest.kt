/*
 * Checks live broadcasting end to end by driving several LiveBroadcastManager objects in one
 * Robolectric app and reading the results back under prayerRooms/<room>/webrtc in the database.
 * The main looper is advanced in 100 ms steps so that timed and posted work runs. Each test signs
 * up an account first, because broadcaster and listener entries are keyed by the current user's
 * uid. Signing up a second account partway through a test changes the identity for every call made
 * after it.
 */
package com.example.toa

import android.app.Application
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveBroadcastTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each test starts with fresh database and auth singletons, so rooms and accounts from an
     * earlier test cannot leak into it.
     */
    @Before fun reset() { FirebaseDatabase.resetForTests(); FirebaseAuth.resetForTests() }
    /**
     * Advances looper time in whole 100 ms steps and drops any remainder, so run(250) advances
     * only 200 ms.
     */
    private fun run(ms: Long) { repeat((ms / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
    /**
     * The value is captured only inside the success listener, so the looper is run for 200 ms
     * before returning. If the read has not completed by then, the result is null.
     */
    private fun read(path: String): Any? { var v: Any? = null; FirebaseDatabase.getInstance().reference.child(path).get().addOnSuccessListener { v = it.value }; run(200); return v }
    /**
     * Signs out first so that the create call makes the new account current. The uid is read
     * straight after the call returns.
     */
    private fun signUp(email: String): String { FirebaseAuth.getInstance().signOut(); FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1"); return FirebaseAuth.getInstance().currentUser!!.uid }

    @Test fun broadcastAndListen() {
        val uid = signUp("b@example.com")
        // Taken from the wall clock so the history check at the end ignores entries for r1 left by
        // other tests.
        val began = System.currentTimeMillis()
        val b = LiveBroadcastManager(app); val l = LiveBroadcastManager(app)
        val statuses = mutableListOf<String>()
        l.onListenStatus = { statuses.add(it) }
        b.startBroadcast("r1", false, "Room")
        run(2000)
        assertEquals(true, read("prayerRooms/r1/webrtc/isActive"))
        assertEquals(uid, read("prayerRooms/r1/webrtc/broadcasterId"))
        l.startListening("r1", "Room")
        run(8000)
        // The listener's node is "L_" plus its uid. That uid is the first account's, because l
        // started while that account was signed in.
        assertEquals("connected", read("prayerRooms/r1/webrtc/listeners/L_$uid/status"))
        // More than one status means the listener reported progress on its way to connected, not
        // just a single final state.
        assertTrue(statuses.toString(), statuses.size > 1)
        // A second listener that stops stays gone, and the broadcaster counts one.
        val other = signUp("o@example.com"); val l2 = LiveBroadcastManager(app)
        l2.startListening("r1", "Room"); run(8000)
        assertEquals("connected", read("prayerRooms/r1/webrtc/listeners/L_$other/status"))
        // Attached only now, so live holds the broadcaster's latest status after the second
        // listener leaves.
        var live = ""; b.onBroadcastStatus = { live = it }
        l2.stopListening(); run(6000)
        assertNull(read("prayerRooms/r1/webrtc/listeners/L_$other"))
        // The second listener has gone, so the broadcaster reports one connected listener out of
        // one.
        assertEquals("🔴 Live — 1/1 listener(s) connected", live)
        b.stopBroadcast()
        run(3000)
        assertFalse(l.isCurrentlyListening)
        val cache = OfflineCacheManager.getInstance(app)
        var heard = emptyList<BroadcastHistoryEntity>()
        // Polls the real clock, not the looper, up to 20 times at 100 ms each (about 2 s in all).
        // It stops once two r1 entries newer than began are cached, and the expected list needs
        // exactly two.
        repeat(20) { if (heard.size < 2) { Thread.sleep(100); heard = runBlocking { cache.getRecentBroadcasts() }.filter { it.roomId == "r1" && it.playedAt >= began } } }
        assertEquals(listOf("webrtc://r1", "webrtc://r1"), heard.map { it.broadcastUrl })
    }

    /**
     * Only one broadcaster per room is allowed: a second account that tries to broadcast in r1 is
     * told so, stopped, and left not broadcasting.
     */
    @Test fun secondBroadcasterRefused() {
        signUp("a@example.com")
        LiveBroadcastManager(app).startBroadcast("r1"); run(2000)
        signUp("c@example.com")
        val c = LiveBroadcastManager(app); var msg = ""; var stopped = false
        c.onBroadcastStatus = { msg = it }; c.onBroadcastStopped = { stopped = true }
        c.startBroadcast("r1"); run(2000)
        assertTrue(msg, msg.contains("Another broadcaster"))
        assertTrue(stopped); assertFalse(c.isCurrentlyBroadcasting)
    }

    /**
     * r2 admits only members, and the second account is neither a member nor the admin. Even after
     * 70 s of looper time (700 steps), no offer is written for it and it is not listening.
     */
    @Test fun gatedRoomRefusesListener() {
        val admin = signUp("a@example.com")
        FirebaseDatabase.getInstance().reference.child("prayerRooms/r2").setValue(mapOf("access" to "members", "admin" to admin))
        LiveBroadcastManager(app).startBroadcast("r2"); run(2000)
        val other = signUp("x@example.com")
        val l = LiveBroadcastManager(app); l.startListening("r2"); run(70_000)
        assertNull(read("prayerRooms/r2/webrtc/listeners/L_$other/offer"))
        assertFalse(l.isCurrentlyListening)
    }
}
