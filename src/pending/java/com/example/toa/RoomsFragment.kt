/*
 * Shows the prayer rooms stored under "prayerRooms" in the Firebase Realtime Database, together
 * with favorites, a view radius and controls for listening, groups and join codes. onViewCreated
 * must run first: it wires the views, the listening callbacks and the adapter, then calls
 * fetchLocationAndLoadRooms. That method tries to get the device's last location and then calls
 * listenForRooms. The value listener it attaches stores each snapshot, renders it and refreshes
 * join requests on every change. The rooms list, favoriteIds and myJoinRequests are handed to
 * RoomAdapter as the same instances, so changes made here reach the adapter once it is notified.
 */
package com.example.toa

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.journeyapps.barcodescanner.ScanContract

class RoomsFragment : Fragment() {

    /**
     * Companion state lives as long as the process and is shared by every instance of the
     * fragment, so a recreated fragment starts with the location the previous one cached.
     */
    companion object {
        const val PREF_FAVORITES = "favorite_room_ids"
        const val ROOM_LINK_BASE = "https://share.example/r/"

        var pendingOpenRoomId: String? = null
        var pendingListenRoomId: String? = null

        /** Last known user location, shared by every instance of this fragment. */
        private var lastKnownLocation: Location? = null

        /** Returns the most recently known user location. */
        fun readCachedLocation(): Location? = lastKnownLocation

        /**
         * This is only called from the currentLocation setter with non-null values, but a direct
         * call with null clears the shared cache.
         */
        fun setLastKnownLocation(location: Location?) {
            lastKnownLocation = location
        }

    }

    private lateinit var adapter: RoomAdapter
    /**
     * The same list instance is passed to RoomAdapter, so any change to it needs an adapter notify
     * call before it shows.
     */
    private val rooms = mutableListOf<PrayerRoom>()
    /**
     * This is lazy because requireContext throws before the fragment is attached; the first read
     * happens in onViewCreated.
     */
    private val prefs: SharedPreferences by lazy {
        requireContext().getSharedPreferences("toa_prefs", android.content.Context.MODE_PRIVATE)
    }
    /**
     * This is reassigned from prefs before the adapter is built, so the adapter and the favorite
     * toggle share this exact set.
     */
    private var favoriteIds = mutableSetOf<String>()
    internal val database: DatabaseReference = Firebase.database.reference
    private lateinit var recyclerRooms: RecyclerView
    private lateinit var emptyState: LinearLayout

    private var activeListenRoomId: String = ""
    // Last room listening was auto-started for; cleared when the broadcast stops.
    private var lastAutoListenRoomId: String = ""
    private lateinit var geofenceManager: GeofenceManager
    private lateinit var liveManager: LiveBroadcastManager

    /**
     * Holds the latest rooms snapshot; it is null until the first onDataChange arrives.
     */
    internal var lastRoomsSnapshot: DataSnapshot? = null

    private val LOCATION_PERMISSION_REQUEST = 3003
    // Falls back to the shared last known location when this fragment has none yet.
    private var currentLocation: Location? = null
        get() = field ?: lastKnownLocation
        set(value) {
            field = value
            // Only non-null values reach the shared cache, so setting null clears just this field
            // and the getter then falls back to the shared value.
            if (value != null) Companion.setLastKnownLocation(value)
        }
    /**
     * 500 m is used until onViewCreated reads "filter_radius" from prefs, which uses the same
     * default.
     */
    private var userFilterRadius: Float = 500f
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var tvRoomCount: TextView

    internal var pendingAdminRoom: PrayerRoom? = null
    /**
     * This is registered when the fragment is constructed, as the Activity Result API requires.
     * pendingAdminRoom must be set before the scanner launches. It is cleared before handling, so
     * a result that arrives with no pending room is dropped. result.contents is passed on
     * unchanged.
     */
    private val scanAdminQr = registerForActivityResult(ScanContract()) { result ->
        val room = pendingAdminRoom ?: return@registerForActivityResult
        pendingAdminRoom = null
        onAdminQrScanned(room, result.contents)
    }

    // Pending room join requests
    internal val myJoinRequests = mutableMapOf<String, String>()

    // Reloads the rooms whenever the group catalog changes.
    private val groupsChanged: () -> Unit = {
        if (isAdded) {
            // The isAdded check stops a reload after detach, where requireContext would throw.
            // Posting to the UI thread keeps the reload on the main thread whatever thread the
            // catalog change came from.
            activity?.runOnUiThread { fetchLocationAndLoadRooms() }
        }
    }

    private var roomsDbListener: ValueEventListener? = null
    private var joinRequestsFetchedAt = 0L

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rooms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerRooms = view.findViewById(R.id.recyclerRooms)
        emptyState = view.findViewById(R.id.emptyState)

        userFilterRadius = prefs.getFloat("filter_radius", 500f)

        tvRoomCount = view.findViewById(R.id.tvRoomCount)

        liveManager = ManagerRegistry.getListenerManager(requireContext())

        // Initialize geofence manager.
        geofenceManager = GeofenceManager(requireContext())

