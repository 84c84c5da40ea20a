/*
 * Robolectric tests for the app's HTTP calls, run against a `LocalServer` started for each test.
 * The rooms and notify base URLs are pointed at it through system properties, and those properties
 * are cleared afterwards. The calls run on their own threads, so `waitFor` alternates short real
 * sleeps with looper drains until the expected dialog, toast or recorded request appears. The
 * tests cover the API key flow in Settings (create, copy, list, revoke), the signed-out refusal,
 * and the notify request sent when a broadcast starts.
 */
package com.example.toa

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.LocalServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalServer
    private lateinit var uid: String

    @Before
    fun reset() {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("k@example.com", "secret1")
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Each test gets its own server, so `sent()` holds only that test's requests.
        server = LocalServer.start(0)
        // Both base URLs point at the same local server.
        System.setProperty("toa.rooms.base", server.base())
        System.setProperty("toa.notify.base", server.base())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("toa.rooms.base")
        System.clearProperty("toa.notify.base")
    }

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    /** Idles the main looper until [done] holds; the app's HTTP calls run on their own threads. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 200 rounds of 50 ms, about 10 s, before failing.
        repeat(200) { if (done()) return; Thread.sleep(50); idle() }
        throw AssertionError("timed out")
    }

    private fun launch(tab: Int): MainTabActivity {
        val a = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        idle()
        a.findViewById<View>(tab).performClick()
        idle()
        return a
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The key list arrives over HTTP. Comparing against the dialog shown before the click waits
     * for a new dialog instead of reusing the old one.
     */
    private fun openKeys(a: MainTabActivity): AlertDialog {
        val before = ShadowDialog.getLatestDialog()
        a.findViewById<Button>(R.id.btnApiKeys).performClick()
        waitFor { ShadowDialog.getLatestDialog() !== before }
        return dialog()
    }

    /**
     * Reads the list items' text in display order.
     */
    private fun titles(d: AlertDialog) = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }

    @Test
    fun signedInUserCreatesCopiesAndRevokesAKey() {
        val a = launch(R.id.nav_settings)
        // Item 0 starts key creation and asks for a key name.
        openKeys(a).listView.performItemClick(null, 0, 0)
        idle()
        val ask = dialog()
        fun find(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ask.window!!.decorView)!!.setText("Scheduler")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The next dialog shows the created key; its positive button copies the key.
        waitFor { ShadowDialog.getLatestDialog() !== ask }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The copied key is read back from the clipboard.
        val key = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(key.startsWith("toa_"))
        assertEquals("Key copied.", ShadowToast.getTextOfLatestToast())

        val list = openKeys(a)
        // Row 0 is the create item. Row 1 is the new key, shown with its name and last four
        // characters.
        assertTrue(titles(list)[1].startsWith("🔑 Scheduler  (…${key.takeLast(4)})"))
        // Tapping the key asks for revocation, and the positive button confirms it.
        list.listView.performItemClick(null, 1, 1)
        idle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Key revoked." }
        // Waits for the list to reopen as a new list dialog. Only the create item must remain.
        waitFor { dialog() !== list && dialog().listView != null }
        assertEquals(1, titles(dialog()).size)
    }

    @Test
    fun signedOutUserIsToldToSignIn() {
        val a = launch(R.id.nav_settings)
        // Signing out after launch makes the Settings button see no user when it is tapped.
        FirebaseAuth.getInstance().signOut()
        a.findViewById<Button>(R.id.btnApiKeys).performClick()
        idle()
        assertEquals("Sign in first.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startingABroadcastNotifiesTheServer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registers a real broadcaster manager. The test user is the room's admin, so the
        // broadcast may start.
        ManagerRegistry.setBroadcasterManager(LiveBroadcastManager(app))
        FirebaseDatabase.getInstance().reference.child("prayerRooms/r1").setValue(mapOf("name" to "North Hall", "admin" to uid))
        // Preselects the room the Broadcast tab will use.
        BroadcastFragment.pendingSelectRoomId = "r1"
        launch(R.id.nav_broadcast).findViewById<Button>(R.id.btnBroadcast).performClick()
        idle()
        // Advances the looper clock 3 s so delayed tasks after the start also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { server.sent().isNotEmpty() }
        // `single()` also checks that exactly one request was sent.
        val sent = server.sent().single()
        assertEquals("/api/notify", sent.endpoint)
        assertEquals(uid, sent.uid)
        assertEquals("r1", sent.body["roomId"])
    }
}
