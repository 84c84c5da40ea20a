/*
 * Shows prayer rooms on a map drawn by a local HTML page in a WebView, which the fragment drives
 * by running JavaScript calls and which calls back through a bridge object named "Android". Once
 * the page finishes loading, the fragment asks for the device position and subscribes to the
 * prayerRooms database node. Each snapshot is kept and rendered, and a later location fix
 * re-renders the last snapshot so distances and broadcast rights use it. Rendering filters rooms
 * for the signed-in uid, works out per-room flags and rebuilds all markers in one script. Bridge
 * calls move to the UI thread and hand off to other tabs through static pending ids.
 */
package com.example.toa

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.json.JSONObject

class GeofenceMapFragment : Fragment() {

    private lateinit var webView: WebView
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private var currentGeofenceRadius: Int = 500
    /**
     * Replaced as a whole on each render, so openQueue can only find rooms that passed the
     * visibility check and have a non-empty id in the latest snapshot.
     */
    private var roomsById: Map<String, PrayerRoom> = emptyMap()
    private var roomsListener: ValueEventListener? = null
    private var userLocation: android.location.Location? = null
    /**
     * Kept so that a location fix arriving after the rooms can re-render them at once, without
     * waiting for the database to change.
     */
    private var lastRoomsSnapshot: com.google.firebase.database.DataSnapshot? = null

    companion object {
        private const val TAG = "GeofenceMapFragment"

        /** Set by other screens before switching to this tab so the map
         *  focuses that room once it has been loaded. */
        @Volatile
        var pendingFocusRoomId: String? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_geofence_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView = view.findViewById(R.id.webView)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        // JavaScript must be on because the map is driven only through evaluateJavascript; file
        // access serves the asset page, while scripts in file URLs get no access to other files or
        // origins.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // The page's scripts reach the annotated methods of this object under the name "Android";
        // those calls arrive on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(GeofenceMapJsInterface(), "Android")

        webView.webViewClient = object : WebViewClient() {
            // Location and rooms are requested only after the page has loaded, so setUserLocation,
            // addRoom and the other page functions exist when the scripts run.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                requestUserLocation()
                loadPrayerRooms()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.d("MapJS", "${consoleMessage?.message()} -- ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()}")
                return super.onConsoleMessage(consoleMessage)
            }
        }

