/*
 * Runs the broadcaster's screen. A live Firebase listener on prayerRooms fills a spinner with the
 * rooms this user may broadcast in, and one button toggles between start and stop. Starting goes
 * through a chain of checks: audio permission, startBroadcast's local checks, an optional
 * phone-room preparation, verifyAndBegin, proceedWithBroadcast's availability and distance gate,
 * then a scope prompt. The chain ends in beginBroadcast, which hands off to the activity-owned
 * LiveBroadcastManager. That manager outlives the view, so its callbacks are attached in
 * onViewCreated and detached in onDestroyView, and the live UI is rebuilt from
 * isCurrentlyBroadcasting whenever a view is created or resumed. Long-presses and dialogs also
 * register, edit, re-policy and delete rooms straight in the database, with a WebView map for
 * picking coordinates.
 */
package com.example.toa

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Broadcast state lives in liveManager and the companion fields, while the views only mirror it.
 * onViewCreated, onResume, stopBroadcast and the onBroadcastStopped callback each re-apply the
 * full set of button, timer, counter, spinner and register-button states, so a new view element
 * needs adding to all of them.
 */
class BroadcastFragment : Fragment() {

    private lateinit var tvBroadcastTimer: TextView
    private lateinit var tvChunkCounter: TextView
    /**
     * Shared message line for every step's outcome, from permission refusals to Firebase errors.
     * It is left public, and a long-press on it opens the delete-all dialog.
     */
    lateinit var tvBroadcastStatus: TextView
    private lateinit var spinnerRoom: Spinner
    private lateinit var btnRegisterRoom: Button
    private lateinit var btnBroadcast: Button
    /**
     * Assigned in onCreate from the hosting MainTabActivity, so the same manager and its broadcast
     * survive this fragment's view being destroyed and recreated.
     */
    private lateinit var liveManager: LiveBroadcastManager

    /**
     * Epoch milliseconds stamped in beginBroadcast. The timer subtracts it from the current time,
     * and the view-restoration paths deliberately leave it alone.
     */
    private var broadcastStartTime: Long = 0
    /**
     * Set by onChunkSent to the reported count plus one, and reset to 0 when a broadcast begins.
     */
    private var chunksSent: Int = 0
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Read by the phone-room branch of startBroadcast and by proceedWithBroadcast. Falls back to
     * the app's last known position; when neither is known, the distance gate is skipped.
     */
    var currentLocation: Location? = null
        get() = field ?: RoomsFragment.lastKnownLocation
    /**
     * Root reference. Every room read and write in this file goes under the prayerRooms child.
     */
    internal val database = Firebase.database.reference

    /**
     * Parallel to roomNames: the same index names the same room. Spinner positions index into both
     * lists, so they are always cleared and filled together.
     */
    val roomIds  = mutableListOf<String>()
    /**
     * Backing list of the spinner adapter. A leading "🚫" marks a room as closed, and several
     * methods test that prefix to refuse a broadcast.
     */
    val roomNames = mutableListOf<String>()
    /**
     * Wraps the roomNames list object itself, so changing the list and then calling
     * notifyDataSetChanged is what refreshes the spinner.
     */
    lateinit var roomSpinnerAdapter: ArrayAdapter<String>

    /**
     * Bound to the main looper, so the timer runnable can write tvBroadcastTimer directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so stopTimer can remove exactly the loop that was posted. Null means no timer is
     * running.
     */
    private var timerRunnable: Runnable? = null
    /**
     * Kept so onDestroyView can detach it. Otherwise data changes would keep arriving for views
     * that no longer exist.
     */
    private var roomsDbListener: ValueEventListener? = null

    /**
     * Companion fields are process-wide and shared by every instance of this fragment, so they
     * survive view and fragment recreation.
     */
    companion object {
        /** Room to preselect once the room list has loaded. */
        var pendingSelectRoomId: String? = null

        /** In-process record of the room currently being broadcast in ("" when none). */
        @Volatile var activeBroadcastRoomId: String = ""
        /** Id of the person broadcasting ("" when none). */
        @Volatile var activeBroadcasterId: String = ""
    }
    /**
     * The request codes let onRequestPermissionsResult tell an audio grant, which resumes
     * startBroadcast, from a location grant, which only shows a hint.
     */
    private val AUDIO_PERMISSION_REQUEST = 2001
    private val LOCATION_PERMISSION_REQUEST = 2002

