package com.example.toa

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

private const val TAG = "LiveBroadcastManager"

/**
 * One instance keeps broadcaster state (keyed per listener) and listener state (a single peer)
 * side by side in separate fields, so it can hold both at once. The callbacks it fires are set by
 * the caller; some are posted to mainHandler, while others run on whichever Firebase or WebRTC
 * thread delivered the event.
 */
class LiveBroadcastManager(internal val context: Context) {

    /**
     * Companion members are shared by every manager instance, so the factory and its audio device
     * module are built once per process, not once per manager.
     */
    companion object {
        @Volatile
        var activeProcessor: BroadcastAudioProcessor? = null

        /**
         * Receives the raw PCM captured by the audio device module:
         * (data, sampleRate, channelCount).
         */
        @Volatile
        var sampleTap: ((ByteArray, Int, Int) -> Unit)? = null

        // A broadcaster heartbeat older than this is considered stale.
        const val STALE_BROADCASTER_MS = 60_000L

        @Volatile private var sharedFactory: PeerConnectionFactory? = null
        /**
         * Guards both building the factory and the dispose-and-reset in startBroadcast, so a
         * factory cannot be disposed while another thread is halfway through building one.
         */
        private val factoryLock = Any()

        /**
         * Double-checked creation: the unlocked read returns an existing factory cheaply, and the
         * second null check inside the lock stops two threads that both missed the fast path from
         * each building a factory.
         */
        private fun ensureFactory(context: Context): PeerConnectionFactory {
            sharedFactory?.let { return it }
            synchronized(factoryLock) {
                if (sharedFactory == null) {
                    // Global WebRTC initialisation has to run before the factory builder is used;
                    // it is only reached when no factory exists, including right after
                    // startBroadcast has reset it.
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions()
                    )
                    // The audio device module is created once along with the factory, so its
                    // record-state and sample callbacks serve every manager; the sample callback
                    // reads sampleTap on each buffer, so setting or clearing the tap takes effect
                    // with the next buffer.
                    val adm = JavaAudioDeviceModule.builder(context.applicationContext)
                        // Attaches the audio processor on microphone recording start, releases it on stop.
                        .setAudioRecordStateCallback(BroadcastAudioRecordStateCallback())
                        .setSamplesReadyCallback { samples ->
                            sampleTap?.invoke(samples.data, samples.sampleRate, samples.channelCount)
                        }
                        .createAudioDeviceModule()
                    // The factory is bound to this audio device module, so every audio source and
                    // track made from it captures through the callbacks above.
                    sharedFactory = PeerConnectionFactory.builder()
                        .setAudioDeviceModule(adm)
                        .createPeerConnectionFactory()
                }
                // Returning inside the lock means the value read here is the one this thread just
                // built or found, and the branch above leaves it non-null.
                return sharedFactory!!
            }
        }

    }

    /**
     * Root reference; every signalling path in this class is built from it with
     * child("prayerRooms/...").
     */
    internal val database = Firebase.database.reference
    /**
     * Main-thread handler for the heartbeat, listener polling, offer and connection timeouts,
     * retries, and status callbacks that are posted instead of called directly.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Service-side listener status hook; emitListenStatus calls it before the UI hook
     * onListenStatus, passing the same message.
     */
    var serviceListenStatus: ((String) -> Unit)? = null
    /**
     * Called when the watched webrtc/isActive flag turns false after having been seen true during
     * the current listen.
     */
    var serviceBroadcastEnded: (() -> Unit)? = null

    /**
     * UI hook for listener status text, fed by emitListenStatus.
     */
    var onListenStatus:    ((String) -> Unit)? = null
    /**
     * Broadcaster status text: the live and listener-count lines from updateBroadcasterStatus,
     * plus failure and stop messages from startBroadcast and stopBroadcast.
     */
    var onBroadcastStatus: ((String) -> Unit)? = null
    /**
     * Not called anywhere in this class.
     */
    var onChunkSent:       ((Int)    -> Unit)? = null
    /**
     * Receives the number of peers whose ICE state is CONNECTED or COMPLETED, and 0 when the
     * broadcast stops.
     */
    var onListenerCount:   ((Int)    -> Unit)? = null
    /** Fired with the broadcaster id once the broadcast slot has been claimed. */
    var onBroadcasterId: ((String) -> Unit)? = null
    /** Fires when stopBroadcast() ends the broadcast so a broadcasting UI can return to idle. */
    var onBroadcastStopped: (() -> Unit)? = null
    /**
     * Worked out again on every read from the signed-in user, for example uid abc gives L_abc;
     * with no user it is L_anon. Each listener path in this class reads it anew, so it follows
     * whoever is signed in at that moment.
     */
    val listenerId get() = "L_${Firebase.auth.currentUser?.uid ?: "anon"}"

    /**
     * One processor per manager; it is published through activeProcessor while broadcasting, and
     * stopBroadcast calls release on it.
     */
    private val broadcastAudioProcessor = BroadcastAudioProcessor()

    /**
     * Empty when not broadcasting; it is set before the claim is attempted and cleared when the
     * start fails or stopBroadcast runs, and polling and gate checks compare against it to drop
     * work for an old room.
     */
    var broadcastRoomId   = ""
        /**
         * Writable inside the module only; outside callers can read it but not change it.
         */
        internal set
    /**
     * Display name written to activeBroadcasts on a successful claim; startBroadcast falls back to
     * the room id when no name is given.
     */
    private var broadcastRoomName = ""
    /** The history session key for the current broadcast. */
    private var roomLogKey: String? = null
    /**
     * Passed to RoomLog.broadcastStarted when the claim succeeds.
     */
    private var broadcastAnonymous = false // anonymous mode
    // Room access snapshot, watched while broadcasting.
    @Volatile internal var gateAccess = "public"
    /**
     * Uid of the room's admin as read from the room node; an empty value matches no listener,
     * because listenerAllowed rejects an empty uid first.
     */
    @Volatile private var gateAdmin  = ""
    /**
     * Group id used by listenerAllowed to ask RoomGroups whether a uid is a group admin.
     */
    @Volatile private var gateGroup  = ""
    /**
     * Uids whose value under the room's admins node is true; rebuilt in full on each snapshot.
     */
    private val gateAdmins  = ConcurrentHashMap.newKeySet<String>()
    /**
     * Uids whose value under members is true; like gateAdmins it is cleared and refilled on each
     * snapshot, so a removed member drops out.
     */
    internal val gateMembers = ConcurrentHashMap.newKeySet<String>()
    /**
     * Every field listener added by watchRoomGate, kept so stopWatchingRoomGate can remove each
     * one; it is a plain list, so adding to it and clearing it are expected to happen on the same
     * thread.
     */
    private val gateListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * False until all five gate fields have delivered or failed their first read; until then
     * listenerAllowed returns null and new listeners are deferred.
     */
    @Volatile internal var gateLoaded = false
    /**
     * Microphone source and track for the current broadcast; when both are null no listener can be
     * connected, because connectToListener refuses peers without a track.
     */
    private var localAudioSource:  AudioSource?               = null
    private var localAudioTrack:   AudioTrack?                = null

    // keyed by listenerId — supports multiple concurrent listeners
    internal val broadcasterPeers         = ConcurrentHashMap<String, PeerConnection>()
    /**
     * Next child key under a listener's broadcasterCandidates; connectToListener sets it to 0 and
     * each local ICE candidate takes the current value and adds one, giving keys 0, 1, 2 and so
     * on.
     */
    private val broadcasterCandidateIdx  = ConcurrentHashMap<String, Int>()
    // The listener node's timestamp at the last handshake with each listener,
    // used to detect a listener that re-registered.
    internal val peerListenerTs           = ConcurrentHashMap<String, Long>()
    /**
     * One pending answer watcher per listener; watchForAnswer removes its entry after the first
     * valid answer, and cleanupBroadcasterPeer and stopBroadcast remove whatever is left.
     */
    private val answerListeners          = ConcurrentHashMap<String, Pair<DatabaseReference, ValueEventListener>>()
    // value is ValueEventListener (poll) or ChildEventListener (event-driven)
    private val listenerCandidateListeners = ConcurrentHashMap<String, Pair<DatabaseReference, Any>>()

    // Periodic broadcaster heartbeat
    private var heartbeatRunnable: Runnable? = null
    // Fallback listener polling — checks for new listeners at regular intervals
    // in case event-driven valueEventListener misses some changes
    private var listenerPollRunnable: Runnable? = null
    /**
     * Delay between polls of the listeners node; the first poll runs at once when polling starts.
     */
    private val LISTENER_POLL_INTERVAL_MS = 2000L  // 2 seconds

    // monotonically increasing per broadcast — lets async callbacks detect if they are stale
    @Volatile internal var claimSession: Int = 0

    // Listener-side (single peer)
    internal var listenerPeerConnection:  PeerConnection?           = null
    /**
     * Room being listened to, or empty; delayed retries and the offer watch check it against their
     * own room id before acting.
     */
    internal var listenRoomId:            String                    = ""
    /**
     * Display name for the listen; returned by currentListenRoomName and cleared by stopListening.
     */
    private var listenRoomName:          String                    = ""
    /**
     * Start time of the listen, used by stopListening to work out the number of whole seconds
     * heard.
     */
    private var listenStartedAt = 0L
    // The prayer the room's broadcast is for, counted in Analytics.
    private var listenPrayer = ""
    /**
     * Next child key under this listener's listenerCandidates; reset to 0 on each start, reconnect
     * and stop so a fresh peer writes from key 0.
     */
    private var listenerCandidateIdx:    Int                       = 0
    // How many of the broadcaster's candidates this session has applied.
    private var consumedBroadcasterCandidateCount: Int          = 0
    /**
     * Watcher on the room's webrtc/isActive flag for the current listen, kept so stopListening can
     * remove it.
     */
    private var broadcastActiveListener: ValueEventListener? = null
    // True once the broadcast has been seen active during the current listen attempt.
    @Volatile internal var broadcastConfirmedActive: Boolean = false
    /**
     * Non-null while an offer watch is waiting; the offer timeout only acts while it is set, so
     * clearing it after an offer arrives turns a pending timeout into a no-op.
     */
    private var offerWatchListener:      ValueEventListener?       = null
    /**
     * The pending 10-second offer timeout; it is replaced by each call to watchForOffer and
     * cancelled when an offer arrives, the watch is cancelled, or listening stops.
     */
    private var offerTimeoutRunnable:    Runnable?                 = null
    /**
     * 15-second guard started after the answer is sent; it is cancelled when ICE reaches CONNECTED
     * or COMPLETED, when a reconnect starts, or when listening stops.
     */
    internal var connectionTimeoutRunnable: Runnable?                 = null
    /**
     * Broadcaster flag set at the very start of startBroadcast, so a second call made while the
     * claim is still in flight is ignored.
     */
    @Volatile internal var isBroadcasting:     Boolean                   = false
    @Volatile internal var isListeningState:   Boolean                   = false
    /**
     * The listener's ChildEventListener on broadcasterCandidates with its reference; the value is
     * typed Any, so removal code checks for both listener kinds.
     */
    private var broadcasterCandidateListener: Pair<DatabaseReference, Any>? = null
    /**
     * The broadcaster's watcher on the listeners node, removed by stopBroadcast.
     */
    private var listenerMonitorListener:     ValueEventListener?            = null

    /**
     * Time of the last scheduled listener reconnect; 0 means none yet, so the first ICE failure
     * always passes the debounce, and it goes back to 0 once ICE connects.
     */
    @Volatile private var lastConnectionAttemptTime: Long = 0L
    /**
     * True between scheduling a listener reconnect and that reconnect running, so further FAILED
     * or DISCONNECTED events do not queue a second one.
     */
    private var retryScheduled = false
    /**
     * Minimum gap between two scheduled listener reconnects.
     */
    private val connectionRetryDebounceMs = 3000L
    /**
     * Retries after the first offer wait, so a listen waits for an offer at most four times before
     * giving up; the status text reports offerMaxRetries + 1 attempts.
     */
    internal val offerMaxRetries = 3         // max offer retries for the listener
    /**
     * Offer retries used so far; reset when listening starts and when an offer is accepted, and it
     * selects the backoff delay.
     */
    private var offerRetryCount = 0         // listener retry count

    /**
     * Start pre-initializing the WebRTC PeerConnectionFactory in the background
     * so it's already ready when the first listener or broadcaster opens the screen.
     * The factory is shared across all instances via a companion-level singleton.
     */
    init {
        // Builds the shared factory on a background thread so the first broadcast or listen does
        // not pay for it; a failure here is only logged, because the factory getter calls
        // ensureFactory again on first use.
        Thread({
            try { ensureFactory(context) } catch (e: Exception) {
                Log.e("LiveBroadcastManager", "preInit: ${e.message}")
            }
        }, "webrtc-preinit").start()
    }

    // Use the app-wide singleton so the expensive JNI initialisation only
    // ever happens once regardless of how many manager instances exist.
    private val factory: PeerConnectionFactory get() = ensureFactory(context)

    // ── Heartbeat ──────────────────────────────────────────────────────
    // Broadcaster writes the current time as a heartbeat every 20 seconds
    // so listeners can detect stale broadcasts.
    private fun startHeartbeat(roomId: String) {
        // Cancels any heartbeat already queued, so restarting never leaves two loops writing.
        stopHeartbeat()
        val hb = object : Runnable {
            override fun run() {
                // Stops the loop without rescheduling once broadcasting ends, even if
                // stopHeartbeat has not yet removed the callback.
                if (!isBroadcasting) return
                database
                    .child("prayerRooms/$roomId/webrtc/broadcasterHeartbeat")
                    .setValue(System.currentTimeMillis())
                    .addOnFailureListener { e -> Log.w("LiveBroadcastManager", "Heartbeat write failed: ${e.message}") }
                // Reschedules itself every 20 seconds; with STALE_BROADCASTER_MS at 60 seconds, a
                // heartbeat is seen as stale only after about three intervals pass without a
                // write.
                mainHandler.postDelayed(this, 20_000L)
            }
        }
        heartbeatRunnable = hb
        // The first beat is posted at once, so the heartbeat is fresh as soon as the claim
        // succeeds.
        mainHandler.post(hb)
    }

    // ── Listener polling fallback ────────────────────────────────────
    // Broadcaster periodically checks for new listeners as a fallback
    // in case event-driven watchForListeners misses some changes
    private fun startListenerPolling(roomId: String) {
        // Removes any earlier poll loop before starting this one.
        stopListenerPolling()
        val poll = object : Runnable {
            override fun run() {
                // Stops the loop when broadcasting ends or the broadcast has moved to another
                // room; the room check covers a runnable left queued from an earlier broadcast.
                if (!isBroadcasting || broadcastRoomId != roomId) return
                database
                    .child("prayerRooms/$roomId/webrtc/listeners")
                    .get()
                    .addOnSuccessListener { dataSnapshot ->
                        val currentListenerIds = mutableSetOf<String>()
                        // Unlike watchForListeners, the poll ignores the status field: any
                        // listener key without a peer gets connectToListener, so it also picks up
                        // nodes the watcher skipped or deferred.
                        for (child in dataSnapshot.children) {
                            val lid = child.key ?: continue
                            currentListenerIds.add(lid)
                            // Connect to any new listeners we haven't seen before
                            if (!broadcasterPeers.containsKey(lid)) {
                                Log.d("[WebRTC]", "🔄 LISTENER POLLING DETECTED NEW LISTENER: $lid - connecting...")
                                // A false return from a deferred or refused listener leaves no
                                // peer, so the next poll, two seconds later, tries again.
                                connectToListener(roomId, lid)
                            }
                        }
                        // Clean up disconnected listeners
                        val toRemove = broadcasterPeers.keys.filterNot { it in currentListenerIds }
                        // Peers whose listener node is gone, because the listener stopped or was
                        // dropped, are closed and their signalling children cleared.
                        for (removedId in toRemove) {
                            Log.d("[WebRTC]", "🗑️ Cleaning up disconnected listener: $removedId")
                            cleanupBroadcasterPeer(roomId, removedId)
                        }
                        if (toRemove.isNotEmpty()) {
                            // The status line is refreshed only when peers were removed; new
                            // connections refresh it from their own ICE callbacks.
                            updateBroadcasterStatus()
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.w("[WebRTC]", "Listener poll failed: ${e.message}")
                    }
                // Reschedules right after sending the read, without waiting for its result, so a
                // slow read never delays the next poll.
                mainHandler.postDelayed(this, LISTENER_POLL_INTERVAL_MS)
            }
        }
        listenerPollRunnable = poll
        mainHandler.post(poll)
    }

    private fun stopListenerPolling() {
        // Removes the queued callback so the next poll never runs; a read already sent still
        // delivers its result.
        listenerPollRunnable?.let { mainHandler.removeCallbacks(it) }
        listenerPollRunnable = null
    }

    private fun stopHeartbeat() {
        heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        heartbeatRunnable = null
    }

    fun currentListenRoomId(): String = listenRoomId
    fun currentListenRoomName(): String = listenRoomName

    /**
     * Calls the service hook before the UI hook; it runs on the calling thread, so callers that
     * need the main thread post it themselves.
     */
    internal fun emitListenStatus(msg: String) {
        serviceListenStatus?.invoke(msg)
        onListenStatus?.invoke(msg)
    }

    // ── Peer Connection Factory Helpers ──────────────────────────────
    private fun createPeerConnection(observer: PeerConnection.Observer): PeerConnection? {
        // Returns null instead of throwing when the factory or the connection cannot be created;
        // every caller checks for null before using the peer.
        return try {
            // Several STUN servers plus TURN relays on ports 80 and 443, so that when no direct
            // path works the connection can still go through a relay.
            val iceServers = listOf(
                // Public STUN servers.
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer(),
                // Public TURN relay as a fallback for networks where direct/STUN
                // connections fail; traffic is relayed instead of peer-to-peer.
                PeerConnection.IceServer.builder("turn:openrelay.metered.ca:80")
                    .setUsername("openrelayproject")
                    .setPassword("openrelayproject")
                    .createIceServer(),
                PeerConnection.IceServer.builder("turn:openrelay.metered.ca:443")
                    .setUsername("openrelayproject")
                    .setPassword("openrelayproject")
                    .createIceServer()
            )
            // The same configuration serves both the broadcaster's per-listener peers and the
            // listener's single peer.
            val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
                // Unified Plan matches the addTrack and onAddTrack calls used on both sides.
                sdpSemantics               = PeerConnection.SdpSemantics.UNIFIED_PLAN
                // With continual gathering, candidates can keep arriving after the first batch;
                // each one becomes a new numbered child, which is why both sides use child
                // listeners that apply each candidate as it is added.
                continualGatheringPolicy   = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                iceTransportsType          = PeerConnection.IceTransportsType.ALL
            }
            // Reading factory goes through ensureFactory, so this builds the shared factory if it
            // does not exist yet.
            factory.createPeerConnection(rtcConfig, observer)
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Failed to create peer connection: ${e.message}")
            null
        }
    }

    /**
     * Accepts only non-empty text that contains v=0 and at least one audio or video media line: a
     * normal audio offer passes, while an empty string or a description with only a data section
     * fails.
     */
    internal fun isValidSdp(sdp: String): Boolean =
        sdp.isNotEmpty() &&
        sdp.contains("v=0") &&
        (sdp.contains("m=audio") || sdp.contains("m=video"))

    // ── Audio Routing Configuration ──────────────────────────────────────
    /**
     * Configure audio routing for incoming broadcast audio.
     *
     * Broadcasting audio is received over WebRTC. Route it to the loudspeaker
     * so the listener can hear the broadcast clearly.
     *
     * Configuration:
     *  - Mode: MODE_IN_COMMUNICATION
     *  - Speaker: ON (for incoming broadcast audio)
     */
    private fun configureAudioForListening() {
        try {
            // Listening mode: communication mode with the loudspeaker on, so the remote audio
            // plays out loud.
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            Log.d("LiveBroadcastManager", "✓ AudioManager.MODE_IN_COMMUNICATION set")

            // Route incoming audio to loudspeaker for broadcast audio
            audioManager.isSpeakerphoneOn = true
            Log.d("LiveBroadcastManager", "✓ Loudspeaker enabled for incoming broadcast")

        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "⚠️ Failed to configure audio: ${e.message}")
        }
    }

    /**
     * Configure audio routing for broadcasting (microphone input).
     *
     * Configuration:
     *  - Mode: MODE_IN_COMMUNICATION
     *  - Speaker: OFF
     */
    private fun configureAudioForBroadcasting() {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Broadcasting uses the same communication mode as listening but with the speakerphone
            // off.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            Log.d("LiveBroadcastManager", "✓ AudioManager.MODE_IN_COMMUNICATION set for broadcasting")

            // Disable loudspeaker while the microphone is in use
            audioManager.isSpeakerphoneOn = false
            Log.d("LiveBroadcastManager", "✓ Speaker disabled for microphone input optimization")

        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "⚠️ Failed to configure broadcast audio: ${e.message}")
        }
    }

    // ── BROADCASTER ────────────────────────────────────────────────────

    /**
     * Start broadcasting in [roomId]. [roomName] is for display only.
     */
    fun startBroadcast(
        roomId: String,
        anonymous: Boolean = false,
        roomName: String = ""
    ) {
        // Returns before touching any state, so a second start while live, or while the claim is
        // in flight, changes nothing.
        if (isBroadcasting) {
            Log.w("LiveBroadcastManager", "Already broadcasting, ignoring duplicate start")
            return
        }

        isBroadcasting    = true
        // A new claim session number is taken and captured here, so that the claim handler created
        // below carries the session it belongs to.
        claimSession++
        val thisClaimSession = claimSession
        broadcastRoomId   = roomId
        // An empty room name falls back to the room id, for example roomName "" with roomId r1
        // gives r1.
        broadcastRoomName = roomName.ifEmpty { roomId }
        broadcastAnonymous = anonymous

        // The run block is inline, so the return inside it leaves startBroadcast itself when the
        // microphone cannot be opened.
        run {
            // Echo cancellation, noise suppression, auto gain and high-pass filtering are all
            // requested as mandatory constraints on the microphone source.
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation",   "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression",   "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl",    "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter",     "true"))
            }

            // Creates the microphone source and track on the given factory.
            fun tryCreateAudio(factory: PeerConnectionFactory): Boolean {
                // On success both localAudioSource and localAudioTrack are set and the track is
                // enabled; on any failure, including a null from either factory call, the partial
                // source is disposed and both fields are left null, so a retry starts clean.
                return try {
                    val source = factory.createAudioSource(constraints) ?: throw Exception("createAudioSource returned null")
                    localAudioSource = source
                    val track = factory.createAudioTrack("ARDAMSa0", source) ?: throw Exception("createAudioTrack returned null")
                    localAudioTrack = track
                    track.setEnabled(true)
                    Log.d("LiveBroadcastManager", "✓ Audio track created and enabled for microphone capture")
                    true
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Audio init failed: ${e.message}")
                    try { localAudioSource?.dispose() } catch (e2: Exception) { }
                    localAudioTrack  = null
                    localAudioSource = null
                    false
                }
            }

            // Clean up any stale audio resources left over from a previous broadcast.
            if (localAudioTrack != null || localAudioSource != null) {
                // Disposes a track or source still left from an earlier broadcast before new ones
                // are created, so the microphone is not held twice.
                Log.w("LiveBroadcastManager", "Stale audio resources found — disposing before new broadcast")
                try { localAudioTrack?.dispose()  } catch (e: Exception) { Log.w("LiveBroadcastManager", "Stale track dispose: ${e.message}")  }
                try { localAudioSource?.dispose() } catch (e: Exception) { Log.w("LiveBroadcastManager", "Stale source dispose: ${e.message}") }
                localAudioTrack  = null
                localAudioSource = null
            }
            // The first attempt uses the shared factory, which may have been pre-built by the init
            // thread.
            var ok = tryCreateAudio(factory)
            if (!ok) {
                // Reset the shared factory and retry once with a fresh one.
                Log.w("LiveBroadcastManager", "Audio init failed on first attempt — resetting shared factory for retry")
                // Disposing and nulling the shared factory under the lock means the factory getter
                // on the retry line calls ensureFactory, which initialises and builds a fresh
                // factory and audio device module.
                synchronized(factoryLock) {
                    try { sharedFactory?.dispose() } catch (e: Exception) { Log.w("LiveBroadcastManager", "Factory dispose: ${e.message}") }
                    sharedFactory = null
                }
                ok = tryCreateAudio(factory)
            }
            // After two failed attempts the start is rolled back: the flag and room id are cleared
            // and the stopped callback fires before the error status, so the UI returns to idle.
            if (!ok) {
                isBroadcasting    = false
                broadcastRoomId   = ""
                onBroadcastStopped?.invoke()
                onBroadcastStatus?.invoke("❌ Microphone unavailable — please try again")
                return
            }
        }

        // Configure audio routing for broadcasting (microphone input)
        configureAudioForBroadcasting()

        // Install the audio processor.
        activeProcessor = broadcastAudioProcessor
        // A volume of 1.5 on the outgoing track, applied after the processor is installed.
        localAudioTrack?.setVolume(1.5)
        Log.d("LiveBroadcastManager", "Broadcaster gain set to 1.5")

        // Sign-in is checked only after the microphone has been opened, so this failure path must
        // release it through disposeLocalAudio as well as reset the flags.
        val rawUid = Firebase.auth.currentUser?.uid ?: run {
            Log.e("LiveBroadcastManager", "❌ Not signed in — cannot broadcast")
            isBroadcasting = false
            broadcastRoomId = ""
            disposeLocalAudio()
            onBroadcastStopped?.invoke()
            onBroadcastStatus?.invoke("❌ Not signed in — cannot broadcast")
            return
        }

        // Read the heartbeat once before the transaction (which may re-run):
        // a heartbeat older than STALE_BROADCASTER_MS marks the previous
        // broadcaster as gone.
        database.child("prayerRooms/$roomId/webrtc/broadcasterHeartbeat")
            .get()
            .addOnCompleteListener { hbTask ->
                val lastHeartbeat = hbTask.takeIf { it.isSuccessful }?.result?.getValue(Long::class.java) ?: 0L
                // A missing or failed read gives 0, which always counts as stale; for example, a
                // heartbeat written 70 seconds ago is older than the 60-second limit and so is
                // stale, while one written 30 seconds ago is not.
                val heartbeatIsStale =
                    lastHeartbeat < System.currentTimeMillis() - STALE_BROADCASTER_MS

                // The transaction runs on the broadcasterId node; its handler gets the uid, the
                // stale flag, this manager and the captured session number.
                database.child("prayerRooms/$roomId/webrtc/broadcasterId")
                    .runTransaction(BroadcastClaimHandler(rawUid, heartbeatIsStale, roomId, this, thisClaimSession))
            }
    }

    /** Releases the microphone of a start that did not go live. */
    internal fun disposeLocalAudio() {
        // Clears the published processor before disposing the track, then disposes the track
        // before the source, and returns the audio mode to normal.
        activeProcessor = null
        try {
            localAudioTrack?.dispose()
            localAudioSource?.dispose()
        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "Error disposing audio: ${e.message}")
        }
        localAudioTrack = null
        localAudioSource = null
        // Errors while resetting the audio mode are ignored, so the disposal above is never undone
        // by a failure here.
        try { (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL } catch (e: Exception) { }
    }

    /**
     * Called once the Firebase transaction has claimed the broadcaster slot:
     * announces the broadcast and starts watching for listeners.
     */
    internal fun onClaimSucceeded(roomId: String, broadcasterId: String) {
        Log.d("LiveBroadcastManager", "Successfully claimed room $roomId for broadcast")
        // The broadcastId is the broadcaster id joined to the current time in milliseconds by an
        // underscore, so each claim writes a new id even for the same broadcaster.
        database.child("prayerRooms/$roomId/currentBroadcast")
            .updateChildren(mapOf("isActive" to true, "broadcasterId" to broadcasterId, "broadcastId" to "${broadcasterId}_${System.currentTimeMillis()}"))
            .addOnFailureListener { e -> Log.w("LiveBroadcastManager", "Failed to sync currentBroadcast/isActive: ${e.message}") }

        // Announce the broadcast in activeBroadcasts so listeners can detect it.
        database.child("activeBroadcasts/$roomId")
            .setValue(mapOf(
                "roomName" to broadcastRoomName,
                "broadcasterId" to broadcasterId,
                "timestamp" to System.currentTimeMillis()
            ))
            .addOnSuccessListener {
                Log.d("LiveBroadcastManager", "✅ Broadcast announced in activeBroadcasts/$roomId — listeners will now detect it")
                Log.d("WebRTC", "✅ Broadcaster successfully registered")
            }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "❌ CRITICAL: Failed to announce broadcast in activeBroadcasts/$roomId: ${e.message}", e)
                Log.e("LiveBroadcastManager", "Listeners will not detect this broadcast. Check Firebase write permissions.")
            }

        // The returned session key is kept so stopBroadcast can close the same history entry.
        roomLogKey = RoomLog.broadcastStarted(context, roomId, broadcastAnonymous)
        LiveNotify.roomLive(roomId, BroadcastScope.take())

        // Start the 20-second heartbeat so joining Listeners can detect staleness
        startHeartbeat(roomId)

        Log.d("LiveBroadcastManager", "onBroadcastStatus: 🔴 Live — waiting for listeners")
        onBroadcastStatus?.invoke("🔴 Live — waiting for listeners")
        // Reports the claimed broadcaster id to the UI after the live status line.
        onBroadcasterId?.invoke(broadcasterId)

        // Watch the room's access so listeners the room doesn't allow are refused or dropped.
        watchRoomGate(roomId)
        // Start watching for new listeners appearing
        watchForListeners(roomId)
        // Start polling for new listeners as a fallback (in case event-driven watch misses some)
        startListenerPolling(roomId)
        Log.d("[WebRTC]", "✓ Listener polling started as fallback detection mechanism")
    }

    /** Watches the room's access fields and drops listeners that are no longer allowed. */
    private fun watchRoomGate(roomId: String) {
        // Removes the previous room's field listeners and resets the gate to public and not loaded
        // before watching the new room.
        stopWatchingRoomGate()
        // All five watched fields are children of the room node itself, not of its webrtc child.
        val roomRef = database.child("prayerRooms/$roomId")
        // Counts down as each watched field delivers (or fails) its first value
        val pendingFields = Ref.IntRef().apply { element = 5 }
        // Each field gets its own first-value flag but shares the countdown, so RoomGateListener
        // lowers the count once per field, on either its first value or its cancellation, and sets
        // gateLoaded when it reaches zero.
        fun watch(field: String, onData: (DataSnapshot) -> Unit) {
            val ref = roomRef.child(field)
            val l = RoomGateListener(onData, Ref.BooleanRef().apply { element = true }, pendingFields, this, roomId, field)
            // The listener is added before it is recorded; a cached value can arrive at once,
            // which only updates the gate fields.
            ref.addValueEventListener(l)
            gateListeners.add(ref to l)
        }
        // The access value goes through RoomAccess.normalize before being stored, and
        // listenerAllowed then asks RoomAccess.isGated about the result.
        watch("access")  { snapshot -> gateAccess = RoomAccess.normalize(snapshot.getValue(String::class.java)) }
        watch("admin")   { snapshot -> gateAdmin  = snapshot.getValue(String::class.java).orEmpty() }
        watch("groupId") { snapshot -> gateGroup  = snapshot.getValue(String::class.java).orEmpty() }
        // Admins and members are maps of uid to true; a child whose value is not exactly true is
        // left out, so setting an entry to false removes that uid.
        watch("admins")  { snapshot ->
            gateAdmins.clear()
            snapshot.children.forEach { if (it.getValue(Boolean::class.java) == true) it.key?.let(gateAdmins::add) }
        }
        watch("members") { snapshot ->
            gateMembers.clear()
            snapshot.children.forEach { if (it.getValue(Boolean::class.java) == true) it.key?.let(gateMembers::add) }
        }
    }

    private fun stopWatchingRoomGate() {
        // Removal errors are swallowed so that one bad reference cannot stop the others from being
        // removed or the state from being reset.
        gateListeners.forEach { (ref, l) -> try { ref.removeEventListener(l) } catch (e: Exception) {} }
        gateListeners.clear()
        // The gate returns to not loaded and public, so until a new room's fields load,
        // listenerAllowed defers every listener.
        gateLoaded  = false
        gateAccess  = "public"
        gateAdmin   = ""
        gateGroup   = ""
        gateAdmins.clear()
        gateMembers.clear()
    }

    /**
     * True: this peer may stay. False: it is not allowed.
     * null: the room's access hasn't loaded yet, so the caller must defer.
     */
    private fun listenerAllowed(listenerNodeId: String): Boolean? {
        // A null result tells callers to defer instead of refusing, since a gated room would
        // otherwise reject members before their membership has loaded.
        if (!gateLoaded) return null
        // Rooms that are not gated let every listener in.
        if (!RoomAccess.isGated(gateAccess)) return true

        // The listener node is "L_<uid>"; membership stores bare uids.
        val uid = listenerNodeId.removePrefix("L_")
        // Checked in order: an empty uid is refused, then the room admin, the room admins, the
        // members, and finally admins of the room's group are let in.
        return when {
            uid.isEmpty() -> false
            uid == gateAdmin -> true
            uid in gateAdmins -> true
            uid in gateMembers -> true
            RoomGroups.isAdmin(gateGroup, uid) -> true
            else -> false
        }
    }

    /**
     * Re-check every connected listener against the current access and drop
     * the ones no longer allowed.
     */
    internal fun dropPeersNoLongerAllowed(roomId: String) {
        // Skips the check when a gate change arrives for a room that is no longer being broadcast.
        if (!isBroadcasting || broadcastRoomId != roomId) return
        // Only a definite false drops a peer; a null while the gate reloads keeps the peer.
        val dropped = broadcasterPeers.keys.filter { listenerAllowed(it) == false }
        dropped.forEach { lid ->
            Log.w("LiveBroadcastManager", "Dropping listener $lid: no longer allowed in this room")
            cleanupBroadcasterPeer(roomId, lid)
            // Removing the listener's node as well as its peer stops the listener watcher and the
            // poll from reconnecting it.
            database.child("prayerRooms/$roomId/webrtc/listeners/$lid").removeValue()
        }
        // Runs even when nobody was dropped, so the status line reflects the current peers after
        // any gate change.
        updateBroadcasterStatus()
    }

    /**
     * Reacts to every change under the listeners node, including the peers' own status and
     * candidate writes, and each time walks all listener nodes; only waiting and reconnecting
     * nodes lead to any action.
     */
    private fun watchForListeners(roomId: String) {
        val listenersRef = database.child("prayerRooms/$roomId/webrtc/listeners")
        
        Log.d("[WebRTC]", "📢 Broadcaster watching for listeners at: prayerRooms/$roomId/webrtc/listeners")
        Log.e("LISTENER_TRACE", "🔵 BROADCASTER: Starting watchForListeners() at path: prayerRooms/$roomId/webrtc/listeners")
        
        val monitorListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    // A snapshot that arrives after stopBroadcast but before the listener is
                    // removed does nothing.
                    if (!isBroadcasting) return

                    val childrenCount = snapshot.childrenCount.toInt()
                    Log.d("[WebRTC]", "🔍 LISTENERS SNAPSHOT: $childrenCount children detected in Firebase")
                    Log.e("LISTENER_TRACE", "🔵 BROADCASTER: watchForListeners.onDataChange - detected $childrenCount listener nodes")
                    if (childrenCount == 0) {
                        Log.d("[WebRTC]", "   └─ (No listeners waiting yet)")
                        Log.e("LISTENER_TRACE", "   └─ No listeners yet (checking for new ones...)")
                    }

                    for (child in snapshot.children) {
                        val listenerId = child.key ?: continue
                        // A node without a status reads as empty and is skipped, as are
                        // offer_received and connected, so progress writes from either side do not
                        // start a new handshake.
                        val status = child.child("status").getValue(String::class.java) ?: ""
                        val hasTimestamp = child.child("timestamp").exists()
                        val timestamp = child.child("timestamp").getValue(Long::class.java) ?: 0L
                        
                        // Only listeners in "waiting" or "reconnecting" status are handled;
                        // other statuses are part of the handshake in progress.
                        Log.d("[WebRTC]", "   └─ Listener detected: id=$listenerId status='$status' timestamp=$hasTimestamp")
                        Log.e("LISTENER_TRACE", "   └─ Listener node: id=$listenerId, status='$status', has_timestamp=$hasTimestamp")
                        
                        if (status != "waiting" && status != "reconnecting") {
                            Log.d("[WebRTC]", "      ⏭️ SKIPPING (waiting for offer/answer/ICE handshake status='$status')")
                            Log.e("LISTENER_TRACE", "      ⏭️ Skipping listener (not in waiting state): status='$status'")
                            continue
                        }
                        
                        // A listener is new when no peer exists for its id; a deferred or refused
                        // connect leaves none, so the next change or poll tries again.
                        val existingPeer = broadcasterPeers[listenerId]
                        if (existingPeer == null) {
                            Log.d("[WebRTC]", "      ✅ NEW LISTENER DETECTED - creating peer connection...")
                            Log.e("LISTENER_TRACE", "      ✅ NEW listener $listenerId - creating peer connection")
                            // Completely new listener — fresh handshake
                            val success = connectToListener(roomId, listenerId)
                            if (success) {
                                // Remember the node timestamp this handshake was built from
                                peerListenerTs[listenerId] = timestamp
                                Log.d("[WebRTC]", "      ✓ Peer connection created successfully")
                                Log.e("LISTENER_TRACE", "      ✓ Peer connection created successfully for listener $listenerId")
                            } else {
                                Log.e("[WebRTC]", "      ❌ FAILED to create peer connection for listener $listenerId")
                                Log.e("LISTENER_TRACE", "      ❌ FAILED to create peer connection for listener $listenerId")
                            }
                        } else {
                            // Existing listener — reconnect if ICE failed, disconnected or closed,
                            // or if the listener re-registered with a newer timestamp.
                            val iceState = existingPeer.iceConnectionState()
                            // A timestamp of 0 never counts, and with none stored the default
                            // equals the node's own value, so the test is false; for example,
                            // stored 1000 and node 2000 gives true, while stored 1000 and node
                            // 1000 gives false.
                            val hasNewerTimestamp = timestamp > 0L && timestamp != (peerListenerTs[listenerId] ?: timestamp)
                            // ICE in FAILED, DISCONNECTED or CLOSED, or a re-registration, leads
                            // to a full reconnect; CHECKING, CONNECTED and COMPLETED keep the
                            // existing peer.
                            val needsReconnect = iceState == PeerConnection.IceConnectionState.FAILED ||
                                                iceState == PeerConnection.IceConnectionState.DISCONNECTED ||
                                                iceState == PeerConnection.IceConnectionState.CLOSED ||
                                                hasNewerTimestamp
                            
                            if (needsReconnect) {
                                Log.d("[WebRTC]", "      🔄 RECONNECTING listener: $listenerId (previous ice state=$iceState, reRegistered=$hasNewerTimestamp)")
                                Log.e("LISTENER_TRACE", "      🔄 RECONNECTING listener $listenerId (ice_state=$iceState, reRegistered=$hasNewerTimestamp)")
                                // Clean up the stale PeerConnection
                                cleanupBroadcasterPeer(roomId, listenerId)
                                // Create a fresh PeerConnection and renegotiate
                                val success = connectToListener(roomId, listenerId)
                                // The new timestamp is stored only when the new peer was created,
                                // so a failed reconnect is tried again on the next event.
                                if (success) peerListenerTs[listenerId] = timestamp
                            } else {
                                // ICE state GOOD, no re-register signal.
                                Log.d("[WebRTC]", "      ↔️ EXISTING CONNECTION: $listenerId (ice state=$iceState, not reconnecting yet)")
                                Log.e("LISTENER_TRACE", "      ↔️ Existing connection for listener $listenerId (ice_state=$iceState)")
                            }
                        }
                    }
                    // Refreshed after each snapshot, even one with no listeners, so the count
                    // follows changes in any node.
                    updateBroadcasterStatus()
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "❌ Error in watchForListeners.onDataChange: ${e.message}", e)
                    Log.e("LISTENER_TRACE", "❌ Error in watchForListeners: ${e.message}")
                    e.printStackTrace()
                }
            }
            override fun onCancelled(error: DatabaseError) {
                try {
                    Log.e("[WebRTC]", "❌ watchForListeners cancelled: ${error.message}")
                    Log.e("LISTENER_TRACE", "❌ watchForListeners CANCELLED: ${error.message}")
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in watchForListeners.onCancelled: ${e.message}", e)
                }
            }
        }
        
        // The listener is added before it is recorded; stopBroadcast removes it through the
        // listeners path of the room being stopped.
        listenersRef.addValueEventListener(monitorListener)
        listenerMonitorListener = monitorListener
    }

    internal fun cleanupBroadcasterPeer(roomId: String, listenerId: String) {
        // Closes the peer if one exists; when none is stored this still clears the index, the
        // timestamp and the watchers for that id.
        broadcasterPeers.remove(listenerId)?.close()
        broadcasterCandidateIdx.remove(listenerId)
        peerListenerTs.remove(listenerId)
        answerListeners.remove(listenerId)?.let  { (ref, l) -> ref.removeEventListener(l) }
        // The candidate watcher is stored as Any, so it is cast to whichever listener type it is
        // before removal.
        listenerCandidateListeners.remove(listenerId)?.let { (ref, l) ->
            when (l) {
                is ValueEventListener -> ref.removeEventListener(l)
                is ChildEventListener -> ref.removeEventListener(l)
                else -> {}
            }
        }
        // Clear stale signaling data per-peer
        database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/offer").removeValue()
        database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/answer").removeValue()
        database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/broadcasterCandidates").removeValue()
        database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/listenerCandidates").removeValue()
    }

    /** Refresh the listener count and status line while broadcasting. */
    fun refreshBroadcastStatus() { if (isBroadcasting) updateBroadcasterStatus() }

    /**
     * Always posted to the main thread, so it can be called from WebRTC callbacks; the count is
     * taken when the post runs, not when it was made.
     */
    internal fun updateBroadcasterStatus() {
        mainHandler.post {
            // Counts peers in CONNECTED or COMPLETED, for example three peers with two connected
            // give 2, and the status reads 2/3 listener(s) connected.
            val connected = if (broadcasterPeers.isEmpty()) 0 else broadcasterPeers.values.count {
                it.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED ||
                it.iceConnectionState() == PeerConnection.IceConnectionState.COMPLETED
            }
            onListenerCount?.invoke(connected)
            // onListenerCount fires even after the broadcast has stopped, but the status line only
            // while broadcasting, so a late post cannot overwrite the stopped message.
            if (isBroadcasting) {
                val total = broadcasterPeers.size
                val msg = when {
                    total == 0  -> "🔴 Live — waiting for listeners"
                    else        -> "🔴 Live — $connected/$total listener(s) connected"
                }
                Log.d("LiveBroadcastManager", "onBroadcastStatus: $msg")
                onBroadcastStatus?.invoke(msg)
            }
        }
    }

    /**
     * Returns true only when a peer with the audio track was created, stored and sent to offer
     * creation; false covers deferral, refusal, peer creation failure and track failure, and only
     * refusal also deletes the listener's node.
     */
    internal fun connectToListener(roomId: String, listenerId: String) : Boolean {
        val isMember = listenerAllowed(listenerId)

        if (isMember == null) {
            Log.d("LiveBroadcastManager", "Deferring listener $listenerId until the room's access has loaded")
            return false
        }
        if (isMember == false) {
            Log.w("LiveBroadcastManager", "Refusing listener $listenerId: not a member of room $roomId")
            // The refused listener's whole node is removed, which the listener side can notice
            // through its own watchers.
            database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId").removeValue()
            return false
        }

        val newPc = createPeerConnection(object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                try {
                    // Reads and advances the per-listener counter, so candidates go to keys 0, 1,
                    // 2 and so on; the read and the write are two separate map calls.
                    val idx = broadcasterCandidateIdx.getOrDefault(listenerId, 0)
                    broadcasterCandidateIdx[listenerId] = idx + 1
                    database
                        .child("prayerRooms/$roomId/webrtc/listeners/$listenerId/broadcasterCandidates/$idx")
                        .setValue(mapOf("sdp" to candidate.sdp, "sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex))
                        .addOnFailureListener { e -> Log.w("LiveBroadcastManager", "Failed to write ICE candidate: ${e.message}") }
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in onIceCandidate: ${e.message}")
                }
            }
            override fun onAddStream(stream: MediaStream) { /* not applicable for broadcaster */ }
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) { /* not applicable for broadcaster */ }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                try {
                    Log.d("LiveBroadcastManager", "Broadcaster ICE [$listenerId]: $state")
                    // Marking the node connected moves its status out of waiting and reconnecting,
                    // so the listener watcher leaves this peer alone.
                    if (state == PeerConnection.IceConnectionState.CONNECTED ||
                        state == PeerConnection.IceConnectionState.COMPLETED) {
                        database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/status")
                            .setValue("connected")
                    }
                    updateBroadcasterStatus()
                    // On failure the peer is left in place; the node is set back to reconnecting
                    // so that the watcher, which sees a failed ICE state, rebuilds the connection.
                    if ((state == PeerConnection.IceConnectionState.FAILED ||
                         state == PeerConnection.IceConnectionState.DISCONNECTED ||
                         state == PeerConnection.IceConnectionState.CLOSED) &&
                         isBroadcasting) {
                        // Only while the node stands: a listener that left has removed it.
                        val node = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId")
                        // Reading first avoids recreating a node the listener deleted when it
                        // left, since writing status alone would create the path again.
                        node.get().addOnSuccessListener { if (it.exists()) node.child("status").setValue("reconnecting") }
                        // No reconnect here — the next listener event in
                        // watchForListeners triggers a fresh offer/answer exchange.
                    }
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in onIceConnectionChange: ${e.message}")
                }
            }
            override fun onRemoveStream(stream: MediaStream) { /* no-op */ }
            override fun onDataChannel(dc: DataChannel) { /* no-op */ }
            override fun onRenegotiationNeeded() { /* no-op */ }
            override fun onSignalingChange(state: PeerConnection.SignalingState) { /* no-op */ }
            override fun onIceConnectionReceivingChange(receiving: Boolean) { /* no-op */ }
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) { /* no-op */ }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) { /* no-op */ }
        })

        // A failed peer creation is reported before the track is checked, so no peer is stored for
        // this listener.
        if (newPc == null) {
            Log.e("LiveBroadcastManager", "❌ Failed to create PeerConnection for listener $listenerId - createPeerConnection returned null")
            return false
        }

        // The audio track must exist before it can be added to the peer connection
        if (localAudioTrack == null) {
            Log.e("LiveBroadcastManager", "❌ Cannot connect listener $listenerId: localAudioTrack is null (broadcaster not streaming?)")
            newPc.close()
            return false
        }
        
        Log.d("LiveBroadcastManager", "✓ PeerConnection created for listener $listenerId, adding audio track")
        
        // addTrack returns an RtpSender, or null if the track was not added.
        try {
            // The track is attached with the stream id ARDAMSs0; in Unified Plan this sets up a
            // send-only audio sender for the offer.
            val sender: RtpSender? = newPc.addTrack(localAudioTrack!!, listOf("ARDAMSs0"))
            
            if (sender == null) {
                Log.e("LiveBroadcastManager", "❌ Failed to add audio track - addTrack returned null!")
                cleanupBroadcasterPeer(roomId, listenerId)
                return false
            }
            
            Log.d("LiveBroadcastManager", "✓ Audio track added successfully to peer connection")
            Log.d("LiveBroadcastManager", "   Track: ${sender.track()?.id()} kind=${sender.track()?.kind()}")
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "❌ Exception adding audio track: ${e.message}", e)
            cleanupBroadcasterPeer(roomId, listenerId)
            return false
        }
        
        // The peer is stored and its candidate counter reset before the offer is created, so
        // candidates gathered once the local description is set go under this listener from key 0.
        broadcasterPeers[listenerId]        = newPc
        broadcasterCandidateIdx[listenerId] = 0
        Log.d("LiveBroadcastManager", "✓ Peer added to broadcasterPeers map")

        // The offer is created with empty constraints, and the result goes to OfferCreateObserver
        // along with the peer, this manager and both ids.
        newPc.createOffer(OfferCreateObserver(newPc, this, roomId, listenerId), MediaConstraints())
        return true
    }

    /**
     * Watches one listener's answer until it takes the first valid one, then removes itself; the
     * peer to answer comes in as a parameter.
     */
    internal fun watchForAnswer(roomId: String, listenerId: String, pc: PeerConnection) {
        val answerRef = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/answer")
        val listener  = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    // Fires first with an empty answer node; the missing sdp returns quietly and
                    // the watch keeps waiting.
                    val sdp = snapshot.child("sdp").getValue(String::class.java) ?: return
                    
                    // Validate answer SDP before setting remote description
                    if (!isValidSdp(sdp)) {
                        Log.e("LiveBroadcastManager", "❌ Invalid answer SDP received for listener $listenerId")
                        return
                    }
                    
                    // A peer that already has a remote description ignores a repeated event
                    // carrying the same or a later answer.
                    if (pc.remoteDescription != null) {
                        Log.d("LiveBroadcastManager", "⏭️ Already have remote description, ignoring duplicate answer")
                        return
                    }

                    Log.d("LiveBroadcastManager", "📥 ANSWER RECEIVED from listener $listenerId - setting as remote description")
                    // The answer is applied through AnswerSdpObserver, which gets the listener id,
                    // this manager and the room.
                    pc.setRemoteDescription(AnswerSdpObserver(listenerId, this@LiveBroadcastManager, roomId), SessionDescription(SessionDescription.Type.ANSWER, sdp))
                    // one-shot: remove immediately so repeated answer events cannot re-enter this path
                    answerRef.removeEventListener(this)
                    // The map entry goes along with the Firebase listener, so cleanup does not try
                    // to remove it again.
                    answerListeners.remove(listenerId)
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "❌ Error in watchForAnswer.onDataChange: ${e.message}", e)
                }
            }
            override fun onCancelled(e: DatabaseError) {
                try {
                    Log.e("LiveBroadcastManager", "❌ watchForAnswer cancelled: ${e.message}")
                } catch (ex: Exception) {
                    Log.e("LiveBroadcastManager", "Error in watchForAnswer.onCancelled: ${ex.message}", ex)
                }
            }
        }
        // Recorded before it is added, so cleanup can find and remove it even if an event arrives
        // straight away.
        answerListeners[listenerId] = Pair(answerRef, listener)
        answerRef.addValueEventListener(listener)
    }

    /**
     * Applies each listener candidate to the given peer as its child appears; the watcher is
     * stored so cleanup can remove it.
     */
    internal fun watchForListenerCandidates(roomId: String, listenerId: String, pc: PeerConnection) {
        val candidatesRef = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/listenerCandidates")
        // addChildEventListener fires once per new child, so each ICE candidate is applied once.
        val listener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                try {
                    val sdp      = snapshot.child("sdp").getValue(String::class.java) ?: return
                    // A missing sdpMid becomes an empty string here, while CandidateChildListener
                    // uses "0" instead; a missing index becomes 0 in both.
                    val sdpMid   = snapshot.child("sdpMid").getValue(String::class.java) ?: ""
                    val mLineIdx = (snapshot.child("sdpMLineIndex").getValue(Long::class.java) ?: 0).toInt()
                    pc.addIceCandidate(IceCandidate(sdpMid, mLineIdx, sdp))
                } catch (e: Exception) {
                    Log.w("LiveBroadcastManager", "Failed to add listener ICE candidate: ${e.message}")
                }
            }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onCancelled(error: DatabaseError) {
                Log.w("LiveBroadcastManager", "❌ watchForListenerCandidates cancelled: ${error.message}")
            }
        }
        // Stored under the listener id, so a later watch for the same id replaces the stored
        // entry.
        listenerCandidateListeners[listenerId] = Pair(candidatesRef, listener)
        candidatesRef.addChildEventListener(listener)
        Log.d("LiveBroadcastManager", "✅ connectToListener complete for $listenerId - now waiting for answer & candidates")
    }

    /**
     * Logs a stack trace of the call before doing anything, then raises claimSession even when not
     * broadcasting, so a claim still in flight from an earlier start sees a session that no longer
     * matches.
     */
    fun stopBroadcast() {
        AppLogger.get().w("LiveBroadcastManager", "❌ stopBroadcast() called — isBroadcasting=$isBroadcasting, roomId=$broadcastRoomId")
        Log.d("LiveBroadcastManager", "stopBroadcast() called — isBroadcasting=$isBroadcasting")
        // Log who called stopBroadcast() (stacktrace)
        try {
            val t = Exception("stopBroadcast stacktrace")
            val sb = Log.getStackTraceString(t)
            Log.d("LiveBroadcastManager", "stopBroadcast stacktrace:\n$sb")
            AppLogger.get().d("LiveBroadcastManager", "Stop initiated from: ${sb.take(200)}")
        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "Failed to capture stacktrace: ${e.message}")
        }
        
        // Invalidates any claim still in flight
        claimSession++
        
        if (!isBroadcasting) {
            AppLogger.get().w("LiveBroadcastManager", "⏭️ Already stopped - nothing to do")
            return
        }
        // The flag is cleared first, so heartbeat, poll and listener callbacks that run while
        // teardown continues return early.
        isBroadcasting = false
        // The room id is copied because broadcastRoomId is cleared near the end, after the
        // Firebase cleanup has used it.
        val wasRoom = broadcastRoomId
        // The history entry is closed only when both a session key and a room exist.
        roomLogKey?.let { if (wasRoom.isNotEmpty()) RoomLog.broadcastEnded(wasRoom, it) }
        roomLogKey = null
        stopHeartbeat()
        stopListenerPolling()
        
        // Clear heartbeat from Firebase
        if (wasRoom.isNotEmpty()) {
            // Removing the heartbeat lets listeners that read it, such as the offer timeout, treat
            // the broadcaster as ended.
            database.child("prayerRooms/$wasRoom/webrtc/broadcasterHeartbeat")
                .removeValue()
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to clear heartbeat: ${e.message}")
                }
        }

        // Stop listener monitoring
        listenerMonitorListener?.let { l ->
            try {
                // The monitor was added on this same listeners path, so removal uses the copied
                // room id.
                database.child("prayerRooms/$wasRoom/webrtc/listeners").removeEventListener(l)
            } catch (e: Exception) {
                Log.e("LiveBroadcastManager", "Error removing listener monitor: ${e.message}")
            }
        }
        listenerMonitorListener = null
        // Removes the gate listeners and resets the gate to public and not loaded.
        stopWatchingRoomGate()

        // Stop watching for answers and candidates
        answerListeners.values.forEach { (ref, l) ->
            try { ref.removeEventListener(l) } catch (e: Exception) {}
        }
        // All pending answer and candidate watchers are cleared together, whatever state each peer
        // was in.
        answerListeners.clear()
        listenerCandidateListeners.values.forEach { (ref, l) ->
            try {
                when (l) {
                    is ValueEventListener -> ref.removeEventListener(l)
                    is ChildEventListener -> ref.removeEventListener(l)
                    else -> {}
                }
            } catch (e: Exception) {}
        }
        listenerCandidateListeners.clear()

        // Release all media resources
        val audioTrack  = localAudioTrack
        // The fields are nulled before the peers are closed, so connectToListener cannot attach a
        // track that is about to be disposed.
        val audioSource = localAudioSource
        localAudioTrack  = null
        localAudioSource = null

        // Close peer connections
        broadcasterPeers.values.forEach { pc -> try { pc.close() } catch (e: Exception) { Log.w("LiveBroadcastManager", "Error closing peer: ${e.message}") } }
        // Peers are closed before the track and source are disposed.
        broadcasterPeers.clear()
        broadcasterCandidateIdx.clear()
        // Dispose WebRTC audio objects
        try { 
            audioTrack?.dispose()
            audioSource?.dispose()
        } catch (e: Exception) { Log.w("LiveBroadcastManager", "Error disposing audio: ${e.message}") }
        // The processor is released before activeProcessor is cleared.
        broadcastAudioProcessor.release()
        activeProcessor = null

        // Clear Firebase state completely for new broadcasts.
        if (wasRoom.isNotEmpty()) {
            val logger = AppLogger.get()
            logger.d("LiveBroadcastManager", "📵 Clearing Firebase broadcast state for room $wasRoom...")
            // Clears the webrtc/isActive flag that listeners watch; a listener that saw it true
            // will stop and fire serviceBroadcastEnded.
            database.child("prayerRooms/$wasRoom/webrtc/isActive")
                .setValue(false)
                .addOnSuccessListener { logger.d("LiveBroadcastManager", "✓ isActive set to false") }
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to set isActive=false: ${e.message}")
                    logger.e("LiveBroadcastManager", "❌ Could not set isActive=false: ${e.message}")
                }

            // Deleting the whole listeners node removes every listener's status and signalling at
            // once.
            database.child("prayerRooms/$wasRoom/webrtc/listeners")
                .removeValue()
                .addOnSuccessListener { logger.d("LiveBroadcastManager", "✓ Listeners cleared") }
                .addOnFailureListener { e -> 
                    Log.w("LiveBroadcastManager", "Failed to clear listeners: ${e.message}")
                    logger.e("LiveBroadcastManager", "❌ Could not clear listeners: ${e.message}")
                }

            // Also clear currentBroadcast state
            database.child("prayerRooms/$wasRoom/currentBroadcast")
                .updateChildren(mapOf("isActive" to false, "broadcastId" to ""))
                .addOnSuccessListener { logger.d("LiveBroadcastManager", "✓ currentBroadcast updated") }
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to update currentBroadcast: ${e.message}")
                    logger.e("LiveBroadcastManager", "❌ Could not update currentBroadcast: ${e.message}")
                }
            
            // webrtc/isActive is cleared again so the next broadcast does not hit a phantom conflict.
            database.child("prayerRooms/$wasRoom/webrtc/isActive")
                .setValue(false)
                .addOnSuccessListener { logger.d("LiveBroadcastManager", "✓ webrtc/isActive cleared") }
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to clear webrtc/isActive: ${e.message}")
                    logger.e("LiveBroadcastManager", "❌ CRITICAL: Could not clear webrtc/isActive - next broadcast will fail with phantom conflict: ${e.message}")
                }

            // Clean up the activeBroadcasts entry so listeners know the broadcast ended
            database.child("activeBroadcasts/$wasRoom")
                .removeValue()
                .addOnSuccessListener { logger.d("LiveBroadcastManager", "✓ activeBroadcast removed") }
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to remove activeBroadcast: ${e.message}")
                    logger.e("LiveBroadcastManager", "❌ Could not remove activeBroadcast: ${e.message}")
                }
        }

        // Cleared after all paths built from wasRoom have been sent, so the next startBroadcast
        // begins with no room.
        broadcastRoomId = ""
        AppLogger.get().i("LiveBroadcastManager", "✅ Broadcast state cleared - ready for next broadcast")

        Log.d("LiveBroadcastManager", "onBroadcastStatus: Broadcast stopped")
        // Status and a zero listener count are sent directly on the calling thread, unlike
        // updateBroadcasterStatus, which posts them.
        onBroadcastStatus?.invoke("Broadcast stopped")
        onListenerCount?.invoke(0)

        // Reset audio routing to normal mode
        try {
            // Resets to normal mode with the speaker off, the same as stopListening does.
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
            Log.d("LiveBroadcastManager", "✓ Audio mode reset to NORMAL")
        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "⚠️ Failed to reset audio mode: ${e.message}")
        }
        
        // Notify UI that broadcast has stopped
        try {
            AppLogger.get().d("LiveBroadcastManager", "Invoking onBroadcastStopped callback to update UI")
            // The stopped callback is wrapped in a try, so a failing UI handler cannot break the
            // rest of stopBroadcast.
            onBroadcastStopped?.invoke()
        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "onBroadcastStopped handler threw: ${e.message}")
        }
    }

    // ── LISTENER ───────────────────────────────────────────────────────

    fun startListening(roomId: String, roomName: String = "broadcast") {
        try { Log.wtf("TOA_LISTENER", "🔴🔴🔴 START_LISTENING CALLED FOR ROOM: $roomId 🔴🔴🔴") } catch (_: Exception) {}
        Log.e("LiveBroadcastManager", "🔴 DEBUG: startListening() called with roomId=$roomId")
        Log.d("[WebRTC]", "━━━━ LISTENER START ━━━━ roomId=$roomId listenerUid=$listenerId")
        
        // Check if already listening to this room to prevent duplicate registrations
        if (isListeningState && listenRoomId == roomId) {
            // A repeat call for the room already being listened to does nothing, so the node is
            // not re-registered and its timestamp does not change.
            Log.d("[WebRTC]", "⏭️ Already listening to room $roomId, skipping duplicate registration")
            return
        }
        
        try {
            // Tears down any earlier listen, even one in another room, before the fields are
            // overwritten; when nothing is active it returns at once.
            stopListening()

            listenRoomId            = roomId
            listenRoomName          = roomName
            isListeningState        = true
            listenStartedAt         = System.currentTimeMillis()
            listenPrayer            = ""
            // Fetched without waiting; the prayer is filled in whenever the read returns.
            database.child("prayerRooms/$roomId").get().addOnSuccessListener { listenPrayer = BroadcastPrayer.prayerOf(it) }
            listenerCandidateIdx    = 0
            consumedBroadcasterCandidateCount = 0
            retryScheduled          = false
            offerRetryCount         = 0

            // Configure audio for incoming broadcast (loudspeaker mode)
            configureAudioForListening()

            // Sent on the calling thread, before any Firebase result has arrived.
            emitListenStatus("Connecting to broadcast…")

            // Watch for broadcast becoming active
            Log.d("[WebRTC]", "📡 Watching prayerRooms/$roomId/webrtc/isActive for broadcast confirmation")
            // Reset first so the first false value, seen before a broadcast starts, does not end
            // the listen.
            broadcastConfirmedActive = false
            val broadcastRef = database.child("prayerRooms/$roomId/webrtc/isActive")
            val broadcastL = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    try {
                        // A missing flag reads as false.
                        val isActive = snapshot.getValue(Boolean::class.java) ?: false
                        Log.d("[WebRTC]", "🔄 BROADCAST WEBRTC STATE: prayerRooms/$roomId/webrtc/isActive=$isActive")
                        if (isActive) {
                            broadcastConfirmedActive = true
                            mainHandler.post { emitListenStatus("Broadcaster active — connecting…") }
                        } else if (broadcastConfirmedActive && isListeningState) {
                            // Only a true-to-false change ends the listen; stopListening runs
                            // first, then the service is told the broadcast ended.
                            stopListening()
                            serviceBroadcastEnded?.invoke()
                        }
                    } catch (e: Exception) {
                        Log.e("LiveBroadcastManager", "Error in broadcastListener: ${e.message}", e)
                    }
                }
                override fun onCancelled(e: DatabaseError) {
                    Log.e("LiveBroadcastManager", "❌ broadcastListener cancelled: ${e.message}")
                }
            }
            broadcastActiveListener = broadcastL
            broadcastRef.addValueEventListener(broadcastL)

            // Register this listener so the broadcaster can see it
            val listenerRef = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId")
            Log.d("[WebRTC]", "📝 Registering listener to Firebase: prayerRooms/$roomId/webrtc/listeners/$listenerId")
            Log.e("LISTENER_TRACE", "🔴 STEP 1: Writing listener node with status='waiting' to Firebase")
            Log.e("LISTENER_TRACE", "   Path: prayerRooms/$roomId/webrtc/listeners/$listenerId")
            Log.e("LISTENER_TRACE", "   Listener ID: $listenerId")
            // setValue replaces the whole node, so it holds only the waiting status and a fresh
            // timestamp, and any old offer, answer or candidates are removed.
            listenerRef.setValue(mapOf("status" to "waiting", "timestamp" to System.currentTimeMillis()))
                .addOnSuccessListener {
                    Log.d("[WebRTC]", "✓ Listener registered successfully with ID: $listenerId")
                    Log.e("LISTENER_TRACE", "🔴 STEP 2: Firebase write SUCCEEDED - broadcaster should now see you in watchForListeners()")
                }
                .addOnFailureListener { e ->
                    Log.e("[WebRTC]", "❌ CRITICAL: Failed to write listener node: ${e.message}")
                    Log.e("LISTENER_TRACE", "🔴 STEP 2: Firebase write FAILED - ${e.message}")
                    Log.e("[WebRTC]", "   Check Firebase write permissions and network connectivity")
                    // A failed registration stops the listen, since the broadcaster could never
                    // see this node.
                    stopListening()
                }

            Log.d("LiveBroadcastManager", "Listener registration initiated for room $roomId with ID: $listenerId")
            
            // Start watching for the offer shortly after registering.
            mainHandler.postDelayed({
                // The offer watch starts 300 ms later and only if this listen is still current, so
                // a stop or a switch to another room in that gap cancels it.
                if (isListeningState && listenRoomId == roomId) {
                    Log.d("LiveBroadcastManager", "Starting offer watch for room $roomId")
                    watchForOffer(roomId)
                }
            }, 300)
            
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Error in startListening: ${e.message}", e)
            isListeningState = false
            emitListenStatus("Error: ${e.message}")
        }
    }

    /**
     * Each call installs a new offer watcher and a new 10-second timeout and replaces both stored
     * fields; the timeout re-registers and calls this again after a delay, up to offerMaxRetries
     * times.
     */
    internal fun watchForOffer(roomId: String) {
        Log.d("[WebRTC]", "⏱️ watchForOffer() - Waiting for broadcaster to send SDP offer (10s timeout)")
        val offerRef = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/offer")
        val l = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    // The first callback often sees no offer yet; the watch stays in place until
                    // an offer with sdp appears.
                    val sdp = snapshot.child("sdp").getValue(String::class.java) ?: return
                    Log.d("[WebRTC]", "✓ OFFER RECEIVED from broadcaster")
                    
                    // Validate offer SDP before processing
                    if (!isValidSdp(sdp)) {
                        Log.e("[WebRTC]", "❌ INVALID offer SDP: ${sdp.take(50)}...")
                        return
                    }
                    
                    // Update status to show offer received
                    database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/status").setValue("offer_received")
                    
                    // Only process if no connection in progress (second offers ignored)
                    if (listenerPeerConnection != null) {
                        // With a peer already present the offer is ignored, but the status above
                        // has already been set to offer_received.
                        Log.d("[WebRTC]", "⏭️ Ignoring offer — already have active connection")
                        return
                    }
                    Log.d("[WebRTC]", "🤝 Processing offer - creating local PeerConnection & answer")
                    // Cancel offer timeout on success
                    offerTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    // A successful offer resets the retry counter, so a later reconnect gets its
                    // full set of retries.
                    offerRetryCount = 0  // Reset for next broadcast
                    handleOffer(roomId, sdp)
                    // Removed after handleOffer so the same offer cannot be processed twice.
                    offerRef.removeEventListener(this)
                    offerWatchListener = null
                } catch (e: Exception) {
                    Log.e("[WebRTC]", "❌ Error in watchForOffer.onDataChange: ${e.message}", e)
                }
            }
            override fun onCancelled(e: DatabaseError) {
                try {
                    Log.e("[WebRTC]", "❌ CRITICAL: watchForOffer listener cancelled: ${e.message}")
                    Log.e("[WebRTC]", "App can no longer receive WebRTC offers - check Firebase connection")
                    // Also stop the offer timeout
                    offerTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    mainHandler.post { emitListenStatus("❌ Connection error: ${e.message}") }
                } catch (err: Exception) {
                    Log.e("[WebRTC]", "Error in watchForOffer.onCancelled: ${err.message}", err)
                }
            }
        }
        offerWatchListener = l
        offerRef.addValueEventListener(l)

        // Offer timeout: if no offer arrives within 10 seconds, re-register and
        // retry with backoff, up to offerMaxRetries times.
        val offerTimeout = Runnable {
            // The timeout acts only while the offer watch is still waiting and this listen is
            // still current; otherwise it does nothing.
            try {
                if (offerWatchListener != null && isListeningState && listenRoomId == roomId) {
                    // Retries 1 to offerMaxRetries re-register and try again; once the count has
                    // reached the maximum, the next timeout gives up.
                    if (offerRetryCount < offerMaxRetries) {
                        offerRetryCount++

                        // Backoff: 3s, 6s, 10s before each retry
                        val retryDelayMs = when (offerRetryCount) {
                            // Retry 1 waits 3 s, retry 2 waits 6 s, retry 3 waits 10 s; each delay
                            // is counted from when the node update completes, and is followed by
                            // another 10-second offer wait.
                            1 -> 3000L
                            2 -> 6000L
                            else -> 10000L
                        }

                        Log.w("[WebRTC]", "⏲️ OFFER TIMEOUT — No offer in 10 seconds")
                        Log.w("[WebRTC]", "🔄 Retry attempt $offerRetryCount/$offerMaxRetries (waiting ${retryDelayMs / 1000}s before retry)")
                        emitListenStatus("⏱️ Retrying connection (attempt $offerRetryCount/$offerMaxRetries)…")

                        // Remove old listener but keep trying
                        offerRef.removeEventListener(offerWatchListener!!)
                        // Clearing the field lets the earlier timeout's check fail if it runs
                        // again before the new watch begins.
                        offerWatchListener = null

                        // Re-register listener node so broadcaster knows we're still here
                        val listenerRef = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId")
                        Log.d("[WebRTC]", "📝 Re-registering listener node with fresh timestamp (signals broadcaster)")
                        // updateChildren changes only status and timestamp, so the broadcaster
                        // watcher sees waiting and a newer timestamp and rebuilds an existing
                        // peer.
                        listenerRef.updateChildren(mapOf(
                            "status" to "waiting",
                            "timestamp" to System.currentTimeMillis()
                        )).addOnCompleteListener {
                            // Wait before retrying to give broadcaster time to reconnect if needed
                            mainHandler.postDelayed({
                                // The retry waits for the write to complete, success or failure,
                                // and then only runs if this listen is still current.
                                if (isListeningState && listenRoomId == roomId) {
                                    Log.d("LiveBroadcastManager", "Retrying offer watch for room $roomId (attempt $offerRetryCount)")
                                    watchForOffer(roomId)
                                }
                            }, retryDelayMs)
                        }
                    } else {
                        // Give up after all retries are exhausted
                        Log.e("LiveBroadcastManager", "Broadcaster offer timeout after $offerMaxRetries retries for room $roomId")
                        // l and offerWatchListener are the same watcher here, since the timeout
                        // belongs to the watch installed in this same call.
                        offerRef.removeEventListener(l)
                        offerWatchListener = null

                        // Check if broadcaster is still alive by checking heartbeat
                        database.child("prayerRooms/$roomId/webrtc/broadcasterHeartbeat").get()
                            .addOnSuccessListener { heartbeatSnap ->
                                val age = System.currentTimeMillis() - (heartbeatSnap.getValue(Long::class.java) ?: 0L)
                                // The status reaches the UI when the read completes, after
                                // stopListening has already run and sent Listener stopped.
                                emitListenStatus(
                                    if (age > STALE_BROADCASTER_MS) "⚠️ Broadcaster stopped — ended"
                                    else "❌ Broadcaster not responding after ${offerMaxRetries + 1} attempts"
                                )
                            }
                            .addOnFailureListener { emitListenStatus("❌ Broadcaster not responding after ${offerMaxRetries + 1} attempts") }
                        // Runs at once, not after the heartbeat read; the read only chooses the
                        // message.
                        stopListening()
                    }
                }
            } catch (e: Exception) {
                Log.e("LiveBroadcastManager", "Error in offerTimeout: ${e.message}", e)
            }
        }
        offerTimeoutRunnable = offerTimeout
        mainHandler.postDelayed(offerTimeout, 10_000L)
    }

    /**
     * Creates the listener's single peer, stores it, applies the offer, creates and sets the
     * answer, writes it to the answer child, then starts watching broadcaster candidates and a
     * 15-second connection timeout.
     */
    private fun handleOffer(roomId: String, offerSdp: String) {
        val newPc = createPeerConnection(object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                try {
                    // Post-increment gives keys 0, 1, 2 and so on, matching the broadcaster's
                    // numbered candidate children.
                    val idx = listenerCandidateIdx++
                    database
                        .child("prayerRooms/$roomId/webrtc/listeners/$listenerId/listenerCandidates/$idx")
                        .setValue(mapOf("sdp" to candidate.sdp, "sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex))
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in onIceCandidate: ${e.message}")
                }
            }
            // In Unified Plan onAddTrack is the main path; this handler enables the stream's audio
            // tracks and turns the speaker on if a stream arrives this way.
            override fun onAddStream(stream: MediaStream) {
                // Called when the broadcaster's audio stream is added
                try {
                    Log.d("[WebRTC]", "🎵 AUDIO STREAM RECEIVED from broadcaster")
                    // Enable all audio tracks in the stream
                    val audioTracks = stream.audioTracks
                    audioTracks.forEach { track ->
                        track.setEnabled(true)
                        Log.d("[WebRTC]", "✓ Enabled audio track from stream: ${track.id()}")
                    }
                    // Routing and status are posted to the main thread from the WebRTC callback.
                    mainHandler.post {
                        try {
                            // Route to loudspeaker for incoming broadcast audio
                            Log.d("[WebRTC]", "🔊 Routing audio to speaker...")
                            emitListenStatus("🔊 Receiving audio…")
                            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                            audioManager.isSpeakerphoneOn = true
                            Log.d("[WebRTC]", "✓ Speaker enabled for broadcast audio")
                        } catch (e: Exception) {
                            Log.e("[WebRTC]", "❌ Speaker routing error: ${e.message}", e)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("[WebRTC]", "❌ Error in onAddStream: ${e.message}", e)
                }
            }
            override fun onDataChannel(dc: DataChannel) { /* no-op */ }
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                // Handle audio track receipt
                try {
                    val track = receiver.track()
                    Log.d("[WebRTC]", "📻 onAddTrack: ${track?.kind() ?: "unknown"} stream from broadcaster")
                    // Audio tracks go through onRemoteAudioTrackReceived, which enables them and
                    // routes output to the speaker; any other kind is only enabled.
                    if (track != null && track.kind() == "audio") {
                        onRemoteAudioTrackReceived(track as AudioTrack)
                    } else if (track != null) {
                        track.setEnabled(true)
                        Log.d("[WebRTC]", "✓ Non-audio track enabled: ${track.id()}")
                    }
                } catch (e: Exception) {
                    Log.e("[WebRTC]", "❌ Error in onAddTrack: ${e.message}", e)
                }
            }
            override fun onRenegotiationNeeded() { }
            override fun onSignalingChange(state: PeerConnection.SignalingState) { }
            override fun onRemoveStream(stream: MediaStream) { }
            override fun onIceConnectionReceivingChange(receiving: Boolean) { }
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) { }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) { }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                // Retry only on FAILED/DISCONNECTED, debounced to prevent retry loops
                try {
                    Log.d("LiveBroadcastManager", "Listener ICE: $state")
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> {
                            // A connection cancels the 15-second timeout, so it cannot stop a
                            // listen that succeeded.
                            connectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                            connectionTimeoutRunnable = null
                            Log.d("[WebRTC]", "✅ ICE connection ESTABLISHED")
                            database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/status").setValue("connected")
                            mainHandler.post {
                                emitListenStatus("🔊 Live audio streaming…")
                            }
                            // Clearing the last attempt time means the next failure can schedule a
                            // reconnect at once, with no debounce.
                            lastConnectionAttemptTime = 0L
                        }
                        PeerConnection.IceConnectionState.FAILED,
                        PeerConnection.IceConnectionState.DISCONNECTED -> {
                            mainHandler.post {
                                emitListenStatus("⚠️ Connection lost — retrying…")
                            }
                            // Only one reconnect may be pending, and none while stopped; CLOSED is
                            // not listed, so closing the peer during a reconnect or stop does not
                            // trigger another.
                            if (!retryScheduled && isListeningState) {
                                val now = System.currentTimeMillis()
                                val timeSinceLastAttempt = now - lastConnectionAttemptTime
                                // For example, a failure 1500 ms after the last attempt is only
                                // logged, while one 3000 ms or more later schedules a reconnect 3
                                // s on.
                                if (timeSinceLastAttempt >= connectionRetryDebounceMs) {
                                    lastConnectionAttemptTime = now
                                    retryScheduled = true
                                    // The reconnect closes the old peer and candidate watch, then
                                    // rewrites the node as waiting with a new timestamp and starts
                                    // a fresh offer watch; the broadcaster sees the newer
                                    // timestamp and sends a new offer.
                                    mainHandler.postDelayed({
                                        if (!isListeningState) return@postDelayed
                                        retryScheduled = false
                                        connectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                                        connectionTimeoutRunnable = null
                                        broadcasterCandidateListener?.let { (ref, l) ->
                                            when (l) { is ValueEventListener -> ref.removeEventListener(l); is ChildEventListener -> ref.removeEventListener(l); else -> {} }
                                        }
                                        broadcasterCandidateListener = null
                                        // The peer is closed and cleared before the new offer
                                        // watch starts, since watchForOffer ignores offers while a
                                        // peer exists.
                                        listenerPeerConnection?.close()
                                        listenerPeerConnection = null
                                        listenerCandidateIdx = 0
                                        consumedBroadcasterCandidateCount = 0
                                        Log.d("LiveBroadcastManager", "Listener reconnecting to room: $roomId")
                                        // setValue replaces the node, so the old offer, answer and
                                        // candidates are removed before the new handshake.
                                        database.child("prayerRooms/$roomId/webrtc/listeners/${listenerId}")
                                            .setValue(mapOf("status" to "waiting", "timestamp" to System.currentTimeMillis()))
                                        watchForOffer(roomId)
                                    }, 3000L)
                                } else {
                                    Log.d("LiveBroadcastManager", "Retry debounced (${timeSinceLastAttempt}ms since last attempt)")
                                }
                            }
                        }
                        else -> { }
                    }
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in onIceConnectionChange: ${e.message}")
                }
            }
        })

        if (newPc == null) {
            Log.e("LiveBroadcastManager", "Failed to create peer connection for offer")
            return
        }
        // Stored before the offer is applied, so a second offer arriving now is ignored by
        // watchForOffer.
        listenerPeerConnection = newPc
        // Answer creation starts only after the remote offer has been set.
        newPc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(p0: SessionDescription?) {}
            override fun onCreateFailure(error: String?) { Log.e("LiveBroadcastManager", "setRemote offer: $error") }
            override fun onSetFailure(error: String?)    { Log.e("LiveBroadcastManager", "setRemote offer: $error") }
            override fun onSetSuccess() {
                Log.d("LiveBroadcastManager", "✓ Remote offer set, creating answer...")
                newPc.createAnswer(object : SdpObserver {
                    override fun onCreateSuccess(answer: SessionDescription) {
                        Log.d("LiveBroadcastManager", "✓ Answer created, setting local description...")
                        
                        // Validate answer SDP before sending
                        if (!isValidSdp(answer.description)) {
                            Log.e("LiveBroadcastManager", "❌ Invalid answer SDP created")
                            return
                        }
                        
                        // The answer is set locally before it is written, so gathered candidates
                        // belong to this description.
                        newPc.setLocalDescription(object : SdpObserver {
                            override fun onCreateSuccess(p0: SessionDescription?) {}
                            override fun onCreateFailure(error: String?) { Log.e("LiveBroadcastManager", "setLocal answer: $error") }
                            override fun onSetFailure(error: String?)    { Log.e("LiveBroadcastManager", "setLocal answer: $error") }
                            override fun onSetSuccess()               {
                                Log.d("LiveBroadcastManager", "✓ Local answer set, sending to Firebase...")
                                
                                // Write answer to Firebase
                                database
                                    .child("prayerRooms/$roomId/webrtc/listeners/$listenerId/answer")
                                    .setValue(mapOf("sdp" to answer.description, "type" to answer.type.canonicalForm()))
                                    .addOnSuccessListener {
                                        Log.d("LiveBroadcastManager", "📤 ANSWER SENT to Firebase - listener_id=$listenerId broadcaster_id=$roomId")
                                        Log.d("LiveBroadcastManager", "✓ ICE Connection State: ${listenerPeerConnection?.iceConnectionState()}")
                                        Log.d("LiveBroadcastManager", "✓ Connection State: ${listenerPeerConnection?.connectionState()}")
                                        Log.d("LiveBroadcastManager", "✓ Signaling State: ${listenerPeerConnection?.signalingState()}")
                                        Log.d("WebRTC", "✓ Answer sent to broadcaster $roomId")
                                        // Watch for broadcaster ICE candidates once answer is sent
                                        watchForBroadcasterCandidates(roomId, newPc)
                                        // Timeout if no connection after 15 seconds
                                        val timeout = Runnable {
                                            // After 15 seconds with the peer still present and the
                                            // listen still running, the listen stops; a reconnect
                                            // in progress cancels this timeout first.
                                            if (listenerPeerConnection != null && isListeningState) {
                                                Log.e("LiveBroadcastManager", "Broadcaster connection timeout for room $roomId")
                                                mainHandler.post {
                                                    emitListenStatus("❌ Connection timeout — broadcaster not responding")
                                                }
                                                stopListening()
                                            }
                                        }
                                        // Replaces any earlier timeout reference; the earlier
                                        // runnable is not removed here.
                                        connectionTimeoutRunnable = timeout
                                        mainHandler.postDelayed(timeout, 15_000L)
                                    }
                                    .addOnFailureListener { e -> Log.e("LiveBroadcastManager", "❌ Failed to send answer: ${e.message}") }
                            }
                        }, answer)
                    }
                    override fun onCreateFailure(error: String?) { Log.e("LiveBroadcastManager", "Answer creation: $error") }
                    override fun onSetSuccess()              {}
                    override fun onSetFailure(error: String?)   { Log.e("LiveBroadcastManager", "Answer setLocal: $error") }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, offerSdp))
    }

    /**
     * Applies each broadcaster candidate to the given peer as its child appears; the watcher
     * replaces the stored one, which stopListening and the reconnect path remove.
     */
    internal fun watchForBroadcasterCandidates(roomId: String, pc: PeerConnection) {
        val candidatesRef = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/broadcasterCandidates")
        Log.d("[WebRTC]", "👁️ Watching for broadcaster ICE candidates at: prayerRooms/$roomId/webrtc/listeners/$listenerId/broadcasterCandidates")
        // addChildEventListener applies each new candidate exactly once as it arrives.
        val l = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                try {
                    val sdp      = snapshot.child("sdp").getValue(String::class.java) ?: return
                    // A missing sdpMid becomes an empty string and a missing index becomes 0.
                    val sdpMid   = snapshot.child("sdpMid").getValue(String::class.java) ?: ""
                    val mLineIdx = (snapshot.child("sdpMLineIndex").getValue(Long::class.java) ?: 0).toInt()
                    pc.addIceCandidate(IceCandidate(sdpMid, mLineIdx, sdp))
                    Log.d("WebRTC", "Added broadcaster ICE candidate")
                } catch (e: Exception) {
                    Log.w("LiveBroadcastManager", "Failed to add broadcaster ICE candidate: ${e.message}")
                }
            }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onCancelled(error: DatabaseError) {
                Log.e("[WebRTC]", "❌ watchForBroadcasterCandidates CANCELLED: ${error.message}")
                Log.e("[WebRTC]", "   Firebase Error Code: ${error.code}")
            }
        }
        // Stored before it is added, so stopListening can remove it even if a candidate arrives
        // straight away.
        broadcasterCandidateListener = Pair(candidatesRef, l)
        candidatesRef.addChildEventListener(l)
    }

    fun stopListening() {
        // Returns at once when not listening, so repeated calls write no extra history and send no
        // extra status.
        if (!isListeningState) return
        // A finished listen goes into the broadcast history that Analytics reads.
        val heardRoom = listenRoomId
        val heardPrayer = listenPrayer
        // Whole seconds heard, rounded down: 95 500 ms since the start gives 95.
        val heardSec = ((System.currentTimeMillis() - listenStartedAt) / 1000).toInt()
        // The history entry is written off the main thread with the values copied above, so the
        // fields can be reset right away.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            OfflineCacheManager.getInstance(context).recordBroadcast(heardRoom, heardPrayer, "webrtc://$heardRoom",
                heardSec, 1, SettingsFragment.getAudioQuality(context))
        }
        Log.d("LiveBroadcastManager", "Stopping listener for room: $listenRoomId")
        // The flags are cleared before teardown, so pending retries, offer timeouts and connection
        // timeouts that check them do nothing.
        isListeningState = false
        retryScheduled   = false
        broadcastConfirmedActive = false

        try {
            // Cancel any pending timeouts
            offerTimeoutRunnable?.let     { mainHandler.removeCallbacks(it) }
            connectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            offerTimeoutRunnable     = null
            connectionTimeoutRunnable = null

            // Stop watching for offers
            try {
                // Both removals build their paths from listenRoomId, which is only cleared at the
                // end of this method.
                offerWatchListener?.let {
                    database.child("prayerRooms/$listenRoomId/webrtc/listeners/$listenerId/offer")
                        .removeEventListener(it)
                }
            } catch (e: Exception) {
                Log.e("LiveBroadcastManager", "Error removing offer listener: ${e.message}")
            }

            // Stop watching broadcaster
            try {
                broadcastActiveListener?.let {
                    database.child("prayerRooms/$listenRoomId/webrtc/isActive")
                        .removeEventListener(it)
                }
            } catch (e: Exception) {
                Log.e("LiveBroadcastManager", "Error removing broadcast listener: ${e.message}")
            }

            // Remove the listener node, then stop watching broadcaster candidates.
            try {
                // Deleting the node tells the broadcaster this listener left: the poll drops its
                // peer, and the broadcaster's ICE handler does not recreate it.
                database.child("prayerRooms/$listenRoomId/webrtc/listeners/$listenerId").removeValue()
            } catch (e: Exception) {
                Log.e("LiveBroadcastManager", "Error removing listener node: ${e.message}")
            }

            try {
                broadcasterCandidateListener?.let { (ref, l) ->
                    when (l) {
                        is ValueEventListener -> ref.removeEventListener(l)
                        is ChildEventListener -> ref.removeEventListener(l)
                        else -> {}
                    }
                }
            } catch (e: Exception) {
                Log.e("LiveBroadcastManager", "Error removing candidate listener: ${e.message}")
            }
            
            // Close the peer connection
            listenerPeerConnection?.close()
            listenerPeerConnection = null

            // Reset audio mode (in try-catch for safety)
            try {
                // Speaker off and mode normal undo the routing set up for listening.
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.isSpeakerphoneOn = false
                audioManager.mode = AudioManager.MODE_NORMAL
            } catch (e: Exception) {
                Log.e("LiveBroadcastManager", "Audio reset error: ${e.message}")
            }
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Error in stopListening: ${e.message}", e)
        }

        // Reset state
        broadcastActiveListener     = null
        offerWatchListener          = null
        broadcasterCandidateListener = null
        listenerCandidateIdx        = 0
        consumedBroadcasterCandidateCount = 0
        listenRoomId                = ""
        listenRoomName              = ""

        // Sent on the calling thread each time a listen actually stops.
        emitListenStatus("Listener stopped")
    }

    // ═════════════════════════════════════════════════════════════════
    // HELPER METHODS - Decision Logic & State Tracking
    // ═════════════════════════════════════════════════════════════════

    /**
     * Check if autoplay is enabled in user settings.
     */
    private fun checkAutoplayEnabled(): Boolean {
        // Reads the user's autoplay setting from SettingsFragment.
        val isEnabled = SettingsFragment.isAutoplayEnabled(context)
        Log.d("LiveBroadcastManager", "  ✓ Autoplay check: enabled=$isEnabled")
        return isEnabled
    }

    /**
     * Determine if WebRTC listener connection should auto-start for this broadcast.
     *
     * @param broadcastRoomId The room being broadcasted
     * @param roomGeofenceValid Whether the geofence check passed
     * @return true if connection should start automatically
     */
    private fun shouldAutoConnect(broadcastRoomId: String, roomGeofenceValid: Boolean): Boolean {
        // Auto-connect needs all three: autoplay on, geofence valid, and not already listening to
        // that room; for example, autoplay and geofence true while already in the same room gives
        // false.
        val autoplayEnabled = checkAutoplayEnabled()
        val notAlreadyListening = !(isListeningState && listenRoomId == broadcastRoomId)
        val geofenceValid = roomGeofenceValid

        val shouldConnect = autoplayEnabled && geofenceValid && notAlreadyListening

        Log.d("LiveBroadcastManager", "shouldAutoConnect($broadcastRoomId, geo=$roomGeofenceValid):")
        Log.d("LiveBroadcastManager", "  - autoplay=$autoplayEnabled")
        Log.d("LiveBroadcastManager", "  - not_already_listening=$notAlreadyListening")
        Log.d("LiveBroadcastManager", "  - geoValid=$geofenceValid")
        Log.d("LiveBroadcastManager", "  → decision: canConnect=$shouldConnect")

        return shouldConnect
    }

    /**
     * Check whether the listener is registered in Firebase.
     *
     * @param broadcastRoomId The room ID to check
     * @param listenerId Our listener ID
     * @return the registration flag as set so far by the asynchronous read
     */
    private fun verifyListenerRegistered(broadcastRoomId: String, listenerId: String): Boolean {
        var isRegistered = false

        database.child("prayerRooms/$broadcastRoomId/webrtc/listeners/$listenerId")
            .get()
            .addOnSuccessListener { isRegistered = true }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "  ✗ Failed to verify listener registration: ${e.message}")
                isRegistered = false
            }

        return isRegistered
    }

    /**
     * Called when a remote audio track is received from the peer.
     *
     * @param audioTrack The remote audio track
     */
    private fun onRemoteAudioTrackReceived(audioTrack: AudioTrack?) {
        if (audioTrack == null) {
            Log.e("LiveBroadcastManager", "  ✗ Received null audio track!")
            return
        }

        try {
            // Enable track explicitly
            audioTrack.setEnabled(true)
            // Enables the track, then routes audio to the speaker, then posts the status line.
            Log.d("LiveBroadcastManager", "  ✓ Remote audio track enabled: ${audioTrack.id()}")

            // Trigger audio routing
            ensureAudioDeviceRouting()

            // Update UI on main thread
            mainHandler.post {
                emitListenStatus("🔊 Audio flowing...")
                Log.d("LiveBroadcastManager", "  ✓ Audio UI updated")
            }

        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ Error handling audio track: ${e.message}", e)
        }
    }

    /**
     * Route listener audio to the speaker.
     */
    private fun ensureAudioDeviceRouting(): Boolean {
        // Sets the same communication mode and speaker state as configureAudioForListening, and
        // reports whether that worked.
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true

            Log.d("LiveBroadcastManager", "  ✓ Audio routed to speaker (MODE_IN_COMMUNICATION + speaker=true)")
            true
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ Failed to route audio: ${e.message}", e)
            false
        }
    }

    /**
     * Check whether the answer was written to Firebase.
     */
    private fun validateAnswerSent(broadcastRoomId: String, listenerId: String): Boolean {
        var answerExists = false

        database.child("prayerRooms/$broadcastRoomId/webrtc/listeners/$listenerId/answer")
            .get()
            .addOnSuccessListener { answerExists = true }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "  ✗ Failed to validate answer: ${e.message}")
            }

        return answerExists
    }

    /**
     * Debug: Log current connection state for troubleshooting.
     */
    private fun logConnectionState(state: String, roomId: String) {
        // Logs the room, the given state, the listening flag and, when a peer exists, its ICE,
        // connection and signalling states, plus the autoplay setting.
        Log.d("LiveBroadcastManager", "═══ CONNECTION STATE ═══")
        Log.d("LiveBroadcastManager", "Room: $roomId")
        Log.d("LiveBroadcastManager", "State: $state")
        Log.d("LiveBroadcastManager", "IsListening: $isListeningState")
        Log.d("LiveBroadcastManager", "PeerConnection: ${if (listenerPeerConnection != null) "exists" else "null"}")

        if (listenerPeerConnection != null) {
            Log.d("LiveBroadcastManager", "  ICE state: ${listenerPeerConnection?.iceConnectionState()}")
            Log.d("LiveBroadcastManager", "  Connection state: ${listenerPeerConnection?.connectionState()}")
            Log.d("LiveBroadcastManager", "  Signaling state: ${listenerPeerConnection?.signalingState()}")
        }

        Log.d("LiveBroadcastManager", "Autoplay: ${checkAutoplayEnabled()}")
        Log.d("LiveBroadcastManager", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
    }

    /**
     * Debug: log the listener entries the broadcaster can see in Firebase.
     */
    private fun debugBroadcasterView(roomId: String) {
        // Uses a fresh root reference instead of the database field; both point at the same
        // database.
        val database = Firebase.database.reference
        database.child("prayerRooms/$roomId/webrtc/listeners")
            .get()
            .addOnSuccessListener { snapshot ->
                Log.d("LiveBroadcastManager", "\n═══ BROADCASTER VIEW CHECK ═══")
                // For each listener node it logs the status and whether offer and answer children
                // exist, as the broadcaster would read them.
                Log.d("LiveBroadcastManager", "Listeners visible to broadcaster: ${snapshot.childrenCount}")
                snapshot.children.forEach { listener ->
                    Log.d("LiveBroadcastManager", "  - listenerId=${listener.key}")
                    Log.d("LiveBroadcastManager", "    status=${listener.child("status").value}")
                    Log.d("LiveBroadcastManager", "    has_offer=${listener.child("offer").exists()}")
                    Log.d("LiveBroadcastManager", "    has_answer=${listener.child("answer").exists()}")
                }
                Log.d("LiveBroadcastManager", "═══════════════════════════\n")
            }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "Failed to get broadcaster view: ${e.message}")
            }
    }

    /**
     * DIAG 1: Verify audio track is not null and properly set up.
     */
    fun testAudioTrackValid(audioTrack: AudioTrack?): Boolean {
        // A track counts as valid only when its kind is audio and it is enabled; a disabled audio
        // track gives false.
        if (audioTrack == null) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 1: Audio track is NULL!")
            return false
        }

        return try {
            val trackId = audioTrack.id()
            val trackKind = audioTrack.kind()
            val enabled = audioTrack.enabled()
            val isValid = trackKind == "audio" && enabled

            Log.d("LiveBroadcastManager", "  ✓ DIAG 1: Track valid - id=$trackId, kind=$trackKind, enabled=$enabled → $isValid")
            isValid
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 1: Error checking track: ${e.message}")
            false
        }
    }

    /**
     * DIAG 2: Verify speaker is enabled and audio mode is correct.
     */
    fun verifySpeakerEnabled(): Boolean {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val mode = audioManager.mode
            val isSpeakerOn = audioManager.isSpeakerphoneOn
            // Correct only when the mode is MODE_IN_COMMUNICATION and the speaker is on, the same
            // pair the listening code sets.
            val isCorrect = mode == AudioManager.MODE_IN_COMMUNICATION && isSpeakerOn

            Log.d("LiveBroadcastManager", "  ✓ DIAG 2: Speaker - mode=${if (mode == AudioManager.MODE_IN_COMMUNICATION) "IN_COMMUNICATION" else "OTHER"}, speaker=$isSpeakerOn → correct=$isCorrect")
            isCorrect
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 2: Failed to check speaker: ${e.message}")
            false
        }
    }

    /**
     * DIAG 3: Validate ICE connection is fully established.
     */
    fun validateICEConnection(roomId: String): String {
        // Returns NO_PC without a peer, ERROR if reading the state throws, and otherwise the ICE
        // state's name, such as CONNECTED.
        val pc = listenerPeerConnection

        if (pc == null) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 3: PeerConnection is NULL")
            return "NO_PC"
        }

        return try {
            val iceState = pc.iceConnectionState()?.toString() ?: "?"
            val connState = pc.connectionState()?.toString() ?: "?"
            val sigState = pc.signalingState()?.toString() ?: "?"

            Log.d("LiveBroadcastManager", "  ✓ DIAG 3: ICE States - ice=$iceState, connection=$connState, signaling=$sigState")
            // Only the ICE state is returned; the connection and signalling states are just
            // logged.
            iceState
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 3: Failed to get ICE state: ${e.message}")
            "ERROR"
        }
    }

    /**
     * DIAG 4: Trace answer creation.
     */
    fun traceAnswerCreation(roomId: String, listenerId: String, answerSdp: String) {
        Log.d("LiveBroadcastManager", "  🔍 DIAG 4: Tracing answer creation...")

        // Only checks that the text is non-empty and contains v=0; unlike isValidSdp it needs no
        // media line, and it writes nothing itself.
        if (answerSdp.isEmpty()) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 4: Answer SDP is EMPTY!")
            return
        }

        val isValidSdp = answerSdp.contains("v=0")
        if (!isValidSdp) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 4: Answer SDP invalid (no v=0): ${answerSdp.take(50)}")
            return
        }

        Log.d("LiveBroadcastManager", "  ✓ DIAG 4: Answer SDP valid - size=${answerSdp.length}, contains m= ${answerSdp.contains("m=")}")
        Log.d("LiveBroadcastManager", "  📝 DIAG 4: Writing to Firebase: prayerRooms/$roomId/webrtc/listeners/$listenerId/answer")
    }

    /**
     * DIAG 5: Verify answer in Firebase.
     */
    fun verifyAnswerInFirebase(roomId: String, listenerId: String): Boolean {
        var answerExists = false
        val path = "prayerRooms/$roomId/webrtc/listeners/$listenerId/answer"

        database.child(path)
            .get()
            .addOnSuccessListener { snapshot ->
                answerExists = snapshot.exists()
                if (answerExists) {
                    val sdp = snapshot.child("sdp").value as? String
                    val type = snapshot.child("type").value as? String
                    Log.d("LiveBroadcastManager", "  ✓ DIAG 5: Answer in Firebase - type=$type, size=${sdp?.length}")
                } else {
                    Log.e("LiveBroadcastManager", "  ✗ DIAG 5: Answer NOT in Firebase at path: $path")
                }
            }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "  ✗ DIAG 5: Firebase query failed: ${e.message}")
            }

        return answerExists
    }

    /**
     * DIAG 6: Confirm broadcaster can see answer.
     */
    fun checkBroadcasterReceivesAnswer(roomId: String, listenerId: String) {
        val path = "prayerRooms/$roomId/webrtc/listeners/$listenerId"
        Log.d("LiveBroadcastManager", "  🔍 DIAG 6: Checking broadcaster view of listener $listenerId...")
        
        database.child(path)
            .get()
            .addOnSuccessListener { snapshot ->
                val hasOffer = snapshot.child("offer").exists()
                val hasAnswer = snapshot.child("answer").exists()
                Log.d("LiveBroadcastManager", "  ✓ DIAG 6: Broadcaster sees listener at $path - hasOffer=$hasOffer, hasAnswer=$hasAnswer")
                
                if (hasAnswer) {
                    Log.d("LiveBroadcastManager", "    └─ Broadcaster RECEIVED answer from listener!")
                } else {
                    Log.e("LiveBroadcastManager", "    └─ Broadcaster MISSING answer from listener")
                }
            }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "  ✗ DIAG 6: Failed to check broadcaster view: ${e.message}")
            }
    }

    /**
     * DIAG 7: Trace onAddTrack callback firing.
     */
    fun traceOnAddTrackFiring(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?, roomId: String) {
        Log.d("LiveBroadcastManager", "  🎵 DIAG 7: onAddTrack FIRED!")

        if (receiver == null) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 7: RtpReceiver is NULL!")
            return
        }

        try {
            val track = receiver.track()
            val trackId = track?.id() ?: "null"
            val trackKind = track?.kind() ?: "null"

            Log.d("LiveBroadcastManager", "  ✓ DIAG 7: Receiver valid - track=$trackId, kind=$trackKind, streams=${mediaStreams?.size ?: 0}")

            // Only logs whether an audio track arrived; it enables and routes nothing.
            if (track != null && trackKind == "audio") {
                Log.d("LiveBroadcastManager", "  ✅ DIAG 7: AUDIO track received (THIS IS CRITICAL PATH!)")
                Log.d("LiveBroadcastManager", "     Track enabled=${track.enabled()}, will call onRemoteAudioTrackReceived")
            } else {
                Log.e("LiveBroadcastManager", "  ⚠️ DIAG 7: Track is not audio or null!")
            }
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 7: Error in onAddTrack trace: ${e.message}", e)
        }
    }

    /**
     * Run full diagnostic check on audio flow.
     */
    fun runFullAudioDiagnostics(roomId: String) {
        Log.d("LiveBroadcastManager", "\n\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
        Log.d("LiveBroadcastManager", "\u2551          RUNNING FULL AUDIO DIAGNOSTICS                   \u2551")
        Log.d("LiveBroadcastManager", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
        Log.d("LiveBroadcastManager", "Room: $roomId")
        Log.d("LiveBroadcastManager", "Listener: $listenerId")
        Log.d("LiveBroadcastManager", "IsListening: $isListeningState")
        Log.d("LiveBroadcastManager", "ListenRoomId: $listenRoomId")

        // DIAG 1: Test the first receiver track
        if (listenerPeerConnection != null) {
            // Only the first receiver is tested, and it is cast to AudioTrack, so a non-audio
            // first track reaches testAudioTrackValid as null.
            val receivers = listenerPeerConnection?.receivers ?: emptyList()
            if (!receivers.isEmpty()) {
                val track = receivers.firstOrNull()?.track() as? AudioTrack
                testAudioTrackValid(track)
            } else {
                Log.e("LiveBroadcastManager", "  ✗ DIAG 1: No RtpReceivers found!")
            }
        }

        // DIAG 2: Verify speaker
        verifySpeakerEnabled()

        // DIAG 3: Validate ICE
        val iceState = validateICEConnection(roomId)
        // Compares against the exact name CONNECTED, so the COMPLETED, NO_PC and ERROR results
        // also log this warning.
        if (iceState != "CONNECTED") {
            Log.w("LiveBroadcastManager", "  ⚠️  WARNING: ICE not in CONNECTED state, audio may not flow!")
        }

        // DIAG 5-6: Check Firebase
        Log.d("LiveBroadcastManager", "  📡 Checking Firebase paths...")
        // These two Firebase checks finish asynchronously, after the closing banner below has been
        // logged.
        verifyAnswerInFirebase(roomId, listenerId)
        checkBroadcasterReceivesAnswer(roomId, listenerId)

        Log.d("LiveBroadcastManager", "\n\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
        Log.d("LiveBroadcastManager", "\u2551                   DIAGNOSTICS COMPLETE                     \u2551")
        Log.d("LiveBroadcastManager", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d\n")
    }

    /**
     * Read-only views of the two flags for callers outside this class.
     */
    val isCurrentlyBroadcasting get() = isBroadcasting
    val isCurrentlyListening    get() = isListeningState

    fun destroy() {
        // Stops the broadcast first and then the listen; each returns at once if its side is not
        // active.
        stopBroadcast()
        stopListening()
    }
}
