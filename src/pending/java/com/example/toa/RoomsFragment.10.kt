/*
 * Manages the prayer-room screen: location checks, a map picker, queue settings, geofence-driven
 * distances and listening-bar state. The companion object holds location state that every instance
 * shares, and every new fix is persisted as it is stored. The map picker links EditText fields and
 * a local HTML map in both directions through a JavaScript bridge. Queue policy and radius choices
 * are written straight to the database under prayerRooms/<id>. Geofence setup turns location
 * updates into per-room distances and list refreshes, and onDestroyView removes the database
 * listener and stops those updates.
 */
package com.example.toa

import android.Manifest
import android.content.pm.PackageManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

class RoomsFragment : Fragment() {

    companion object {
        /**
         * The setter passes every non-null fix to LastFix.save, while assigning null only clears
         * the field.
         */
        var lastKnownLocation: android.location.Location? = null
            set(value) {
                field = value
                value?.let { LastFix.save(it) }
            }

        /**
         * These IDs live in the companion, so they are shared by every instance and outlive a
         * recreated fragment in the same process.
         */
        var pendingOpenRoomId: String? = null
        var pendingListenRoomId: String? = null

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
    }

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
        // objects, and `activity.activity` then reaches the host Activity.
        val activity = this@RoomsFragment
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Loading can finish after the fragment detaches, and then the EditTexts are not
                // read.
                if (!activity.isAdded) return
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
                activity.activity?.runOnUiThread {
                    // Values are rounded to six decimals, so 12.3456789 becomes 12.345679.
                    etLat.setText("%.6f".format(lat))
                    etLng.setText("%.6f".format(lng))
                }
            }

            @JavascriptInterface
            fun requestLocation() {
                // With permission granted, the fused client's cached location is sent to the page.
                // Otherwise a permission request is started, and that branch sends nothing to the
                // page.
                if (ActivityCompat.checkSelfPermission(
                        activity.requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // The cached location can be null when no fix exists, and then the page gets
                    // nothing.
                    activity.fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                        if (location != null && activity.isAdded) {
                            webView.evaluateJavascript(
                                "setUserLocation(${location.latitude}, ${location.longitude})", null
                            )
                        }
                    }
                } else {
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        activity.LOCATION_PERMISSION_REQUEST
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
                                Toast.makeText(requireContext(), "Queue is now admin-only", Toast.LENGTH_SHORT).show()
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
                                Toast.makeText(requireContext(), "Queue is now open to all", Toast.LENGTH_SHORT).show()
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
                        Toast.makeText(requireContext(), "Queue set to ${newRadius}m proximity", Toast.LENGTH_SHORT).show()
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