    /**
     * Needs the host to be a MainTabActivity. The cast on the next line throws with any other
     * host.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        liveManager = (activity as MainTabActivity).broadcastManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_broadcast, container, false)

    /**
     * Binds the views, restores the live UI if the manager is still broadcasting, attaches the
     * manager callbacks, builds the spinner, starts loadRooms and wires the click handlers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        spinnerRoom       = view.findViewById(R.id.spinnerRoom)
        btnRegisterRoom   = view.findViewById(R.id.btnRegisterRoom)
        btnBroadcast      = view.findViewById(R.id.btnBroadcast)
        tvBroadcastTimer  = view.findViewById(R.id.tvBroadcastTimer)
        tvChunkCounter    = view.findViewById(R.id.tvChunkCounter)
        tvBroadcastStatus = view.findViewById(R.id.tvBroadcastStatus)

        // Idle tint. The blocks below overwrite it when a broadcast is already running.
        btnBroadcast.backgroundTintList=ColorStateList.valueOf(0xFF1f7f4d.toInt())
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        // First restoration block. It also copies the manager's room id into
        // activeBroadcastRoomId, so startBroadcast's "Already broadcasting" guard holds after
        // recreation.
        if (liveManager.isCurrentlyBroadcasting) {
            activeBroadcastRoomId = liveManager.broadcastRoomId
            btnBroadcast.text = "STOP\nBROADCAST"
            btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFFB00020.toInt())
            tvBroadcastTimer.visibility = View.VISIBLE
            tvChunkCounter.visibility = View.VISIBLE
            tvBroadcastStatus.text = "🔴 LIVE BROADCAST IN PROGRESS"
            spinnerRoom.isEnabled = false
            btnRegisterRoom.isEnabled = false
            startTimer()
        }

        // Manager callbacks may arrive off the main thread, so each one posts its view work
        // through runOnUiThread. With no activity, the activity?. call drops the update.
        liveManager.onBroadcastStatus = { msg ->
            activity?.runOnUiThread { 
                tvBroadcastStatus.text = msg
                Log.d("BroadcastFragment", "onBroadcastStatus: $msg | isBroadcasting=${liveManager.isCurrentlyBroadcasting}")
            }
        }
        liveManager.onListenStatus = { msg ->
            activity?.runOnUiThread { Log.d("BroadcastFragment", "Listener status: $msg") }
        }
        // Remember who is broadcasting for the rest of the process.
        liveManager.onBroadcasterId = BroadcastIdSetter
        
        // Called when the broadcast stops (including after an interrupt)
        liveManager.onBroadcastStopped = { ->
            Log.d("BroadcastFragment", "onBroadcastStopped handler invoked, activity=$activity")
            if (activity != null) {
                activity?.runOnUiThread {
                    Log.d("BroadcastFragment", "onBroadcastStopped UI update on main thread")
                    // The catch keeps an exception from a view update from escaping the posted
                    // block on the main thread.
                    try {
                        activeBroadcastRoomId = ""
                        activeBroadcasterId = ""
                        stopTimer()
                        Log.d("BroadcastFragment", "Setting button text to START")
                        btnBroadcast.text = "START\nBROADCAST"
                        Log.d("BroadcastFragment", "Setting button color to green (0xFF1f7f4d)")
                        btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFF1f7f4d.toInt())
                        Log.d("BroadcastFragment", "Setting button enabled=true")
                        btnBroadcast.isEnabled = true
                        tvBroadcastTimer.visibility = View.GONE
                        tvChunkCounter.visibility = View.GONE
                        tvBroadcastStatus.text = "Idle — ready to broadcast"
                        spinnerRoom.isEnabled = true
                        btnRegisterRoom.isEnabled = true
                        // The screen-on flag was added in beginBroadcast and must be cleared on
                        // every path that leaves the live state.
                        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        Log.d("BroadcastFragment", "UI returned to idle state - button is now GREEN")
                    } catch (e: Exception) {
                        Log.e("BroadcastFragment", "Error in onBroadcastStopped UI update: ${e.message}", e)
                    }
                }
            } else {
                Log.e("BroadcastFragment", "onBroadcastStopped: activity is NULL! Cannot update UI.")
            }
        }
        
        // Reported counts appear to start at zero, so one is added for display. For example,
        // chunks = 4 shows "Connections: 5".
        liveManager.onChunkSent = { chunks ->
            activity?.runOnUiThread {
                chunksSent = chunks + 1
                tvChunkCounter.text = "Connections: $chunksSent"
            }
        }
        // Writes the same text view as onChunkSent, so whichever callback runs last decides what
        // is shown. A count of 0 shows the waiting text.
        liveManager.onListenerCount = { count ->
            activity?.runOnUiThread {
                tvChunkCounter.text = if (count == 0) "Waiting for listeners…" else "👤 $count listener(s) connected"
            }
        }

        // Called only after the callbacks above are set, so anything the manager reports back
        // through them reaches this view.
        if (liveManager.isCurrentlyBroadcasting) {
            liveManager.refreshBroadcastStatus()
        }

        // Uses the simple built-in spinner layouts over roomNames. Rows carry no id, so roomIds
        // supplies the id for a position.
        roomSpinnerAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, roomNames)
        roomSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerRoom.adapter = roomSpinnerAdapter
        // Enabling the broadcast button here gives immediate feedback. startBroadcast and
        // proceedWithBroadcast still re-test the prefix in case the button gets enabled another
        // way.
        spinnerRoom.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A room marked "🚫" can't broadcast; make that clear before the tap.
                val label = roomNames.getOrNull(position).orEmpty()
                // getOrNull plus orEmpty means a position outside the list reads as an available
                // room rather than throwing.
                val unavailable = label.startsWith("🚫")
                btnBroadcast.isEnabled = !unavailable
                if (unavailable) tvBroadcastStatus.text = "🚫 Selected room is suspended"
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Must run after the adapter is attached, because the listener calls notifyDataSetChanged
        // and setSelection on the spinner.
        loadRooms()

        // Only a signed-in, non-anonymous user reaches the register dialog. Everyone else,
        // including no user at all, gets the account offer.
        btnRegisterRoom.setOnClickListener {
            val user = Firebase.auth.currentUser
            if (user != null && !user.isAnonymous) {
                showRegisterRoomDialog()
            } else {
                offerAccountToBecomeAdmin()
            }
        }

        // Long-press status text to clear all the rooms this user administers
        tvBroadcastStatus.setOnLongClickListener {
            showClearAllDialog()
            true
        }

        // Long-press spinner to manage selected room
        spinnerRoom.setOnLongClickListener {
            val position = spinnerRoom.selectedItemPosition
            if (position >= 0 && position < roomIds.size) {
                showManageRoomDialog(roomIds[position], roomNames[position])
            }
            true
        }

        // Chooses the action from the manager's flag rather than the button text, so a stale label
        // cannot start a second broadcast.
        btnBroadcast.setOnClickListener {
            try {
                val appLogger = AppLogger.get()
                val isCurrentlyBroadcasting = liveManager.isCurrentlyBroadcasting
                appLogger.d("BroadcastFragment", "➡️ BUTTON CLICKED! isBroadcasting=$isCurrentlyBroadcasting, button shows: ${btnBroadcast.text}")
                Log.d("BroadcastFragment", "Button clicked - isBroadcasting=$isCurrentlyBroadcasting")
                
                if (isCurrentlyBroadcasting) { 
                    appLogger.d("BroadcastFragment", "🛑 Stopping broadcast...")
                    stopBroadcast()
                    appLogger.d("BroadcastFragment", "✅ Broadcast stop initiated")
                } else  { 
                    appLogger.d("BroadcastFragment", "🎙️ Starting broadcast...")
                    checkPermissionAndBroadcast()
                    appLogger.d("BroadcastFragment", "✅ Broadcast start initiated")
                }
            } catch (e: Exception) {
                Log.e("BroadcastFragment", "Error in button click handler: ${e.message}", e)
                AppLogger.get().e("BroadcastFragment", "Button click error: ${e.message}")
                tvBroadcastStatus.text = "Error: ${e.message}"
            }
        }

        // Restore broadcast UI state if fragment was recreated during broadcast
        try {
            // Second restoration pass, run after the callbacks and click handlers are wired. Its
            // text, tint and enabled state are what finally remain on screen.
            val isCurrentlyBroadcasting = liveManager.isCurrentlyBroadcasting
            Log.d("BroadcastFragment", "onViewCreated: checking broadcast state... isBroadcasting=$isCurrentlyBroadcasting")
            
            if (isCurrentlyBroadcasting) {
                Log.d("BroadcastFragment", "🔴 RESTORING ACTIVE BROADCAST UI")
                btnBroadcast.text = "STOP\nBROADCAST"
                btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFFE53935.toInt())
                btnBroadcast.isEnabled = true
                tvBroadcastStatus.text = "🔴 LIVE BROADCAST IN PROGRESS"
                tvBroadcastTimer.visibility = View.VISIBLE
                tvChunkCounter.visibility = View.VISIBLE
                spinnerRoom.isEnabled = false
                btnRegisterRoom.isEnabled = false
                // Don't reset broadcastStartTime - preserve timer state
            } else {
                Log.d("BroadcastFragment", "No active broadcast, normal UI state")
            }
        } catch (e: Exception) {
            Log.e("BroadcastFragment", "Error in UI restoration: ${e.message}", e)
            // Emergency safe state
            btnBroadcast.isEnabled = true
            tvBroadcastTimer.visibility = View.VISIBLE
            tvChunkCounter.visibility = View.VISIBLE
            spinnerRoom.isEnabled = false
            btnRegisterRoom.isEnabled = false
            startTimer()
        }
    }

    /**
     * Rebuilds both room lists on every change under prayerRooms. The user's phone room comes
     * first, then each room where the user is an admin or proximity policy lets them in.
     */
    private fun loadRooms() {
        val me = Firebase.auth.currentUser
        // A missing user gives an empty uid and counts as anonymous, so signed-out and guest users
        // get the same list and status text.
        val currentUid = me?.uid ?: ""
        val isAnonymous = me?.isAnonymous ?: true
        // Live listener so the list follows rooms registered later in the session.
        roomsDbListener = object : ValueEventListener {
            // The names last shown; the idle text is rewritten only when they change.
            private var shownNames: List<String>? = null
            override fun onDataChange(snapshot: DataSnapshot) {
                // Captured by id before the lists are cleared, because positions can shift when
                // rooms are added or removed. It is restored by index lookup after the rebuild.
                val prevSelected = roomIds.getOrNull(spinnerRoom.selectedItemPosition)
                roomIds.clear(); roomNames.clear()
                // A registered, signed-in user gets their own phone room at the top.
                val myPhoneId = if (me != null && !isAnonymous) PhoneRoom.idFor(currentUid) else ""
                if (myPhoneId.isNotEmpty()) {
                    roomIds.add(myPhoneId)
                    roomNames.add(PhoneRoom.nameFor(requireContext(), me!!))
                }
                val suspendedRooms = mutableSetOf<String>()
                for (roomSnap in snapshot.children) {
                    // The phone room may also exist under prayerRooms. Skipping it here keeps it
                    // listed once, at index 0.
                    if (roomSnap.key == myPhoneId) continue // already at the top; don't double-list it
                    // Check if admin or allowed to broadcast
                    val admin = roomSnap.child("admin").getValue(String::class.java) ?: ""
                    // Missing fields fall back to admin_only policy, coordinates 0.0 and a radius
                    // of 500, the same defaults proceedWithBroadcast uses.
                    val policy = roomSnap.child("broadcastPolicy").getValue(String::class.java) ?: "admin_only"
                    val lat = roomSnap.child("latitude").getValue(Double::class.java) ?: 0.0
                    val lng = roomSnap.child("longitude").getValue(Double::class.java) ?: 0.0
                    val radius = (roomSnap.child("broadcastRadius").getValue(Long::class.java) ?: 500).toInt()
                    val isDisabled = roomSnap.child("isDisabled").getValue(Boolean::class.java) ?: false
                    val disabledUntil = roomSnap.child("disabledUntil").getValue(Long::class.java) ?: 0L
                    // A disabled room with disabledUntil 0 is closed indefinitely. With a future
                    // timestamp it reopens once that moment passes, so a past value no longer
                    // counts as closed.
                    val closedNow = isDisabled && (disabledUntil == 0L || System.currentTimeMillis() < disabledUntil)
                    // Opening hours come from PrayerRoom's parsed hours, checked against the
                    // current time.
                    val outOfHoursNow = !PrayerRoom.fromSnapshot(roomSnap).hours().openAt(System.currentTimeMillis())
                    val roomUnavailable = closedNow || outOfHoursNow
                    if (roomUnavailable) suspendedRooms.add(roomSnap.key ?: "")

                    // Builds a uid-to-flag map from the admins child. Entries whose value is
                    // missing or not Boolean count as false.
                    val admins = roomSnap.child("admins").children.associate { child ->
                        (child.key ?: "") to (child.getValue(Boolean::class.java) ?: false)
                    }
                    // Broadcast rights: direct admin, the per-room admins map, or admin of the room's group.
                    val isAdmin = admin == currentUid || admins[currentUid] == true ||
                            RoomGroups.isAdmin(roomSnap.child("groupId").getValue(String::class.java), currentUid)
                    // The proximity and public policies use distance here, measured from
                    // RoomsFragment's last known location to the room against broadcastRadius.
                    // With no known location the result is false. Example: 320 m away with radius
                    // 500 gives true.
                    val policyAllows = (policy == "proximity" || policy == "public") && RoomsFragment.lastKnownLocation?.let { loc ->
                        FloatArray(1).also {
                            Location.distanceBetween(loc.latitude, loc.longitude, lat, lng, it)
                        }[0] <= radius
                    } ?: false

                    // Non-admins also need RoomAccess.canReceive to pass, so being nearby is not
                    // enough on its own.
                    if (isAdmin || (policyAllows && RoomAccess.canReceive(roomSnap, currentUid))) {
                        val id = roomSnap.key ?: ""
                        roomIds.add(id)
                        // A suspended room is marked so it's obvious before "Start broadcast" is tapped.
                        val baseName = roomSnap.child("name").getValue(String::class.java) ?: "Unknown"
                        // Only rooms closed by isDisabled get the prefix. A room that is only out
                        // of hours is listed unmarked and is caught later by isUnavailableNow.
                        roomNames.add(if (closedNow) "🚫 $baseName" else baseName)
                    }
                }
                // The spinner reads the same roomNames list, so this one call redraws it with the
                // rebuilt contents.
                roomSpinnerAdapter.notifyDataSetChanged()
                prevSelected?.let { roomIds.indexOf(it).let { i -> if (i >= 0) spinnerRoom.setSelection(i) } }

                // Preselect a room requested from elsewhere, if it is listed here.
                pendingSelectRoomId?.let { wanted ->
                    pendingSelectRoomId = null
                    val i = roomIds.indexOf(wanted)
                    if (i >= 0 && !liveManager.isCurrentlyBroadcasting) {
                        spinnerRoom.setSelection(i)
                    } else if (i < 0) {
                        Toast.makeText(requireContext(), "You can't broadcast in that room from here", Toast.LENGTH_LONG).show()
                    }
                }
                // Left alone while live or while the list is unchanged, so the manager's status
                // messages and a refusal are not overwritten by a refresh.
                if (!liveManager.isCurrentlyBroadcasting && roomNames != shownNames) {
                    shownNames = roomNames.toList()
                    tvBroadcastStatus.text = if (roomNames.isEmpty()) {
                        if (isAnonymous)
                            "📡 Settings → Sign in to register a room · or stand near an open one"
                        else
                            "📡 No broadcast rights · register a room or be nearby"
                    } else {
                        "Idle — ready to broadcast"
                    }
                }
            }
            // Errors are ignored, so the spinner keeps whatever was last loaded.
            override fun onCancelled(error: DatabaseError) {}
        }
        // addValueEventListener delivers the current data once and then every later change, until
        // onDestroyView removes it.
        database.child("prayerRooms").addValueEventListener(roomsDbListener!!)
    }

