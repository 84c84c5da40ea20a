/*
 * Turns a device into a room's board: it takes the room id from the intent or from saved
 * preferences, listens to that room's database node, shows the room's name, its next queue entry
 * and its queue, and reports board status through a BoardStatus.Reporter. Sound frames pass
 * through CallDetector and CallTracker, whose start and end callbacks are posted to the main
 * handler. When idle, the frames come from MicMonitor; while broadcasting, they come from the
 * broadcast sample tap. callEnded sorts each finished call into adzan, iqomah or other using the
 * SoundCues windows. A call heard near adzan time can start a broadcast, which ends when that call
 * ends; the starting and broadcasting flags keep the start flow from running twice.
 */
package com.example.toa

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The room's display (board): a device left in the room shows the room and its next queue entry,
 * reports itself under roomDisplays, listens to the room for the adzan and iqomah, and can
 * broadcast from where it stands.
 */
class RoomDisplayActivity : AppCompatActivity() {

    companion object {
        /**
         * Serves as both the intent extra key and the preference key for the saved room.
         */
        const val EXTRA_ROOM_ID = "room_id"
        private const val PREFS = "toa_room_display"

        /** The room this device was last set to display, kept until the user leaves it. */
        fun savedRoomId(ctx: Context): String? =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(EXTRA_ROOM_ID, null)

        /**
         * Saves the room before launching, so a later launch without the extra still finds it
         * through savedRoomId in onCreate.
         */
        fun start(ctx: Context, roomId: String) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(EXTRA_ROOM_ID, roomId).apply()
            val i = Intent(ctx, RoomDisplayActivity::class.java).putExtra(EXTRA_ROOM_ID, roomId)
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }

