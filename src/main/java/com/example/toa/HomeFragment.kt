/*
 * Drives the home screen: it finds the user's location, lists the soonest upcoming prayers of
 * nearby rooms they may receive, and shows live room counts. onViewCreated binds the views and
 * starts everything on one main-thread Handler: a once-per-second countdown ticker, a 30-second
 * location refresh and a 60-second queue reload. A persistent database listener on prayerRooms
 * feeds the room counts and status line. Each valid location fix flows into loadNearbyQueue, which
 * rebuilds homeQueueItems, the list shared by the adapter, the countdown, the join/leave handlers
 * and the per-card attendee listeners. onDestroyView must detach every listener and clear the
 * Handler, because all of them write to views.
 */
package com.example.toa

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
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
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * View references are lateinit and only valid between onViewCreated and onDestroyView, so
 * asynchronous callbacks check isAdded, isVisible or view before touching them.
 */
class HomeFragment : Fragment() {

    // UI Elements
    private lateinit var tvLocationStatus: TextView
    private lateinit var tvCoordinates: TextView
    private lateinit var tvNearbyCount: TextView
    private lateinit var tvActiveCount: TextView
    private lateinit var tvHomeStatus: TextView
    private lateinit var tvHomeIqomah: TextView
    private lateinit var tvNextPrayerCountdown: TextView
    private lateinit var tvLastUpdate: TextView

    // Prayer queue preview UI Elements
    private lateinit var recyclerHomeQueue: RecyclerView
    private lateinit var tvHomeQueueEmpty: TextView
    private lateinit var spinnerQueueLimit: Spinner

    // Queue limit (default top 3, or "all")
    private var queueLimit: Int = 3

    // Location Service
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Holds the last fix that passed RoomsFragment.isLocationValid. It stays null until the first
     * one arrives, and while it is null the spinner and the queue refresh do nothing and the
     * nearby count shows "--".
     */
    private var currentLocation: android.location.Location? = null

    // Firebase
    private val database: DatabaseReference = Firebase.database.reference

    /**
     * All timed work is posted to this single Handler, so removeCallbacksAndMessages(null) in
     * onDestroyView cancels every pending runnable and delayed message at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so that the same listener instance can be detached from prayerRooms in onDestroyView.
     */
    private var roomStatsListener: ValueEventListener? = null
    // The last rooms tree, recounted when a new fix arrives.
    private var lastRoomsSnap: DataSnapshot? = null
    // The pending one-shot location request, kept so onDestroyView can remove it.
    private var oneShotLocation: com.google.android.gms.location.LocationCallback? = null

    // One upcoming prayer of a nearby room, as shown in the home preview
    data class HomeQueueItem(
        val roomId: String,
        val roomName: String,
        val stored: PrayerQueue,
        val entry: PrayerQueue,
        var joined: Boolean = false,   // whether the user joined
        val distanceM: Float = Float.MAX_VALUE  // distance to the room, for walking minutes
    )
    /**
     * Backing list for the adapter. loadNearbyQueue replaces it wholesale. The join/leave handlers
     * and the attendee listeners patch single slots by storing a copy of the item, and they always
     * find the item by roomId plus entry id, not by its old position.
     */
    private val homeQueueItems = mutableListOf<HomeQueueItem>()
    private lateinit var homeQueueAdapter: RecyclerView.Adapter<HomeQueueViewHolder>

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the location
     * prompt.
     */
    private val LOCATION_PERMISSION_REQUEST = 1001
    /**
     * Set to true by the first room-stats callback or cancellation. The delayed 10 s and 20 s
     * status messages only appear while it is still false.
     */
    private var homeStatusInitialized = false

