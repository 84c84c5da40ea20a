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
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.journeyapps.barcodescanner.ScanContract
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class RoomsFragment : Fragment() {

    /**
     * Companion state lives as long as the process and is shared by every instance of the
     * fragment, so a recreated fragment starts with the location the previous one cached.
     */
    companion object {
        const val PREF_FAVORITES = "favorite_room_ids"
        const val ROOM_LINK_BASE = "https://rooms.example/r/"

        var pendingOpenRoomId: String? = null
        var pendingListenRoomId: String? = null

        /** Last known user location, shared by every instance of this fragment. */
        /**
         * The setter passes every non-null fix to LastFix.save, while assigning null only clears
         * the field.
         */
        @get:JvmName("lastKnownLocationValue") @set:JvmName("storeLastKnownLocation")
        var lastKnownLocation: android.location.Location? = null
            set(value) {
                field = value
                value?.let { LastFix.save(it) }
            }

        /** Returns the most recently known user location. */
        fun readCachedLocation(): Location? = lastKnownLocation
        fun getLastKnownLocation(): Location? = lastKnownLocation

        /**
         * This is only called from the currentLocation setter with non-null values, but a direct
         * call with null clears the shared cache.
         */
        fun setLastKnownLocation(location: Location?) {
            lastKnownLocation = location
        }

        /**
         * True only when `candidate` is a fresh, accurate fix that's consistent with the
         * last known location.
         */
        fun isLocationValid(
            candidate: android.location.Location,
            maxAgeMs: Long = 5 * 60 * 1000L,
            maxAccuracy: Float = 100f
        ): Boolean {
            // Age is measured against wall-clock time, so with the default limit a fix taken 301
            // seconds ago is rejected.
            if (System.currentTimeMillis() - candidate.time > maxAgeMs) return false
            // Accuracy is a radius in meters, where larger means worse, so the default rejects
            // anything above 100 m.
            if (candidate.accuracy  > maxAccuracy)  return false
            // With no earlier fix there is nothing to compare against, so any fresh and accurate
            // candidate passes.
            val last = lastKnownLocation ?: return true
            // Elapsed-realtime nanoseconds are monotonic, so this interval is not affected by
            // changes to the device clock.
            val dtSeconds = (candidate.elapsedRealtimeNanos - last.elapsedRealtimeNanos) / 1e9
            // Only fixes taken 0 to 5 seconds after the last one are checked for a jump, while
            // older candidates or longer gaps pass unchecked.
            if (dtSeconds !in 0.0..5.0) return true
            val results = FloatArray(1)
            android.location.Location.distanceBetween(
                last.latitude, last.longitude, candidate.latitude, candidate.longitude, results
            )
            // For example, a fix 2 seconds after the last one and 450 m away is rejected as an
            // implausible jump, while one 200 m away is accepted.
            return results[0] <= 300f
        }

        // Switching method or tapping Preview refreshes the live preview so you
        // can see today's actual times before saving.
        fun currentParams(
            methodSpinner: Spinner, methods: Array<PrayerTimeCalculator.Method>, fajrField: EditText,
            ishaField: EditText, maghribField: EditText, shadowSpinner: Spinner, elevationField: EditText
        ): PrayerTimeCalculator.Params {
            // Reads the widgets at call time, so the preview and Save both reflect whatever is on
            // screen at that moment.
            val methodIdx = methodSpinner.selectedItemPosition
            // A preset uses its own angles and ignores the fields; only the custom row parses
            // them. Unparseable text, such as an empty field, falls back to 18, 17 and 0.833.
            val params = if (methodIdx < methods.size)
                methods[methodIdx].params
            else PrayerTimeCalculator.Params(
                fajrAngle = fajrField.text.toString().toDoubleOrNull() ?: 18.0,
                ishaAngle = ishaField.text.toString().toDoubleOrNull() ?: 17.0,
                maghribAngle = maghribField.text.toString().toDoubleOrNull() ?: 0.833
            )
            // Shadow factor and elevation come from their own widgets for every method, presets
            // included; a blank elevation becomes 0.0.
            return params.copy(
                asrShadowFactor = if (shadowSpinner.selectedItemPosition == 1) 2.0 else 1.0,
                elevationMeters = elevationField.text.toString().toDoubleOrNull() ?: 0.0
            )
        }

        fun refreshPreview(
            room: PrayerRoom, preview: TextView, methodSpinner: Spinner, shadowSpinner: Spinner,
            elevationField: EditText, methods: Array<PrayerTimeCalculator.Method>, fajrField: EditText,
            ishaField: EditText, maghribField: EditText
        ) {
            // Uses the device's current date and default time zone, not a zone tied to the room's
            // coordinates.
            val times = PrayerTimeCalculator.compute(
                room.latitude, room.longitude, Calendar.getInstance(), TimeZone.getDefault(), currentParams(methodSpinner, methods, fajrField, ishaField, maghribField, shadowSpinner, elevationField)
            )
            val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
            // A time of zero or less means the calculator produced none, for example where the sun
            // never reaches the angle at that latitude today.
            preview.text = "Today at this room:\n" + times.asPrayerList().joinToString("\n") { (name, ms) ->
                if (ms <= 0L) "  $name — not available at this latitude today"
                else "  $name  ${clock.format(Date(ms))}"
            }
        }

        fun saveRoomSettings(
            methodSpinner: Spinner, methods: Array<PrayerTimeCalculator.Method>, autoQueue: CheckBox,
            fragment: RoomsFragment, room: PrayerRoom, shadowSpinner: Spinner, fajrField: EditText,
            ishaField: EditText, maghribField: EditText, elevationField: EditText, ctx: Context,
            dialog: DialogInterface, which: Int
        ) {
            val methodIdx = methodSpinner.selectedItemPosition
            // Rebuilds the parameters from the widgets rather than reusing the last preview,
            // so edits that were never previewed are still saved.
            val params = currentParams(methodSpinner, methods, fajrField, ishaField, maghribField, shadowSpinner, elevationField)
            // A null Isha interval is stored as 0.
            val updates = mapOf(
                "prayerCalcMethod" to if (methodIdx < methods.size) methods[methodIdx].name else "CUSTOM",
                "fajrAngle" to params.fajrAngle,
                "ishaAngle" to params.ishaAngle,
                "ishaMinutesAfterMaghrib" to (params.ishaMinutesAfterMaghrib ?: 0),
                "maghribAngle" to params.maghribAngle,
                "asrShadowFactor" to params.asrShadowFactor,
                "elevationMeters" to params.elevationMeters,
                "autoQueueFromPrayerTimes" to autoQueue.isChecked
            )
            // updateChildren changes only these keys and leaves the room's other fields as
            // they are.
            fragment.database.child("prayerRooms/${room.id}").updateChildren(updates)
                .addOnSuccessListener {
                    // The queue offer runs only after the write succeeds and receives the same
                    // params that were saved.
                    Toast.makeText(ctx,
                        if (autoQueue.isChecked) "✓ Saved — at each prayer time the daily job fills the queue and sends the 'time for X' notification."
                        else "✓ Saved", Toast.LENGTH_LONG).show()
                    // With the box checked, offer to fill today's remaining prayers.
                    if (autoQueue.isChecked) fragment.confirmFillQueue(room, params)
                }
                .addOnFailureListener { Toast.makeText(ctx, "Failed: ${it.message}", Toast.LENGTH_LONG).show() }
        }

        // Writes the room's group id, or removes it when groupId is null.
        fun setRoomGroup(fragment: RoomsFragment, room: PrayerRoom, ctx: Context, groupId: String?) {
            val ref = fragment.database.child("prayerRooms/${room.id}/groupId")
            val task = if (groupId == null) ref.removeValue() else ref.setValue(groupId)
            task.addOnSuccessListener { RoomGroupSetResultHandler(ctx, groupId, fragment).invoke(it) }
                .addOnFailureListener {
                Toast.makeText(ctx, "Couldn't change the group: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }

        /** Writes the given fields of the room's card hours in one update. */
        fun showCardHoursDialogWrite(fragment: RoomsFragment, room: PrayerRoom, ctx: Context, vararg pairs: Pair<String, Any?>) {
            // updateChildren replaces only the keys given in pairs and leaves the room's other fields
            // alone. The listeners use the ctx argument, not requireContext, which would throw if the
            // fragment were detached when the write finishes.
            fragment.database.child("prayerRooms/${room.id}")
                .updateChildren(mapOf(*pairs))
                .addOnSuccessListener {
                    Toast.makeText(ctx, "🔑 Saved", Toast.LENGTH_SHORT).show()
                }
                .addOnFailureListener { e ->
                    Toast.makeText(ctx, "Couldn't save it: ${e.message}", Toast.LENGTH_LONG).show()
                }
        }

        /** Shows a 24-hour time picker; times are minutes since midnight. */
        fun showCardHoursDialogPick(ctx: Context, title: String, minutes: Int, onPicked: (Int) -> Unit) {
            // The callback joins the picked clock time into one count: choosing 21:30 returns 21 * 60
            // + 30 = 1290. The starting time splits minutes the other way, so 375 opens at 6:15. The
            // final true asks for the 24-hour view.
            TimePickerDialog(ctx, { _, hour, minute ->
                onPicked(hour * 60 + minute)
            }, minutes / 60, minutes % 60, true).apply {
                setTitle(title)
                show()
            }
        }

        fun writeTemporary(fragment: RoomsFragment, room: PrayerRoom, ctx: Context, startsAt: Long, expiresAt: Long) {
            fragment.database.child("prayerRooms/${room.id}")
                .updateChildren(mapOf("startsAt" to startsAt, "expiresAt" to expiresAt))
                .addOnSuccessListener {
                    Toast.makeText(
                        ctx,
                        if (expiresAt == 0L) "A permanent room" else "⏳ Saved",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .addOnFailureListener { e ->
                    Toast.makeText(ctx, "Couldn't save it: ${e.message}", Toast.LENGTH_LONG).show()
                }
        }

        /** Shortens a long uid to its first 6 and last 4 characters. */
        fun shortUid(uid: String): String = if (uid.length > 12) "${uid.take(6)}...${uid.takeLast(4)}" else uid

        // Without a name from a request, the shortened uid is shown instead.
        fun nameOf(names: Map<*, *>, fragment: RoomsFragment, uid: String): String = names[uid] as? String ?: shortUid(uid)

        /**
         * Reads a UID off the clipboard, trimmed; empty when there is none.
         */
        fun readUidFromClipboard(context: Context): String {
            // Returns an empty string if the system service is missing or is not a
            // ClipboardManager.
            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
            // Reads only the first clip item. coerceToText turns non-text items into text, and a
            // null at any step also gives an empty string.
            return cb.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim() ?: ""
        }

        // Label the button with the chosen opening window, or invite setting one.
        fun showEditDialogShowTemporary(btnTemporary: Button, expiresAt: Ref.LongRef, startsAt: Ref.LongRef) {
            btnTemporary.text = if (expiresAt.element > 0L)
                "\u23F3 Temporary: " + RoomAvailability.windowText(startsAt.element, expiresAt.element)
            else
                "\u23F3 A temporary event room? Tap to set when it opens and closes"
        }

        fun applyRoomAccess(
            etName: EditText, etAddress: EditText, etLat: EditText, room: PrayerRoom, etLng: EditText,
            etRadius: EditText, etQueueRadius: EditText, etStartRadius: EditText, fragment: RoomsFragment,
            cbOnlyBooked: CheckBox, startsAt: Ref.LongRef, expiresAt: Ref.LongRef, dialog: DialogInterface, which: Int
        ) {
            val name = etName.text.toString().trim()
            val address = etAddress.text.toString().trim()
            // Fields that don't parse keep the room's current values; a blank queue radius stays 0,
            // which follows the broadcast radius.
            val lat = etLat.text.toString().toDoubleOrNull() ?: room.latitude
            val lng = etLng.text.toString().toDoubleOrNull() ?: room.longitude
            val radius = etRadius.text.toString().toIntOrNull() ?: room.broadcastRadius
            val queueRadius = etQueueRadius.text.toString().toIntOrNull() ?: 0
            val startRadius = etStartRadius.text.toString().toIntOrNull() ?: room.broadcastStartRadius
            // The empty-name check runs after parsing. The dialog still closes on Save, so the
            // other edits are discarded without being written.
            if (name.isEmpty()) {
                Toast.makeText(fragment.requireContext(), "Name cannot be empty", Toast.LENGTH_SHORT).show()
                return
            }
            // The availability field is derived from the checkbox, "booked" when checked and
            // "always" otherwise, and is written alongside the temporary window.
            fragment.database.child("prayerRooms/${room.id}")
                .updateChildren(
                    mapOf<String, Any>(
                        "name" to name,
                        "address" to address,
                        "latitude" to lat,
                        "longitude" to lng,
                        "broadcastRadius" to radius,
                        "queueRadius" to queueRadius,
                        "broadcastStartRadius" to startRadius,
                        "availability" to if (cbOnlyBooked.isChecked) "booked" else "always",
                        "startsAt" to startsAt.element,
                        "expiresAt" to expiresAt.element
                    )
                )
                .addOnSuccessListener { EditRoomUpdatedToast(fragment).invoke(it) }
                .addOnFailureListener { e ->
                    Toast.makeText(fragment.requireContext(), "Save failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        }

        fun confirmRoomAction(
            items: List<*>, fragment: RoomsFragment, room: PrayerRoom, policyLabel: String,
            queuePolicyLabel: String, prayerTimesLabel: String, suspendLabel: String,
            announcementLabel: String, accessLabel: String, silentLabel: String, upkeepLabel: String,
            bookingsLabel: String, cardLabel: String, temporaryLabel: String, groupLabel: String,
            dialog: DialogInterface, which: Int
        ) = fragment.showManageDialogChoice(
            items.map { it.toString() }, fragment, room, policyLabel, queuePolicyLabel, prayerTimesLabel,
            suspendLabel, announcementLabel, accessLabel, silentLabel, upkeepLabel, bookingsLabel, cardLabel,
            temporaryLabel, groupLabel, dialog, which
        )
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
            if (value != null) setLastKnownLocation(value)
        }
    /**
     * 500 m is used until onViewCreated reads "filter_radius" from prefs, which uses the same
     * default.
     */
    private var userFilterRadius: Float = NearbySettings.GPS_FILTER_FALLBACK_METERS
    internal lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var tvRoomCount: TextView

    internal var pendingAdminRoom: PrayerRoom? = null
    /**
     * This is registered when the fragment is constructed, as the Activity Result API requires.
     * pendingAdminRoom must be set before the scanner launches. It is cleared before handling, so
     * a result that arrives with no pending room is dropped. result.contents is passed on
     * unchanged.
     */
    internal val scanAdminQr = registerForActivityResult(ScanContract()) { result ->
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

        userFilterRadius = prefs.getFloat("filter_radius", NearbySettings.DEFAULT_METERS)

        tvRoomCount = view.findViewById(R.id.tvRoomCount)

        liveManager = ManagerRegistry.getListenerManager(requireContext())

        // Initialize geofence manager.
        geofenceManager = GeofenceManager(requireContext())

        // Show the global listening bar while listening, hide it otherwise.
        liveManager.onListenStatus = { msg ->
            activity?.runOnUiThread {
                // The bar is shown or hidden by the current listening state, not by the message;
                // the message only supplies the bar's text.
                val bar = liveManager.isCurrentlyListening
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
            currentUserId = myUid,
            favoriteIds = favoriteIds,
            onListen = { room -> maybeStartListening(room) },
            onManage = { room -> showManageDialog(room) },
            onQueue = { room -> showQueueSheet(room) },
            onFavorite = { room, isFav ->
                if (isFav) favoriteIds.add(room.id) else favoriteIds.remove(room.id)
                prefs.edit().putStringSet(PREF_FAVORITES, favoriteIds).apply()
                sortRooms()
                adapter.notifyDataSetChanged()
            },
            joinRequestStatus = myJoinRequests,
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
     * Rooms always load while the view exists, even without permission or a fix. Only the source
     * of currentLocation changes between the three paths, and each path ends in listenForRooms.
     */
    internal fun fetchLocationAndLoadRooms() {
        // A late callback after the view is gone loads nothing.
        if (view == null) return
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
                if (location != null && isLocationValid(location)) currentLocation = location
                listenForRooms()
            }
            .addOnFailureListener {
                // Load rooms anyway.
                listenForRooms()
            }
    }

    /**
     * Keeps a reference to the attached listener in roomsDbListener. Each call removes the previous
     * listener, then builds and attaches a new one. Nothing is attached once the view is gone,
     * since onDestroyView has already removed the listener.
     */
    private fun listenForRooms() {
        if (view == null) return
        roomsDbListener?.let { database.child("prayerRooms").removeEventListener(it) }
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The snapshot is stored before rendering so other methods working with this
                // fragment see the same data the list shows.
                lastRoomsSnapshot = snapshot
                renderRooms(snapshot)
                refreshJoinRequests(snapshot)
                // Kept for when the database can't be read.
                val shown = rooms.toList()
                lifecycleScope.launch { OfflineCacheManager.getInstance(requireContext()).cachePrayerRooms(shown) }
            }
            override fun onCancelled(error: DatabaseError) {
                // The rooms last cached, nearest first, while the database can't be read.
                val loc = currentLocation
                lifecycleScope.launch {
                    val cached = OfflineCacheManager.getInstance(requireContext())
                        .getCachedNearbyRooms(loc?.latitude ?: 0.0, loc?.longitude ?: 0.0)
                    rooms.clear()
                    cached.mapTo(rooms) { PrayerRoom(id = it.id, name = it.name, address = it.address, latitude = it.latitude,
                        longitude = it.longitude, broadcastRadius = it.broadcastRadius, isActive = it.isActive) }
                    showRooms()
                }
            }
        }
        roomsDbListener = listener
        // A Firebase value listener fires once with the current data and then again on every
        // change under "prayerRooms".
        database.child("prayerRooms").addValueEventListener(listener)
    }

    /*
     * Shows the prayer rooms a user may see, filtered by a GPS radius, and handles joining, opening
     * and listening from that list. renderRooms is the hub. It rebuilds the room list from a database
     * snapshot, acts on one-shot requests held in companion fields to open or auto-listen to a room,
     * and stops the active listener when its room no longer qualifies. refreshJoinRequests fetches
     * each gated room's join status asynchronously and re-renders from lastRoomsSnapshot when the
     * result changes; the join dialogs' send and cancel paths do the same. Update myJoinRequests
     * before calling renderRooms, because each render reads it.
     */
    /**
     * Every view and adapter field below is lateinit, so renderRooms must not run before they are
     * assigned; its isAdded check does not cover that.
     */
    /**
     * Fetches the user's join-request status for every gated room they are not
     * a member of. Throttled to once per 15 s unless forced.
     */
    private fun refreshJoinRequests(snapshot: DataSnapshot, force: Boolean = false) {
        // Without a signed-in user there are no requests to look up, so the map is left as it is.
        val uid = Firebase.auth.currentUser?.uid ?: return
        val now = System.currentTimeMillis()
        // Throttle example: a call at t=0 fetches, one at t=10 s returns here, and one at t=16 s
        // fetches again; force skips the check.
        if (!force && now - joinRequestsFetchedAt < 15_000L) return
        joinRequestsFetchedAt = now

        // Only gated rooms the user has not joined can carry a request; public rooms and joined
        // rooms are never queried.
        val gated = snapshot.children.filter {
            RoomAccess.isGated(RoomAccess.accessOf(it)) && !RoomAccess.isMember(it, uid)
        }.mapNotNull { it.key }
        // With nothing gated, any remembered statuses are stale. They are cleared and the list is
        // re-rendered, but only if there was something to clear, which avoids a needless redraw.
        if (gated.isEmpty()) {
            if (myJoinRequests.isNotEmpty()) {
                myJoinRequests.clear()
                renderRooms(snapshot)
            }
            return
        }

        // Results are collected into a separate map so that myJoinRequests is swapped in one step,
        // only after every request has finished.
        val fresh = mutableMapOf<String, String>()
        // Countdown of outstanding reads; the complete listener fires on success and on failure,
        // so a failed read still counts down but adds no entry.
        var remaining = gated.size
        for (roomId in gated) {
            // A missing status means no request. Any status other than pending or declined is
            // dropped, so that room is not kept in the list by a request.
            database.child("roomJoinRequests/$roomId/$uid/status")
                .get()
                .addOnSuccessListener { statusSnap ->
                    statusSnap.getValue(String::class.java)
                        ?.takeIf { it == "pending" || it == "declined" }
                        ?.let { fresh[roomId] = it }
                }
                .addOnCompleteListener {
                    // Map equality is compared, so a batch that returns the same statuses causes
                    // no re-render. The re-render uses lastRoomsSnapshot rather than the snapshot
                    // passed in, so it reflects the newest room data.
                    if (--remaining == 0 && isAdded && fresh != myJoinRequests) {
                        myJoinRequests.clear()
                        myJoinRequests.putAll(fresh)
                        lastRoomsSnapshot?.let { renderRooms(it) }
                    }
                }
        }
    }

    /**
     * Runs the steps in a fixed order: filter and display rooms, open a linked room, start a
     * requested auto-listen, stop an invalid listener, then call setupGeofences. The later steps
     * search the freshly filtered rooms list, so it must be rebuilt first.
     */
    private fun showRooms() {
        sortRooms()
        adapter.notifyDataSetChanged()
        // Pluralises the count: 0 gives "0 rooms", 1 gives "1 room", 2 gives "2 rooms".
        tvRoomCount.text = "${rooms.size} room${if (rooms.size != 1) "s" else ""}"
        emptyState.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
        recyclerRooms.visibility = if (rooms.isEmpty()) View.GONE else View.VISIBLE
    }

    internal fun renderRooms(snapshot: com.google.firebase.database.DataSnapshot) {
        if (!isAdded) return
        // Falls back to an empty uid when signed out, so the visibility and admin checks run
        // against an empty id.
        val uid = Firebase.auth.currentUser?.uid ?: ""

        // Update radius filter from settings
        userFilterRadius = NearbySettings.get(requireContext())
        // The radius is re-read from settings on every render, so a change takes effect on the
        // next snapshot or re-render.
        view?.findViewById<Button>(R.id.btnFilterRadius)?.text = "Radius: ${userFilterRadius.toInt()}m"

        // A room is kept if it is visible to the user or has a remembered join request. It is then
        // dropped if it lies beyond the radius, unless the user administers it.
        rooms.clear()
        for (child in snapshot.children) {
            val room   = PrayerRoom.fromSnapshot(child)
            val lat = room.latitude  // non-nullable Double on PrayerRoom
            val lng = room.longitude

            // Keep rooms visible to the user, plus rooms they have a join request
            // for, so its pending/declined status shows.
            if (!room.isVisibleTo(uid) && !myJoinRequests.containsKey(room.id)) continue

            // Apply local GPS radius filter — admins see all their rooms
            val loc = currentLocation
            // Example: with a 500 m radius, a room 620 m away is left out for a regular user but
            // kept for its admin. With no location, every room passes and distanceMeters is not
            // set here.
            val include = if (loc != null) {
                val results = FloatArray(1)
                Location.distanceBetween(loc.latitude, loc.longitude, lat, lng, results)
                room.distanceMeters = results[0]
                room.isAdminUid(uid) || results[0] <= userFilterRadius
            } else true

            if (include) rooms.add(room)
        }

        showRooms()

        // Open a room reached through a link; one that is not in the list is
        // fetched directly.
        pendingOpenRoomId?.let { wantedId ->
            pendingOpenRoomId = null
            // The pending id is cleared before the lookup, so a later snapshot arriving while the
            // remote fetch is in flight does not open the room twice.
            val local = rooms.firstOrNull { it.id == wantedId }
            if (local != null) {
                openRoomFromLink(local, uid)
            } else {
                // A room fetched this way skips both the visibility filter and the radius filter;
                // openRoomFromLink then decides between the queue sheet and the join dialog.
                database.child("prayerRooms/$wantedId").get()
                    .addOnSuccessListener { roomSnap ->
                        if (!isAdded) return@addOnSuccessListener
                        if (!roomSnap.exists()) {
                            android.widget.Toast.makeText(
                                requireContext(),
                                "That room no longer exists",
                                android.widget.Toast.LENGTH_LONG
                            ).show()
                            return@addOnSuccessListener
                        }
                        val remoteRoom = PrayerRoom.fromSnapshot(roomSnap)
                        // Distance is filled in only when a location is available, matching the
                        // list path.
                        val loc = currentLocation
                        if (loc != null) {
                            val results = FloatArray(1)
                            Location.distanceBetween(loc.latitude, loc.longitude,
                                remoteRoom.latitude, remoteRoom.longitude, results)
                            remoteRoom.distanceMeters = results[0]
                        }
                        openRoomFromLink(remoteRoom, uid)
                    }
                    .addOnFailureListener { e ->
                        if (isAdded) android.widget.Toast.makeText(
                            requireContext(),
                            "Could not open that room: ${e.message}",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
            }
        }

        // Auto-listen to a pending room only if it is in the list, still active,
        // and the user is allowed to receive — the one-shot signal is consumed
        // here so it does not re-trigger on later snapshots.
        pendingListenRoomId?.let { wantedId ->
            pendingListenRoomId = null
            // A room can be missing because of visibility as well as radius, but every missing
            // case gets the same radius message.
            val triggerRoom = rooms.firstOrNull { it.id == wantedId }
            when {
                triggerRoom == null ->
                    // Not in the filtered list: tell the user to widen the Radius.
                    android.widget.Toast.makeText(
                        requireContext(),
                        "That room is outside your Radius — widen it to listen",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                // Listening starts only when the room is active and the user may receive. A room
                // that is listed but fails either check gets the short "not broadcasting" notice.
                triggerRoom.isActive() && triggerRoom.canReceive(uid) ->
                    maybeStartListening(triggerRoom)
                else ->
                    android.widget.Toast.makeText(
                        requireContext(),
                        "\"${triggerRoom.name}\" isn't broadcasting now",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
            }
        }

        // Stop listening if the active room is gone, no longer receivable, inactive or out of range
        if (activeListenRoomId.isNotEmpty()) {
            // The checks run in order and the first match wins. A vanished room stops the listener
            // without clearing lastAutoListenRoomId; the other three cases clear it.
            val activeRoom = rooms.find { it.id == activeListenRoomId }
            when {
                // No longer in the list
                activeRoom == null -> stopListening()
                // Membership revoked or now denied — never deliver content the
                // caller is not allowed to receive
                !activeRoom.canReceive(uid) -> {
                    Log.d("RoomsFragment", "No longer a member of ${activeRoom.id}, stopping listener")
                    lastAutoListenRoomId = ""; stopListening()
                }
                // Broadcast window ended
                !activeRoom.isActive() -> {
                    Log.d("RoomsFragment", "Broadcast ended, stopping listener")
                    lastAutoListenRoomId = ""; stopListening()
                }
                // Outside the broadcast radius
                activeRoom.distanceMeters > activeRoom.broadcastRadius -> {
                    Log.d("RoomsFragment", "Out of range, stopping")
                    lastAutoListenRoomId = ""; stopListening()
                }
            }
        }

        // Update geofences whenever the room list changes
        setupGeofences()
    }

    /**
     * Opens a room reached through a link or a code: a gated room the user is
     * not a member of gets the join dialog, any other room the queue sheet.
     */
    private fun openRoomFromLink(room: PrayerRoom, uid: String) {
        // Ungated rooms and rooms the user already belongs to go straight to the queue sheet;
        // everyone else is asked to join.
        if (!room.isGated() || room.isMemberUid(uid)) {
            showQueueSheet(room)
        } else {
            onRequestJoin(room)
        }
    }

    /**
     * Join dialog for a private/members-only room; a pending request can be
     * cancelled instead.
     */
    private fun onRequestJoin(room: PrayerRoom) {
        val context = requireContext()
        // A pending request is not asked again; offer to withdraw it instead.
        if (myJoinRequests[room.id] == "pending") {
            AlertDialog.Builder(context)
                .setTitle("⏳ Request pending")
                .setMessage(
                    "You asked to join \"${room.name}\". One of its admins needs " +
                        "to approve it before you receive its broadcasts."
                )
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel request") { _, _ ->
                    RoomAccess.cancelRequest(room.id) { ok, error ->
                        if (!isAdded) return@cancelRequest
                        if (ok) {
                            // The entry is removed locally and the list re-rendered at once.
                            // Without a remaining request, an invisible room drops out of the
                            // list.
                            myJoinRequests.remove(room.id)
                            lastRoomsSnapshot?.let { renderRooms(it) }
                            android.widget.Toast.makeText(
                                requireContext(),
                                "Request cancelled",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            android.widget.Toast.makeText(
                                requireContext(),
                                "Could not cancel the request: $error",
                                android.widget.Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                .show()
            return
        }
        // Any access value other than exactly "private" is described as members-only.
        val isPrivate = room.access == "private"
        val reason = if (isPrivate) "a private room" else "a members-only room"
        // A declined request does not block a new one; it only adds a note to the message.
        val declinedNote = if (myJoinRequests[room.id] == "declined")
            "\n\nYour previous request was declined. You can ask again." else ""
        AlertDialog.Builder(context)
            .setTitle("🔒 Join ${room.name}?")
            .setMessage(
                "\"${room.name}\" is $reason: only approved members hear its " +
                    "broadcasts and see its queue.\n\nThe admins will see your " +
                    "request as \"${RoomAccess.displayName(context)}\"." +
                    declinedNote
            )
            .setPositiveButton("Request to join") { _, _ ->
                sendJoinRequest(room.id, room.name)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun sendJoinRequest(roomId: String, roomName: String) {
        // If the fragment is already detached, nothing is sent and no message is shown.
        val context = context ?: return
        RoomAccess.requestToJoin(context, roomId) { ok, error ->
            if (!isAdded) return@requestToJoin
            if (ok) {
                // Reflect the request here at once instead of waiting for the next refresh.
                myJoinRequests[roomId] = "pending"
                lastRoomsSnapshot?.let { renderRooms(it) }
                android.widget.Toast.makeText(
                    requireContext(),
                    "⏳ Request sent to the admins of \"$roomName\"",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            } else {
                android.widget.Toast.makeText(
                    requireContext(),
                    "Could not send the request: $error",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Asks for a room code and looks the room up by it.
     */
    private fun showJoinWithCodeDialog() {
        val context = requireContext()
        // Padding and minimumHeight here are raw pixel values, so they do not scale with screen
        // density.
        val input = EditText(context).apply {
            hint = "Room code"
            setSingleLine()
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        // The field is wrapped in a FrameLayout so that the margins apply inside the dialog's
        // custom view area.
        val padded = FrameLayout(context).apply {
            addView(
                input,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(48, 32, 48, 32) }
            )
        }
        AlertDialog.Builder(context)
            .setTitle("🔑 Join with room code")
            .setMessage(
                "Private rooms don't appear in the list. Ask the room's admin " +
                    "for its code — they approve your request."
            )
            .setView(padded)
            .setPositiveButton("Find room") { _, _ ->
                lookUpRoomCode(input.text.toString().trim())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /*
     * Lists prayer rooms and lets the user join one by code, sort the list, listen to a room's live
     * broadcast, or delete a room, all against paths in the Firebase Realtime Database. A code lookup
     * reads prayerRooms/<code>, checks any earlier join request, then hands the room to onRequestJoin.
     * Listening runs through maybeStartListening's silent-zone and consent dialogs into
     * startListeningTo, which records the room in activeListenRoomId and prefs before starting
     * liveManager; stopListening undoes both. Deletion is a callback chain: confirm, clear
     * activeBroadcasts, remove join requests, then remove the room, with each step started only from
     * the previous step's callback.
     */

    /** "Join by code" — looks up the typed code for a room and sends
     *  a join request for it. Open rooms are called out rather than
     *  joined, because there is nothing to join. */
    private fun lookUpRoomCode(code: String) {

        // Realtime Database keys may not contain . # $ [ ] or /, and a slash would reach a nested
        // path, so such a code cannot name a room; an empty code would point at prayerRooms
        // itself.
        if (code.isEmpty() || code.any { it in ".#\$[]/" }) {
            Toast.makeText(
                requireContext(), "That isn't a valid room code", Toast.LENGTH_SHORT
            ).show()
            return
        }

        val myUserId = Firebase.auth.currentUser?.uid ?: ""

        // A one-time read rather than a listener, so later changes to the room do not re-run this
        // lookup.
        database.child("prayerRooms/$code").get()

            .addOnSuccessListener { snap ->

                if (!isAdded) return@addOnSuccessListener
                // Falls back to the code so every message below has a label even when the room has
                // no name field.
                val name = snap.child("name").getValue(String::class.java) ?: code

                // First matching branch wins, so order matters: a gated room the user already
                // belongs to shows the member message and never sends a request.
                when {
                    !snap.exists() ->
                        Toast.makeText(requireContext(),
                            "No room has the code \"$code\"", Toast.LENGTH_LONG).show()

                    !RoomAccess.isGated(RoomAccess.accessOf(snap)) ->
                        Toast.makeText(requireContext(),
                            "\"$name\" is open to everyone — no need to join",
                            Toast.LENGTH_LONG).show()

                    RoomAccess.isMember(snap, myUserId) ->
                        Toast.makeText(requireContext(),
                            "You're already a member of \"$name\"",
                            Toast.LENGTH_SHORT).show()

                    else -> {
                        // Reached only for an existing gated room the user is not a member of; its
                        // id is the typed code, which is what onRequestJoin receives.
                        val pendingRoom = PrayerRoom(id = code, name = name,
                            access = RoomAccess.accessOf(snap))
                        // Report the status of an earlier request for
                        // this code; the request itself is sent by the
                        // complete listener below.
                        database.child("roomJoinRequests/$code/$myUserId/status")
                            .get()
                            .addOnSuccessListener { s ->
                                if (!isAdded) return@addOnSuccessListener
                                // The status is remembered, so onRequestJoin offers to cancel a
                                // pending request instead of sending another.
                                RoomsFragmentLookUpRoomCodeCallback(this, code).invoke(s)
                                // An absent or unknown status matches neither case and shows
                                // nothing, so a first request is silent here.
                                when (s.getValue(String::class.java)) {
                                    RoomAccess.REQUEST_DECLINED ->
                                        Toast.makeText(requireContext(),
                                            "The code works, but your last request to join " +
                                            "\"$name\" was declined — you can ask again.",
                                            Toast.LENGTH_LONG).show()
                                    "pending" ->
                                        Toast.makeText(requireContext(),
                                            "Your request to join \"$name\" is already waiting",
                                            Toast.LENGTH_SHORT).show()
                                    else -> {}
                                }
                            }
                            // The status check is advisory, so a failed
                            // read must not block joining by code.
                            .addOnCompleteListener {
                                // The complete listener fires after success or failure and for
                                // every status, so onRequestJoin runs after the declined and
                                // pending toasts as well.
                                if (isAdded) onRequestJoin(pendingRoom)
                            }
                    }
                }
            }

            .addOnFailureListener { e ->
                if (isAdded) Toast.makeText(requireContext(),
                    "Could not look up the code: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /** Favorites first, then live rooms, then the nearest. */
    private fun sortRooms() {
        // Descending on a Boolean puts true first, and the sort is stable. Example: a favorite
        // idle room 900 m away comes before a non-favorite live room 50 m away, and a live room
        // 800 m away comes before an idle one 10 m away.
        rooms.sortWith(
            compareByDescending<PrayerRoom> { it.id in favoriteIds }
                .thenByDescending { it.isActive }
                .thenBy { it.distanceMeters }
        )
    }

    /** Warns when inside the room's silent zone, and asks for recording
     *  consent once before the first broadcast is played. */
    private fun maybeStartListening(room: PrayerRoom, silentZoneConfirmed: Boolean = false) {
        // The confirm button re-enters with the flag set, so the consent check below still runs
        // after the silent-zone warning.
        if (room.isInSilentZone && !silentZoneConfirmed) {
            AlertDialog.Builder(requireContext())
                .setTitle("🔇 You're inside ${room.name}")
                .setMessage("You're within the room's silent zone " +
                        "(${room.silentRadius} m), where broadcasts don't play " +
                        "automatically. Playing it here through the speaker can " +
                        "cause echo for people around you — earphones recommended.")
                .setPositiveButton("Listen anyway") { _, _ ->
                    maybeStartListening(room, silentZoneConfirmed = true)
                }
                .setNegativeButton("Cancel", null)
                .show()
            // The dialog does not block, so the method must return here; Cancel then does nothing.
            return
        }
        // Consent is stored once and never cleared here, so later calls go straight to
        // startListeningTo.
        if (prefs.getBoolean("consent_given", false)) startListeningTo(room)
        else AlertDialog.Builder(requireContext())
            .setTitle("📢 Recording Consent")
            .setMessage("By listening to this broadcast you acknowledge that the " +
                        "prayer room may be capturing live audio.\n\n" +
                        "You consent to receiving this audio stream.")
            .setPositiveButton("I Agree") { _, _ ->
                prefs.edit().putBoolean("consent_given", true).apply()
                // The flag is saved before listening starts, so the dialog will not reappear on
                // the next room.
                startListeningTo(room)
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun startListeningTo(room: PrayerRoom) {
        try {
            // Guards run in order, and the first failure returns. Same-room checks come first so a
            // repeated tap does nothing.
            if (activeListenRoomId == room.id) { Log.d("RoomsFragment", "Already listening to ${room.id}, skipping");
                return }
            // Blocks listening to the room this device is broadcasting from.
            if (BroadcastFragment.activeBroadcastRoomId == room.id) { Log.d("RoomsFragment", "Cannot listen to own broadcast in room ${room.id}");
                (activity as? MainTabActivity)?.showGlobalListeningBar("Cannot listen to your own broadcast");
                return }
            val currentUserId = Firebase.auth.currentUser?.uid ?: ""
            // Blocks listening in any room while the signed-in user is the active broadcaster; it
            // applies only when a user id is known.
            if (currentUserId.isNotEmpty() && currentUserId == BroadcastFragment.activeBroadcasterId) { Log.d("RoomsFragment", "Current user is broadcasting, cannot listen to own broadcast");
                (activity as? MainTabActivity)?.showGlobalListeningBar("Cannot listen to your own broadcast");
                return }
            // The bar update is posted to the UI thread through runOnUiThread.
            if (!room.isActive) { activity?.runOnUiThread {
                (activity as? MainTabActivity)?.showGlobalListeningBar("No active broadcast in this room")
            }
                Log.d("RoomsFragment", "Room ${room.id} not active"); return }
            // %.0f rounds the distance: 1234.6 m with a 1000 m radius shows "Out of range (1235m >
            // 1000m)". stopListening below also ends whatever stream is currently playing. With no
            // fix yet distanceMeters is Float.MAX_VALUE, so the range is reported as unknown.
            if (room.distanceMeters > room.broadcastRadius) { activity?.runOnUiThread {
                val known = room.distanceMeters != Float.MAX_VALUE
                (activity as? MainTabActivity)?.showGlobalListeningBar(if (!known) "Location unknown — can't check range" else "Out of range (${String.format("%.0f", room.distanceMeters)}m > ${room.broadcastRadius}m)")
                Toast.makeText(requireContext(), if (!known) "📍 Location unknown — listening needs you within ${room.broadcastRadius}m" else
                    "📍 Too far — ${String.format("%.0f", room.distanceMeters)}m away (limit: ${room.broadcastRadius}m)",
                    Toast.LENGTH_SHORT).show()
            }
                Log.d("RoomsFragment", "Out of range: ${room.distanceMeters} > ${room.broadcastRadius}"); stopListening()
                return }
            Log.d("RoomsFragment", "Starting listener for room: ${room.id} (${room.name})")
            // Recorded before liveManager starts, and mirrored into prefs on the next line.
            activeListenRoomId = room.id
            // Both keys are written together, and stopListening blanks the same pair.
            prefs.edit().putString("lastDiscoveredBroadcastId", room.broadcastId).putString("activeListenRoomId", room.id).apply()
            liveManager.startListening(room.id, room.name); (activity as? MainTabActivity)?.showGlobalListeningBar("Listening: ${room.name}")
        } catch (e: Exception) { Log.e("RoomsFragment", "Error in startListeningTo: ${e.message}", e)
            // Any exception in the guards or the start is logged and shown as a toast instead of
            // propagating to the caller.
            activity?.runOnUiThread { Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_SHORT).show() } }
    }

    internal fun stopListening() {
        try {
            // Stops the audio service and then liveManager before any state is cleared.
            Log.d("RoomsFragment", "Stopping listener (room: $activeListenRoomId)"); AudioStreamService.stopListening(requireContext())
            liveManager.stopListening()
            // Cleared together with the prefs keys below so the field and the stored values agree.
            activeListenRoomId = ""
            prefs.edit().putString("lastDiscoveredBroadcastId", "").putString("activeListenRoomId", "").apply()
            (activity as? MainTabActivity)?.hideGlobalListeningBar()
        } catch (e: Exception) { Log.e("RoomsFragment", "Error stopping listener: ${e.message}", e) }
    }

    private fun deleteRoom(room: PrayerRoom) {
        // The extra warning is added only when the room is broadcasting.
        val nowWarning = if (room.isActive)
            "\n\n⚠️ This room is broadcasting right now. Listeners " +
            "will be cut off." else ""
        AlertDialog.Builder(requireContext())
            .setTitle("Delete Room?")
            .setMessage("Delete \"${room.name}\"?\n\n" +
                "The room, its prayer queue and its broadcast history " +
                "are all removed. This cannot be undone.$nowWarning")
            .setPositiveButton("DELETE") { _, _ -> performRoomDeletion(room) }
            .setNegativeButton("CANCEL", null).show()
    }

    private fun performRoomDeletion(room: PrayerRoom) {
        // Captured once so the callbacks below can show toasts without calling requireContext,
        // which throws if the fragment has been detached by the time they fire.
        val ctx = requireContext()

        // Clear the live announcement first; the room is only removed
        // once that has succeeded.
        val activeBroadcast = database.child("activeBroadcasts/${room.id}")
        // A failed read reaches the failure listener below, and the room is kept.
        activeBroadcast.get()
            .addOnSuccessListener { snap ->
                if (!snap.exists()) {
                    // Nothing is announced, so removal goes straight on.
                    removeRoomNode(ctx, room)
                    return@addOnSuccessListener
                }
                // The room is removed only if this succeeds; otherwise the toast explains why it
                // was kept.
                activeBroadcast.removeValue()
                    .addOnCompleteListener { cleared ->
                        if (cleared.isSuccessful) {
                            removeRoomNode(ctx, room)
                        } else {
                            // Leave the room intact.
                            Toast.makeText(ctx,
                                "\"${room.name}\" is still announced as live and " +
                                "that could not be cleared, so the room was NOT " +
                                "deleted. Stop the broadcast, then try again. " +
                                "(${cleared.exception?.message})",
                                Toast.LENGTH_LONG).show()
                        }
                    }
            }
            // A failed check stops the deletion.
            .addOnFailureListener { e ->
                Toast.makeText(ctx,
                    "Could not check whether \"${room.name}\" is live, so " +
                    "it was NOT deleted: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /** Removes the room's join requests, then the room node itself. */
    private fun removeRoomNode(ctx: Context, room: PrayerRoom) {
        // Best-effort: the room is removed whether or not this succeeds.
        database.child("roomJoinRequests/${room.id}").removeValue()
            .addOnCompleteListener { removeRoomItself(ctx, room) }
    }

    /**
     * Last step of the chain; the result is reported only as a toast.
     */
    private fun removeRoomItself(ctx: Context, room: PrayerRoom) {
        // The room node goes together with its log, displays and live marker.
        RoomTeardown.teardownAsAdmin(room)
            .addOnSuccessListener { RoomsFragmentRemoveRoomItselfCallback(ctx, room).invoke(it) }
            .addOnFailureListener { e ->
                Toast.makeText(ctx,
                    "Failed to delete: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /** Human-readable label for a room's prayer calculation method. */
    private fun prayerMethodLabel(room: PrayerRoom): String = when (room.prayerCalcMethod) {
        "CUSTOM" -> "Custom (${room.fajrAngle}°/${room.ishaAngle}°)"
        else -> PrayerTimeCalculator.Method
            .fromNameOrNull(room.prayerCalcMethod)?.name ?: "MWL"
    }

    /*
     * Builds a room's prayer-time settings dialog with a live preview of today's times. On Save it
     * writes the chosen parameters under the room's node in Firebase Realtime Database. If automatic
     * queueing is ticked, it then offers to add today's upcoming prayers to the room's queue.
     * confirmFillQueue and fillQueueFromPrayerTimes each recompute the times with the saved
     * parameters, and the fill step writes only queue slots that don't exist yet. A separate groups
     * dialog lists the groups the signed-in user manages and reopens itself after most choices; every
     * database path hangs off one shared root reference.
     */

    /**
     * Spinner positions 0 until methods.size are presets, and position methods.size is the custom
     * row; currentParams, the listener and Save all rely on that mapping.
     */
    private fun showPrayerTimesDialog(room: PrayerRoom) {
        val ctx = requireContext()
        val methods = PrayerTimeCalculator.Method.values()

        // Appending the custom label puts it one past the last preset, so with, say, four presets
        // the custom row is index 4 and methods.getOrNull(4) is null.
        val labels = methods.map { it.label } + "Custom (set sun angles below)"
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val methodSpinner = Spinner(ctx).apply {
            // A stored method name that matches no preset makes indexOfFirst return -1, which
            // coerceAtLeast turns into 0, the first preset.
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, labels)
            // Default to custom when the room holds hand-entered angles.
            setSelection(
                if (room.prayerCalcMethod == "CUSTOM") labels.lastIndex
                else methods.indexOfFirst { it.name == room.prayerCalcMethod }.coerceAtLeast(0)
            )
        }
        // Decimal input without the signed flag, so the keyboard gives no way to type a negative
        // value.
        fun numberField(value: String) = android.widget.EditText(ctx).apply {
            setText(value)
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setPadding(16, 12, 16, 12)
        }
        val fajrField = numberField(room.fajrAngle.toString())
        val ishaField = numberField(room.ishaAngle.toString())
        val maghribField = numberField(room.maghribAngle.toString())
        val elevationField = numberField(room.elevationMeters.toString())
        val shadowSpinner = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item,
                listOf("Standard — Shafi'i / Maliki / Hanbali (1×)", "Hanafi (2×)"))
            // Only a stored factor of 2.0 or more selects Hanafi; any other value shows Standard
            // and is saved back as 1.0.
            setSelection(if (room.asrShadowFactor >= 2.0) 1 else 0)
        }
        val autoQueue = android.widget.CheckBox(ctx).apply {
            text = "Fill the queue from these times automatically"
            isChecked = room.autoQueueFromPrayerTimes
        }
        val preview = TextView(ctx).apply {
            textSize = 14f
            setPadding(0, 16, 0, 0)
            setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
        }
        fun label(text: String) = TextView(ctx).apply {
            this.text = text
            textSize = 13f
            setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
            setPadding(0, 12, 0, 2)
        }
        layout.addView(label("Calculation method"))
        layout.addView(methodSpinner)
        layout.addView(label("Fajr — degrees sun is below horizon"))
        layout.addView(fajrField)
        layout.addView(label("Isha — degrees sun is below horizon"))
        layout.addView(ishaField)
        layout.addView(label("Maghrib — degrees below horizon (0.833 = sunset)"))
        layout.addView(maghribField)
        layout.addView(label("Asr shadow length"))
        layout.addView(shadowSpinner)
        layout.addView(label("Elevation above ground (metres)"))
        layout.addView(elevationField)
        layout.addView(autoQueue)
        layout.addView(preview)

        fun refreshPreview() = Companion.refreshPreview(
            room, preview, methodSpinner, shadowSpinner, elevationField, methods, fajrField, ishaField, maghribField
        )
        // Fills the preview once before any listener is attached, so the dialog opens with times
        // already shown.
        refreshPreview()
        methodSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // For the custom row this is null, so the fields keep what the user typed and only
                // the preview refreshes.
                val m = methods.getOrNull(pos)
                if (m != null) {
                    // Picking a preset shows its angles instead of keeping
                    // whatever was in the fields before.
                    fajrField.setText(m.params.fajrAngle.toString())
                    ishaField.setText(m.params.ishaAngle.toString())
                    maghribField.setText(m.params.maghribAngle.toString())
                }
                refreshPreview()
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        val dialog = AlertDialog.Builder(ctx)
            .setTitle("🕐 Prayer Times: ${room.name}")
            .setView(android.widget.ScrollView(ctx).apply { addView(layout) })
            .setNeutralButton("Preview") { _, _ -> /* wired below so it stays open */ }
            .setPositiveButton("Save", RoomsFragmentSaveRoomSettingsListener(methodSpinner, methods, autoQueue,
                this, room, shadowSpinner, fajrField, ishaField, maghribField, elevationField, ctx))
            .setNegativeButton("Cancel", null)
            .show()
        // Wiring the neutral button after show() keeps the dialog open when
        // Preview is tapped.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            ?.setOnClickListener { refreshPreview() }
    }

    /** Offers to fill today's remaining prayers into the queue; prayers that
     *  have passed or aren't available are listed as skipped. */
    fun confirmFillQueue(room: PrayerRoom, params: PrayerTimeCalculator.Params) {
        // Recomputes today's times and captures now once, so every prayer is judged against the
        // same instant.
        val times = PrayerTimeCalculator.compute(
            room.latitude, room.longitude, Calendar.getInstance(), TimeZone.getDefault(), params
        )
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
        val now = System.currentTimeMillis()
        val lines = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        // Sorts each prayer: zero or less is unavailable, at or before now has passed, and
        // anything later is offered. For example, at 14:00 a 13:15 prayer is skipped as passed.
        for ((name, ms) in times.asPrayerList()) {
            when {
                ms <= 0L -> skipped += "$name — not available at this latitude"
                ms <= now -> skipped += "$name ${clock.format(Date(ms))} — already passed today"
                else -> lines += "$name  ${clock.format(Date(ms))}"
            }
        }
        // With nothing upcoming, an information dialog is shown instead and nothing is written.
        if (lines.isEmpty()) {
            AlertDialog.Builder(requireContext())
                .setTitle("Nothing left to add today")
                .setMessage("Every prayer for today has already passed.\n\n" +
                    "Tomorrow's will be added automatically by the daily job.")
                .setPositiveButton("OK", null).show()
            return
        }
        val msg = buildString {
            append("Add these to the queue now?\n\n")
            lines.forEach { append("  • ").append(it).append('\n') }
            if (skipped.isNotEmpty()) {
                append("\nSkipped:\n")
                skipped.forEach { append("  • ").append(it).append('\n') }
            }
            append("\nThe daily job keeps this topped up from now on.")
        }
        // The button count is the number of upcoming prayers. fillQueueFromPrayerTimes recomputes
        // the times itself and does not use this list.
        AlertDialog.Builder(requireContext())
            .setTitle("🕐 Fill queue for today")
            .setMessage(msg)
            .setPositiveButton("Add ${lines.size}") { _, _ ->
                fillQueueFromPrayerTimes(room, params)
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    /** Adds today's upcoming prayers to the room's queue, one entry each;
     *  prayers already queued near their time are left untouched. */
    private fun fillQueueFromPrayerTimes(
        room: PrayerRoom,
        params: PrayerTimeCalculator.Params
    ) {
        // The times are recomputed here, and the cutoff is taken later inside the read callback.
        val times = PrayerTimeCalculator.compute(
            room.latitude, room.longitude, Calendar.getInstance(),
            TimeZone.getDefault(), params)
        // Without a signed-in user the method returns before any read or write.
        val myUid = Firebase.auth.currentUser?.uid ?: return

        val queueRef = database.child("prayerRooms/${room.id}/prayerQueue")
        // Reads the whole queue once so existing entries can be detected before anything is written.
        // Entries use the queue's own schema, and a prayer already queued near its time is skipped.
        queueRef.get()
            .addOnSuccessListener { RoomsFragmentFillQueueFromPrayerTimesCallback(times, this, queueRef, myUid, room.name).invoke(it) }
    }

    // ── Groups ───────────────────────────────────────────────────────────

    /** A group wearing a [PrayerRoom]'s clothing; it writes nothing and only
     *  carries the group's id, name and admins. */
    private fun groupAsRoom(g: RoomGroups.Group): PrayerRoom =
        PrayerRoom(
            id = g.id,
            name = g.name,
            admin = g.admin,
            admins = g.admins.associateWith { true },
            path = "roomGroups"
        )

    /**
     * Opens a list of the groups this user manages, a row to create one, and an explanation row.
     * Anonymous or signed-out users get a toast instead.
     */
    fun showGroupsDialog() {
        val ctx = requireContext()
        val user = Firebase.auth.currentUser
        if (user == null || user.isAnonymous) {
            Toast.makeText(ctx, "Sign in to make a group (Settings \u2192 Sign in or create an account)",
                Toast.LENGTH_LONG).show()
            return
        }
        val me = user.uid
        // Only groups that RoomGroups.managedBy returns for this uid appear.
        val all = RoomGroups.managedBy(me)
        // One prefix marks groups whose admin field is this user, and a different prefix marks the
        // rest; a blank name shows as "(no name)".
        val labels = all.map { (if (it.admin == me) "\ud83d\udc51 " else "\ud83d\udee1\ufe0f ") +
            it.name.ifBlank { "(no name)" } }
        // Row 0 is the explanation line; the last row makes a new group.
        val rows = listOf("\u2139\ufe0f A group shares its admins with every room in it." +
            " Add a person once; put a room in a group under Manage \u2192 Group.") +
            labels + "\u2795 New group"
        // There are all.size + 2 rows. With two groups, row 0 is the explanation, rows 1 and 2 map
        // to all[0] and all[1], and row 3 creates a group.
        AlertDialog.Builder(ctx)
            .setTitle("\ud83d\uddc2\ufe0f Room groups")
            .setItems(rows.toTypedArray()) { _, i ->
                when {
                    // Tapping the explanation row dismisses the list, so it is simply reopened.
                    i == 0 -> showGroupsDialog()
                    // After a new group is made, the callback reopens the list so the group shows
                    // up.
                    i == all.size + 1 -> askNewGroup(me, GroupsReopenListener(this))
                    else -> showGroupMenu(all[i - 1], me)
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /*
     * Builds the admin dialogs of the rooms screen: creating and managing room groups, putting a room
     * into a group, and the per-room manage menu. Every change is written to the Firebase Realtime
     * Database through the shared `database` reference, under `roomGroups` for groups and
     * `prayerRooms` for rooms. Dialogs chain into each other. `showManageDialog` opens
     * `showRoomGroupDialog`, which can open `askNewGroup`, and that hands the new id back so the room
     * is assigned only after the group exists. Menus dispatch by comparing the tapped label text, so
     * each label must be built once and matched exactly.
     */

    /** Create a room group inline: just a name. Passes its id to [then]. */
    private fun askNewGroup(me: String, then: (String) -> Unit) {
        // requireContext throws IllegalStateException if the fragment is no longer attached when
        // the dialog is requested.
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            hint = "Group name, e.g. NAIST area"; isSingleLine = true
            minimumHeight = 48; setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        val container = FrameLayout(ctx).apply {
            addView(input, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(48, 32, 48, 32) })
        }
        AlertDialog.Builder(ctx)
            .setTitle("New room group").setView(container)
            .setPositiveButton("Create") { _, _ ->
                val name = input.text.toString().trim().take(60)
                // A blank or whitespace-only name abandons creation silently, because the dialog
                // has already closed on the button press.
                if (name.isEmpty()) return@setPositiveButton
                // push() generates a fresh unique child key on the client. If no key comes back,
                // nothing is written and `then` is never called.
                val id = database.child("roomGroups").push().key ?: return@setPositiveButton
                // With no signed-in user, or an empty short name, admName stays empty and the
                // adminNames entry is skipped below.
                val admName = Firebase.auth.currentUser?.let { QrCodes.shortName(ctx, it) } ?: ""
                val data = mutableMapOf<String, Any>(
                    "name" to name, "admin" to me, "createdAt" to System.currentTimeMillis()
                )
                // The slash in the key makes updateChildren write the nested path adminNames/<me>
                // without replacing any other entries under adminNames.
                if (admName.isNotBlank()) data["adminNames/$me"] = admName.take(60)
                // The fields are sent as one update, and `then(id)` runs only on success. A caller
                // such as the room-group dialog therefore never points a room at a group whose
                // creation failed.
                database.child("roomGroups/$id").updateChildren(data)
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "Group \"$name\" created.", Toast.LENGTH_SHORT).show()
                        then(id)
                    }
                    .addOnFailureListener {
                        Toast.makeText(ctx, "Couldn't create the group: ${it.message}", Toast.LENGTH_LONG).show()
                    }
            }.setNegativeButton("Cancel", null).show()
    }

    /** Menu for a group: the owner can manage admins, transfer ownership,
     *  rename or delete it; other admins can step down. */
    private fun showGroupMenu(g: RoomGroups.Group, me: String) {
        val ctx = requireContext()
        // Only the owner (`me == g.admin`) gets the four management items; any other admin sees
        // just the step-down item. The `when` below matches on these exact strings.
        val items: Array<CharSequence> = if (me == g.admin) arrayOf(
            "👥 Manage admins",
            "🔁 Transfer ownership",
            "✏️ Rename group",
            "🗑️ Delete group"
        ) else arrayOf("🚪 Step down as group admin")
        // The group is passed through groupAsRoom so the admin, transfer and step-down dialogs,
        // which take a PrayerRoom, can act on it.
        val room = groupAsRoom(g)
        AlertDialog.Builder(ctx).setTitle("🗂️ ${g.name}")
            .setItems(items) { _, i ->
                when (items[i]) {
                    "✏️ Rename group" -> {
                        val input = EditText(ctx).apply {
                            setText(g.name); isSingleLine = true
                            minimumHeight = 48; setPadding(10, 10, 10, 10)
                            textSize = 16f
                            setBackgroundResource(R.drawable.edit_text_border)
                        }
                        AlertDialog.Builder(ctx).setTitle("Rename group")
                            .setView(FrameLayout(ctx).apply {
                                addView(input, FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply { setMargins(48, 32, 48, 32) })
                            })
                            .setPositiveButton("Save") { _, _ ->
                                val n = input.text.toString().trim().take(60)
                                // Only the name child is overwritten, capped at 60 characters like
                                // at creation. An empty result writes nothing.
                                if (n.isNotEmpty()) database.child("roomGroups/${g.id}/name").setValue(n)
                            }.setNegativeButton("Cancel", null).show()
                    }
                    "👥 Manage admins" -> showManageAdminsDialog(room)
                    "🔁 Transfer ownership" -> showTransferDialog(room)
                    "🗑️ Delete group" -> {
                        // Removal touches only roomGroups/<id>; no prayerRooms entries are written
                        // here. That matches the dialog's message that the rooms themselves stay.
                        AlertDialog.Builder(ctx)
                            .setTitle("Delete the group ${g.name}?")
                            .setMessage("Its admins stop being admins of the rooms in it. The rooms are not deleted.")
                            .setPositiveButton("Delete") { _, _ ->
                                database.child("roomGroups/${g.id}").removeValue()
                                    .addOnSuccessListener { GroupDeletedHandler(ctx, this).invoke(it) }
                                    .addOnFailureListener {
                                        Toast.makeText(ctx, "Couldn't delete: ${it.message}", Toast.LENGTH_LONG).show()
                                    }
                            }.setNegativeButton("Keep", null).show()
                    }
                    "🚪 Step down as group admin" -> confirmStepDown(room)
                }
            }.setNegativeButton("Close", null).show()
    }

    /**
     * Put [room] in a group (or take it out). The group's admins become
     * admins of the room.
     */
    private fun showRoomGroupDialog(room: PrayerRoom) {
        val ctx = requireContext()
        // With no signed-in user the dialog simply does not open; anonymous users get a toast
        // instead.
        val me = Firebase.auth.currentUser ?: return
        if (me.isAnonymous) {
            Toast.makeText(ctx, "Sign in to use groups", Toast.LENGTH_LONG).show(); return
        }

        val mine = RoomGroups.managedBy(me.uid)
        // labels and actions are parallel lists: the tapped index i runs actions[i], so every
        // label must be added together with its action.
        val labels = mutableListOf<CharSequence>()
        val actions = mutableListOf<() -> Unit>()
        mine.forEach { g ->
            labels.add((if (g.id == room.groupId) "✓ " else "") + g.name)
            actions.add(RoomGroupSetHandler(g, this, room, ctx))
        }
        labels.add("➕ New group…")
        // The room is assigned only through askNewGroup's success callback, so it receives the new
        // group's id once the group exists.
        actions.add { askNewGroup(me.uid, RoomGroupPickedHandler(this, room, ctx)) }
        // The take-out option appears only when the room already has a non-blank groupId.
        if (room.groupId.isNotBlank()) {
            labels.add("🚫 Take it out of its group")
            actions.add { setRoomGroup(this, room, ctx, null) }
        }
        // The info line is inserted at index 0 of both lists to keep them aligned. Its action
        // reopens this dialog, because tapping any item closes it. Example: with groups A and B
        // and the room in A, labels are [info, ✓A, B, New, Take out], and index 1 runs set(A.id).
        labels.add(0, "ℹ️ The admins of the group become admins of this room.")
        actions.add(0) { showRoomGroupDialog(room) }
        AlertDialog.Builder(ctx)
            .setTitle("🗂️ Group for ${room.name}")
            .setItems(labels.toTypedArray()) { _, i -> actions[i]() }
            .setNegativeButton("Cancel", null).show()
    }

    private fun showManageDialog(room: PrayerRoom) {
        // Each label is computed once and reused as a branch in the `when` below, so a branch
        // matches exactly the text that was shown.
        val bcLabel = if (room.broadcastPolicy == "proximity")
            "Open (start ${room.broadcastStartRadius}m)" else "Admin only"
        val qLabel = when (room.queuePolicy) {
            "proximity" -> "Open within ${room.effectiveQueueRadius()}m"
            "public"    -> "Public"
            else        -> "Admin only"
        }
        val silentLabel = "🔇 Silent Zone: " + if (room.silentRadius > 0) "${room.silentRadius}m" else "Off"
        val myUid = Firebase.auth.currentUser?.uid ?: ""
        // Only the room's owner (uid equal to room.admin) gets the group, admin, transfer and
        // delete options. Everyone else gets step-down.
        val isAdmin = myUid == room.admin

        // The label offers lifting when isCurrentlyDisabled is true, and suspending otherwise, as
        // showSuspendDialog does.
        val disabled = room.isCurrentlyDisabled()
        val disableLabel = if (disabled) "🔓 Lift Suspension"
                           else "🚫 Suspend Room"
        val announceLabel = if (room.activeAnnouncement() != null) "📢 Edit Announcement"
                            else "📢 Set Announcement"
        val prayerLabel = "🕐 Prayer Times: ${prayerMethodLabel(room)}"
        // Counts the bookings not yet over at the current moment. That number appears in the label
        // only for rooms open only when booked.
        val upcomingBookings = room.bookings.count {
            !RoomAvailability.isOver(it, System.currentTimeMillis())
        }
        val bookingsLabel = "📅 Bookings: " + if (room.isBookedRoom())
            "only when booked ($upcomingBookings upcoming)" else "room always open"

        // The prefix is stripped so the label doesn't repeat "Access card". A null card line shows
        // "not set".
        val cardShown = room.hours().cardLine()
            ?.removePrefix("🔑 Access card needed ") ?: "not set"
        val cardLabel = "🔑 Access card: $cardShown"
        // Example: expiresAt of 0 reads "no, a permanent room". A passed expiry reads "ended".
        // Otherwise the start-to-expiry window text is shown.
        val tempLine = "⏳ Temporary: " + when {
            room.expiresAt <= 0L -> "no, a permanent room"
            room.isExpired()     -> "ended (hidden from the lists)"
            else -> RoomAvailability.windowText(room.startsAt, room.expiresAt)
        }
        val groupName = RoomGroups.nameOf(room.groupId)
        val groupLabel = "🗂️ Group: ${groupName ?: "none"}"

        val opts = mutableListOf<CharSequence>(
            "✏️ Edit Room Details",
            "📡 Broadcast Policy: $bcLabel",
            "📋 Queue Policy: $qLabel",
            prayerLabel,
            disableLabel,
            announceLabel,
            "🔐 Access: ${RoomAccess.label(room.access)}",
            silentLabel,
            "🕌 Queue & prayer settings",
            bookingsLabel,
            cardLabel,
            tempLine,
            "👥 Members & Requests",
            "🔗 Share Room",
            "📋 Room Activity",
            "🖥️ Show as Room Display"
        )
        // Owner-only options are appended after the shared ones, so their indexes vary, which is
        // why dispatch goes by text.
        if (isAdmin) {
            opts.add(groupLabel)
            opts.add("👥 Manage Admins")
            opts.add("🔁 Transfer ownership")
            opts.add("🗑️ Delete Room")
        } else {
            opts.add("🚪 Step down as admin")
        }

        AlertDialog.Builder(requireContext())
            .setTitle("⚙️ Manage: ${room.name}")
            // Every row goes to the method behind its label; Delete Room asks first, then
            // removes the room with what RoomTeardown lists.
            .setItems(opts.toTypedArray(), RoomsFragmentConfirmRoomActionListener(opts, this, room, bcLabel,
                qLabel, prayerLabel, disableLabel, announceLabel, "🔐 Access: ${RoomAccess.label(room.access)}",
                silentLabel, "🕌 Queue & prayer settings", bookingsLabel, cardLabel, tempLine, groupLabel))
            .setNegativeButton("Cancel", null)
            .show()
    }

    /*
     * Lets an admin manage one prayer room through chained AlertDialogs and pickers, writing each
     * change straight to the Firebase Realtime Database under prayerRooms/<room id>. A tap in the
     * manage menu is routed by comparing the tapped label text with known labels. The bookings dialog
     * lists current bookings with remove actions and an open/booked switch. Adding a booking runs a
     * day picker, then a start-time picker, then an end-time picker, then a note and repeat dialog,
     * each opened from the previous one's callback. Card hours are picked as minutes of the day and
     * written through a helper.
     */

    /**
     * Routes one tap in the manage menu by comparing the tapped label with fixed strings and with
     * the label arguments. Those must be exactly the strings used to build options, including any
     * text embedded in them such as policyLabel, or the tap matches nothing.
     */
    private fun showManageDialogChoice(
        options: List<String>,
        fragment: RoomsFragment,
        room: PrayerRoom,
        policyLabel: String,
        queuePolicyLabel: String,
        prayerTimesLabel: String,
        suspendLabel: String,
        announcementLabel: String,
        accessLabel: String,
        silentLabel: String,
        upkeepLabel: String,
        bookingsLabel: String,
        cardLabel: String,
        temporaryLabel: String,
        groupLabel: String,
        dialog: DialogInterface,
        which: Int,
    ) {
        // which indexes options, so options must be in the same order as the rows the dialog
        // showed; an index past the end throws.
        val choice = options[which]
        // Branches are tried in order and the first equal one wins, so if two labels were
        // identical only the earlier action would run; a label that matches nothing does nothing.
        when {
            choice == "✏️ Edit Room Details" -> fragment.showEditDialog(room)
            choice == "📡 Broadcast Policy: $policyLabel" -> fragment.showPolicyDialog(room)
            choice == "📋 Queue Policy: $queuePolicyLabel" -> fragment.showQueuePolicyDialog(room)
            choice == prayerTimesLabel -> fragment.showPrayerTimesDialog(room)
            choice == suspendLabel -> fragment.showSuspendDialog(room)
            choice == announcementLabel ->
                // The dialog can outlive the fragment, so it asks whether the fragment is still added.
                RoomActions.showAnnouncementDialog(fragment.requireContext(), room, ManageDialogAddedCheckOne(fragment))
            choice == accessLabel -> fragment.showAccessDialog(room)
            choice == silentLabel -> fragment.showSilentZoneDialog(room)
            choice == upkeepLabel ->
                RoomUpkeep.show(fragment.requireActivity(), room, ManageDialogAddedCheckTwo(fragment))
            choice == bookingsLabel -> fragment.showBookingsDialog(room)
            choice == cardLabel -> fragment.showCardHoursDialog(room)
            choice == temporaryLabel -> fragment.showTemporaryDialog(room)
            choice == "👥 Members & Requests" -> fragment.showMembersDialog(room)
            choice == "🔗 Share Room" -> fragment.shareRoom(room)
            choice == "📋 Room Activity" -> RoomLog.showActivity(fragment.requireContext(), room)
            choice == "🖥️ Show as Room Display" -> RoomDisplayActivity.start(fragment.requireContext(), room.id)
            choice == "👥 Manage Admins" -> fragment.showManageAdminsDialog(room)
            choice == groupLabel -> fragment.showRoomGroupDialog(room)
            choice == "🔁 Transfer ownership" -> fragment.showTransferDialog(room)
            choice == "🚪 Step down as admin" -> fragment.confirmStepDown(room)
            choice == "🗑️ Delete Room" -> fragment.deleteRoom(room)
        }
    }

    /** The booking windows, with add + remove, and the open/booked toggle. */
    private fun showBookingsDialog(room: PrayerRoom) {
        val ctx = requireContext()
        val now = System.currentTimeMillis()
        // Only bookings that RoomAvailability.isOver does not report as over are listed. now is
        // read once, so every row and action in this dialog uses the same instant.
        val live = room.bookings.filter { !RoomAvailability.isOver(it, now) }
        val items = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        // Adds text and action together, so row i always runs actions[i]; rows with no action get
        // an empty lambda and a tap on them only closes the list.
        fun item(text: String, act: () -> Unit = {}) { items.add(text); actions.add(act) }

        // The first row only informs; when bookingLine returns null the fallback text is shown
        // instead.
        item(room.hours().bookingLine(now) ?: "Room always open — bookings are not used")
        item("➕ Add a booking") { startAddBooking(room) }
        for (booking in live) {
            item("🗓 ${RoomAvailability.seriesText(booking, now)}   (tap to remove)") {
                AlertDialog.Builder(ctx)
                    .setTitle("Remove this booking?")
                    .setMessage(RoomAvailability.seriesText(booking, now) + (booking.repeat?.let {
                            "\n\nA repeating booking leaves " +
                                RoomSupport.pluralise(it.count, "one week") +
                            " as well. Remove the whole series instead if the " +
                            "arrangement has ended."
                    } ?: ""))
                    .setPositiveButton("Just this one") { _, _ ->
                        // For a repeating booking, off is written as the value loaded with this
                        // room plus one, e.g. off 2 becomes 3; it is based on the room object
                        // passed in, not on a fresh read.
                        val repeat = booking.repeat
                        if (repeat != null) {
                            RoomLog.log(room.id, ctx.getString(R.string.log_repeat_week_off,
                                RoomAvailability.seriesText(booking, now)))
                            database.child("prayerRooms").child(room.id).child("bookings")
                                .child(booking.id).child("repeat").child("off")
                                .setValue(repeat.off + 1)
                        } else {
                            // Only a one-off booking is removed; a series stays with the week off.
                            RoomLog.log(room.id, ctx.getString(R.string.log_booking_removed,
                                RoomAvailability.seriesText(booking, now)))
                            database.child("prayerRooms").child(room.id).child("bookings")
                                .child(booking.id).removeValue()
                        }
                    }
                    .setNeutralButton("Whole series") { _, _ ->
                        RoomLog.log(room.id, ctx.getString(R.string.log_booking_removed,
                            RoomAvailability.seriesText(booking, now)))
                        // Deleting the booking node removes its repeat settings with it, so every
                        // week of the series goes in one write.
                        database.child("prayerRooms").child(room.id).child("bookings")
                            .child(booking.id).removeValue()
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }
        // toggle is the state the tap switches to: true means the room is not booked-only now and
        // becomes booked-only.
        val toggle = !room.isBookedRoom
        item(if (toggle) "🔒 Make this room open only when booked"
            else "🔓 Make this room always open") {
            // Writes the string booked or always; the toast appears only once the server accepts
            // or rejects the write.
            database.child("prayerRooms/${room.id}/availability")
                .setValue(if (toggle) "booked" else "always")
                .addOnSuccessListener {
                    Toast.makeText(ctx,
                        ctx.getString(if (toggle) R.string.rooms_availability_changed_booked
                            else R.string.rooms_availability_changed_always),
                        Toast.LENGTH_LONG).show()
                }
                .addOnFailureListener { e ->
                    Toast.makeText(ctx, "Couldn't change it: ${e.message}", Toast.LENGTH_LONG).show()
                }
        }
        // Tapping a row dismisses this list and then runs that row's action, so each action opens
        // its own follow-up dialog.
        AlertDialog.Builder(ctx)
            .setTitle("📅 Bookings: ${room.name}")
            .setItems(items.toTypedArray()) { _, i -> actions[i]() }
            .setNegativeButton("Close", null).show()
    }
    /** Add a booking: pick a day, then a from-time, then when it ends. */
    private fun startAddBooking(room: PrayerRoom) {
        val ctx = requireContext()
        // Without a signed-in user there is no uid for the by field, so nothing opens.
        val uid = Firebase.auth.currentUser?.uid ?: return
        val today = Calendar.getInstance()
        // Each picker's callback creates and shows the next dialog, so day, start and end are
        // always chosen in that order, and cancelling any step ends the flow with nothing written.
        DatePickerDialog(ctx, { _, year, month, day ->
            val from = Calendar.getInstance().apply {
                // clear() drops the current seconds and milliseconds so the start lands exactly on
                // the chosen minute; the 12:00 is overwritten by the start-time picker, and month
                // arrives zero-based as Calendar expects.
                clear(); set(year, month, day, 12, 0, 0)
            }
            TimePickerDialog(ctx, { _, h, min ->
                from.set(Calendar.HOUR_OF_DAY, h); from.set(Calendar.MINUTE, min)
                // until starts one hour after from and only sets where the end picker opens, e.g.
                // a start of 18:30 opens it at 19:30.
                val until = (from.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) }
                // Worked case: start 22:00 and end 01:00 on the same day gives an earlier end, so
                // a day is added and the booking runs until 01:00 the next day; an end equal to
                // the start becomes a full 24 hours.
                TimePickerDialog(ctx, { _, h2, min2 ->
                    until.set(Calendar.HOUR_OF_DAY, h2); until.set(Calendar.MINUTE, min2)
                    // An end before the start means past midnight.
                    if (until.timeInMillis <= from.timeInMillis) until.add(Calendar.DATE, 1)
                    val note = EditText(ctx).apply {
                        hint = "Note (optional), e.g. Friday prayer"
                        setSingleLine(true); minimumHeight = 48; setPadding(10, 10, 10, 10); textSize = 16f
                        setBackgroundResource(R.drawable.edit_text_border)
                    }
                    val noteLayout = FrameLayout(ctx).apply {
                        addView(note, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(48, 32, 48, 32) })
                    }
                    // Built only to format the dialog title from the chosen times; its empty id is
                    // never saved.
                    val preview = Booking("", from.timeInMillis, until.timeInMillis)
                    val repeatOpts = arrayOf(
                        "Just this once",
                        "Every week, no end",
                        "Every week for 4 weeks",
                        "Every week for 10 weeks",
                        "Every week for another number…"
                    )
                    // repeatCounts[i] belongs to repeatOpts[i], so the two arrays must change
                    // together.
                    val repeatCounts = intArrayOf(-1, 0, 4, 10, -2) // -2 = another number, asked next
                    val repeatSpin = Spinner(ctx).apply {
                        adapter = ArrayAdapter(ctx,
                            android.R.layout.simple_spinner_dropdown_item, repeatOpts)
                    }
                    val etWeeks = EditText(ctx).apply {
                        hint = "Number of weeks"
                        inputType = android.text.InputType.TYPE_CLASS_NUMBER
                        visibility = View.GONE
                        minimumHeight = 48; setPadding(10, 10, 10, 10); textSize = 16f
                        setBackgroundResource(R.drawable.edit_text_border)
                    }
                    // The weeks field is visible only while the option mapped to -2 is selected.
                    repeatSpin.onItemSelectedListener =
                        object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                p: AdapterView<*>?, v: View?, pos: Int, id: Long
                            ) {
                                etWeeks.visibility =
                                    if (repeatCounts[pos] == -2) View.VISIBLE else View.GONE
                            }
                            override fun onNothingSelected(p: AdapterView<*>?) {}
                        }
                    val repeatPane = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(48, 0, 48, 16)
                        addView(repeatSpin)
                        addView(etWeeks)
                    }
                    val body = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(noteLayout)
                        addView(repeatPane)
                    }
                    AlertDialog.Builder(ctx)
                        .setTitle("📅 ${RoomAvailability.slotText(preview)}")
                        .setView(body)
                        .setPositiveButton("Add booking") { _, _ ->
                            val pick = repeatCounts[repeatSpin.selectedItemPosition]
                            // A blank or non-numeric entry counts as 0, and entries are capped,
                            // e.g. 800 becomes 520.
                            val count = if (pick == -2) (etWeeks.text.toString().toIntOrNull() ?: 0)
                                .coerceIn(0, 520) else pick
                            // The note is trimmed and cut to 60 characters; by records the user
                            // who added the booking.
                            val values = mutableMapOf<String, Any>(
                                "start" to from.timeInMillis, "end" to until.timeInMillis,
                                "note" to note.text.toString().trim().take(60),
                                "by" to uid
                            )
                            // -1 = this once only; 0 = every week, no end; n = the next n weeks.
                            if (count >= 0 && !(pick == -2 && count == 0)) {
                                // Worked cases: pick 0 writes weekly with count 0 (no end), pick 4
                                // writes count 4, pick -1 writes neither key, and another number
                                // with 0 or a blank entry writes neither, so it is saved as a
                                // single booking.
                                values["repeat"] = "weekly"
                                values["repeatCount"] = count
                            }
                            // push() makes a new unique key each time, so every confirm adds a
                            // separate booking.
                            database.child("prayerRooms/${room.id}/bookings")
                                .push().setValue(values)
                                .addOnSuccessListener {
                                    Toast.makeText(ctx, R.string.rooms_booking_added,
                                        Toast.LENGTH_LONG).show()
                                }
                                .addOnFailureListener { e ->
                                    Toast.makeText(ctx, "Couldn't add it: ${e.message}",
                                        Toast.LENGTH_LONG).show()
                                }
                        }
                        .setNegativeButton("Cancel", null).show()
                }, until.get(Calendar.HOUR_OF_DAY), until.get(Calendar.MINUTE), true).run {
                    // The end picker opens at until's hour and minute in 24-hour mode.
                    setTitle("Until what time?"); show()
                }
            }, 12, 0, true).run { setTitle("From what time?"); show() }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
            .run { setTitle("Which day?"); show() }
    }

    /**
     * Shows the room's access-card window and lets the admin set its evening start, set its
     * morning end, clear only the end, or clear both. Stored values are minutes of the day, and a
     * negative value counts as not set, as the >= 0 checks read them.
     */
    private fun showCardHoursDialog(room: PrayerRoom) {
        val ctx = requireContext()
        val from = if (room.cardFrom >= 0) RoomAvailability.clock(room.cardFrom) else "not set"
        val until = if (room.cardUntil >= 0) RoomAvailability.clock(room.cardUntil)
            else "not known (07:00 is assumed, the earliest)"
        val opts = arrayOf(
            "🌙 Card needed from: $from — tap to set",
            "🌅 Until the morning: $until — tap to set",
            "❔ Morning time not known yet",
            "Turn card hours off"
        )
        // host is the fragment handed to the write helper from inside the item callback.
        val host = this
        AlertDialog.Builder(ctx)
            .setTitle("🔑 Access card: ${room.name}")
            .setItems(opts) { _, which ->
                when (which) {
                    // When cardFrom is unset the picker starts at 19 * 60 = 1140 minutes, i.e.
                    // 19:00, and the chosen minutes are written to cardFrom.
                    0 -> showCardHoursDialogPick(ctx, "Card needed from", room.cardFrom.takeIf { it >= 0 } ?: 19 * 60,
                        CardFromHourWriter(host, room, ctx))
                    // When unset it starts at 7 * 60 = 420 minutes, i.e. 07:00, matching the
                    // earliest time the label says is assumed.
                    1 -> showCardHoursDialogPick(ctx, "Card stops being needed at", room.cardUntil.takeIf { it >= 0 } ?: 7 * 60,
                        CardUntilHourWriter(host, room, ctx))
                    // Writing null for cardUntil clears only the morning end, which this dialog
                    // then shows as not known.
                    2 -> showCardHoursDialogWrite(host, room, ctx, "cardUntil" to null)
                    // Both keys are passed as null in one call, which clears the whole card
                    // window.
                    3 -> showCardHoursDialogWrite(host, room, ctx, "cardFrom" to null, "cardUntil" to null)
                }
            }
            .setNegativeButton("Close", null).show()
    }

    /*
     * Admin dialogs for one prayer room kept in Firebase Realtime Database: each reads current values
     * from the PrayerRoom passed in, checks any input, writes under prayerRooms/<id> or
     * roomJoinRequests/<id>, and reports the outcome with a toast. Membership runs as a chain:
     * showMembersDialog loads join requests once, showMembersList turns them and room.members into a
     * tappable list, and each tap leads to reviewJoinRequest then decideJoinRequest, or to
     * confirmRemoveMember. Dialogs show the PrayerRoom values they were given, so a write shows up
     * only when the caller supplies a fresh room. Writes that touch several paths go through one
     * updateChildren call on the root reference, so they succeed or fail together.
     */

    /** Lets an admin set the window a temporary room exists in, or make it
     *  permanent again (both bounds 0). */
    private fun showTemporaryDialog(room: PrayerRoom) {
        val ctx = requireContext()
        // Both bounds go in one update so a saved window never pairs a new start with an old end.
        // An expiresAt of 0 is read as permanent, both here and in the toast text.
        fun write(startsAt: Long, expiresAt: Long) = writeTemporary(this, room, ctx, startsAt, expiresAt)
        val options = arrayOf(
            "📅 Set when it opens and closes",
            "Make it a permanent room"
        )
        // Index 1 is the permanent option and writes (0, 0). Index 0 passes the room's current
        // bounds to RoomAvailability.pickWindow and saves whatever it hands back.
        AlertDialog.Builder(ctx)
            .setTitle("⏳ Temporary room: ${room.name}")
            .setItems(options) { _, which ->
                if (which == 1) write(0, 0)
                else RoomAvailability.pickWindow(ctx, room.startsAt, room.expiresAt, TemporaryWriteHandler(this, room, ctx))
            }
            .setNegativeButton("Close", null)
            .show()
    }


    /** Distance around the room within which phones don't play its broadcast
     *  automatically and get a quiet notification instead. It must stay below
     *  the broadcast radius; 0 turns the zone off. */
    private fun showSilentZoneDialog(room: PrayerRoom) {
        val ctx = requireContext()
        // The number-only input type limits the keyboard to digits. Empty or too-long text still
        // reaches the Save handler, where toIntOrNull returns null for it.
        val input = EditText(ctx).apply {
            hint = "Metres, e.g. 30 (0 = off)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(room.silentRadius.toString())
            minimumHeight = 48; setPadding(10, 10, 10, 10); textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        // The EditText is wrapped in a FrameLayout because its margins only take effect through a
        // parent's LayoutParams. setMargins takes pixels, not dp.
        val container = FrameLayout(ctx).apply {
            addView(input, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(48, 32, 48, 32)
            })
        }
        AlertDialog.Builder(ctx)
            .setTitle("🔇 Silent Zone: ${room.name}")
            .setMessage(
                "Phones within this distance of the room never play its broadcast " +
                    "automatically — people inside already hear the adzan, and many " +
                    "phones replaying it cause echo and feedback. They get a quiet " +
                    "notification instead and can still choose to listen.\n\n" +
                    "Cover the building itself, e.g. 20–50 m. It must stay below the " +
                    "broadcast radius (${room.broadcastRadius} m). 0 turns it off."
            )
            .setView(container)
            .setPositiveButton("Save") { _, _ ->
                val metres = input.text.toString().trim().toIntOrNull()
                // Checks run in order. Given broadcastRadius 100: blank or negative text is
                // rejected, 100 and above are rejected because the zone must be strictly smaller,
                // 30 is saved, and 0 is saved and switches the zone off.
                when {
                    metres == null || metres < 0 -> Toast.makeText(
                        ctx, "Enter a distance in metres (0 = off)", Toast.LENGTH_LONG
                    ).show()
                    metres >= room.broadcastRadius -> Toast.makeText(
                        ctx,
                        "The silent zone must be smaller than the broadcast radius " +
                            "(${room.broadcastRadius} m)",
                        Toast.LENGTH_LONG
                    ).show()
                    else -> database.child("prayerRooms/${room.id}/silentRadius")
                        .setValue(metres)
                        .addOnSuccessListener {
                            Toast.makeText(
                                ctx,
                                if (metres == 0) "🔇 Silent Zone off" else "🔇 Silent Zone: $metres m",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        .addOnFailureListener { e ->
                            Toast.makeText(ctx, "Could not save: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Who is allowed to receive this room's broadcasts. */
    private fun showAccessDialog(room: PrayerRoom) {
        // values and labels are parallel arrays: the index a user taps in labels picks the string
        // written from values.
        val values = arrayOf("public", "members", "private")
        val labels = arrayOf(
            "🌐 Public — anyone in range hears broadcasts",
            "🔒 Members only — listed; people ask to join and an admin approves",
            "🙈 Private — hidden; found with the room code, admin approves. Test here without disturbing anyone"
        )
        // An access value not in the list gives indexOf -1, which coerceAtLeast turns into 0, so
        // Public is preselected.
        AlertDialog.Builder(requireContext())
            .setTitle("🔐 Who receives \"${room.name}\"")
            .setSingleChoiceItems(labels, values.indexOf(room.access).coerceAtLeast(0)) { dialog, which ->
                dialog.dismiss()
                val chosen = values[which]
                // Choosing the current setting only closes the dialog, with no write.
                if (chosen == room.access) return@setSingleChoiceItems
                // context is null once the fragment is detached; the change is dropped then
                // instead of throwing.
                val ctx = context ?: return@setSingleChoiceItems
                database.child("prayerRooms/${room.id}/access").setValue(chosen)
                    .addOnSuccessListener { RoomsFragmentShowAccessDialogCallback(chosen, ctx).invoke(it) }
                    .addOnFailureListener { e ->
                        Toast.makeText(ctx, "Could not change access: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Loads the room's join requests once, then shows the member list; if
     *  loading fails the list is shown without them. */
    private fun showMembersDialog(room: PrayerRoom) {
        // A single get, not a listener, so the list is a snapshot. isAdded is checked before
        // building any dialog because requireContext would throw after detachment.
        database.child("roomJoinRequests/${room.id}").get()
            .addOnSuccessListener { if (isAdded) showMembersList(room, it) }
            .addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                Toast.makeText(
                    requireContext(),
                    "Could not load join requests: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
                // With a null snapshot there are no names and no pending requests, so approved
                // members are listed by shortened uid.
                showMembersList(room, null)
            }
    }

    /**
     * Merges the request snapshot with room.members into one dialog whose rows each run their own
     * action.
     */
    private fun showMembersList(room: PrayerRoom, requestsSnap: DataSnapshot?) {
        // One pass, resolving names for both pending and approved uids.
        val names = LinkedHashMap<String, String>()
        val pending = mutableListOf<String>()
        // Names are taken from every request, whatever its status, so approved members who once
        // requested still show a name. A pending request for a uid already marked true in members
        // is left out, so nobody appears twice.
        requestsSnap?.children?.forEach { child ->
            val uid = child.key ?: return@forEach
            child.child("name").getValue(String::class.java)?.let { names[uid] = it }
            if (child.child("status").getValue(String::class.java) == "pending" && room.members[uid] != true) {
                pending.add(uid)
            }
        }
        // Without a name from a request, the shortened uid is shown instead.
        fun nameOf(uid: String): String = names[uid] ?: shortUid(uid)
        // Sorted by resolved display name.
        val approved = room.members.filterValues { it }.keys
            .filterNot { room.isAdminUid(it) }
            .sortedWith(MembersNameComparator(names, this))

        // items and actions grow in step, and every row gets an action, even an empty one, so the
        // tapped index which always selects the matching lambda. Rows come in this order: public
        // notice, pending, approved, empty notice.
        val items = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        if (!room.isGated) {
            items.add("ℹ️ Room is public — membership applies once Access is Members only or Private")
            actions.add { }
        }
        pending.forEach { uid ->
            items.add("⏳ ${nameOf(uid)} — tap to approve or decline")
            actions.add { reviewJoinRequest(room, uid, nameOf(uid)) }
        }
        approved.forEach { uid ->
            items.add("✅ ${nameOf(uid)}")
            actions.add { confirmRemoveMember(room, uid, nameOf(uid)) }
        }
        // Admin uids are filtered out of approved, so a room whose only members are admins still
        // shows the empty notice.
        if (pending.isEmpty() && approved.isEmpty()) {
            items.add("No members or requests yet. Admins are always members.")
            actions.add { }
        }

        // The counts in the title leave out admins and the notice rows.
        AlertDialog.Builder(requireContext())
            .setTitle("👥 ${room.name}: ${approved.size} member(s), ${pending.size} pending")
            .setItems(items.toTypedArray()) { _, which -> actions[which]() }
            .setPositiveButton("Done", null)
            .show()
    }

    /**
     * Later dismisses without writing, so the request stays pending.
     */
    private fun reviewJoinRequest(room: PrayerRoom, uid: String, name: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("⏳ $name wants to join")
            .setMessage("Approving lets $name hear \"${room.name}\"'s broadcasts and see its queue.\n\nUser ID: ${shortUid(uid)}")
            .setPositiveButton("Approve") { _, _ -> decideJoinRequest(room, uid, name, true) }
            .setNegativeButton("Decline") { _, _ -> decideJoinRequest(room, uid, name, false) }
            .setNeutralButton("Later", null)
            .show()
    }

    private fun decideJoinRequest(room: PrayerRoom, uid: String, name: String, approve: Boolean) {
        val ctx = context ?: return
        // Both outcomes record a status and a decidedAt timestamp. Approval also sets the member
        // flag in the same update, so status and membership change together or not at all. A
        // decline leaves members as it was.
        val updates = mutableMapOf<String, Any?>(
            "roomJoinRequests/${room.id}/$uid/status" to if (approve) "approved" else "declined",
            "roomJoinRequests/${room.id}/$uid/decidedAt" to System.currentTimeMillis()
        )
        if (approve) updates["prayerRooms/${room.id}/members/$uid"] = true
        database.updateChildren(updates)
            .addOnSuccessListener { RoomsFragmentDecideJoinRequestCallback(ctx, approve, name).invoke(it) }
            .addOnFailureListener { e ->
                Toast.makeText(ctx, "Could not save the decision: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    private fun confirmRemoveMember(room: PrayerRoom, uid: String, name: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("Remove $name?")
            .setMessage("$name will stop receiving \"${room.name}\"'s broadcasts. They can ask to join again.")
            .setPositiveButton("Remove") { _, _ ->
                val ctx = context ?: return@setPositiveButton
                // Writing null deletes each path, so the member flag and the whole request node go
                // in one update and no request record is left for that uid.
                database.updateChildren(mapOf<String, Any?>(
                    "prayerRooms/${room.id}/members/$uid" to null,
                    "roomJoinRequests/${room.id}/$uid" to null
                ))
                    .addOnSuccessListener { RoomsFragmentConfirmRemoveMemberCallback(ctx, name).invoke(it) }
                    .addOnFailureListener { e ->
                        Toast.makeText(ctx, "Could not remove: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Copies the room id to the clipboard when the clipboard service is available, then opens a
     * share chooser with a prepared message.
     */
    private fun shareRoom(room: PrayerRoom) {
        val ctx = requireContext()
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText("toa_room_code", room.id))
        // The note about admin approval is added only for gated rooms.
        val gatedNote = if (room.isGated) "\n\nIt's a members-only room, so an admin approves each request." else ""
        val message = "\"${room.name}\" on Time of Adzan — prayer times and jamaah.\n\n" +
            "$ROOM_LINK_BASE${room.id}\n" +
            "In Time of Adzan: Rooms → 🔑 Join with code → ${room.id}$gatedNote"
        // createChooser shows the app picker on every share instead of reusing a default target.
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, message)
            },
            "Share room"
        ))
        // The toast shows as soon as the chooser opens, whether or not anything is actually
        // shared.
        Toast.makeText(ctx, "📎 Room code copied", Toast.LENGTH_SHORT).show()
    }

    /*
     * Manages a prayer room's suspension and its admins from dialogs that write straight into Firebase
     * Realtime Database through the shared `database` root reference. Suspension fields always live
     * under `prayerRooms/<id>`, while admin changes go under `room.path/room.id`, so the same code
     * serves single rooms and room groups. Admins come in from a scanned account QR or from
     * `addAdminWithName`, and they are edited or removed through `showAdminActions`.
     * `showTransferDialog` reads the room node once and offers only current non-owner admins, then
     * hands the chosen one to `confirmTransfer`. Every write is asynchronous, so results are reported
     * by toasts from success or failure listeners.
     */

    // ── Announcements / Suspend ───────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    private fun showSuspendDialog(room: PrayerRoom) {
        // Acts as a toggle. A room that is already suspended is reactivated at once by resetting
        // all three suspension fields, with `disabledUntil` back to 0 and the reason cleared, and
        // no dialog is shown.
        if (room.isCurrentlyDisabled) {
            // Lift suspension immediately, no dialog needed
            database.child("prayerRooms/${room.id}").updateChildren(
                mapOf("isDisabled" to false, "disabledUntil" to 0L, "disabledReason" to "")
            ).addOnSuccessListener {
                context?.let { Toast.makeText(it, "✅ Room suspension lifted", Toast.LENGTH_SHORT).show() }
            }.addOnFailureListener { e ->
                context?.let { Toast.makeText(it, "Failed to lift suspension: ${e.message}", Toast.LENGTH_LONG).show() }
            }
            return
        }

        // Build dialog: reason field + optional until-date field
        val ctx = requireContext()

        val reasonEdit = EditText(ctx).apply {
            hint = "Reason for suspension (optional)"
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }

        // Date Picker for until date
        var suspendUntilMs = 0L
        // Used only for the button label; the value that is stored is the epoch milliseconds in
        // `suspendUntilMs`, which stays 0 unless a date is picked, and the label then reads
        // "Indefinite".
        val dateFormat = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
        val untilBtn = Button(ctx).apply {
            setText("📅 Indefinite (tap to set expiry)")
            setBackgroundColor(Color.parseColor("#f5f5f5"))
            setTextColor(Color.parseColor("#333333"))
            setOnClickListener {
                val cal = Calendar.getInstance()
                // The picker opens on today because `cal` is fresh. Calendar months are
                // zero-based, and `m` is passed through unchanged, so picking 3 March gives
                // set(year, 2, 3, 23, 59, 59), the last second of that local day.
                DatePickerDialog(ctx, { _, y, m, d ->
                    cal.set(y, m, d, 23, 59, 59)
                    suspendUntilMs = cal.timeInMillis
                    // `setText` here resolves to the Button from the enclosing apply, so the label
                    // shows the chosen expiry.
                    setText("📅 Until ${dateFormat.format(cal.time)}")
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
            }
        }

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(TextView(ctx).apply { text = "Reason:" })
            addView(reasonEdit)
            addView(TextView(ctx).apply { text = "Suspend until:"; setPadding(0, 8, 0, 4) })
            addView(untilBtn)
        }

        AlertDialog.Builder(ctx)
            .setTitle("🚫 Suspend Room: ${room.name}")
            .setMessage("The room will be unavailable for broadcasts and queue entries while suspended.")
            .setView(layout)
            .setPositiveButton("Suspend") { _, _ ->
                val reason = reasonEdit.text.toString().trim()
                // Writes all three fields in one `updateChildren` call, so they change together.
                // The reason may be an empty string, and `disabledUntil` is whatever the picker
                // left, or 0.
                database.child("prayerRooms/${room.id}").updateChildren(
                    mapOf(
                        "isDisabled" to true,
                        "disabledUntil" to suspendUntilMs,
                        "disabledReason" to reason
                    )
                ).addOnSuccessListener {
                    Toast.makeText(ctx, "🚫 Room suspended", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Settings / Admins ─────────────────────────────────────────────────────

    /**
     * Does this look like a Firebase UID: 20 to 40 characters, all letters and digits?
     */
    private fun isPlausibleUid(s: String): Boolean =
        s.length in 20..40 && s.all { it.isLetterOrDigit() }

    /**
     * Turns the pasted value into a sentence that tells the owner what to actually do,
     * instead of a generic wall.
     */
    @Suppress("RedundantIf")
    internal fun uidRejectReason(s: String): String {
        if (s.isEmpty()) {
            return "No UID provided — ask the user to tap “Copy My UID” and paste it here"
        }
        if (s.contains('@')) {
            return "That looks like an email address. " +
                "Time of Adzan needs the Firebase UID — ask them to tap “Copy My UID”"
        }
        if (!s.all { it.isLetterOrDigit() }) {
            return "A UID contains only letters and digits — that value has other characters in it"
        }
        // Reached by any all-alphanumeric value, including one that `isPlausibleUid` would accept,
        // so callers should use this only for values they have already rejected.
        return "That doesn't look like a Firebase UID (expected about 28 letters and digits)"
    }

    @Suppress("DEPRECATION")
    private fun onAdminQrScanned(room: PrayerRoom, content: String?) {
        // A detached fragment or a cancelled scan (null content) ends the flow silently with no
        // toast.
        val ctx = context ?: return
        if (content == null) return
        // Room-link QRs are recognised before account parsing, so a user who scans the wrong kind
        // of code gets directions instead of a generic failure.
        if (QrCodes.isRoomLink(content)) {
            Toast.makeText(ctx, "That's a room's QR. On the other device open Settings → Show my account QR, and scan that.", Toast.LENGTH_LONG).show()
            return
        }
        val account = QrCodes.parseAccount(content)
        if (account == null) {
            Toast.makeText(ctx, "That isn't a Time of Adzan account QR", Toast.LENGTH_LONG).show()
            return
        }
        // Already an admin: no confirmation is needed. A non-blank name from the QR is written
        // alone under `adminNames`, and a blank one only produces a toast.
        if (room.isAdminUid(account.uid)) {
            if (account.name.isBlank()) {
                Toast.makeText(ctx, "${shortUid(account.uid)} is already an admin here", Toast.LENGTH_SHORT).show()
            } else {
                // Already an admin — the QR is the fastest way to attach a name to them.
                database.child("${room.path}/${room.id}/adminNames/${account.uid}")
                    .setValue(account.name)
                    .addOnSuccessListener {
                        // `isAdded` is checked because the write can finish after the fragment is
                        // gone.
                        if (isAdded) Toast.makeText(ctx, "✅ ${account.name} is already an admin — name saved", Toast.LENGTH_SHORT).show()
                    }
            }
            return
        }

        // Label for the dialog, for example "Sam\n(<short uid>)", or just the short UID when the
        // QR carries no name.
        val who = if (account.name.isNotBlank()) "${account.name}\n(${shortUid(account.uid)})" else shortUid(account.uid)
        // A node under `roomGroups` makes the grant cover every room in the group, and only the
        // dialog wording changes with it.
        val isGroup = room.path == "roomGroups"
        AlertDialog.Builder(ctx)
            .setTitle((if (isGroup) "Make an admin of the group " else "Make an admin of ") + "${room.name}?")
            .setMessage(
                if (isGroup) "$who\n\nThey become an admin of every room in this group, now and later. They can't change the group's admins."
                else "$who\n\nThey'll be able to manage the queue and announcements and broadcast. They won't be able to delete the room or change its admins."
            )
            .setPositiveButton("Make admin") { _, _ ->
                val updates = mutableMapOf<String, Any?>("admins/${account.uid}" to true)
                // The name key is added only when it is non-blank, so a nameless QR never
                // overwrites an existing `adminNames` entry.
                if (account.name.isNotBlank()) updates["adminNames/${account.uid}"] = account.name
                // `updateChildren` with relative keys sets `admins/<uid>` and `adminNames/<uid>`
                // in one update on the room node.
                database.child("${room.path}/${room.id}").updateChildren(updates)
                    .addOnSuccessListener {
                        if (isAdded) Toast.makeText(ctx, "✅ ${account.name.ifBlank { shortUid(account.uid) }} is now an admin", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener { e ->
                        if (isAdded) Toast.makeText(ctx, "Failed to add admin: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    @Suppress("DEPRECATION")
    internal fun addAdminWithName(room: PrayerRoom, uid: String, name: String) {
        val ctx = context ?: return
        val updates = mutableMapOf<String, Any?>("admins/$uid" to true)
        // Stored names are cut to 60 characters, the same limit as the rename dialog. The toast
        // still shows the full `name` as it was passed in.
        if (name.isNotBlank()) updates["adminNames/$uid"] = name.take(60)
        database.child("${room.path}/${room.id}").updateChildren(updates)
            .addOnSuccessListener { RoomsFragmentAddAdminWithNameCallback(ctx, name).invoke(it) }
            .addOnFailureListener { e ->
                Toast.makeText(ctx, "Failed to add admin: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    @SuppressLint("SetTextI18n")
    internal fun showAdminActions(room: PrayerRoom, uid: String, label: String) {
        val ctx = context ?: return
        // The index order of these labels is what the `when (which)` branches below rely on.
        val actions = arrayOf("✏️ Set their name", "👑 Make them the owner", "❌ Remove as admin")
        AlertDialog.Builder(ctx)
            .setTitle(label)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> {
                        val nameEdit = EditText(ctx).apply {
                            hint = "Name shown in the admin list"
                            isSingleLine = true
                            minimumHeight = 48
                            setPadding(10, 10, 10, 10)
                            textSize = 16f
                            setBackgroundResource(R.drawable.edit_text_border)
                        }
                        val layout = FrameLayout(ctx).apply {
                            // The field spans the dialog width inside the 48/32 margins.
                            addView(nameEdit, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                setMargins(48, 32, 48, 32)
                            })
                        }
                        AlertDialog.Builder(ctx)
                            .setTitle("Name for ${shortUid(uid)}")
                            .setView(layout)
                            .setPositiveButton("Save") { _, _ ->
                                val name = nameEdit.text.toString().trim().take(60)
                                if (name.isNotEmpty()) {
                                    database
                                        .child("${room.path}/${room.id}/adminNames/$uid")
                                        .setValue(name)
                                        .addOnSuccessListener { RoomsFragmentShowAdminActionsNameSavedCallback(ctx).invoke(it) }
                                }
                            }
                            .setNegativeButton("Cancel", null)
                            .show()
                    }
                    // The owner-transfer flow is delegated to `confirmTransfer`, using the same
                    // uid and label that this menu was opened for.
                    1 -> confirmTransfer(room, uid, label)
                    2 -> AlertDialog.Builder(ctx)
                        .setTitle("Remove $label?")
                        .setPositiveButton("Remove") { _, _ ->
                            database.child("${room.path}/${room.id}")
                                .updateChildren(
                                    mapOf<String, Any?>("admins/$uid" to null, "adminNames/$uid" to null)
                                )
                                .addOnSuccessListener { RoomsFragmentShowAdminActionsAdminRemovedCallback(ctx).invoke(it) }
                                .addOnFailureListener { e ->
                                    Toast.makeText(ctx, "Failed to remove admin: ${e.message}", Toast.LENGTH_LONG).show()
                                }
                        }
                        .setNegativeButton("Keep", null)
                        .show()
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    @SuppressLint("SetTextI18n")
    private fun showTransferDialog(room: PrayerRoom) {
        val ctx = requireContext()
        // Reads the current room node instead of trusting `room`, so the candidate list reflects
        // admins added or removed since `room` was loaded.
        @Suppress("DEPRECATION")
        database.child("${room.path}/${room.id}").get().addOnSuccessListener { snapshot ->
            if (!isAdded) return@addOnSuccessListener
            // Ownership can only go to an existing admin other than the current owner.
            val others = snapshot.child("admins").children
                .filter { it.getValue(Boolean::class.java) == true && it.key != room.admin }
                .mapNotNull { it.key }

            // With no other admin, this explains how to add one first and stops. No transfer
            // dialog is built.
            if (others.isEmpty()) {
                AlertDialog.Builder(ctx)
                    .setTitle("🔁 Transfer ownership")
                    .setMessage(
                        "Ownership can only go to an admin of this room. " +
                        "Add them first: Manage → Manage Admins, then come back here."
                    )
                    .setPositiveButton("OK", null)
                    .show()
                return@addOnSuccessListener
            }

            // `labels` is built from `others` in the same order, so `which` indexes both lists. An
            // admin without a non-blank saved name is shown by short UID.
            val labels = others.map { uid ->
                snapshot.child("adminNames").child(uid).getValue(String::class.java)?.takeIf { it.isNotBlank() }
                    ?: shortUid(uid)
            }
            AlertDialog.Builder(ctx)
                .setTitle("🔁 Who becomes the owner of ${room.name}?")
                .setItems(labels.toTypedArray()) { _, which ->
                    confirmTransfer(room, others[which], labels[which])
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /*
     * Provides dialogs for managing a prayer room stored in Firebase Realtime Database: handing over
     * ownership, stepping down as admin, listing and changing admins, choosing who may broadcast, and
     * editing the room's details. Each dialog starts from a PrayerRoom object, collects the user's
     * choice in an AlertDialog, and then writes to that room's node with setValue or updateChildren.
     * Success and failure are reported with Toasts. The ownership and admin dialogs address the node
     * as room.path/room.id, while the policy, radius and edit dialogs always write under
     * prayerRooms/room.id. No state is shared between the dialogs except the root database reference.
     */

    /**
     * Shows nothing when the fragment has no context or nobody is signed in. Otherwise, confirming
     * sends a multi-path update to the room node. For example, with path "prayerRooms" and id
     * "abc", it sets prayerRooms/abc/admin, deletes prayerRooms/abc/admins/<newOwnerUid> and sets
     * prayerRooms/abc/admins/<me> to true.
     */
    private fun confirmTransfer(room: PrayerRoom, newOwnerUid: String, label: String) {
        // Captured once and reused in the Toast callbacks, so they do not read the fragment's
        // context again.
        val context = context ?: return
        // The caller's UID is needed so the update can keep the caller listed as an admin.
        val me = Firebase.auth.currentUser?.uid ?: return
        AlertDialog.Builder(context)
            .setTitle("Make $label the owner?")
            .setMessage(
                "$label becomes the owner of ${room.name} and controls its admins and " +
                        "whether it exists. You stay an admin, and the new owner can remove you. " +
                        "You cannot undo this yourself."
            )
            .setPositiveButton("Transfer") { _, _ ->
                val updates = mapOf<String, Any?>(
                    "admin" to newOwnerUid,
                    // One write: hand over ownership, drop the new owner's admin entry and keep us as an admin.
                    "admins/$newOwnerUid" to null,
                    "admins/$me" to true
                )
                // Slash-separated keys address nested children, and null values delete them, all
                // in a single updateChildren call.
                database.child("${room.path}/${room.id}").updateChildren(updates)
                    .addOnSuccessListener { RoomsFragmentConfirmTransferCallback(context, label, this).invoke(it) }
                    .addOnFailureListener { e ->
                        Toast.makeText(context, "Couldn't transfer: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Removes only the caller's entries under admins and adminNames, in one update, and leaves
     * every other field of the room untouched.
     */
    private fun confirmStepDown(room: PrayerRoom) {
        val context = context ?: return
        val uid = Firebase.auth.currentUser?.uid ?: return
        AlertDialog.Builder(context)
            .setTitle("Step down as admin of ${room.name}?")
            .setMessage("You will no longer manage this room. The owner can make you an admin again.")
            .setPositiveButton("Step down") { _, _ ->
                // Remove our own admin entries.
                val updates = mapOf<String, Any?>(
                    "admins/$uid" to null,
                    "adminNames/$uid" to null
                )
                // Both deletions go out together, so the caller's name entry cannot outlive their
                // admin entry.
                database.child("${room.path}/${room.id}").updateChildren(updates)
                    .addOnSuccessListener { RoomsFragmentConfirmStepDownCallback(context, this).invoke(it) }
                    .addOnFailureListener { e ->
                        Toast.makeText(
                            context,
                            "Couldn't step down: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Add, promote, or remove admins of [room]. The owner appears too, as the first row; admins
     * are added by QR scan, UID or clipboard, and a tap on one sets their name, hands over
     * ownership or removes them.
     */
    private fun showManageAdminsDialog(room: PrayerRoom) {
        // Taken before the asynchronous read, so the dialog later uses the context that was
        // current when this method was called.
        val context = requireContext()

        // A one-time get rather than a listener, so the dialog shows the admins as they were when
        // it opened.
        database.child("${room.path}/${room.id}").get()
            .addOnSuccessListener { ManageAdminsCallback(room, context, this).invoke(it) }
    }

    /**
     * Index 0 writes admin_only straight away. Index 1 defers to the radius dialog, which writes
     * the policy and radius together.
     */
    private fun showPolicyDialog(room: PrayerRoom) {
        val options = arrayOf(
            "\uD83D\uDD12 Admin only \u2014 only you can broadcast",
            "\uD83D\uDCE1 Open (proximity) \u2014 anyone within custom range can broadcast"
        )
        // Any stored policy other than "proximity", including null, preselects Admin only.
        val checkedItem = if (room.broadcastPolicy == "proximity") 1 else 0
        AlertDialog.Builder(requireContext())
            .setTitle("Broadcast Policy")
            .setSingleChoiceItems(options, checkedItem) { dialog, which ->
                if (which == 1) {
                    // Open policy needs a start radius first.
                    showRadiusInputDialog(room)
                } else {
                    // Writes only the policy field and leaves the stored start radius as it is.
                    database.child("prayerRooms/${room.id}/broadcastPolicy").setValue("admin_only")
                        .addOnSuccessListener { PolicyUpdatedHandler(this).invoke(it) }
                }
                // Dismisses after either choice. If the radius dialog that follows is cancelled,
                // the policy stays unchanged.
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Builds the input field in code, prefilled with the room's current start radius.
     */
    private fun showRadiusInputDialog(room: PrayerRoom) {
        val input = EditText(requireContext())
        input.hint = "Start radius in meters (e.g., 10, 50, 500)"
        // A plain number class with no signed or decimal flag, so the keyboard offers whole digits
        // only.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(room.broadcastStartRadius.toString())
        // These sizes, the padding and the margins below are raw pixels, not dp.
        input.setMinimumHeight(48)
        input.setPadding(10, 10, 10, 10)
        input.gravity = Gravity.CENTER_VERTICAL
        input.textSize = 16f
        input.setBackgroundResource(R.drawable.edit_text_border)
        // The wrapper gives the field LayoutParams, so the 64-pixel margins inset it inside the
        // dialog.
        val container = FrameLayout(requireContext())
        container.addView(
            input,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ).apply { setMargins(64, 64, 64, 64) }
        )
        AlertDialog.Builder(requireContext())
            .setTitle("\uD83D\uDCE1 Set Start Radius")
            .setMessage("Users within this distance can start a broadcast")
            .setView(container)
            .setPositiveButton("\u2705 Set") { _, _ ->
                val text = input.text.toString().trim()
                // Anything that isn't a number keeps the room's current start radius.
                val finalRadius = text.toIntOrNull() ?: room.broadcastStartRadius
                // Only empty input shows the default notice. For example, "120" saves 120, empty
                // saves the current radius with a Toast, and "99999999999" overflows Int, so
                // toIntOrNull returns null and the current radius is saved silently.
                if (text.isEmpty()) {
                    Toast.makeText(
                        requireContext(),
                        "Using default: ${room.broadcastStartRadius}m",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Policy and radius go in one update, so the room never becomes proximity-open
                // without a start radius being written in the same call.
                database.child("prayerRooms/${room.id}")
                    .updateChildren(
                        mapOf<String, Any>(
                            "broadcastPolicy" to "proximity",
                            "broadcastStartRadius" to finalRadius
                        )
                    )
                    .addOnSuccessListener { RadiusPolicyOpenHandler(this, finalRadius).invoke(it) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Reuses the room registration layout, prefilled with this room's values, and saves every
     * field in a single update.
     */
    private fun showEditDialog(room: PrayerRoom) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_register_room, null)
        val etName = dialogView.findViewById<EditText>(R.id.etRoomName)
        val etAddress = dialogView.findViewById<EditText>(R.id.etAddress)
        val etLat = dialogView.findViewById<EditText>(R.id.etLat)
        val etLng = dialogView.findViewById<EditText>(R.id.etLng)
        val etRadius = dialogView.findViewById<EditText>(R.id.etRadius)
        val etQueueRadius = dialogView.findViewById<EditText>(R.id.etQueueRadius)
        val etStartRadius = dialogView.findViewById<EditText>(R.id.etStartRadius)
        etName.setText(room.name)
        etAddress.setText(room.address)
        // Coordinates are shown to six decimal places with a dot in every locale, and the text is
        // parsed back on save.
        etLat.setText(String.format(Locale.US, "%.6f", room.latitude))
        etLng.setText(String.format(Locale.US, "%.6f", room.longitude))
        etRadius.setText(room.broadcastRadius.toString())
        etQueueRadius.setText(if (room.queueRadius > 0) room.queueRadius.toString() else "")
        etStartRadius.setText(room.broadcastStartRadius.toString())
        val cbOnlyBooked = dialogView.findViewById<CheckBox>(R.id.cbOnlyBooked)
        cbOnlyBooked.isChecked = room.isBookedRoom
        // Local copies that the window picker callback overwrites and the Save handler reads. An
        // expiresAt greater than zero marks the room as temporary.
        val startsAt = Ref.LongRef().apply { element = room.startsAt }
        val expiresAt = Ref.LongRef().apply { element = room.expiresAt }
        val btnTemporary = dialogView.findViewById<Button>(R.id.btnTemporary)

        showEditDialogShowTemporary(btnTemporary, expiresAt, startsAt)
        btnTemporary.setOnClickListener {
            // The picker opens at the current window, and its result updates both locals and
            // refreshes the button label.
            RoomAvailability.pickWindow(requireContext(), startsAt.element, expiresAt.element,
                EditRangeListener(startsAt, expiresAt, btnTemporary))
        }
        // Both location buttons are made visible here. The map button hands the latitude,
        // longitude and radius fields to showMapPickerDialog.
        dialogView.findViewById<View>(R.id.btnUseCurrentLocation)?.visibility = View.VISIBLE
        dialogView.findViewById<View>(R.id.btnUseCurrentLocation)?.setOnClickListener {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            ) fusedLocationClient.lastLocation.addOnSuccessListener { CoordinateFiller(etLat, etLng).invoke(it) }
        }
        dialogView.findViewById<Button>(R.id.btnPickFromMap)?.visibility = View.VISIBLE
        dialogView.findViewById<Button>(R.id.btnPickFromMap)?.setOnClickListener {
            showMapPickerDialog(etLat, etLng, etRadius)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Edit Room")
            .setView(dialogView)
            .setPositiveButton("Save", RoomsFragmentApplyRoomAccessListener(etName, etAddress, etLat, room, etLng,
                etRadius, etQueueRadius, etStartRadius, this, cbOnlyBooked, startsAt, expiresAt))
            .setNegativeButton("Cancel", null)
            .show()
    }

    /*
     * Manages the prayer-room screen: location checks, a map picker, queue settings, geofence-driven
     * distances and listening-bar state. The companion object holds location state that every instance
     * shares, and every new fix is persisted as it is stored. The map picker links EditText fields and
     * a local HTML map in both directions through a JavaScript bridge. Queue policy and radius choices
     * are written straight to the database under prayerRooms/<id>. Geofence setup turns location
     * updates into per-room distances and list refreshes, and onDestroyView removes the database
     * listener and stops those updates.
     */

    /**
     * Shows an interactive WebView map for picking coordinates into the given fields.
     */
    private fun showMapPickerDialog(etLat: EditText, etLng: EditText, etRadius: EditText? = null) {
        // The dialog takes 65% of the screen height, so a 2000 px display gives 1300 px.
        val screenH = (resources.displayMetrics.heightPixels * 0.65).toInt()

        val webView = WebView(requireContext()).apply {
            // JavaScript must be on because the page's setMarker, setRadius and setUserLocation
            // functions are called from Kotlin and the page calls back through the bridge.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            webChromeClient = object : WebChromeClient() {}
        }

        // This alias is needed because `this` inside the anonymous objects below refers to those
        // objects, and `fragment.activity` then reaches the host Activity.
        val fragment = this@RoomsFragment
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Loading can finish after the fragment detaches, and then the EditTexts are not
                // read.
                if (!fragment.isAdded) return
                // A marker is placed only when both fields parse as numbers, so blank or
                // non-numeric text leaves the map without one, and a missing or bad radius becomes
                // 0.
                val lat = etLat.text.toString().trim().toDoubleOrNull() ?: return
                val lng = etLng.text.toString().trim().toDoubleOrNull() ?: return
                val radius = etRadius?.text?.toString()?.trim()?.toIntOrNull() ?: 0
                // The numbers are put straight into the script text, for example setMarker(12.5,
                // 77.25, 100).
                view?.evaluateJavascript("setMarker($lat, $lng, $radius)", null)
            }
        }

        // The page sees this object as window.Android and can call only its @JavascriptInterface
        // methods. Those calls arrive off the main thread, which is why setCoords moves its view
        // updates onto the UI thread.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun setCoords(lat: Double, lng: Double) {
                fragment.activity?.runOnUiThread {
                    // Values are rounded to six decimals, so 12.3456789 becomes 12.345679.
                    etLat.setText("%.6f".format(Locale.US, lat))
                    etLng.setText("%.6f".format(Locale.US, lng))
                }
            }

            @JavascriptInterface
            fun requestLocation() {
                // With permission granted, the fused client's cached location is sent to the page.
                // Otherwise a permission request is started, and that branch sends nothing to the
                // page.
                if (ActivityCompat.checkSelfPermission(
                        fragment.requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // The cached location can be null when no fix exists, and then the page gets
                    // nothing.
                    fragment.fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                        if (location != null && fragment.isAdded) {
                            webView.evaluateJavascript(
                                "setUserLocation(${location.latitude}, ${location.longitude})", null
                            )
                        }
                    }
                } else {
                    fragment.requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        fragment.LOCATION_PERMISSION_REQUEST
                    )
                }
            }
        }, "Android")

        // The client and bridge are attached first, because a JavaScript interface is injected
        // only on the next page load and onPageFinished must already be in place.
        webView.loadUrl("file:///android_asset/map.html")

        // Push radius changes to the map
        etRadius?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only whole numbers are pushed, so empty or partial input leaves the map's last
            // radius unchanged.
            override fun afterTextChanged(s: Editable?) {
                val radius = s?.toString()?.trim()?.toIntOrNull() ?: return
                webView.evaluateJavascript("setRadius($radius)", null)
            }
        })

        // The container gets an explicit height, screenH, so the map has a definite size inside
        // the dialog.
        val container = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, screenH
            )
        }
        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )
        container.addView(webView)

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("📍 Tap map to pick location")
            .setView(container)
            .setPositiveButton("✅ Confirm") { _, _ -> webView.destroy() }
            .setNegativeButton("Cancel") { _, _ -> webView.destroy() }
            .create()

        // The dialog window's size is set once it is shown, forcing full width and screenH height
        // on both the window and the container.
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                screenH
            )
            (container.layoutParams).height = screenH
            container.requestLayout()
        }
        dialog.show()
    }

    private fun showQueueSheet(room: PrayerRoom) {
        // When nobody is signed in, an empty UID is passed to the sheet.
        val uid = Firebase.auth.currentUser?.uid ?: ""
        val distance = room.distanceMeters
        // The effective radius is computed here only for the log line.
        val effectiveRadius = room.effectiveQueueRadius()
        android.util.Log.d("RoomsFragment", "showQueueSheet: roomId=${room.id}, distance=$distance, radius=$effectiveRadius")
        QueueBottomSheet.forRoom(room, uid).show(childFragmentManager, "queueSheet")
    }

    /**
     * Show queue policy selection dialog.
     * Options: Admin only, Proximity (custom radius), Public.
     */
    private fun showQueuePolicyDialog(room: PrayerRoom) {
        val options = arrayOf(
            "🔒 Admin only — only you can add to the queue",
            "📍 Open (proximity) — anyone within a custom range can add",
            "🌐 Public — anyone at the location can add"
        )
        // The stored policy string is mapped to the preselected option, and any other value,
        // including null, selects admin-only.
        val current = when (room.queuePolicy) {
            "proximity" -> 1
            "public" -> 2
            else -> 0  // admin_only (default)
        }

        AlertDialog.Builder(requireContext())
            .setTitle("📋 Queue Policy")
            .setSingleChoiceItems(options, current) { dialog, which ->
                when (which) {
                    0 -> {
                        // The toast appears only if the write succeeds.
                        database.child("prayerRooms/${room.id}/queuePolicy")
                            .setValue("admin_only")
                            .addOnSuccessListener {
                                context?.let { Toast.makeText(it, "Queue is now admin-only", Toast.LENGTH_SHORT).show() }
                            }
                    }
                    1 -> {
                        // Ask for custom queue radius
                        showQueueRadiusInputDialog(room)
                    }
                    2 -> {
                        database.child("prayerRooms/${room.id}/queuePolicy")
                            .setValue("public")
                            .addOnSuccessListener {
                                context?.let { Toast.makeText(it, "Queue is now open to all", Toast.LENGTH_SHORT).show() }
                            }
                    }
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Ask for a custom queue radius in meters.
     * Defaults to the room's queue radius, or its broadcast radius when none is set.
     */
    private fun showQueueRadiusInputDialog(room: PrayerRoom) {
        // For example, a queueRadius of 0 with a broadcastRadius of 150 pre-fills the field with
        // 150.
        val currentRadius = if (room.queueRadius > 0) room.queueRadius else room.broadcastRadius
        val radiusInput = EditText(requireContext()).apply {
            hint = "Queue radius in meters (e.g., 50, 200)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(currentRadius.toString())
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            gravity = android.view.Gravity.CENTER_VERTICAL
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }

        val container = FrameLayout(requireContext()).apply {
            addView(radiusInput, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER
            ).apply { setMargins(64, 64, 64, 64) })
        }

        AlertDialog.Builder(requireContext())
            .setTitle("📋 Set Queue Radius")
            .setMessage("Users within this distance can add to the prayer queue")
            .setView(container)
            .setPositiveButton("✅ Set") { _, _ ->
                val newRadius = radiusInput.text.toString().trim().toIntOrNull() ?: currentRadius
                // updateChildren writes the policy and radius together in one update, so the room
                // never shows proximity with the old radius.
                database.child("prayerRooms/${room.id}")
                    .updateChildren(mapOf(
                        "queuePolicy" to "proximity",
                        "queueRadius" to newRadius
                    ))
                    .addOnSuccessListener {
                        context?.let { Toast.makeText(it, "Queue set to ${newRadius}m proximity", Toast.LENGTH_SHORT).show() }
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun setupGeofences() {
        try {
            // This returns early while the lateinit manager is unassigned, so setup has to be
            // called again once it is assigned.
            if (!::geofenceManager.isInitialized) { return }
            val autoUid = Firebase.auth.currentUser?.uid ?: ""
            // Only rooms this user can receive get geofences, and the same check runs again on
            // entry because room data can change in the meantime.
            geofenceManager.setRooms(rooms.filter { it.canReceive(autoUid) })
            geofenceManager.setOnGeofenceEnter { room ->
                val ctx = context ?: return@setOnGeofenceEnter
                // Auto-listening needs an active room, a receivable room and autoplay turned on,
                // and a null context means the fragment has detached.
                if (room.isActive() && room.canReceive(autoUid) && SettingsFragment.isAutoplayEnabled(ctx)) {
                    AudioStreamService.autoStartListening(ctx, room.id, room.name)
                }
            }
            // Safe: permission checked before startLocationUpdates
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Each update stores the location and recomputes distanceMeters for every room in
                // the list, not only the geofenced ones, then refreshes the list.
                geofenceManager.startLocationUpdates({ location ->
                currentLocation = location
                for (room in rooms) {
                    val results = FloatArray(1)
                    android.location.Location.distanceBetween(
                        location.latitude, location.longitude,
                        room.latitude, room.longitude, results
                    )
                    room.distanceMeters = results[0]
                }
                // The refresh runs only when the lateinit adapter is set and the view still
                // exists.
                if (::adapter.isInitialized && view != null) {
                    adapter.notifyDataSetChanged()
                }
                }, { Log.w("RoomsFragment", "Location updates failed: $it") })
            }
        } catch (e: Exception) {
            // Any exception ends setup at the point where it was thrown and is only logged.
            android.util.Log.w("RoomsFragment", "setupGeofences error: ${e.message}")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener reference is cleared after removal, so a later teardown does not try to
        // remove it again.
        roomsDbListener?.let { database.child("prayerRooms").removeEventListener(it) }
        roomsDbListener = null
        RoomGroups.removeListener(groupsChanged)
        (activity as? MainTabActivity)?.setListenerManagerCallbacks()
        // Stopping updates here ends the distance callbacks started in setupGeofences.
        geofenceManager.stopLocationUpdates()
    }

    /**
     * Syncs the activity-wide listening bar with the live manager's listening state.
     */
    fun syncListeningState() {
        val manager = liveManager
        // When not listening, the bar is hidden only if a room ID was recorded, so repeated calls
        // do nothing.
        if (!manager.isCurrentlyListening) {
            if (activeListenRoomId.isNotEmpty()) {
                activeListenRoomId = ""
                (activity as? MainTabActivity)?.hideGlobalListeningBar()
            }
            return
        }
        // The room ID is taken from the manager, so the manager, not this fragment, decides which
        // room is current.
        val roomId = manager.currentListenRoomId()
        if (activeListenRoomId != roomId) {
            activeListenRoomId = roomId
        }
        // If the room is not in the loaded list, the bar shows the generic text.
        val roomName = rooms.firstOrNull { it.id == roomId }?.name
        (activity as? MainTabActivity)?.showGlobalListeningBar(
            statusText = if (roomName != null) "Listening to: $roomName" else "Listening…"
        )
    }

    /**
     * Resets the listening state after a broadcast was stopped elsewhere.
     */
    fun onBroadcastStoppedExternally() {
        // Without a view the call is ignored, so the remembered auto-listen room stays as it is.
        if (view == null) return
        // The remembered auto-listen room is cleared before stopping.
        lastAutoListenRoomId = ""
        stopListening()
    }

    /**
     * The message is discarded, so calling this has no effect.
     */
    fun updateListeningStatus(msg: String) {
        // No-op.
    }
}
