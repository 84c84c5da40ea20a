package com.example.toa

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch

/** The main screen: five tabs, the activity-wide listening bar, and opening a room from a notification. */
class MainTabActivity : AppCompatActivity() {

    data class RoomBroadcastState(
        val roomId: String,
        val isActive: Boolean,
        val broadcasterId: String,
        val heartbeat: Long,
        val hasListeners: Boolean,
    )

    /** The tab row; setting selectedItemId shows that tab, as on a bottom navigation bar. */
    class TabBar(private val onSelect: (Int) -> Unit) {
        var selectedItemId = 0
            set(value) { field = value; onSelect(value) }
    }

    val bottomNav = TabBar { show(it) }
    // Lazy, so fragments restored inside super.onCreate already find them.
    val broadcastManager by lazy { ManagerRegistry.getBroadcasterManager(this) }
    val listenerManager by lazy { ManagerRegistry.getListenerManager(this) }
    val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    var currentLocation: Location? = null

    private val db get() = Firebase.database.reference
    private var activeListener: BroadcastValueListener? = null
    private lateinit var listeningBar: View
    private lateinit var tvListening: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Firebase.auth.currentUser == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main_tab)
        listeningBar = findViewById(R.id.globalListeningBar)
        tvListening = findViewById(R.id.tvGlobalListening)
        findViewById<View>(R.id.btnStopListening).setOnClickListener {
            (supportFragmentManager.findFragmentById(R.id.fragment_container) as? RoomsFragment)?.stopListening()
                ?: run { AudioStreamService.stopListening(this); hideGlobalListeningBar() }
        }
        for (tab in TABS) findViewById<View>(tab).setOnClickListener { bottomNav.selectedItemId = tab }
        if (savedInstanceState == null) bottomNav.selectedItemId = R.id.nav_home

        NotificationHelper.createChannels(this)
        RoomGroups.start()
        BroadcastCheckWorker.schedule(this)
        PrayerQueueAutoFillWorker.schedule(this)
        OfflineBroadcastDiscoveryWorker.schedulePeriodicDiscovery(this)
        lifecycleScope.launch { OfflineCacheManager.getInstance(this@MainTabActivity).cleanupExpiredData() }
        FirebaseMessaging.getInstance().token.addOnSuccessListener { FcmTokenCallback(it) }
        setListenerManagerCallbacks()
        if (hasLocation()) {
            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                .addOnSuccessListener { CurrentLocationHandler(this)(it); scanRooms() }
        }
        handleStartListening(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleStartListening(intent)
    }

    override fun onStart() {
        super.onStart()
        if (activeListener == null && hasLocation()) {
            activeListener = BroadcastValueListener(AppLogger.get(), this)
                .also { db.child("activeBroadcasts").addValueEventListener(it) }
        }
    }

    override fun onStop() {
        activeListener?.let { db.child("activeBroadcasts").removeEventListener(it) }
        activeListener = null
        super.onStop()
    }

    private fun hasLocation() = ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun show(id: Int) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, when (id) {
            R.id.nav_rooms -> RoomsFragment()
            R.id.nav_broadcast -> BroadcastFragment()
            R.id.nav_map -> GeofenceMapFragmentFactory()
            R.id.nav_settings -> SettingsFragment()
            else -> HomeFragment()
        }).commit()
        for (tab in TABS) findViewById<View>(tab).isSelected = tab == id
    }

    fun selectTab(id: Int) {
        bottomNav.selectedItemId = id
    }

    fun showGlobalListeningBar(statusText: String) {
        tvListening.text = statusText
        listeningBar.visibility = View.VISIBLE
    }

    fun hideGlobalListeningBar() {
        listeningBar.visibility = View.GONE
    }

    /** Puts back the activity's own listener callbacks (RoomsFragment replaces them while shown). */
    fun setListenerManagerCallbacks() {
        listenerManager.onListenStatus = { msg ->
            runOnUiThread { if (listenerManager.isCurrentlyListening) showGlobalListeningBar(msg) else hideGlobalListeningBar() }
        }
        listenerManager.onBroadcastStopped = { runOnUiThread { hideGlobalListeningBar() } }
    }

    fun isMuted(roomId: String): Boolean =
        getSharedPreferences(SettingsFragment.PREF_FILE, MODE_PRIVATE).getString("pref_muted_rooms", "")
            .orEmpty().split(',').map { it.trim() }.contains(roomId)

    /** Whether autoplay for a broadcast announced at [chunkTimestamp] starts audio now (no delay left). */
    fun autoStartPlaysImmediately(roomId: String, chunkTimestamp: Long): Boolean =
        AudioStreamService.audioStartsAt(this, chunkTimestamp) <= System.currentTimeMillis()

    private fun handleStartListening(i: Intent?) {
        // A room link (https://rooms.example/r/<id>) opens that room on the Rooms tab.
        i?.dataString?.takeIf { QrCodes.isRoomLink(it) }?.let {
            RoomsFragment.pendingOpenRoomId = i.data?.lastPathSegment
            i.data = null
            selectTab(R.id.nav_rooms)
        }
        val roomId = i?.getStringExtra(EXTRA_ROOM_ID) ?: return
        val roomName = i.getStringExtra(EXTRA_ROOM_NAME) ?: "Broadcast"
        i.removeExtra(EXTRA_ROOM_ID)
        val uid = Firebase.auth.currentUser?.uid.orEmpty()
        db.child("prayerRooms/$roomId/webrtc/broadcasterId").get()
            .addOnSuccessListener { NotificationRoomListener(uid, this, roomId, roomName)(it) }
    }

    /** Clears stale broadcasts, then announces or autoplays live rooms in range of the first fix. */
    private fun scanRooms() {
        val here = currentLocation ?: return
        val uid = Firebase.auth.currentUser?.uid.orEmpty()
        db.child("prayerRooms").get().addOnSuccessListener { rooms ->
            val now = System.currentTimeMillis()
            StaleBroadcastCleanup(now, LiveBroadcastManager.STALE_BROADCASTER_MS, db)(rooms)
            FindActiveBroadcastsHandler { live ->
                for (b in live) {
                    if (b.broadcasterId == uid || isMuted(b.roomId) ||
                        now - b.heartbeat > LiveBroadcastManager.STALE_BROADCASTER_MS) continue
                    db.child("activeBroadcasts/${b.roomId}").get().addOnSuccessListener { snap ->
                        val name = snap.child("roomName").getValue(String::class.java) ?: b.roomId
                        BroadcastDetectionHandler(uid, b.roomId, AppLogger.get(), name, here, this, snap)(rooms.child(b.roomId))
                    }
                }
            }(rooms)
        }
    }

    companion object {
        const val EXTRA_ROOM_ID = "start_listening_room_id"
        const val EXTRA_ROOM_NAME = "start_listening_room_name"
        private val TABS = intArrayOf(R.id.nav_home, R.id.nav_rooms, R.id.nav_broadcast, R.id.nav_map, R.id.nav_settings)
    }
}
