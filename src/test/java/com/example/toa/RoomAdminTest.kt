/*
 * Checks the room management menu on the rooms tab of MainTabActivity. Each test signs in as a new
 * owner, writes room r1 (plus any extra fields), opens the tab, and taps through the rows, menus
 * and dialogs. It then checks the database nodes and the text shown in the room row. The helpers
 * always act on the most recently shown dialog, so the order of choose, press and pick calls must
 * follow the order in which the app opens its dialogs. Reads go through a success listener
 * followed by idling, as do all the UI steps.
 */
package com.example.toa

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RoomAdminTest {

    private val db get() = FirebaseDatabase.getInstance().reference
    private lateinit var me: String
    private lateinit var a: MainTabActivity
    /**
     * Fixed account ids that are never signed in to. They only appear as stored owners, admins,
     * members or request keys.
     */
    private val other = "OtherOwner0123456789abcd"
    private val ali = "AliAccount0123456789abcd"

    @Before
    fun reset() {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@example.com", "secret1")
        me = FirebaseAuth.getInstance().currentUser!!.uid
    }

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    private fun read(path: String): Any? {
        var v: Any? = null
        db.child(path).get().addOnSuccessListener { v = it.value }
        idle()
        return v
    }

    /**
     * Map plus replaces keys it already has, so extra pairs can override the default name, admin
     * or coordinates.
     */
    private fun open(vararg extra: Pair<String, Any>) {
        db.child("prayerRooms/r1").setValue(mapOf("name" to "North Hall", "admin" to me,
            "latitude" to -6.2, "longitude" to 106.8) + extra)
        tab()
    }

    private fun tab() {
        a = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        idle()
        a.findViewById<View>(R.id.nav_rooms).performClick()
        idle()
    }

    /**
     * Measures and lays out the list at 1000 by 9000 pixels, so rows are bound as child views
     * before they are searched. It throws if no row has the given name.
     */
    private fun row(name: String = "North Hall"): View {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerRooms)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 9000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvRoomName).text == name }
    }

    /**
     * Returns null for a view that is not visible, so assertNull on it means the row hides that
     * line.
     */
    private fun text(id: Int) = row().findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * Reads the labels of the latest androidx AlertDialog's list, in display order.
     */
    private fun items(): List<String> = (dialog() as AlertDialog).listView.adapter.let { ad ->
        (0 until ad.count).map { ad.getItem(it).toString() } }

    /**
     * Clicks the first item whose label starts with the prefix. On failure it reports every label
     * so the mismatch can be seen.
     */
    private fun choose(prefix: String) {
        val i = items().indexOfFirst { it.startsWith(prefix) }
        assertTrue("no row $prefix in ${items()}", i >= 0)
        (dialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())
        idle()
    }

    private fun menu(pick: String, name: String = "North Hall") {
        row(name).findViewById<View>(R.id.btnManage).performClick()
        idle()
        choose(pick)
    }

    /**
     * App dialogs are androidx AlertDialogs, while date and time pickers extend the framework
     * AlertDialog, so both kinds are handled.
     */
    private fun press(d: Dialog = dialog(), which: Int = DialogInterface.BUTTON_POSITIVE) {
        (if (d is AlertDialog) d.getButton(which) else (d as android.app.AlertDialog).getButton(which)).performClick()
        idle()
    }

    /**
     * Flattens a view tree depth-first, each parent before its children.
     */
    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> views(v: View): List<T> = all(v).filterIsInstance<T>()

    private fun field(d: Dialog = dialog()) = views<EditText>(d.window!!.decorView).first()

    /**
     * Keeps the current time of day, and only the date moves forward by one.
     */
    private fun tomorrow() = Calendar.getInstance().apply { add(Calendar.DATE, 1) }

    private fun pickDate(c: Calendar) {
        (dialog() as DatePickerDialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        press()
    }

    private fun pickTime(h: Int, m: Int) {
        (dialog() as TimePickerDialog).updateTime(h, m)
        press()
    }

    @Test
    fun suspendAndLift() {
        open()
        menu("🚫 Suspend Room")
        field().setText("Renovation")
        press()
        assertEquals(true, read("prayerRooms/r1/isDisabled"))
        assertEquals("Renovation", read("prayerRooms/r1/disabledReason"))
        // A suspension without an end date stores 0 as its end time.
        assertEquals(0L, read("prayerRooms/r1/disabledUntil"))
        assertEquals("🚫 Suspended", text(R.id.tvBroadcastInfo))
        assertEquals("🚫 Renovation", text(R.id.tvSuspensionReason))

        menu("🔓 Lift Suspension")
        assertEquals(false, read("prayerRooms/r1/isDisabled"))
        assertNull(text(R.id.tvBroadcastInfo))
        assertNull(text(R.id.tvSuspensionReason))
    }

    @Test
    fun writesFinishingAfterTheRoomsTabLeftDoNotCrash() {
        open("isDisabled" to true, "disabledReason" to "Old")
        row().findViewById<View>(R.id.btnManage).performClick()
        idle()
        // The tab is switched before idling, so the write for lifting the suspension completes
        // after RoomsFragment has left. The two handlers are then called on detached fragments and
        // must not throw.
        val i = items().indexOfFirst { it.startsWith("🔓 Lift Suspension") }
        (dialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())
        a.selectTab(R.id.nav_settings)
        a.supportFragmentManager.executePendingTransactions()
        assertEquals(false, read("prayerRooms/r1/isDisabled"))
        PolicyUpdatedHandler(RoomsFragment())(null)
        RadiusPolicyOpenHandler(RoomsFragment(), 100)(null)
    }

    @Test
    fun aSuspensionPastItsEndReadsAsLiftedAndOffersSuspend() {
        // The suspension ended a minute ago. isDisabled is still true in the database, but the row
        // shows no reason and the menu offers suspending again.
        open("isDisabled" to true, "disabledUntil" to System.currentTimeMillis() - 60_000, "disabledReason" to "Old")
        assertNull(text(R.id.tvSuspensionReason))
        menu("🚫 Suspend Room")
        assertEquals(true, read("prayerRooms/r1/isDisabled"))
        assertTrue(field().hint.startsWith("Reason"))
    }

    @Test
    fun announcementWithExpiry() {
        open()
        menu("📢 Set Announcement")
        val d = dialog()
        field(d).setText("Jumuah at 12:30")
        // The expiry is picked from the announcement dialog's button whose label starts with "📅".
        // That opens the date picker, and the announcement dialog is confirmed afterwards.
        views<Button>(d.window!!.decorView).first { it.text.startsWith("📅") }.performClick()
        idle()
        val day = tomorrow()
        pickDate(day)
        press(d)
        assertEquals("Jumuah at 12:30", read("prayerRooms/r1/announcement"))
        val expiry = day.apply { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59) }
        // The expiry is the last second of the chosen day. Both sides are divided by 1000 so any
        // milliseconds are ignored.
        assertEquals(expiry.timeInMillis / 1000, (read("prayerRooms/r1/announcementExpiry") as Long) / 1000)
        assertEquals("📢 Jumuah at 12:30", text(R.id.tvAnnouncement))
        assertEquals("📢 Announcement", text(R.id.tvBroadcastInfo))
    }

    @Test
    fun weeklyBookingAddedThenOneWeekRemovedWhileTheSeriesStays() {
        open()
        menu("📅 Bookings")
        choose("➕ Add a booking")
        val day = tomorrow()
        pickDate(day)
        // The first time picked is the start (18:00) and the second is the end (19:00). Spinner
        // position 2 gives a weekly repeat, stored with a count of 4.
        pickTime(18, 0)
        pickTime(19, 0)
        views<Spinner>(dialog().window!!.decorView).first().setSelection(2)
        press()
        val id = (read("prayerRooms/r1/bookings") as Map<*, *>).keys.single() as String
        assertEquals("weekly", read("prayerRooms/r1/bookings/$id/repeat"))
        assertEquals(4L, read("prayerRooms/r1/bookings/$id/repeatCount"))
        val start = (day.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(start.timeInMillis, read("prayerRooms/r1/bookings/$id/start"))

        menu("📅 Bookings")
        // Picks the first occurrence row and confirms. That removes one week, while repeatCount
        // stays 4.
        choose("🗓")
        press()
        assertEquals(4L, read("prayerRooms/r1/bookings/$id/repeatCount"))
        var room: PrayerRoom? = null
        db.child("prayerRooms/r1").get().addOnSuccessListener { room = PrayerRoom.fromSnapshot(it) }
        idle()
        val now = System.currentTimeMillis()
        val left = RoomAvailability.occurrences(room!!.bookings.single(), now, now + 100L * 7 * 86_400_000)
        // Days are rounded because a daylight-saving change can move an occurrence by an hour. The
        // remaining occurrences fall 7, 14 and 21 days after the first, which is now gone.
        assertEquals(listOf(7, 14, 21), left.map { Math.round((it.start - start.timeInMillis) / 86_400_000.0).toInt() })
    }

    @Test
    fun accessCardHoursSetAndCleared() {
        open()
        menu("🔑 Access card: not set")
        choose("🌙 Card needed from")
        pickTime(20, 0)
        // Stored as minutes after midnight: 20 × 60 = 1200.
        assertEquals(1200L, read("prayerRooms/r1/cardFrom"))
        assertEquals("🔑 Access card needed from 20:00 until the building opens in the morning", text(R.id.tvAvailability))

        menu("🔑 Access card: from 20:00")
        choose("Turn card hours off")
        assertNull(read("prayerRooms/r1/cardFrom"))
        assertNull(text(R.id.tvAvailability))
    }

    @Test
    fun adminsAddedByQrNamedRemovedAndOwnershipTransferred() {
        val cara = "CaraAccount0123456789abc"
        // The false entry is not an admin, so only Cara appears in the admin list.
        open("admins" to mapOf(cara to true, "Gone0123456789abcdefghij" to false), "adminNames" to mapOf(cara to "Cara"))
        menu("👥 Manage Admins")
        idle()
        assertEquals(listOf("🛡️ Cara  ›"), items().filter { it.startsWith("🛡️") })
        choose("📷 Scan QR to add admin")
        val scan = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", QrCodes.accountPayload(ali, "Ali")))
        idle()
        press()
        assertEquals(true, read("prayerRooms/r1/admins/$ali"))
        assertEquals("Ali", read("prayerRooms/r1/adminNames/$ali"))

        menu("👥 Manage Admins")
        choose("🛡️ Ali")
        choose("✏️ Set their name")
        field().setText("Ali Hasan")
        press()
        assertEquals("Ali Hasan", read("prayerRooms/r1/adminNames/$ali"))

        menu("👥 Manage Admins")
        // The remove row uses the name just set, so renaming must happen first.
        choose("❌ Remove: Ali Hasan")
        assertNull(read("prayerRooms/r1/admins/$ali"))
        assertNull(read("prayerRooms/r1/adminNames/$ali"))

        menu("🔁 Transfer ownership")
        // Only Cara can take over: Ali has been removed and the false entry is ignored.
        assertEquals(listOf("Cara"), items())
        choose("Cara")
        press()
        assertEquals(cara, read("prayerRooms/r1/admin"))
        // The new owner leaves the admins map, and the old owner stays on as an admin.
        assertEquals(true, read("prayerRooms/r1/admins/$me"))
        assertNull(read("prayerRooms/r1/admins/$cara"))
    }

    @Test
    fun joinRequestApprovedAndMemberListed() {
        db.child("roomJoinRequests/r1/$ali").setValue(mapOf("name" to "Omar", "status" to "pending"))
        open("access" to "members")
        menu("👥 Members & Requests")
        // A pending request appears with "⏳". Confirming it makes the account a member and marks
        // the request approved, after which it shows with "✅".
        choose("⏳ Omar")
        press()
        assertEquals(true, read("prayerRooms/r1/members/$ali"))
        assertEquals("approved", read("roomJoinRequests/r1/$ali/status"))
        menu("👥 Members & Requests")
        assertEquals(listOf("✅ Omar"), items())
    }

    @Test
    fun deleteRemovesTheRoomAndWhatItLeavesBehind() {
        val left = listOf("roomJoinRequests", "roomLogs", "roomDisplays", "activeBroadcasts")
        for (p in left) db.child("$p/r1").setValue(mapOf("x" to 1L))
        // r2's log must survive, so deleting r1 removes only r1's own nodes.
        db.child("roomLogs/r2").setValue(mapOf("x" to 1L))
        open()
        menu("🗑️ Delete Room")
        press()
        assertNull(read("prayerRooms/r1"))
        for (p in left) assertNull(p, read("$p/r1"))
        assertEquals(mapOf("x" to 1L), read("roomLogs/r2"))
        assertEquals("0 rooms", a.findViewById<TextView>(R.id.tvRoomCount).text.toString())
    }

    @Test
    fun sharedLinkIsOneTheAppRecognisesWhenScanned() {
        open()
        menu("🔗 Share Room")
        // Sharing starts a chooser, and the shared text sits in the intent wrapped inside it.
        val sent = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val link = sent.getStringExtra(Intent.EXTRA_TEXT)!!.lines().first { it.startsWith("https://") }
        assertEquals("https://rooms.example/r/r1", link)
        assertTrue(QrCodes.isRoomLink(link))
    }

    @Test
    fun onlyAdminsSeeManageAndOnlyTheOwnerMayDelete() {
        // The current account is only a co-admin of South Hall and is not on North Hall at all.
        db.child("prayerRooms/r2").setValue(mapOf("name" to "South Hall", "admin" to other,
            "admins" to mapOf(me to true), "latitude" to -6.2, "longitude" to 106.8))
        open("admin" to other)
        assertEquals(View.GONE, row().findViewById<View>(R.id.btnManage).visibility)
        row("South Hall").findViewById<View>(R.id.btnManage).performClick()
        idle()
        assertTrue("🚪 Step down as admin" in items())
        assertFalse(items().any { it.startsWith("🗑️") || it.startsWith("👥 Manage Admins") })
    }

    @Test
    fun groupWithTwoRoomsIsManagedByItsAdmin() {
        // RoomGroups listens once per process, and an earlier test's database reset ended that listener.
        RoomGroups::class.java.getDeclaredField("listener").apply { isAccessible = true }.set(null, null)
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("ali@example.com", "secret1")
        val aliUid = auth.currentUser!!.uid
        // Ali's account exists only so that it can be added by QR. The owner signs back in to
        // create the group.
        auth.signInWithEmailAndPassword("owner@example.com", "secret1")
        db.child("prayerRooms/r2").setValue(mapOf("name" to "South Hall", "admin" to me, "latitude" to -6.2, "longitude" to 106.8))
        open()
        a.findViewById<View>(R.id.btnGroups).performClick()
        idle()
        choose("➕ New group")
        field().setText("Campus")
        press()
        choose("👑 Campus")
        choose("👥 Manage admins")
        choose("📷 Scan QR to add admin")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", QrCodes.accountPayload(aliUid, "Ali")))
        idle()
        press()
        // Each hall joins Campus through its own menu, and both then store the same group id.
        for (hall in listOf("North Hall", "South Hall")) { menu("🗂️ Group: none", hall); choose("Campus") }
        val id = (read("roomGroups") as Map<*, *>).keys.single()
        assertEquals(true, read("roomGroups/$id/admins/$aliUid"))
        assertEquals(listOf(id, id), listOf(read("prayerRooms/r1/groupId"), read("prayerRooms/r2/groupId")))

        auth.signInWithEmailAndPassword("ali@example.com", "secret1")
        // Ali is not an admin of either room. The Manage button shows for both halls only through
        // Ali's admin role in the group.
        tab()
        for (hall in listOf("North Hall", "South Hall")) assertEquals(View.VISIBLE, row(hall).findViewById<View>(R.id.btnManage).visibility)
    }

    @Test
    fun announcementAndRemovedBookingAppearInTheActivityLog() {
        // The booking starts tomorrow at 18:00 and lasts one hour, which matches the "18:00–19:00"
        // in the log entry.
        val at = tomorrow().apply { set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 0) }.timeInMillis
        open("bookings" to mapOf("b1" to mapOf("start" to at, "end" to at + 3_600_000L, "note" to "Study circle")))
        menu("📢 Set Announcement")
        field().setText("Eid prayer at 7")
        press()
        menu("📅 Bookings")
        choose("🗓")
        press()
        assertNull(read("prayerRooms/r1/bookings/b1"))
        menu("📋 Room Activity")
        val log = items()
        assertTrue(log.toString(), log.any { it.startsWith("📢 ") && it.endsWith(": “Eid prayer at 7”") })
        assertTrue(log.toString(), log.any { it.startsWith("• ") && it.contains("Booking removed: ") && it.endsWith("18:00–19:00 · Study circle") })
    }

    @Test
    fun keepHoursAndPrayerMinutesSetFromTheMenuAreStoredAndReadBack() {
        open()
        menu("🕌 Queue & prayer settings")
        choose("🧹 Clear unused queue after: 1 day")
        field().setText("48")
        press()
        menu("🕌 Queue & prayer settings")
        choose("🕌 A started prayer lasts: 10 min")
        field().setText("15")
        press()
        assertEquals(48L, read("prayerRooms/r1/queueKeepHours"))
        assertEquals(15L, read("prayerRooms/r1/prayerMinutes"))
        menu("🕌 Queue & prayer settings")
        // 48 hours reads back as "2 days". The first two labels before any change showed the
        // defaults of 1 day and 10 min.
        assertEquals(listOf("🧹 Clear unused queue after: 2 days", "🕌 A started prayer lasts: 15 min"), items().take(2))
    }
}