        /** Ends a start that did not happen; [reason] says why, or is empty. */
        fun startBroadcastHereGiveUp(activity: RoomDisplayActivity, reason: String) {
            // Clearing cueStarted keeps callEnded from stopping a broadcast that never began, and
            // clearing starting re-enables the button.
            activity.starting = false
            activity.cueStarted = false
            activity.tvStatus.text = reason.ifEmpty { "Broadcast not started" }
            activity.showBroadcastButton()
        }
    }

    /**
     * Runs on the main looper, so tracker and broadcast-manager callbacks posted here can touch
     * views; onDestroy clears everything pending on it.
     */
    val handler = Handler(Looper.getMainLooper())
    lateinit var roomId: String
        private set

    private lateinit var tvRoom: TextView
    private lateinit var tvNext: TextView
    private lateinit var queueList: RecyclerView
    private lateinit var tvStatus: TextView
    private lateinit var tvCall: TextView
    private lateinit var tvMeter: TextView
    private lateinit var btnBroadcast: Button

    private var room: PrayerRoom? = null
    private var entries: List<PrayerQueue> = emptyList()
    /**
     * Kept so refresh can redraw with a newer "now" even when the room data has not changed.
     */
    private var lastSnap: DataSnapshot? = null
    private var roomListener: ValueEventListener? = null
    private var reporter: BoardStatus.Reporter? = null
    private var mic: MicMonitor? = null
    private var tick: MicLevelTick? = null
    private var broadcasting = false
    /**
     * Stays true from a start request until beginBroadcastHere or startBroadcastHereGiveUp, which
     * blocks a second start and disables the button.
     */
    private var starting = false
    /**
     * True only when a heard call started the broadcast; callEnded then stops that broadcast.
     */
    private var cueStarted = false
    /**
     * End time of the last recognised adzan; 0 means none has been heard yet.
     */
    private var lastAdzanEnd = 0L

    // While broadcasting the microphone belongs to WebRTC; its samples reach the same detector.
    private val detector = CallDetector()
    /**
     * Both callbacks are posted to the handler, so callStarted and callEnded run on the main
     * thread.
     */
    private val tracker = CallTracker(
        onStart = { onset -> handler.post { callStarted(onset) } },
        onEnd = { call -> handler.post { callEnded(call) } },
    )
    /**
     * Fed by LiveBroadcastManager.sampleTap while broadcasting; each assembled buffer of n samples
     * is analysed and timestamped with wall-clock time.
     */
    private val assembler = FrameAssembler { buf, n ->
        tracker.add(detector.analyse(buf, n), System.currentTimeMillis())
    }

    /**
     * Redraws from the last snapshot once a minute, so the "Next" line moves on as entries pass;
     * it reposts itself until onDestroy removes it.
     */
    private val refresh = object : Runnable {
        override fun run() {
            lastSnap?.let { showRoom(it) }
            handler.postDelayed(this, 60_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent extra wins over the saved id. With neither, the activity finishes before any
        // view or listener exists, which is why onDestroy checks isInitialized.
        roomId = intent.getStringExtra(EXTRA_ROOM_ID) ?: savedRoomId(this) ?: run { finish(); return }
        // These window calls need API 27 or higher; they let the board show over the lock screen
        // and wake the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_room_display)
        tvRoom = findViewById(R.id.tvDisplayRoom)
        tvNext = findViewById(R.id.tvDisplayNext)
        queueList = findViewById<RecyclerView>(R.id.recyclerDisplayQueue).apply { layoutManager = LinearLayoutManager(this@RoomDisplayActivity) }
        tvStatus = findViewById(R.id.tvDisplayStatus)
        tvCall = findViewById(R.id.tvDisplayCall)
        tvMeter = findViewById(R.id.tvMicMeter)
        btnBroadcast = findViewById(R.id.btnDisplayBroadcast)

        btnBroadcast.setOnClickListener { if (broadcasting) stopBroadcastHere() else startBroadcastHere(null) }
        findViewById<Button>(R.id.btnDisplayLeave).setOnClickListener { confirmLeave() }
        findViewById<Button>(R.id.btnDisplaySettings).setOnClickListener { showSettings() }
        // A long press on the meter starts or stops sample recording.
        tvMeter.setOnLongClickListener { toggleSample(); true }

        reporter = BoardStatus.Reporter(this, roomId).also { it.start() }
        roomListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { lastSnap = snapshot; showRoom(snapshot) }
            override fun onCancelled(error: DatabaseError) { tvStatus.text = "Couldn't load the room: ${error.message}" }
        }
        // The listener is kept in a field so onDestroy can remove this same instance.
        Firebase.database.reference.child("prayerRooms/$roomId").addValueEventListener(roomListener!!)
        startMic()
        // The first draw comes from the listener's first onDataChange, so the refresh waits a full
        // minute.
        handler.postDelayed(refresh, 60_000L)
    }

    override fun onStart() {
        super.onStart()
        // screenOn follows visibility: true from onStart, false from onStop.
        reporter?.screenOn = true
    }

    override fun onStop() {
        reporter?.screenOn = false
        super.onStop()
    }

    override fun onDestroy() {
        if (::roomId.isInitialized) {
            // The broadcast is stopped before the mic because broadcastEnded restarts the mic when
            // not finishing, for example on a configuration change; stopMic then shuts it down
            // again.
            if (broadcasting) stopBroadcastHere()
            stopMic()
            roomListener?.let { Firebase.database.reference.child("prayerRooms/$roomId").removeEventListener(it) }
            // stop(false) here, while leave uses stop(true).
            reporter?.stop(false)
        }
        // Removes refresh, the meter tick and any posted call or broadcast callbacks.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun showRoom(snap: DataSnapshot) {
        // A deleted room only changes the title; the previous entries and list stay on screen.
        if (!snap.exists()) { tvRoom.text = "This room no longer exists"; return }
        val r = PrayerRoom.fromSnapshot(snap)
        room = r
        tvRoom.text = r.name
        val now = System.currentTimeMillis()
        // Each entry is replaced by its effective form at this moment before filtering.
        entries = snap.child("prayerQueue").children.map { PrayerQueue.fromSnapshot(it).getEffectiveEntry(now) }
        // Of the upcoming entries, the one with the earliest scheduledTime wins; for upcoming
        // entries at 12:10 and 15:30, the 12:10 entry is shown.
        val next = entries.filter { QueueCards.isUpcoming(it, now) }.minByOrNull { it.scheduledTime }
        tvNext.text = next?.let { "Next: ${QueueCards.title(it)}  ${QueueCards.time(it)}" } ?: "Nothing in the queue"
        queueList.adapter = DisplayQueueAdapter(entries.map { DisplayQueueAdapter.Item(it) })
    }

    // ── microphone and call detection ──

    private fun startMic() {
        // Does nothing if a monitor already exists, if a broadcast is running or if
        // RoomMic.mayListen refuses; the meter is refreshed in every case.
        if (mic == null && !broadcasting && RoomMic.mayListen(this)) {
            mic = MicMonitor(this).also { m ->
                m.onFrame = { f -> tracker.add(f, System.currentTimeMillis()) }
                m.start()
            }
        }
        showMeter()
    }

    private fun stopMic() {
        // Any open sample recording is finished before the monitor stops, so its files are closed.
        mic?.recorder?.finish()
        mic?.stop()
        mic = null
        showMeter()
    }

    private fun showMeter() {
        // Replaces the previous tick; after stopMic the new tick is given a null monitor.
        tick?.let { handler.removeCallbacks(it) }
        tick = MicLevelTick(mic, tvMeter, this).also { handler.post(it) }
    }

    /** Writes what the microphone hears to a WAV and CSV, for tuning the detection. */
    private fun toggleSample() {
        // Works only while a monitor is running.
        val m = mic ?: return
        val r = m.recorder
        // An open recorder is finished and its result shown; otherwise a new recorder is attached.
        if (r != null && !r.closed) {
            r.finish()
            m.recorder = null
            tvStatus.text = r.error?.let { "Sample not saved: ${it.message}" } ?: "Sample saved: ${r.wav.name}"
        } else {
            // Samples go to a "samples" folder under the app's external files directory, with the
            // room id passed to the recorder.
            m.recorder = SampleRecorder(File(getExternalFilesDir(null), "samples"), roomId)
            tvStatus.text = "Recording a sample (up to 8 minutes; hold the meter again to stop)"
        }
    }

    private fun clock(t: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))

    private fun prayers() = entries.filter { it.entryType == "prayer" }

    /**
     * With anyTime set, every moment counts; otherwise t must fall from ADZAN_EARLY_MS before to
     * ADZAN_LATE_MS after some prayer's scheduledTime.
     */
    private fun nearAdzan(t: Long) = SoundCues.anyTime(this) || prayers().any {
        t in it.scheduledTime - SoundCues.ADZAN_EARLY_MS..it.scheduledTime + SoundCues.ADZAN_LATE_MS
    }

    /**
     * Returns the first prayer whose window around iqomahAt() contains t, or null.
     */
    private fun iqomahEntryAt(t: Long) = prayers().firstOrNull {
        t in it.iqomahAt() - SoundCues.IQOMAH_EARLY_MS..it.iqomahAt() + SoundCues.IQOMAH_LATE_MS
    }

    private fun callStarted(onset: Long) {
        tvCall.text = "🔊 A call is heard since ${clock(onset)}"
        // An automatic start needs a loaded room, no broadcast or start in progress, the
        // adzan-broadcast setting and an onset near adzan time.
        if (room != null && !broadcasting && !starting && SoundCues.adzanBroadcast(this) && nearAdzan(onset)) {
            // Set before starting, so a give-up clears it and a later callEnded stops only a
            // broadcast this cue began.
            cueStarted = true
            startBroadcastHere("outside")
        }
    }

    private fun callEnded(call: CallTracker.Call) {
        // Compares the gap from the last adzan's end to this call's onset; an adzan that ended at
        // 12:05:00 followed by an onset at 12:15:00 gives 600000 ms, checked against the MIN to
        // MAX range.
        val afterAdzan = lastAdzanEnd > 0L && call.onsetMs - lastAdzanEnd in
            SoundCues.IQOMAH_AFTER_ADZAN_MIN_MS..SoundCues.IQOMAH_AFTER_ADZAN_MAX_MS
        // An adzan must sound like a chant, start near adzan time and last within the adzan
        // duration range.
        val adzan = call.looksLikeChant && nearAdzan(call.onsetMs) &&
            call.durationMs in SoundCues.ADZAN_MIN_MS..SoundCues.ADZAN_MAX_MS
        val iqomahEntry = iqomahEntryAt(call.onsetMs)
        // A call following an adzan gets the fixed after-adzan limit; otherwise the limit depends
        // on the chosen style.
        val maxIqomah = if (afterAdzan) SoundCues.IQOMAH_AFTER_ADZAN_LEN_MAX_MS else SoundCues.iqomahMaxMs(SoundCues.style(this))
        // An iqomah excludes an adzan and needs some reason to expect one: a recent adzan, a
        // prayer's iqomah window or the anyTime setting.
        val iqomah = !adzan && (afterAdzan || iqomahEntry != null || SoundCues.anyTime(this)) &&
            call.durationMs in SoundCues.IQOMAH_MIN_MS..maxIqomah
        when {
            adzan -> {
                lastAdzanEnd = call.endMs
                tvCall.text = "🕌 Adzan heard at ${clock(call.onsetMs)}"
            }
            iqomah -> {
                tvCall.text = "🕌 Iqomah heard at ${clock(call.onsetMs)}"
                val r = room
                if (r != null && SoundCues.iqomahStartsPrayer(this)) {
                    // iqomahEntry may be null; the prayer name then falls back to "Prayer".
                    QueueActions.startPrayer(this, roomId, r.name, iqomahEntry, iqomahEntry?.prayerName ?: "Prayer")
                }
            }
            else -> tvCall.text = "Sound heard at ${clock(call.onsetMs)}, not a call"
        }
        // A cue-started broadcast ends when any call ends, whatever kind it was.
        if (cueStarted && broadcasting) stopBroadcastHere()
    }

    // ── broadcasting from the display ──

    private fun showBroadcastButton() {
        // The button stays disabled while a start is being checked.
        btnBroadcast.isEnabled = !starting
        btnBroadcast.text = if (broadcasting) "⏹ Stop broadcast" else "📡 Broadcast from here"
    }

    private fun startBroadcastHere(scope: String?) {
        // Guards against repeated taps and against a tap racing a call-triggered start.
        if (starting || broadcasting) return
        starting = true
        showBroadcastButton()
        tvStatus.text = "Checking the room…"
        // Reads the room fresh rather than trusting the cached copy, because availability and
        // policy may have changed.
        Firebase.database.reference.child("prayerRooms/$roomId").get()
            .addOnSuccessListener { snap ->
                if (!StartBroadcastAliveCheck(this)()) return@addOnSuccessListener
                val fresh = if (snap.exists()) PrayerRoom.fromSnapshot(snap) else null
                val uid = Firebase.auth.currentUser?.uid ?: ""
                // Checks in order: the room is gone, the room is unavailable now, the room is
                // admin-only and this user is not an admin, then the nearby-live warning.
                when {
                    fresh == null -> startBroadcastHereGiveUp(this, "This room no longer exists")
                    fresh.isUnavailableNow() -> startBroadcastHereGiveUp(this, fresh.unavailableReason())
                    fresh.broadcastPolicy == "admin_only" && !fresh.isAdminUid(uid) ->
                        startBroadcastHereGiveUp(this, "Only the room's admins can broadcast here")
                    else -> RoomActions.warnIfNearbyRoomIsLive(
                        this, roomId, snap, NotFinishingCheck(this), ScopeGiveUp(this),
                        StartBroadcastAttempt(scope, this, fresh)
                    )
                }
            }
            .addOnFailureListener { e ->
                if (StartBroadcastAliveCheck(this)()) startBroadcastHereGiveUp(this, "Couldn't reach the server: ${e.message}")
            }
    }

    /**
     * Stops the monitor first so it releases the microphone, then routes broadcast samples to the
     * assembler, so call detection keeps working while on air.
     */
    fun beginBroadcastHere(room: PrayerRoom) {
        stopMic()
        broadcasting = true
        starting = false
        LiveBroadcastManager.sampleTap = { data, rate, channels -> assembler.push(data, rate, channels) }
        val mgr = ManagerRegistry.getBroadcasterManager(this)
        // Both callbacks are ignored once broadcasting is false, so a late status or stop after
        // stopBroadcastHere does not overwrite the text.
        mgr.onBroadcastStatus = { s -> handler.post { if (broadcasting) tvStatus.text = s } }
        mgr.onBroadcastStopped = { handler.post { if (broadcasting) broadcastEnded("Broadcast ended") } }
        mgr.startBroadcast(room.id, SettingsFragment.isAnonymousBroadcast(this), room.name)
        BroadcastPrayer.onStart(this, room.id, room.name)
        TopicSubscriptionManager.subscribe(this, room.id)
        tvStatus.text = "📡 Broadcasting from this display"
        showBroadcastButton()
    }

    private fun stopBroadcastHere() {
        if (!broadcasting) return
        // Stops the manager, runs StopBroadcastAction, then does the cleanup shared with a
        // manager-reported stop.
        ManagerRegistry.getBroadcasterManager(this).stopBroadcast()
        StopBroadcastAction(this)()
        broadcastEnded("Broadcast stopped")
    }

    private fun broadcastEnded(text: String) {
        broadcasting = false
        cueStarted = false
        // Stops feeding broadcast samples to the detector.
        LiveBroadcastManager.sampleTap = null
        tvStatus.text = text
        showBroadcastButton()
        // Returns the microphone to the monitor unless the activity is closing.
        if (!isFinishing) startMic()
    }

    // ── settings and leaving ──

    private fun showSettings() {
        val labels = arrayOf(
            "🎙 Listen to the room", "📡 Broadcast a heard adzan",
            "🕌 A heard iqomah starts the prayer", "⏰ Listen outside prayer times",
        )
        // Indices match the labels: 0 listen, 1 adzan broadcast, 2 iqomah starts prayer, 3 any
        // time.
        val on = booleanArrayOf(
            RoomMic.isListening(this), SoundCues.adzanBroadcast(this),
            SoundCues.iqomahStartsPrayer(this), SoundCues.anyTime(this),
        )
        AlertDialog.Builder(this)
            .setTitle("Room display")
            .setMultiChoiceItems(labels, on) { _, which, checked -> on[which] = checked }
            .setPositiveButton("Save") { _, _ ->
                SoundCues.setAdzanBroadcast(this, on[1])
                SoundCues.setIqomahStartsPrayer(this, on[2])
                SoundCues.setAnyTime(this, on[3])
                RoomMic.setListening(this, on[0])
                // Permission is requested only if missing; startMic below runs at once and relies
                // on its own checks.
                if (on[0] && !RoomMic.hasPermission(this)) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
                }
                if (on[0]) startMic() else stopMic()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Called whatever the outcome; startMic's checks decide whether listening begins.
        startMic()
    }

    private fun confirmLeave() {
        AlertDialog.Builder(this)
            .setTitle("Stop showing this room?")
            .setMessage("This device stops being the room's display.")
            .setPositiveButton("Leave") { _, _ -> if (ConfirmLeaveAliveCheck(this)()) leave() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun leave() {
        if (broadcasting) stopBroadcastHere()
        // Clears the saved room so later launches no longer fall back to it.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(EXTRA_ROOM_ID).apply()
        reporter?.stop(true)
        reporter = null
        // onDestroy runs next; with reporter null and broadcasting false, neither is stopped
        // twice.
        finish()
    }
}