        webView.loadUrl("file:///android_asset/geofence_map.html")
    }

    /**
     * Without fine-location permission it falls back to fitting all rooms. Otherwise it tries the
     * cached fix first, then a fresh high-accuracy one; a null result or a failure at either step
     * ends in the same fallback.
     */
    private fun requestUserLocation() {
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "Location permission not granted")
            showAllRoomsIfNoLocation()
            return
        }

        // First try the last known location.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    onUserLocation(location)
                } else {
                    // The null argument passes no cancellation token, so this request cannot be
                    // cancelled from here.
                    fusedLocationClient.getCurrentLocation(
                        Priority.PRIORITY_HIGH_ACCURACY, null
                    ).addOnSuccessListener { result ->
                        if (result != null) {
                            onUserLocation(result)
                        } else {
                            showAllRoomsIfNoLocation()
                        }
                    }.addOnFailureListener {
                        showAllRoomsIfNoLocation()
                    }
                }
            }
            .addOnFailureListener {
                showAllRoomsIfNoLocation()
            }
    }

    private fun onUserLocation(location: android.location.Location) {
        // Stored before the isAdded check, so a later render still measures distances from this
        // fix.
        userLocation = location
        if (!isAdded) return
        webView.post {
            // Kotlin prints Doubles in plain form, for example "setUserLocation(51.5, -0.12);".
            webView.evaluateJavascript("setUserLocation(${location.latitude}, ${location.longitude});", null)
        }
        // Re-evaluate room distances relative to the user now we have a position.
        lastRoomsSnapshot?.let { renderRooms(it) }
    }

    private fun showAllRoomsIfNoLocation() {
        if (!isAdded) return
        webView.post {
            webView.evaluateJavascript("fitAllRoomsIfNoView();", null)
        }
    }

    /**
     * A value listener first receives the whole node and then the whole node again after every
     * change, so each callback is a full refresh.
     */
    private fun loadPrayerRooms() {
        val ref = Firebase.database.getReference("prayerRooms")
        roomsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                lastRoomsSnapshot = snapshot
                renderRooms(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "Failed to load prayer rooms: ${error.message}")
            }
        }
        ref.addValueEventListener(roomsListener!!)
    }

    /** Builds the JS markers from a snapshot, keyed to the current user, and
     *  focuses the map on a pending room. */
    private fun renderRooms(snapshot: DataSnapshot) {
        if (!isAdded) return
        // A signed-out user gets an empty uid, which then goes into every visibility, membership
        // and rights check.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        val myLoc = userLocation
        val index = mutableMapOf<String, PrayerRoom>()
        val sb = StringBuilder("clearAllRooms();")
        snapshot.children.forEach { child ->
            try {
                // Only this child is skipped; a failure while parsing or checking it is caught
                // below, so one bad room does not hide the others.
                if (!RoomAccess.isVisible(child, uid)) return@forEach
                val room = PrayerRoom.fromSnapshot(child)
                if (room.id.isEmpty()) return@forEach
                if (myLoc != null) {
                    val results = FloatArray(1)
                    android.location.Location.distanceBetween(
                        myLoc.latitude, myLoc.longitude,
                        room.latitude, room.longitude, results
                    )
                    room.distanceMeters = results[0]
                }
                index[room.id] = room

                val disabled = room.isCurrentlyDisabled
                // Suspension wins over activity: a room that is active but currently disabled
                // shows as "suspended".
                val status = when {
                    disabled -> "suspended"
                    room.isActive -> "broadcasting"
                    else -> "available"
                }
                // A gated room seen by a non-member is marked as an outsider and cannot be queued
                // for.
                val gated = room.isGated && !room.isMemberUid(uid)
                val canListen = room.isActive && !disabled && room.canReceive(uid)
                val canQueue = !disabled && !gated
                // Admins may broadcast regardless of distance; others need receive rights and, as the
                // Broadcast tab checks, broadcastStartRadius for "proximity" or broadcastRadius for
                // "public".
                val canBroadcast = !disabled && (
                    room.isAdminUid(uid) ||
                        (room.canReceive(uid) &&
                            ((room.broadcastPolicy == "proximity" && room.distanceMeters <= room.broadcastStartRadius) ||
                                (room.broadcastPolicy == "public" && room.distanceMeters <= room.broadcastRadius)))
                    )

                // JSONObject escapes names and ids, so its text can be pasted into the script as a
                // JavaScript object literal.
                val obj = JSONObject()
                    .put("id", room.id)
                    .put("name", room.name)
                    .put("lat", room.latitude)
                    .put("lng", room.longitude)
                    .put("radius", room.broadcastRadius)
                    .put("silentRadius", room.silentRadius)
                    .put("status", status)
                    .put("canListen", canListen)
                    .put("canQueue", canQueue)
                    .put("canBroadcast", canBroadcast)
                    .put("outsider", gated)
                sb.append("addRoom(").append(obj.toString()).append(");")
            } catch (e: Exception) {
                Log.e(TAG, "Error adding room to map", e)
            }
        }
        // Swapped in after the loop, so bridge calls never see a partly built index.
        roomsById = index

        // Focus a room requested from elsewhere in the app.
        val focusId = pendingFocusRoomId?.takeIf { index.containsKey(it) }
        // A pending id is used only if this render contains that room; otherwise it stays for a
        // later snapshot. It is cleared once used, so the map focuses it only once.
        val focusScript = focusId?.let {
            pendingFocusRoomId = null
            "focusRoom(${JSONObject.quote(it)});"
        }
        // If we have no location and none is expected, fit every room so the user
        // is not staring at the fallback view.
        val fitScript = if (myLoc == null && !waitingForLocation()) "fitAllRoomsIfNoView();" else null

        // The whole script starts with clearAllRooms and runs in one call, so the map never shows
        // a mix of old and new markers.
        sb.append(focusScript ?: "").append(fitScript ?: "")
        webView.post { webView.evaluateJavascript(sb.toString(), null) }
    }

    /**
     * True when fine-location permission is granted, meaning a fix may still arrive and fitting
     * every room can wait.
     */
    private fun waitingForLocation(): Boolean =
        ActivityCompat.checkSelfPermission(
            requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    override fun onResume() {
        super.onResume()
        // Resumes the WebView's timers and scripts together with the fragment.
        webView.onResume()
    }

    override fun onPause() {
        // Pauses the WebView before the fragment itself pauses.
        webView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Removal needs the same listener instance; a fresh reference to the same path is enough.
        roomsListener?.let {
            Firebase.database.getReference("prayerRooms").removeEventListener(it)
        }
        roomsListener = null
        // Each view has its own WebView, so it is destroyed with its view.
        webView.destroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Inner, so the bridge can reach the fragment's fields, activity and child fragment manager.
     */
    inner class GeofenceMapJsInterface {

        @JavascriptInterface
        fun requestLocation() {
            activity?.runOnUiThread { requestUserLocation() }
        }

        /**
         * Returns 500 once the fragment is detached; the stored Float is cut to an Int, so 750.9
         * becomes 750.
         */
        @JavascriptInterface
        fun getNearbyRadius(): Int =
            this@GeofenceMapFragment.context?.let { NearbySettings.get(it).toInt() } ?: 500

        /**
         * Runs on the bridge thread and saves the value as a Float in NearbySettings without going
         * to the UI thread.
         */
        @JavascriptInterface
        fun setRadiusValue(radius: Int) {
            this@GeofenceMapFragment.currentGeofenceRadius = radius
            this@GeofenceMapFragment.context?.let { NearbySettings.set(it, radius.toFloat()) }
            android.util.Log.d("GeofenceMapFragment", "Nearby radius changed to $radius")
        }

        /**
         * An id missing from the last render, or a fragment no longer added, opens nothing.
         */
        @JavascriptInterface
        fun openQueue(roomId: String) {
            activity?.runOnUiThread {
                val room = roomsById[roomId] ?: return@runOnUiThread
                if (!isAdded) return@runOnUiThread
                val uid = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid ?: ""
                QueueBottomSheet.forRoom(room, uid)
                    .show(childFragmentManager, "queueSheet")
            }
        }

        /**
         * The pending id is set before the tab switch so that RoomsFragment can find it when it
         * shows.
         */
        @JavascriptInterface
        fun listen(roomId: String) {
            activity?.runOnUiThread {
                RoomsFragment.pendingListenRoomId = roomId
                (activity as? MainTabActivity)?.selectTab(R.id.nav_rooms)
            }
        }

        /**
         * As with listen, BroadcastFragment picks up the pending id once its tab is selected.
         */
        @JavascriptInterface
        fun broadcast(roomId: String) {
            activity?.runOnUiThread {
                BroadcastFragment.pendingSelectRoomId = roomId
                (activity as? MainTabActivity)?.selectTab(R.id.nav_broadcast)
            }
        }
    }
}