    /**
     * Self-rescheduling ticker: each run posts itself again 1000 ms later, so one handler.post
     * starts it and only removing its callbacks stops it.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            updateNextPrayerCountdown()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvLocationStatus = view.findViewById(R.id.tvLocationStatus)
        tvCoordinates = view.findViewById(R.id.tvCoordinates)
        tvNearbyCount = view.findViewById(R.id.tvNearbyCount)
        tvActiveCount = view.findViewById(R.id.tvActiveCount)
        tvHomeStatus = view.findViewById(R.id.tvHomeStatus)
        tvHomeIqomah = view.findViewById(R.id.tvHomeIqomah)
        tvNextPrayerCountdown = view.findViewById(R.id.tvNextPrayerCountdown)
        tvLastUpdate = view.findViewById(R.id.tvLastUpdate)

        // Bind queue preview views
        recyclerHomeQueue = view.findViewById(R.id.recyclerHomeQueue)
        tvHomeQueueEmpty = view.findViewById(R.id.tvHomeQueueEmpty)
        spinnerQueueLimit = view.findViewById(R.id.spinnerQueueLimit)

        // The spinner's selection callback only reloads when currentLocation is set, so if it
        // fires before any fix it does nothing.
        setupQueueLimitSpinner()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        // The adapter has to be attached before the location request, because every fix ends in
        // loadNearbyQueue calling notifyDataSetChanged on it.
        setupHomeQueueAdapter()

        requestLocationAndUpdate()
        listenForRoomStats()
        // Starts the one-second countdown ticker. Until the first queue load it reads an empty
        // list and shows nothing.
        handler.post(countdownRunnable)

        // Never claim there are no rooms until the first room stats arrive
        handler.postDelayed({
            // isVisible keeps the message off a hidden fragment. Both delayed posts are dropped by
            // removeCallbacksAndMessages in onDestroyView.
            if (!homeStatusInitialized && isVisible) {
                tvHomeStatus.text = "Connecting…"
            }
        }, 10000)
        // This second stage fires at 20 s and replaces "Connecting…" if room stats still have not
        // arrived or failed by then.
        handler.postDelayed({
            if (!homeStatusInitialized && isVisible) {
                tvHomeStatus.text = "Can't reach Time of Adzan. Check your internet connection."
            }
        }, 20000)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Tear down the per-room attendee listeners, the room-stats listener, a pending one-shot
        // location request and every pending handler callback so none of them touch a dead view
        removeAllQueueListeners()
        // Removal must use the same path and the same instance the listener was added with, or the
        // listener keeps firing.
        roomStatsListener?.let { database.child("prayerRooms").removeEventListener(it) }
        roomStatsListener = null
        oneShotLocation?.let { fusedLocationClient.removeLocationUpdates(it) }
        oneShotLocation = null
        handler.removeCallbacks(countdownRunnable)
        // Also cancels the location and queue refresh runnables and the two delayed status
        // messages posted in onViewCreated.
        handler.removeCallbacksAndMessages(null)
    }

    // Let the user choose how many prayers to show in the home queue:
    // the top 3 (default), top 5, top 10, or "All".
    private fun setupQueueLimitSpinner() {
        // labels and limits are parallel arrays, so spinner position i maps to limits[i].
        // Int.MAX_VALUE makes take() return the whole list for "All".
        val labels = arrayOf("Top 3", "Top 5", "Top 10", "All")
        val limits = arrayOf(3, 5, 10, Int.MAX_VALUE)

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerQueueLimit.adapter = adapter
        // Position 0 matches the initial queueLimit of 3.
        spinnerQueueLimit.setSelection(0)

        spinnerQueueLimit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A new limit triggers a full refetch rather than a re-slice, because only the
                // already-cut top slice is kept in homeQueueItems.
                queueLimit = limits[position]
                currentLocation?.let { loadNearbyQueue(it) }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // Adapter for the prayer queue preview.
    // Binds every field a room's queue card shows — status chip, prayer time,
    // countdown, iqomah. The card also shows Join/Leave, and tapping the
    // attendee count opens the attendee list.
    private fun setupHomeQueueAdapter() {
        homeQueueAdapter = object : RecyclerView.Adapter<HomeQueueViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeQueueViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_home_queue, parent, false)
                return HomeQueueViewHolder(view)
            }

            override fun onBindViewHolder(holder: HomeQueueViewHolder, position: Int) {
                val item = homeQueueItems[position]
                val entry = item.entry
                // One timestamp per bind. Card countdowns only change when the row is rebound, for
                // example by the 60 s reload or an attendee change, not by the one-second ticker.
                val now = System.currentTimeMillis()

                holder.dot.setBackgroundColor(QueueCards.dotColor(entry))

                val status = QueueCards.badge(entry)
                // A null badge hides the chip. Resetting the text to empty keeps a recycled holder
                // from showing a previous row's badge.
                holder.tvStatus.visibility = if (status != null) View.VISIBLE else View.GONE
                holder.tvStatus.text = status ?: ""

                holder.tvPrayer.text = QueueCards.title(entry)

                // Room name + broadcasting leader
                val leader = QueueCards.leader(entry)
                // For example "Hall A • leader name", or just the room name when the leader is
                // blank.
                holder.tvRoom.text = if (leader.isNotBlank()) "${item.roomName} • $leader" else item.roomName

                holder.tvTime.text = QueueCards.time(entry)
                holder.tvCountdown.text = QueueCards.countdown(entry, now)

                val iqomah = QueueCards.iqomah(entry)
                holder.tvIqomahTime.visibility = if (iqomah != null) View.VISIBLE else View.GONE
                holder.tvIqomahTime.text = iqomah ?: ""

                // Attendee count is a button — tap to see who's going.
                holder.btnAttendees.visibility = View.VISIBLE
                holder.btnAttendees.text = "👥 ${entry.attendeeCount}"
                // Listeners are set on every bind because holders are recycled. Each lambda
                // captures the item bound at that moment.
                holder.btnAttendees.setOnClickListener { showAttendeeList(item) }

                // Join / Leave toggle.
                if (item.joined) {
                    holder.btnJoin.text = "Leave"
                    holder.btnJoin.isEnabled = true
                    // position is only used to find this row's button. Once the write succeeds,
                    // the handler finds the item again by identity.
                    holder.btnJoin.setOnClickListener { leaveFromHome(item, position) }
                } else {
                    holder.btnJoin.text = "Join"
                    // A finished prayer cannot be joined, while the Leave branch above stays
                    // enabled whatever the status.
                    holder.btnJoin.isEnabled = entry.status != "done"
                    holder.btnJoin.setOnClickListener { joinFromHome(item, position) }
                }
            }

            override fun getItemCount(): Int = homeQueueItems.size
        }

        recyclerHomeQueue.layoutManager = LinearLayoutManager(requireContext())
        recyclerHomeQueue.adapter = homeQueueAdapter
    }

    // Join a prayer queue's attendee list straight from the home card:
    // attendees/{uid} plus an atomic attendeeCount increment.
    private fun joinFromHome(item: HomeQueueItem, position: Int) {
        // Finds the visible row's button to disable it during the write. The result is null when
        // the row is off-screen, and then every ?. on button is skipped.
        val button = recyclerHomeQueue
            .findViewHolderForAdapterPosition(position)?.itemView
            ?.findViewById<android.widget.Button>(R.id.btnHomeQueueJoin)
        button?.isEnabled = false

        // With no signed-in user nothing is written and the button is enabled again.
        val uid = Firebase.auth.currentUser?.uid ?: run {
            button?.isEnabled = true
            return
        }
        // These checks repeat the binding's rules because item was captured when the row was bound
        // and may be stale.
        if (item.entry.status == "done") {
            Toast.makeText(requireContext(), "❌ This prayer is already done", Toast.LENGTH_SHORT).show()
            button?.isEnabled = true
            return
        }
        if (item.joined) {
            Toast.makeText(requireContext(), "✓ You're already in this queue", Toast.LENGTH_SHORT).show()
            button?.isEnabled = true
            return
        }

        // Falls back to "Guest" when there is no user or shortName returns a blank string.
        val displayName = Firebase.auth.currentUser
            ?.let { QrCodes.shortName(requireContext(), it) }
            .orEmpty()
            .ifBlank { "Guest" }
        // walkingMinutes comes from the distance that loadNearbyQueue measured when it built the
        // card.
        val attendeeData = mapOf(
            "uid" to uid,
            "displayName" to displayName,
            "walkingMinutes" to QueueCards.walkMinutes(item.distanceM),
            "joinedAt" to System.currentTimeMillis()
        )

        val queueRef = database.child("prayerRooms").child(item.roomId)
            .child("prayerQueue").child(item.entry.id)
        // The count transaction only starts after the attendee node is written. If the write
        // fails, neither value changes and the button is enabled again.
        queueRef.child("attendees").child(uid).setValue(attendeeData)
            .addOnFailureListener {
                button?.isEnabled = true
            }
            .addOnSuccessListener {
                // doTransaction is run again against the server's value if it changed meanwhile,
                // so concurrent joins each add one. A missing count starts from 0, for example
                // null becomes 1 and 4 becomes 5.
                queueRef.child("attendeeCount").runTransaction(object : Transaction.Handler {
                    override fun doTransaction(data: MutableData): Transaction.Result {
                        val count = data.getValue(Long::class.java) ?: 0L
                        data.value = count + 1
                        return Transaction.success(data)
                    }

                    override fun onComplete(
                        error: DatabaseError?,
                        committed: Boolean,
                        snapshot: DataSnapshot?
                    ) {}
                })

                // The per-room attendee listener updates the list automatically;
                // flip the button eagerly so the tap feels instant.
                val index = homeQueueItems.indexOfFirst {
                    it.roomId == item.roomId && it.entry.id == item.entry.id
                }
                // The index is -1 when a reload dropped this card in the meantime. Then only the
                // toast is shown.
                if (index >= 0) {
                    homeQueueItems[index] = homeQueueItems[index].copy(joined = true)
                    homeQueueAdapter.notifyItemChanged(index)
                }
                // requireContext throws once the fragment is detached, so the toast is skipped in
                // that case.
                if (isAdded) {
                    Toast.makeText(requireContext(), "✅ Joined ${item.entry.prayerName.ifBlank { item.entry.displayTitle() }}!", Toast.LENGTH_SHORT).show()
                }
            }
    }

    // Leave the queue from the home card
    private fun leaveFromHome(item: HomeQueueItem, position: Int) {
        // Same button lookup as in joinFromHome: null when the row is not on screen.
        val button = recyclerHomeQueue
            .findViewHolderForAdapterPosition(position)?.itemView
            ?.findViewById<android.widget.Button>(R.id.btnHomeQueueJoin)
        button?.isEnabled = false

        // A signed-out user cannot leave. The button is enabled again and nothing is removed.
        val uid = Firebase.auth.currentUser?.uid ?: run {
            button?.isEnabled = true
            return
        }
        val queueRef = database.child("prayerRooms").child(item.roomId)
            .child("prayerQueue").child(item.entry.id)
        // The counter is decremented only after the attendee node is gone. If the removal fails,
        // the button becomes usable again.
        queueRef.child("attendees").child(uid).removeValue()
            .addOnFailureListener {
                button?.isEnabled = true
            }
            .addOnSuccessListener {
                queueRef.child("attendeeCount").runTransaction(object : Transaction.Handler {
                    override fun doTransaction(data: MutableData): Transaction.Result {
                        // A missing count is read as 1 so that it ends at 0, and coerceAtLeast
                        // stops it going below zero: 3 becomes 2, and 0 stays 0.
                        val count = data.getValue(Long::class.java) ?: 1L
                        data.value = (count - 1).coerceAtLeast(0L)
                        return Transaction.success(data)
                    }

                    override fun onComplete(
                        error: DatabaseError?,
                        committed: Boolean,
                        snapshot: DataSnapshot?
                    ) {}
                })

                val index = homeQueueItems.indexOfFirst {
                    it.roomId == item.roomId && it.entry.id == item.entry.id
                }
                if (index >= 0) {
                    // Flips the card to Join at once. The attendee listener later confirms the
                    // count and joined state from the server.
                    homeQueueItems[index] = homeQueueItems[index].copy(joined = false)
                    homeQueueAdapter.notifyItemChanged(index)
                }
                if (isAdded) {
                    Toast.makeText(requireContext(), "Left queue", Toast.LENGTH_SHORT).show()
                }
            }
    }

    // One attendee listener per queue card currently showing in the home
    // preview, so the attendee count updates the moment someone joins or
    // leaves. Keyed by "roomId/entryId" so all of them can be detached
    // whenever the visible set is rebuilt.
    private val queueListeners = mutableMapOf<String, Pair<DatabaseReference, ValueEventListener>>()

    /**
     * Has to run before homeQueueItems is rebuilt and when the view is torn down. Clearing the map
     * lets the same keys be registered again on the next load.
     */
    private fun removeAllQueueListeners() {
        queueListeners.values.forEach { (ref, listener) ->
            ref.removeEventListener(listener)
        }
        queueListeners.clear()
    }