    /**
     * A missing permission triggers the system prompt, and startBroadcast resumes from
     * onRequestPermissionsResult only on a grant.
     */
    private fun checkPermissionAndBroadcast() {
        if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), AUDIO_PERMISSION_REQUEST)
        } else startBroadcast()
    }

    /**
     * Destroying the view does not stop the broadcast. The manager keeps running and the next
     * onViewCreated picks it back up.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val appLogger = AppLogger.get()
        appLogger.w("BroadcastFragment", "❌ onDestroyView() called - isBroadcasting=${liveManager.isCurrentlyBroadcasting}")
        appLogger.i("BroadcastFragment", "⚠️ Fragment detached (likely tab switch). Broadcast state persists in LiveBroadcastManager.")
        
        stopTimer()
        // Removed here, paired with the add in loadRooms, so each view lifetime has exactly one
        // listener on prayerRooms.
        roomsDbListener?.let { database.child("prayerRooms").removeEventListener(it) }
        roomsDbListener = null
        
        // Don't stop the broadcast here; only detach the callbacks so the manager
        // doesn't try to update destroyed views.
        appLogger.d("BroadcastFragment", "🔌 Detaching callbacks (views become invalid after fragment destruction)")
        // Nulling every view-touching callback stops the still-running manager from writing into
        // destroyed views. onBroadcasterId is left set because it writes no view.
        liveManager.onBroadcastStatus  = null
        liveManager.onChunkSent        = null
        liveManager.onListenerCount    = null
        liveManager.onListenStatus     = null
        liveManager.onBroadcastStopped = null
    }
    
    override fun onDestroy() {
        // The broadcast turns the keep-screen-on flag on; turn it off when the fragment goes.
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    /**
     * Local checks run in order, each stopping with a status message: a non-empty list, a valid
     * position, a non-empty id, no closed mark, no broadcast already recorded. Only then does the
     * phone-room branch or the Firebase check run.
     */
    private fun startBroadcast() {
        if (roomIds.isEmpty()) { tvBroadcastStatus.text = "Please register a room first"; return }
        val pos = spinnerRoom.selectedItemPosition
        if (pos < 0 || pos >= roomIds.size) { tvBroadcastStatus.text = "Please select a room"; return }
        val roomId = roomIds.getOrNull(pos)
            ?: run {
                tvBroadcastStatus.text = "Invalid room selected"
                return
            }
        if (roomId.isEmpty()) {
            tvBroadcastStatus.text = "Invalid room selected"
            return
        }

        // Rooms marked unavailable are refused right here.
        if ((roomNames.getOrNull(pos) ?: "").startsWith("🚫")) {
            tvBroadcastStatus.text = "🚫 This room is not available (suspended, or not booked now) — cannot broadcast"
            return
        }

        // activeBroadcastRoomId is set in beginBroadcast and cleared by stopBroadcast,
        // onBroadcastStopped or clearStaleBroadcastState, so a second start is refused until one
        // of those runs.
        if (activeBroadcastRoomId.isNotEmpty()) {
            tvBroadcastStatus.text = "Already broadcasting"
            Log.d("BroadcastFragment", "Broadcast check: local activeBroadcastRoomId=$activeBroadcastRoomId, rejecting start")
            return
        }

        // The user's own phone room is first prepared with this phone's location.
        val uid = Firebase.auth.currentUser?.uid.orEmpty()
        if (uid.isNotEmpty() && roomId == PhoneRoom.idFor(uid)) {
            tvBroadcastStatus.text = "📍 Finding where this phone is…"
            PhoneRoom.prepare(requireContext(), currentLocation) { err ->
                if (!isAdded) return@prepare
                if (err != null) tvBroadcastStatus.text = err
                else verifyAndBegin(roomId, pos)
            }
            return
        }

        verifyAndBegin(roomId, pos)
    }

    /** Checks the room in Firebase, then proceeds with the broadcast. */
    private fun verifyAndBegin(roomId: String, pos: Int) {
        // RoomBroadcastCheck refuses a room that is live with a fresh heartbeat, clears stale
        // state and warns about live rooms nearby; any failure stops here with its message shown.
        database.child("prayerRooms/$roomId").get()
            .addOnSuccessListener(RoomBroadcastCheck(roomId, this, pos))
            .addOnFailureListener { e ->
                tvBroadcastStatus.text = "Firebase error: ${e.message}"
                Log.e("BroadcastFragment", "Failed to check broadcast state: ${e.message}")
            }
    }

    /**
     * Uses the location held at call time for the distance gate. It re-checks the room's live
     * state from a fresh read before asking for the scope.
     */
    fun proceedWithBroadcast(roomId: String, pos: Int) {
        val loc = currentLocation
        // Safety net for a room marked unavailable in the list.
        if ((roomNames.getOrNull(pos) ?: "").startsWith("🚫")) {
            tvBroadcastStatus.text = "🚫 This room is not available (suspended, or not booked now) — cannot broadcast"
            return
        }
        // Fetch room data from Firebase to check its availability and policy
        database.child("prayerRooms/$roomId").get().addOnSuccessListener { snapshot ->
            val room = PrayerRoom.fromSnapshot(snapshot)
            // Reads the current state rather than the list label, so out-of-hours and newly
            // suspended rooms are refused with the room's own reason.
            if (room.isUnavailableNow()) {
                tvBroadcastStatus.text = room.unavailableReason()
                return@addOnSuccessListener
            }
            // Without a location the distance gate is skipped, for every policy.
            if (loc == null) {
                tvBroadcastStatus.text = "No location; broadcasting without proximity check"
                chooseScopeThenBegin(room, roomId, pos); return@addOnSuccessListener
            }
            val lat    = snapshot.child("latitude").getValue(Double::class.java) ?: 0.0
            val lng    = snapshot.child("longitude").getValue(Double::class.java) ?: 0.0
            val policy = snapshot.child("broadcastPolicy").getValue(String::class.java) ?: "admin_only"
            val broadcastRadius = (snapshot.child("broadcastRadius").getValue(Long::class.java) ?: 500).toFloat()
            val startRadius = (snapshot.child("broadcastStartRadius").getValue(Long::class.java) ?: 10).toFloat()
            // `null` == no radius gate at all (admin_only).
            val requiredRadius: Float? = when (policy) {
                "public"     -> broadcastRadius
                "admin_only" -> null
                else         -> startRadius   // "proximity" = open
            }
            // Admins may broadcast in their rooms from anywhere, as under admin_only.
            if (requiredRadius != null && !room.isAdminUid(Firebase.auth.currentUser?.uid.orEmpty())) {
                val results = FloatArray(1)
                Location.distanceBetween(loc.latitude, loc.longitude, lat, lng, results)
                // distanceBetween writes the distance in metres into results[0]. Equal to the
                // radius still passes.
                if (results[0] > requiredRadius) {
                    val action = if (policy == "public") "broadcast" else "start broadcast"
                    tvBroadcastStatus.text = "Must be within ${requiredRadius.toInt()}m to $action"
                    return@addOnSuccessListener
                }
            }
            chooseScopeThenBegin(room, roomId, pos)
        }.addOnFailureListener { e -> tvBroadcastStatus.text = "Could not check the room: ${e.message}" }
    }

    /** Asks for the broadcast scope, then starts the broadcast and publishes the chosen scope. */
    private fun chooseScopeThenBegin(room: PrayerRoom, roomId: String, pos: Int) {
        // Both reads are asynchronous, so the fragment may be gone. Without this, requireActivity
        // below would throw.
        if (!isAdded) return
        // Order matters inside the callback: the scope is set locally before the broadcast starts,
        // and published to the room only after beginBroadcast has launched it.
        BroadcastScope.ask(requireActivity(), room) { scope ->
            BroadcastScope.set(scope)
            beginBroadcast(roomId, pos)
            BroadcastScope.publish(roomId, scope)
        }
    }

    /** Clear stale broadcast state for a room (after user confirmation). */
    fun clearRoomBroadcastState(roomId: String) {
        // Delegates the database reset to RoomActions, then reports it in the status line.
        RoomActions.clearBroadcastState(roomId)
        tvBroadcastStatus.text = "✅ Cleared stale broadcast state, starting now..."
    }

    /**
     * Records the room first so any tap that lands during the rest of the start is refused by
     * startBroadcast. It then starts the manager, flips the UI to live and starts the timer.
     */
    private fun beginBroadcast(roomId: String, pos: Int) {
        activeBroadcastRoomId = roomId
        // Reads the user's anonymous-broadcast setting and passes it to the manager with the room
        // id and the displayed name.
        val anonymousBroadcast = SettingsFragment.isAnonymousBroadcast(requireContext())
        // The display name goes to the manager. It cannot carry the closed prefix, because such
        // rooms are refused earlier.
        val roomName = roomNames.getOrNull(pos) ?: "broadcast"
        tvBroadcastStatus.text = "Starting broadcast…"
        liveManager.startBroadcast(roomId, anonymousBroadcast, roomName)
        // A start that failed at once (no microphone, not signed in) leaves the manager idle with
        // its message shown.
        if (!liveManager.isCurrentlyBroadcasting) { activeBroadcastRoomId = ""; return }
        BroadcastPrayer.onStart(requireContext(), roomId, roomName)
        // Subscribe to this room's topic while broadcasting in it.
        TopicSubscriptionManager.subscribe(requireContext(), roomId)
        // Set before startTimer so the first tick shows 00:00 rather than time since the epoch.
        broadcastStartTime = System.currentTimeMillis()
        chunksSent = 0
        btnBroadcast.text = "STOP\nBROADCAST"
        btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFFE53935.toInt())
        btnBroadcast.isEnabled = true
        tvBroadcastTimer.visibility = View.VISIBLE
        tvChunkCounter.visibility = View.VISIBLE
        tvChunkCounter.text = "Waiting for listeners…"
        spinnerRoom.isEnabled = false
        btnRegisterRoom.isEnabled = false
        // Keep screen on during broadcast
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        startTimer()
    }

    /**
     * Stops the manager, the timer and the screen-on flag, then returns the UI to idle. The room
     * id is read before it is cleared because BroadcastPrayer.onStop and PhoneRoom.close both need
     * it.
     */
    private fun stopBroadcast() {
        val appLogger = AppLogger.get()
        appLogger.w("BroadcastFragment", "🛑 stopBroadcast() called! Button text: ${btnBroadcast.text}")
        Log.d("BroadcastFragment", "stopBroadcast() called - button currently shows: ${btnBroadcast.text}")
        
        try {
            val stoppingRoomId = activeBroadcastRoomId
            activeBroadcastRoomId = ""
            appLogger.d("BroadcastFragment", "Cleared activeBroadcastRoomId")
            liveManager.stopBroadcast()
            appLogger.d("BroadcastFragment", "Called liveManager.stopBroadcast()")
            Log.d("BroadcastFragment", "Called liveManager.stopBroadcast()")
            
            stopTimer()
            appLogger.d("BroadcastFragment", "Stopped timer")
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            appLogger.d("BroadcastFragment", "Cleared screen on flag")
            
            appLogger.d("BroadcastFragment", "Resetting button to START (green)")
            btnBroadcast.text = "START\nBROADCAST"
            btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFF1f7f4d.toInt())
            btnBroadcast.isEnabled = true
            tvBroadcastTimer.visibility = View.GONE
            tvChunkCounter.visibility = View.GONE
            spinnerRoom.isEnabled = true
            btnRegisterRoom.isEnabled = true
            tvBroadcastStatus.text = "Idle — ready to broadcast"
            
            appLogger.i("BroadcastFragment", "✅ Broadcast stopped successfully!")
            // Runs after the UI reset, so an exception here still leaves the button showing START.
            // It is caught below and shown in the status line.
            activity?.let { BroadcastPrayer.onStop(it, stoppingRoomId) }
            PhoneRoom.close(stoppingRoomId)
        } catch (e: Exception) {
            Log.e("BroadcastFragment", "Error in stopBroadcast: ${e.message}", e)
            appLogger.e("BroadcastFragment", "ERROR in stopBroadcast: ${e.message}")
            tvBroadcastStatus.text = "Error stopping broadcast: ${e.message}"
        }
    }

    /** Clears broadcast state left behind in Firebase for the remembered room and resets the UI. */
    private fun clearStaleBroadcastState() {
        try {
            if (activeBroadcastRoomId.isNotEmpty()) {
                val roomId = activeBroadcastRoomId
                Log.d("BroadcastFragment", "Clearing stale state for room $roomId")
                val db = Firebase.database.reference
                // A failed start leaves the room id set too: the room is cleared only if nobody
                // else holds its broadcaster slot now.
                db.child("prayerRooms/$roomId/webrtc/broadcasterId").get().addOnSuccessListener { holder ->
                    val by = holder.getValue(String::class.java).orEmpty()
                    if (by.isNotEmpty() && by != Firebase.auth.currentUser?.uid) return@addOnSuccessListener
                    // updateChildren writes only the listed keys under currentBroadcast and leaves the
                    // others alone. It reports no result here, so a failed write goes unnoticed.
                    db.child("prayerRooms/$roomId/currentBroadcast").updateChildren(mapOf(
                        "isActive" to false,
                        "broadcastId" to "",
                        "broadcasterId" to "",
                        "chunkIndex" to 0,
                        "latestChunkData" to "",
                        "chunkTimestamp" to 0L
                    ))
                    db.child("prayerRooms/$roomId/webrtc/isActive").setValue(false)
                    // Removing the listeners node deletes all listener entries for the room in one
                    // write.
                    db.child("prayerRooms/$roomId/webrtc/listeners").removeValue()
                }
            }
        } catch (e: Exception) {
            Log.w("BroadcastFragment", "Failed to clear stale broadcast state: ${e.message}")
        } finally {
            activeBroadcastRoomId = ""
            btnBroadcast.text = "START\nBROADCAST"
            btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFF1f7f4d.toInt())
            btnBroadcast.isEnabled = true
            tvBroadcastStatus.text = "Idle — ready to broadcast"
            tvBroadcastTimer.visibility = View.GONE
            tvChunkCounter.visibility = View.GONE
            spinnerRoom.isEnabled = true
            btnRegisterRoom.isEnabled = true
        }
    }

    /**
     * Reconciles the companion record with the manager every time the tab becomes visible. A stale
     * room id is cleared first, then a live broadcast re-applies the live UI and restarts the
     * timer.
     */
    override fun onResume() {
        super.onResume()
        
        // Check if there's potentially stale broadcast state (in memory but no longer broadcasting)
        if (!liveManager.isCurrentlyBroadcasting && activeBroadcastRoomId.isNotEmpty()) {
            Log.d("BroadcastFragment", "onResume: found stale broadcast ID, clearing old state")
            clearStaleBroadcastState()
        }
        
        // Re-check broadcast state every time fragment becomes visible
        if (liveManager.isCurrentlyBroadcasting) {
            btnBroadcast.text = "STOP\nBROADCAST"
            btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFFE53935.toInt())
            btnBroadcast.isEnabled = true
            tvBroadcastTimer.visibility = View.VISIBLE
            tvChunkCounter.visibility = View.VISIBLE
            tvBroadcastStatus.text = "🔴 LIVE BROADCAST IN PROGRESS"
            spinnerRoom.isEnabled = false
            btnRegisterRoom.isEnabled = false
            startTimer()
        }
    }

    /**
     * Each tick reformats the elapsed time and reposts itself one second later until stopTimer
     * removes it. For example, 125000 ms elapsed gives m = 2 and s = 5, shown as "02:05". Whole
     * minutes are not wrapped into hours.
     */
    private fun startTimer() {
        // Drop any running timer so only one loop updates the view
        stopTimer()
        timerRunnable = object : Runnable {
            override fun run() {
                val elapsed = System.currentTimeMillis() - broadcastStartTime
                val m = TimeUnit.MILLISECONDS.toMinutes(elapsed)
                val s = (TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60)
                tvBroadcastTimer.text = String.format("%02d:%02d", m, s)
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(timerRunnable!!)
    }

    /**
     * Removes only the runnable this fragment posted. Calling it with no timer running does
     * nothing.
     */
    private fun stopTimer() { timerRunnable?.let { handler.removeCallbacks(it) }; timerRunnable = null }

    // ─── Register Room Dialog ────────────────────────────────────
    /**
     * Shown to anyone who isn't signed in as a registered user: registering a room needs an account,
     * so this offers the sign-in screen.
     */
    private fun offerAccountToBecomeAdmin() {
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setTitle("🕌 Run a prayer room")
            .setMessage(
                "Registering a room makes you its admin — you set its prayer times, manage its queue and " +
                "announcements, and decide who may broadcast.\n\n" +
                "That needs an account. Creating one keeps everything you've done as a guest; it's the " +
                "same you, with a name and a password."
            )
            .setPositiveButton("Sign in or create account") { _, _ ->
                val i = Intent(ctx, LoginActivity::class.java).apply { putExtra("show_form", true) }
                startActivity(i)
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    /**
     * Re-checks the account, so calling this directly still routes guests to the account offer.
     */
    private fun showRegisterRoomDialog() {
        val user = Firebase.auth.currentUser
        if (user == null || user.isAnonymous) {
            offerAccountToBecomeAdmin()
            return
        }
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_register_room, null)
        val etName      = dialogView.findViewById<EditText>(R.id.etRoomName)
        val etAddress   = dialogView.findViewById<EditText>(R.id.etAddress)
        val etLat       = dialogView.findViewById<EditText>(R.id.etLat)
        val etLng       = dialogView.findViewById<EditText>(R.id.etLng)
        val etRadius    = dialogView.findViewById<EditText>(R.id.etRadius)
        val etQRadius   = dialogView.findViewById<EditText>(R.id.etQueueRadius)
        val etStart     = dialogView.findViewById<EditText>(R.id.etStartRadius)
        val btnLocation = dialogView.findViewById<Button>(R.id.btnUseCurrentLocation)
        val btnMap = dialogView.findViewById<Button>(R.id.btnPickFromMap)
        val cbOnlyBooked = dialogView.findViewById<CheckBox>(R.id.cbOnlyBooked)
        // "Temporary…" fills these two (epoch ms) via the window picker.
        val winStart = Ref.LongRef()
        val winEnd = Ref.LongRef()
        val btnTemporary = dialogView.findViewById<Button>(R.id.btnTemporary)
        btnTemporary.setOnClickListener {
            RoomAvailability.pickWindow(requireContext(), winStart.element, winEnd.element) { s, e ->
                winStart.element = s; winEnd.element = e
                btnTemporary.text = "⏳ Starts ${RoomAvailability.whenText(s)} → ${RoomAvailability.whenText(e)}"
            }
        }

        // Fills the fields from the last known fix only when permission is already granted.
        // Otherwise it requests permission, and the result handler tells the user to tap again. A
        // null fix leaves the fields unchanged.
        btnLocation.setOnClickListener {
            if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.lastLocation.addOnSuccessListener { RoomLocationCallback(this, etLat, etLng)(it) }.addOnFailureListener {
                    tvBroadcastStatus.text = "Failed to get location"
                }
            } else {
                requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
            }
        }

        btnMap.setOnClickListener { showMapPickerDialog(etLat, etLng, etRadius) }

        android.app.AlertDialog.Builder(requireContext())
            .setTitle("🏛️ Register New Prayer Room")
            .setView(dialogView)
            .setPositiveButton("✅ Register", BroadcastDialogClickListener(
                etName, etAddress, etLat, etLng, etRadius, etQRadius, etStart, this, cbOnlyBooked, winStart, winEnd))
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ─── Clear All Rooms Dialog ──────────────────────────────────
    private fun showClearAllDialog() {
        android.app.AlertDialog.Builder(requireContext())
            .setTitle("⚠️ Clear All Rooms")
            .setMessage("Delete all prayer rooms you administer from Firebase? This cannot be undone.")
            .setPositiveButton("DELETE ALL") { _, _ ->
                // Only the rooms this user administers are removed.
                val uid = Firebase.auth.currentUser?.uid.orEmpty()
                database.child("prayerRooms").get().addOnSuccessListener { snap ->
                    val mine = snap.children.filter { PrayerRoom.fromSnapshot(it).isAdminUid(uid) }.associate { it.key!! to null }
                    database.child("prayerRooms").updateChildren(mine)
                        .addOnSuccessListener { ClearAllDoneCallback(this)(it) }
                        .addOnFailureListener { e -> tvBroadcastStatus.text = "Error: ${e.message}" }
                }
            }
            .setNegativeButton("Cancel", null)
            .setCancelable(false)
            .show()
    }

    /**
     * An audio grant resumes the start chain where it stopped. A location grant only prompts
     * another tap. Denials and empty results do nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == AUDIO_PERMISSION_REQUEST && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startBroadcast()
        else if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            tvBroadcastStatus.text = "Permission granted — tap Use My Location again"
    }

    // ─── Manage Room (long-press spinner) ───────────────────────
    private fun showManageRoomDialog(roomId: String, roomName: String) {
        // Reads policy and radius fresh so the menu label and the policy dialog start from stored
        // values rather than the spinner text. Failures are not handled, so no menu appears.
        database.child("prayerRooms/$roomId").get().addOnSuccessListener { snapshot ->
            val policy = snapshot.child("broadcastPolicy").getValue(String::class.java) ?: "admin_only"
            // The Open policy's range is the start radius, as set in showRadiusInputDialog.
            val radius = (snapshot.child("broadcastStartRadius").getValue(Long::class.java) ?: 10).toInt()
            // Only the room's admins may edit it, change its policy or delete it.
            if (!PrayerRoom.fromSnapshot(snapshot).isAdminUid(Firebase.auth.currentUser?.uid.orEmpty())) {
                tvBroadcastStatus.text = "Only the room's admin can manage it"
                return@addOnSuccessListener
            }

            val options = arrayOf(
                "✏️ Edit Room Details",
                "📡 Broadcast Policy: ${when (policy) { "proximity" -> "Open (${radius}m)"; "public" -> "Public"; else -> "Admin only" }}",
                "🗑️ Delete Room"
            )
            AlertDialog.Builder(requireContext())
                .setTitle("⚙️ Manage: $roomName")
                .setItems(options) { _, which ->
                    when (which) {
                        // The option index maps to the array above: 0 edits, 1 opens the policy
                        // choice, 2 asks for a second confirmation before removing the room node.
                        0 -> showEditRoomDialog(roomId)
                        1 -> showPolicyDialog(roomId, roomName, policy, radius)
                        2 -> {
                            AlertDialog.Builder(requireContext())
                                .setTitle("Delete Room?")
                                .setMessage("Delete \"$roomName\"? This cannot be undone.")
                                .setPositiveButton("DELETE") { _, _ ->
                                    database.child("prayerRooms/$roomId").removeValue()
                                        .addOnSuccessListener { tvBroadcastStatus.text = "🗑️ Room deleted" }
                                        .addOnFailureListener { e -> tvBroadcastStatus.text = "Error: ${e.message}" }
                                }
                                .setNegativeButton("Cancel", null)
                                .show()
                        }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    // ─── Policy Dialog ──────────────────────────────────────────
    private fun showPolicyDialog(roomId: String, roomName: String, currentPolicy: String, currentRadius: Int) {
        // The list index matches the policy string: 0 is admin_only, 1 is proximity, 2 is public.
        // Unknown stored values preselect admin_only.
        val policies = arrayOf(
            "🔒 Admin only — only you can broadcast",
            "📡 Open (proximity) — anyone within custom range can broadcast",
            "🌐 Public — anyone within the room's range can broadcast"
        )
        val selectedIndex = when (currentPolicy) {
            "proximity" -> 1
            "public"    -> 2
            else        -> 0
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Broadcast Policy: $roomName")
            .setSingleChoiceItems(policies, selectedIndex) { dialog, which ->
                when (which) {
                    // Open needs a radius, so nothing is written until the radius dialog confirms.
                    // The other two choices write the policy field immediately.
                    1 -> {
                        showRadiusInputDialog(roomId, currentRadius)
                    }
                    2 -> database.child("prayerRooms/$roomId/broadcastPolicy").setValue("public")
                        .addOnSuccessListener { tvBroadcastStatus.text = "✅ Policy: Public" }
                    else -> database.child("prayerRooms/$roomId/broadcastPolicy").setValue("admin_only")
                        .addOnSuccessListener { tvBroadcastStatus.text = "✅ Policy: Admin Only" }
                }
                // Dismissed after any choice, so a single tap both picks and closes.
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ─── Radius Input Dialog ────────────────────────────────────
    private fun showRadiusInputDialog(roomId: String, currentRadius: Int) {
        // Prefilled with the radius passed in. minHeight and padding are in raw pixels because
        // these setters take pixels.
        val input = EditText(requireContext()).apply {
            hint = "Start radius in meters (e.g., 5, 10, 50, 500)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(currentRadius.toString())
            minHeight = 48  // Ensure text/hint is visible
            setPadding(10, 10, 10, 10)
            gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.edit_text_border)
            textSize = 16f
        }

        val container = FrameLayout(requireContext()).apply {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER
            )
            params.setMargins(64, 64, 64, 64)
            addView(input, params)
        }

        AlertDialog.Builder(requireContext())
            .setTitle("📡 Set Start Radius")
            .setMessage("Users within this distance can start a broadcast")
            .setView(container)
            .setPositiveButton("✅ Set") { _, _ ->
                val radius = input.text.toString().trim().toIntOrNull() ?: currentRadius
                // A blank or non-numeric entry keeps the passed-in radius. Only the blank case
                // shows the default message.
                if (input.text.toString().trim().isEmpty()) {
                    tvBroadcastStatus.text = "Using default: ${currentRadius}m"
                }
                // Policy and start radius are sent in one updateChildren call, so the room never
                // has the open policy without the range entered here.
                database.child("prayerRooms/$roomId").updateChildren(mapOf(
                    "broadcastPolicy"      to "proximity",
                    "broadcastStartRadius" to radius
                )).addOnSuccessListener {
                    tvBroadcastStatus.text = "✅ Policy: Open — range ${radius}m"
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ─── Edit Room Dialog ────────────────────────────────────────
    private fun showEditRoomDialog(roomId: String) {
        // Reuses the registration layout with the booking checkbox and window button hidden. The
        // save then updates only the location and radius fields, leaving policy, admin,
        // availability and broadcast state untouched.
        database.child("prayerRooms/$roomId").get().addOnSuccessListener { snapshot ->
            val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_register_room, null)
            // Hide the booking and temporary-window fields (edit doesn't change either)
            dialogView.findViewById<View>(R.id.cbOnlyBooked).visibility = View.GONE
            dialogView.findViewById<View>(R.id.btnTemporary).visibility = View.GONE

            val etName    = dialogView.findViewById<EditText>(R.id.etRoomName)
            val etAddress = dialogView.findViewById<EditText>(R.id.etAddress)
            val etLat     = dialogView.findViewById<EditText>(R.id.etLat)
            val etLng     = dialogView.findViewById<EditText>(R.id.etLng)
            val etRadius  = dialogView.findViewById<EditText>(R.id.etRadius)
            val etQRadius = dialogView.findViewById<EditText>(R.id.etQueueRadius)
            val etStart   = dialogView.findViewById<EditText>(R.id.etStartRadius)
            val btnLocation = dialogView.findViewById<Button>(R.id.btnUseCurrentLocation)

            // Pre-fill with existing values
            etName.setText(snapshot.child("name").getValue(String::class.java) ?: "")
            etAddress.setText(snapshot.child("address").getValue(String::class.java) ?: "")
            etLat.setText((snapshot.child("latitude").getValue(Double::class.java) ?: 0.0).toString())
            etLng.setText((snapshot.child("longitude").getValue(Double::class.java) ?: 0.0).toString())
            etRadius.setText((snapshot.child("broadcastRadius").getValue(Long::class.java) ?: 500).toString())
            // Without a queueRadius, prefill with the broadcast radius
            val qOld = snapshot.child("queueRadius").getValue(Long::class.java)
                ?: (snapshot.child("broadcastRadius").getValue(Long::class.java) ?: 500)
            etQRadius.setText(qOld.toString())
            etStart.setText((snapshot.child("broadcastStartRadius").getValue(Long::class.java) ?: 10).toString())

            // Without location permission the tap here does nothing. The registration dialog's
            // equivalent button requests it instead.
            btnLocation.setOnClickListener {
                if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                    fusedLocationClient.lastLocation.addOnSuccessListener { loc ->
                        if (loc != null) { etLat.setText(loc.latitude.toString()); etLng.setText(loc.longitude.toString()) }
                    }
                }
            }
            val btnMap = dialogView.findViewById<Button>(R.id.btnPickFromMap)
            btnMap.setOnClickListener {
                showMapPickerDialog(etLat, etLng, etRadius)
            }

            AlertDialog.Builder(requireContext())
                .setTitle("✏️ Edit Prayer Room")
                .setView(dialogView)
                .setPositiveButton("✅ Save") { _, _ ->
                    val name    = etName.text.toString().trim()
                    val address = etAddress.text.toString().trim()
                    val lat     = etLat.text.toString().toDoubleOrNull() ?: 0.0
                    val lng     = etLng.text.toString().toDoubleOrNull() ?: 0.0
                    // Same silent fallbacks as registration: unparsable numbers become 0.0, 500 or
                    // 10, and a blank queue radius copies the broadcast radius.
                    val radius  = etRadius.text.toString().toIntOrNull() ?: 500
                    val qRadius = etQRadius.text.toString().toIntOrNull() ?: radius
                    val startRad = etStart.text.toString().toIntOrNull() ?: 10
                    if (name.isEmpty()) { tvBroadcastStatus.text = "Name is required"; return@setPositiveButton }

                    database.child("prayerRooms/$roomId").updateChildren(mapOf(
                        "name" to name, "address" to address,
                        "latitude" to lat, "longitude" to lng,
                        "broadcastRadius" to radius,
                        "queueRadius" to qRadius,
                        "broadcastStartRadius" to startRad
                    )).addOnSuccessListener { tvBroadcastStatus.text = "✅ Room updated!" }
                      .addOnFailureListener { e -> tvBroadcastStatus.text = "Error: ${e.message}" }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }.addOnFailureListener { e -> tvBroadcastStatus.text = "Could not load room: ${e.message}" }
    }

    /**
     * Loads a local map page in a dialog. Fields are pushed into the page with evaluateJavascript,
     * and the page pushes picks back through the "Android" bridge, which writes the EditTexts
     * directly.
     */
    private fun showMapPickerDialog(etLat: EditText, etLng: EditText, etRadius: EditText?) {
        val dm = resources.displayMetrics
        // The dialog height is 65% of the screen. For example, a 2000-pixel-tall display gives
        // 1300.
        val heightPx = (dm.heightPixels * 0.65).toInt()

        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled                 = true
        webView.settings.domStorageEnabled                 = true
        webView.settings.allowFileAccess                   = true
        webView.settings.allowFileAccessFromFileURLs       = true
        webView.settings.allowUniversalAccessFromFileURLs  = true
        webView.settings.mixedContentMode                  = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.webChromeClient                            = MapPickerChromeClient()
        // Seed the map with the fields' current values once the page has loaded.
        webView.webViewClient                              = object : WebViewClient() {
            // Seeds the page only after it has loaded, because setMarker and setRadius exist only
            // once the page's script has run. A marker is sent only when both fields parse.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isAdded) return
                val lat = etLat.text.toString().toDoubleOrNull()
                val lng = etLng.text.toString().toDoubleOrNull()
                if (lat != null && lng != null) view?.evaluateJavascript("setMarker($lat,$lng)", null)
                etRadius?.text?.toString()?.toIntOrNull()?.let { view?.evaluateJavascript("setRadius($it)", null) }
            }
        }
        // Bridge methods are called by the page on a WebView background thread. That is why
        // setCoords posts to the UI thread and requestLocation posts its reply through
        // webView.post.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun setCoords(lat: Double, lng: Double) {
                activity?.runOnUiThread {
                    // Six decimal places, so a latitude of 24.4539 is written as "24.453900".
                    etLat.setText("%.6f".format(java.util.Locale.US, lat))
                    etLng.setText("%.6f".format(java.util.Locale.US, lng))
                }
            }

            @JavascriptInterface
            fun requestLocation() {
                // Without permission it asks for it. The map gets no location from this call, and
                // the page must request again after the grant.
                if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                    fusedLocationClient.lastLocation.addOnSuccessListener { loc ->
                        if (loc != null) {
                            webView.post {
                                webView.evaluateJavascript("setMyLocation(${loc.latitude},${loc.longitude})", null)
                            }
                        }
                    }

                } else {
                    requestPermissions(
                        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_PERMISSION_REQUEST
                    )
                }
            }
        }, "Android")

        // Loaded after the clients and bridge are installed, so the first onPageFinished and any
        // early bridge call find them in place.
        webView.loadUrl("file:///android_asset/map.html")

        // Keep the map's radius in step with the radius field
        etRadius?.addTextChangedListener(RadiusTextWatcher(webView))
        val container = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx
            )
        }
        // The WebView fills the fixed-height container, which sets the map's visible size.
        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        container.addView(webView)

        // Confirm copies nothing, because setCoords has already written each pick into the fields.
        // Both buttons destroy the WebView.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("📍 Tap map to pick location")
            .setView(container)
            .setPositiveButton("✅ Confirm") { _, _ ->
                webView.destroy()
            }
            .setNegativeButton("Cancel") { _, _ ->
                webView.destroy()
            }
            .create()

        // Applied once the dialog window exists. It forces the window and container to the
        // computed height, and the posted logs record the sizes after layout.
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx
            )
            container.layoutParams.height = heightPx
            container.requestLayout()
            container.post {
                Log.d("MapPicker", "container size after show: ${container.width}x${container.height}")
            }
            webView.post {
                Log.d("MapPicker", "webview size after show: ${webView.width}x${webView.height}")
            }
        }


        dialog.show()
    }
}