        // Show the global listening bar while listening, hide it otherwise.
        liveManager.onListenStatus = { msg ->
            activity?.runOnUiThread {
                // The bar is shown or hidden by the current listening state, not by the message;
                // the message only supplies the bar's text.
                val bar = liveManager.isCurrentlyListening()
                (activity as? MainTabActivity)?.also { host ->
                    if (bar) host.showGlobalListeningBar(msg) else host.hideGlobalListeningBar()
                }
            }
        }

        // Broadcast stopped → drop the listening state.
        liveManager.onBroadcastStopped = {
            activity?.runOnUiThread {
                lastAutoListenRoomId = ""
                stopListening()
            }
        }
        syncListeningState()

        // Load favorites
        favoriteIds = (prefs.getStringSet(PREF_FAVORITES, emptySet()) ?: emptySet()).toMutableSet()

        // A signed-out user gives an empty uid to the adapter rather than null.
        val myUid = Firebase.auth.currentUser?.uid ?: ""
        // The favorite toggle updates the shared set, saves it to prefs, re-sorts and redraws the
        // whole list, so favorites move position at once.
        adapter = RoomAdapter(
            rooms = rooms,
            myUid = myUid,
            favoriteIds = favoriteIds,
            onListen = { room -> maybeStartListening(room) },
            onManage = { room -> showManageDialog(room) },
            onViewQueue = { room -> showQueueSheet(room) },
            onFavoriteToggle = { room, isFav ->
                if (isFav) favoriteIds.add(room.id) else favoriteIds.remove(room.id)
                prefs.edit().putStringSet(PREF_FAVORITES, favoriteIds).apply()
                sortRooms()
                adapter.notifyDataSetChanged()
            },
            myJoinRequests = myJoinRequests,
            onRequestJoin = { room -> onRequestJoin(room) }
        )
        recyclerRooms.layoutManager = LinearLayoutManager(requireContext())
        recyclerRooms.adapter = adapter

        fusedLocationClient = LocationServices
            .getFusedLocationProviderClient(requireActivity())

        // Radius filter button
        val btnFilter = view.findViewById<Button>(R.id.btnFilterRadius)
        // The radius is shown truncated, for example 750.9 becomes "Radius: 750m".
        btnFilter.text = "Radius: ${userFilterRadius.toInt()}m"
        btnFilter.setOnClickListener { showRadiusFilterDialog() }

        // Groups button; reload the list whenever the group catalog changes.
        view.findViewById<Button>(R.id.btnGroups).setOnClickListener { showGroupsDialog() }
        RoomGroups.addListener(groupsChanged)

        view.findViewById<Button>(R.id.btnJoinWithCode).setOnClickListener { showJoinWithCodeDialog() }

        fetchLocationAndLoadRooms()
    }

    // Dialog for the user-adjustable view radius (filter)
    private fun showRadiusFilterDialog() {
        val input = EditText(requireContext()).apply {
            hint = "Meters (e.g. 500)"
            // A plain number input takes no decimal point, so the value parsed below is in
            // practice a whole number of meters.
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(userFilterRadius.toInt().toString())

            // Size the box
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            gravity = Gravity.CENTER_VERTICAL
            textSize = 16f

            setBackgroundResource(R.drawable.edit_text_border)
        }

        // Center + inset the field inside the dialog
        val container = FrameLayout(requireContext())
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ).apply { setMargins(48, 32, 48, 32) }
        container.addView(input, lp)

        AlertDialog.Builder(requireContext())
            .setTitle("📏 View Radius")
            .setMessage("Only show rooms within this distance from you")
            .setView(container)
            .setPositiveButton("Set") { _, _ ->
                val newRadius = input.text.toString().toFloatOrNull()
                // Empty, non-numeric and zero input fail this check: for "0", newRadius is 0f,
                // nothing changes and the dialog just closes.
                if (newRadius != null && newRadius > 0) {
                    userFilterRadius = newRadius
                    // Persist the chosen radius
                    prefs.edit().putFloat("filter_radius", userFilterRadius).apply()
                    // view is null if the dialog outlives the fragment's view; the safe call skips
                    // the label update, but the new radius is still saved.
                    view?.findViewById<Button>(R.id.btnFilterRadius)
                        ?.text = "Radius: ${newRadius.toInt()}m"
                    // Re-fetch and apply the filtered view
                    fetchLocationAndLoadRooms()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Rooms always load, even without permission or a fix. Only the source of currentLocation
     * changes between the three paths, and each path ends in listenForRooms.
     */
    internal fun fetchLocationAndLoadRooms() {
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // No location permission — load the rooms without a location.
            listenForRooms()
            return
        }
        // The fused lastLocation can be null. A null or rejected location leaves currentLocation
        // as it was, which may still fall back to the shared cached value.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null && Companion.isLocationValid(location)) currentLocation = location
                listenForRooms()
            }
            .addOnFailureListener {
                // Load rooms anyway.
                listenForRooms()
            }
    }

    /**
     * Keeps a reference to the attached listener in roomsDbListener. Each call builds and attaches
     * a new listener.
     */
    private fun listenForRooms() {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The snapshot is stored before rendering so other methods working with this
                // fragment see the same data the list shows.
                lastRoomsSnapshot = snapshot
                renderRooms(snapshot)
                refreshJoinRequests(snapshot)
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        roomsDbListener = listener
        // A Firebase value listener fires once with the current data and then again on every
        // change under "prayerRooms".
        database.child("prayerRooms").addValueEventListener(listener)
    }

}