    /**
     * Registers a persistent listener. The database calls onDataChange once with the current
     * attendees and again on every change, until the listener is removed through queueListeners.
     */
    private fun attachQueueListener(item: HomeQueueItem) {
        val key = "${item.roomId}/${item.entry.id}"
        val attendeesRef = database.child("prayerRooms").child(item.roomId)
            .child("prayerQueue").child(item.entry.id).child("attendees")
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Re-locate the card by identity: the list may have been
                // rebuilt or reordered since this listener was attached
                val index = homeQueueItems.indexOfFirst {
                    it.roomId == item.roomId && it.entry.id == item.entry.id
                }
                // A card that is no longer shown is ignored.
                if (index < 0) return
                val current = homeQueueItems[index]
                // Merge the live attendee list over the stored entry
                val attendees = PrayerQueue.attendeesFor(current.stored, current.entry, snapshot)
                // Recompute whether the current user has joined, so an attendee
                // list change made elsewhere keeps Join/Leave right
                val myUid = Firebase.auth.currentUser?.uid.orEmpty()
                // An empty uid, meaning signed out, never counts as joined.
                val joined = myUid.isNotEmpty() && attendees.any { it.uid == myUid }
                // The row is rebound only when the count or the joined flag actually changed, for
                // example from 3 to 4 attendees. Identical snapshots cause no redraw.
                if (current.entry.attendeeCount != attendees.size || current.joined != joined) {
                    homeQueueItems[index] = current.copy(
                        entry = current.entry.copy(attendeeCount = attendees.size),
                        joined = joined
                    )
                    homeQueueAdapter.notifyItemChanged(index)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.d("HomeFragment", "Attendee listener cancelled for $key: ${error.message}")
            }
        }
        attendeesRef.addValueEventListener(listener)
        queueListeners[key] = attendeesRef to listener
    }

    // Load every upcoming prayer of the rooms the user can receive and reach.
    // Each prayer is resolved to its upcoming occurrence via getEffectiveEntry.
    private fun loadNearbyQueue(userLoc: android.location.Location) {
        // When the user is signed out this is an empty string, passed to RoomAccess.canReceive
        // unchanged.
        val currentUserId = Firebase.auth.currentUser?.uid.orEmpty()
        val now = System.currentTimeMillis()
        // Uses 500 m when the fragment has no context.
        val nearbyMeters = context?.let { NearbySettings.get(it) } ?: NearbySettings.DEFAULT_METERS

        // One-shot read of the whole prayerRooms tree. The result arrives later, so isAdded is
        // checked again before any view is touched.
        database.child("prayerRooms").get().addOnSuccessListener { snapshot ->
            if (!isAdded) return@addOnSuccessListener
            val upcoming = mutableListOf<HomeQueueItem>()
            for (roomSnapshot in snapshot.children) {
                // Missing coordinates default to 0.0, 0.0, and the distance is measured to that
                // point.
                val lat = roomSnapshot.child("latitude").getValue(Double::class.java) ?: 0.0
                val lon = roomSnapshot.child("longitude").getValue(Double::class.java) ?: 0.0
                val name = roomSnapshot.child("name").getValue(String::class.java) ?: "Unknown Room"
                // Rooms without a key are skipped.
                val roomId = roomSnapshot.key ?: continue
                if (!RoomAccess.canReceive(roomSnapshot, currentUserId)) continue

                // Skip rooms outside the user's reachable radius
                val results = FloatArray(1)
                // distanceBetween writes the distance in metres into results[0].
                android.location.Location.distanceBetween(
                    userLoc.latitude, userLoc.longitude, lat, lon, results
                )
                // A positive queueRadius decides the room's reach. Otherwise broadcastRadius is
                // used, or 500 when it is absent.
                val queueRadius =
                    (roomSnapshot.child("queueRadius").getValue(Long::class.java) ?: 0L).toFloat()
                val reachable = if (queueRadius > 0f) {
                    queueRadius
                } else {
                    (roomSnapshot.child("broadcastRadius")
                        .getValue(Long::class.java) ?: 500L).toFloat()
                }
                // A room is kept when it lies within the larger of the user's nearby distance and
                // the room's reach. Example: nearby 500, queueRadius 0, broadcastRadius 1200 gives
                // a limit of 1200, so a room 900 m away is kept and one 1300 m away is skipped.
                if (results[0] > max(nearbyMeters, reachable)) continue

                val queueSnapshot = roomSnapshot.child("prayerQueue")
                for (queueChild in queueSnapshot.children) {
                    // Every queue entry of a kept room is checked, so one room can add several
                    // cards.
                    val stored = PrayerQueue.fromSnapshot(queueChild)

                    // Map the stored entry onto its upcoming occurrence; only
                    // upcoming entries are shown
                    val resolved = stored.getEffectiveEntry(now)
                    // The stored entry is turned into its occurrence at now, and
                    // QueueCards.isUpcoming decides whether that occurrence is listed.
                    if (!QueueCards.isUpcoming(resolved, now)) continue

                    val attendeesSnapshot = queueChild.child("attendees")
                    // The attendees are read from the same snapshot, so the initial count and
                    // joined flag need no extra request.
                    val attendees = PrayerQueue.attendeesFor(stored, resolved, attendeesSnapshot)
                    // Whether the current user is in this queue
                    val joined = currentUserId.isNotEmpty() &&
                            attendees.any { it.uid == currentUserId }
                    // entry holds the resolved occurrence with the live count, and stored keeps
                    // the raw entry so that later attendeesFor calls can merge against it again.
                    upcoming.add(
                        HomeQueueItem(
                            roomId = roomId,
                            roomName = name,
                            stored = stored,
                            entry = resolved.copy(attendeeCount = attendees.size),
                            joined = joined,
                            distanceM = results[0]
                        )
                    )
                }
            }

            // Sorting is by time across all rooms, soonest first, so with a limit of 3 over 7
            // entries the three earliest are shown.
            upcoming.sortBy { it.entry.scheduledTime }
            // Apply selected limit (top 3, 5, 10, or all)
            val top = upcoming.take(queueLimit)

            // The visible set is rebuilt from scratch on every load —
            // detach the previous round's attendee listeners first so they
            // don't leak and keep firing for items that are no longer shown
            removeAllQueueListeners()

            // The list is filled in place and the adapter is notified before any listener is
            // attached, so a listener's index lookup finds the new items.
            homeQueueItems.clear()
            homeQueueItems.addAll(top)
            homeQueueAdapter.notifyDataSetChanged()

            // Watch each visible card's attendees live.
            for (item in top) {
                // Only the visible slice gets live attendee listeners; entries cut by the limit
                // are not watched.
                attachQueueListener(item)
            }

            // Empty state when no prayers are upcoming
            tvHomeQueueEmpty.visibility = if (top.isEmpty()) View.VISIBLE else View.GONE
            // The list and the empty message swap visibility, so exactly one of them shows.
            recyclerHomeQueue.visibility = if (top.isEmpty()) View.GONE else View.VISIBLE

            // Iqomah count across all upcoming prayers, not just the visible ones
            val iqomahAll = upcoming.count { it.entry.status == "iqomah" || it.entry.status == "ongoing" }
            // For example 1 gives "🔔 1 iqomah", 2 gives "🔔 2 iqomahs", and 0 clears the text.
            tvHomeIqomah.text = if (iqomahAll > 0) "🔔 $iqomahAll iqomah" +
                    (if (iqomahAll > 1) "s" else "") else ""
        }

        // Refresh the preview every 60s.
        handler.removeCallbacks(queueRefresh)
        // Re-armed on every call, whether it came from a location fix, the spinner or the runnable
        // itself. Removing callbacks first keeps a single reload pending, and the timer starts
        // before the read has returned.
        handler.postDelayed(queueRefresh, 60000L)
    }

    // Reads the attendees once and shows the full list in a dialog.
    private fun showAttendeeList(item: HomeQueueItem) {
        val attendeesRef = database.child("prayerRooms").child(item.roomId)
            .child("prayerQueue").child(item.entry.id).child("attendees")
        // One-shot read, unlike the persistent listener behind the card count, so the dialog shows
        // the list as it was when tapped.
        attendeesRef.get().addOnSuccessListener { snapshot ->
            if (!isAdded) return@addOnSuccessListener
            QueueCards.showAttendees(
                requireContext(), item.entry,
                PrayerQueue.attendeesFor(item.stored, item.entry, snapshot)
            )
        }
    }

    /**
     * Declared below its first use, which still works: properties are set during construction, and
     * loadNearbyQueue only runs after that.
     */
    private val queueRefresh = Runnable {
        currentLocation?.let { loadNearbyQueue(it) }
    }

    // ── Location ──────────────────────────────────────────────────────────────

    private fun requestLocationAndUpdate() {
        // The rest of the flow runs only once fine location is granted.
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Fragment.requestPermissions sends the answer to this fragment's
            // onRequestPermissionsResult, which calls fetchLocation on a grant.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST
            )
            tvLocationStatus.text = "📍 Allow location so Time of Adzan can find the rooms near you"
            return
        }
        fetchLocation()
    }

    private val locationRefresh = Runnable {
        // Scheduled only after a fix has been handled, so it is never posted before the permission
        // has been granted.
        fetchLocation() // Rescheduled 30s after each fix to keep location + nearby count current
    }

    /**
     * Every caller runs after a permission check or a grant, or after an earlier fix, which is why
     * the lint warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    private fun fetchLocation() {
        tvLocationStatus.text = "📍 Finding where you are…"

        // lastLocation can be null or an old cached fix, and RoomsFragment.isLocationValid decides
        // whether it is used.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                // A lookup that returns after the view is gone arms no more refreshes.
                if (view == null) return@addOnSuccessListener
                // A stale or invalid cached fix is skipped in favour of a
                // fresh one.
                if (location != null && RoomsFragment.isLocationValid(location)) {
                    // currentLocation is set before loadNearbyQueue runs, so the room-stats nearby
                    // count and later refreshes see this fix.
                    currentLocation = location
                    RoomsFragment.setLastKnownLocation(location)
                    updateLocationUI(location)
                    loadNearbyQueue(location)
                    // Schedule next refresh
                    handler.removeCallbacks(locationRefresh)
                    // Starts a 30 s cycle. Removing callbacks first keeps only one refresh
                    // pending.
                    handler.postDelayed(locationRefresh, 30000)
                } else {
                    // No usable cached location — request a fresh one ourselves
                    // instead of waiting for the next scheduled refresh.
                    val request = com.google.android.gms.location.LocationRequest.Builder(
                        com.google.android.gms.location.Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10_000
                    ).setMaxUpdates(1).build()

                    // A one-shot request with setMaxUpdates(1), balanced power and a 10 000 ms
                    // interval, delivered on the main looper so its callback can update views.
                    fusedLocationClient.requestLocationUpdates(
                        request,
                        object : com.google.android.gms.location.LocationCallback() {
                            override fun onLocationResult(result: com.google.android.gms.location.LocationResult) {
                                result.lastLocation?.let { loc ->
                                    // Only a valid fix becomes the current location.
                                    if (RoomsFragment.isLocationValid(loc)) {
                                        currentLocation = loc
                                        RoomsFragment.setLastKnownLocation(loc)
                                        updateLocationUI(loc)
                                        loadNearbyQueue(loc)
                                    }
                                    // The callback removes itself after the first result, valid or
                                    // not, and the next 30 s refresh is scheduled either way.
                                    fusedLocationClient.removeLocationUpdates(this)
                                    // Schedule next refresh
                                    handler.removeCallbacks(locationRefresh)
                                    handler.postDelayed(locationRefresh, 30000)
                                }
                            }
                        }.also { oneShotLocation = it },
                        Looper.getMainLooper()
                    )
                }
            }
            .addOnFailureListener {
                // On failure no refresh is scheduled, so location stops updating until
                // fetchLocation is called again.
                tvLocationStatus.text = "📍 Couldn't get your location. Is location turned on?"
            }
    }

    private fun updateLocationUI(location: android.location.Location) {
        // The coordinates and last-update views stay hidden. Only the status line reflects the
        // fix.
        tvLocationStatus.text = "📍 Location on — showing the rooms around you"

        tvCoordinates.visibility = View.GONE
        tvLastUpdate.visibility = View.GONE
        lastRoomsSnap?.let { roomStatsListener?.onDataChange(it) }
    }

    // ── Room Stats ────────────────────────────────────────────────────────────

    // Status / Active count only reflect rooms the current user can actually
    // see; the nearby count uses the user's nearby distance.
    private fun listenForRoomStats() {
        roomStatsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                lastRoomsSnap = snapshot
                // When signed out this is an empty string, passed to RoomAccess unchanged.
                val currentUserId = Firebase.auth.currentUser?.uid.orEmpty()

                var totalRooms = 0
                var activeRooms = 0
                var nearbyRooms = 0

                // Read on every change, so a changed nearby setting applies from the next database
                // update.
                val nearbyMeters = context?.let { NearbySettings.get(it) } ?: NearbySettings.DEFAULT_METERS
                for (roomSnapshot in snapshot.children) {
                    // totalRooms counts rooms that RoomAccess.isVisible accepts, while activeRooms
                    // also requires canReceive.
                    if (!RoomAccess.isVisible(roomSnapshot, currentUserId)) continue
                    totalRooms++

                    val lat = roomSnapshot.child("latitude").getValue(Double::class.java) ?: 0.0
                    val lon = roomSnapshot.child("longitude").getValue(Double::class.java) ?: 0.0

                    // Nearby rooms are only counted once a location exists.
                    currentLocation?.let { loc ->
                        val results = FloatArray(1)
                        android.location.Location.distanceBetween(
                            loc.latitude, loc.longitude, lat, lon, results
                        )
                        // This uses only the user's nearby distance, while loadNearbyQueue also
                        // accepts a room's own radius, so the two can disagree.
                        if (results[0] <= nearbyMeters) {
                            nearbyRooms++
                        }
                    }

                    // Rooms with no currentBroadcast/isActive value count as inactive.
                    val isActive = roomSnapshot.child("currentBroadcast/isActive")
                        .getValue(Boolean::class.java) ?: false
                    if (isActive && RoomAccess.canReceive(roomSnapshot, currentUserId)) {
                        activeRooms++
                    }
                }

                // Marks the status line as filled so that the pending 10 s and 20 s messages no
                // longer overwrite it.
                homeStatusInitialized = true

                // "--" until location is actually obtained, instead of
                // claiming a confident 0 before we've even located the user.
                tvNearbyCount.text = if (currentLocation != null) nearbyRooms.toString() else "--"
                tvActiveCount.text = activeRooms.toString()

                // For example 2 active rooms give "🔴 2 rooms are live now…" and 1 gives "🔴 A room
                // is live now…". With none active, the text depends on whether any visible room
                // exists.
                tvHomeStatus.text = when {
                    activeRooms > 0 -> "🔴 ${
                        if (activeRooms > 1) "$activeRooms rooms are" else "A room is"
                    } live now — open Rooms to listen"
                    totalRooms == 0 -> "No rooms yet. Create one in the Broadcast tab."
                    else -> "No room is broadcasting right now."
                }
                Log.d(
                    "HomeFragment",
                    "✅ Room stats: total=$totalRooms active=$activeRooms nearby=$nearbyRooms status=${tvHomeStatus.text}"
                )
            }

            override fun onCancelled(error: DatabaseError) {
                // A cancellation also counts as initialized, so the delayed connection messages do
                // not replace this error.
                homeStatusInitialized = true
                tvHomeStatus.text = "Couldn't load the rooms: ${error.message}"
                Log.w("HomeFragment", "❌ listenForRoomStats failed: ${error.message}")
            }
        }
        // Persistent listener: fires with the current tree and again on every change under
        // prayerRooms until onDestroyView removes it.
        database.child("prayerRooms").addValueEventListener(roomStatsListener!!)
    }

    // ── Permissions ───────────────────────────────────────────────────────────

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Only the first result is checked because a single permission was requested. On denial
        // the prompt text stays and nothing is fetched.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                fetchLocation()
            }
        }
    }

    // ── Countdown to Next Prayer ──────────────────────────────────────────────

    private fun updateNextPrayerCountdown() {
        // The ticker checks this before touching views.
        if (!isAdded || view == null) return

        val currentTime = System.currentTimeMillis()

        // Find the single upcoming prayer with the shortest time remaining.
        val nextItem = homeQueueItems
            .filter { it.entry.scheduledTime > currentTime && it.entry.status != "done" }
            .minByOrNull { it.entry.scheduledTime }

        // The text is cleared when no visible item lies ahead. Only homeQueueItems is searched, so
        // entries cut by the spinner limit are not considered.
        if (nextItem == null) {
            tvNextPrayerCountdown.text = ""
            return
        }

        // For example 3 725 000 ms gives hours 1 and minutes 62 % 60 = 2, so "in 1h 2m". 125 000
        // ms gives 0 hours, so the seconds form "in 2m 5s" is used.
        val remaining = nextItem.entry.scheduledTime - currentTime
        val hours = TimeUnit.MILLISECONDS.toHours(remaining)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(remaining) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(remaining) % 60

        tvNextPrayerCountdown.text = when {
            hours > 0 -> "🕌 Next: ${nextItem.entry.prayerName.ifBlank { nextItem.entry.displayTitle() }} @ \"${nextItem.roomName}\" in ${hours}h ${minutes}m"
            else -> "🕌 Next: ${nextItem.entry.prayerName.ifBlank { nextItem.entry.displayTitle() }} @ \"${nextItem.roomName}\" in ${minutes}m ${seconds}s"
        }
    }

    /**
     * An inner class so it can be declared private inside the fragment. Its views are looked up
     * once per holder and reused across binds.
     */
    private inner class HomeQueueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dot: View = view.findViewById(R.id.homeQueueDot)
        val tvPrayer: TextView = view.findViewById(R.id.tvHomeQueuePrayer)
        val tvStatus: TextView = view.findViewById(R.id.tvHomeQueueStatus)
        val tvRoom: TextView = view.findViewById(R.id.tvHomeQueueRoom)
        val tvTime: TextView = view.findViewById(R.id.tvHomeQueueTime)
        val tvCountdown: TextView = view.findViewById(R.id.tvHomeQueueCountdown)
        val tvIqomahTime: TextView = view.findViewById(R.id.tvHomeQueueIqomahTime)
        val btnAttendees: Button = view.findViewById(R.id.btnHomeQueueAttendees)
        /**
         * The same id is looked up in joinFromHome and leaveFromHome to disable the button while a
         * write is in flight.
         */
        val btnJoin: Button = view.findViewById(R.id.btnHomeQueueJoin)
    }

}
