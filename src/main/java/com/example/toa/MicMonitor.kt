package com.example.toa

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Listens to the room microphone and reports how loud it is.
 */
class MicMonitor(
    private val ctx: Context,
    private val onChange: () -> Unit = {}
) {
    companion object {
        private const val TAG = "MicMonitor"
        private const val RATE = 16_000
        private const val FRAME = 1600           // 100 ms

        // After this long on a silent external microphone, move on to the
        // next one that might have sound in it.
        private const val DEAD_AFTER_MS = 20_000L
        // A frame whose loudest sample is at or below this counts as silence.
        private const val DEAD_PEAK = 6          // of 32767

        // How long to listen to the chosen microphone when checking whether it
        // has come back.
        private const val PROBE_MS = 5_000L

        // While we are listening to a fallback instead of the chosen
        // microphone, look again this often — it may have come back.
        private const val RETRY_CHOSEN_MS = 120_000L
    }

    private val main = Handler(Looper.getMainLooper())
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    private var record: AudioRecord? = null
    private var current: AudioDeviceInfo? = null
    // Written on the caller's thread by start/stop and read on the audio thread.
    @Volatile private var running = false

    /** Current level in dBFS (0 = full scale, more negative = quieter). */
    @Volatile var levelDb = -90.0

    /** Loudest moment over the last second — easier to read than the raw meter. */
    @Volatile var peakDb = -90.0

    /** What the app currently has the microphone doing. */
    @Volatile var status = "Not listening"

    /** The microphone actually in use right now, by name. */
    @Volatile var inputLabel = ""

    /**
     * True when a specific microphone was chosen and a different one is in
     * use instead.
     */
    @Volatile var usingFallback = false

    /**
     * Feed every frame to a second listener as well. Called on the audio
     * thread, so make it cheap.
     */
    @Volatile var onFrame: ((CallDetector.Frame) -> Unit)? = null

    /**
     * The call detector, fed off the same frames as the meter.
     */
    private val detector = CallDetector(RATE)

    /** Write audio out to a sound file, if one is open. */
    @Volatile var recorder: SampleRecorder? = null

    private var lastStatus = ""
    private var deadSince = 0L
    private var fallbackSince = 0L
    private var knownInputs: Set<String> = emptySet()
    private var secondStart = 0L
    private var secondPeak = -90.0

    // ------------- start / stop -------------

    fun start() {
        if (running) return
        if (!RoomMic.hasPermission(ctx)) {
            postStatus("🎙 Microphone permission is off")
            return
        }
        running = true

        val t = HandlerThread("room-mic").apply { start() }
        thread = t
        val h = Handler(t.looper).also { handler = it }

        val mgr = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mgr.registerAudioDeviceCallback(deviceCallback, h)

        // Device listing and the first open run on the audio thread, like every later reopen, so
        // these fields are only touched there.
        h.post {
            knownInputs = RoomMic.inputs(ctx).map { RoomMic.key(it) }.toSet()
            reopen("")
        }
    }

    fun stop() {
        if (!running) return
        running = false
        try {
            val mgr = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            mgr.unregisterAudioDeviceCallback(deviceCallback)
        } catch (e: Exception) {}

        val h = handler
        val t = thread
        handler = null
        thread = null
        // Release and quit run on the audio thread after anything already queued, so the loop
        // never reads from a released AudioRecord. Waiting for them keeps a start() right after
        // from racing the old thread on the shared fields.
        if (h != null) h.post {
            release()
            t?.quitSafely()
        } else {
            t?.quitSafely()
        }
        t?.join()
        levelDb = -90.0
        peakDb = -90.0
        postStatus("Not listening")
    }

    /** Whether the microphone in use is an external one and not a fallback. */
    val onExternalInput: Boolean get() {
        val dev = current ?: return false
        return RoomMic.isExternal(dev) && !usingFallback
    }

    // ------------- devices appearing and disappearing -------------

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
            handler?.post { checkInputs("an input was plugged in") }
        }
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
            handler?.post { checkInputs("an input was unplugged") }
        }
    }

    private fun checkInputs(why: String) {
        val now = RoomMic.inputs(ctx).map { RoomMic.key(it) }.toSet()
        // Adding or removing a device that is not an input leaves this set unchanged and does not
        // interrupt recording.
        if (now == knownInputs) return          // same inputs as before
        knownInputs = now
        reopen(why)
    }

    // ------------- choosing and opening an input -------------

    /**
     * The order to try microphones in: the one chosen, then external inputs,
     * then built-in ones; null (the default input) when there is nothing else.
     */
    private fun candidates(): List<AudioDeviceInfo?> {
        val devices = RoomMic.inputs(ctx)
        val chosen = RoomMic.chosen(ctx)
        val picked = devices.firstOrNull { RoomMic.key(it) == chosen }
        val external = devices.filter { RoomMic.isExternal(it) && it !== picked }
        val internal = devices.filter { !RoomMic.isExternal(it) && it !== picked }

        val order = ArrayList<AudioDeviceInfo?>()
        picked?.let { order.add(it) }
        val autoed = chosen == "auto"
        // A microphone that was picked and is not a fallback is the only candidate until it is
        // skipped as dead; then the others follow it, so a silent chosen input can be swapped.
        if (autoed || picked == null || usingFallback || RoomMic.key(picked) in skip) {
            // External inputs go ahead of built-in ones.
            order.addAll(external)
            order.addAll(internal)
        }
        // Null means no preferred device, so AudioRecord uses whatever the system routes to.
        if (order.isEmpty()) order.add(null)
        return order
    }

    private fun reopen(why: String) {
        if (!running) return
        if (why.isNotEmpty()) Log.d(TAG, "Re-opening: $why")
        release()
        deadSince = 0L

        // Skip anything we just decided was dead; it gets another go once
        // nothing else is left.
        val pool = candidates().filter { it == null || RoomMic.key(it) !in skip }
        // When every candidate has been skipped, the list is cleared and the first candidate is
        // tried again rather than staying closed.
        val next = pool.firstOrNull() ?: run {
            skip.clear()
            candidates().firstOrNull()
        }
        open(next)
    }

    private val skip = HashSet<String>()

    private fun open(device: AudioDeviceInfo?) {
        if (!running) return
        val minBuf = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        try {
            val rec = AudioRecord(
                MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, FRAME * 2 * 4))
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release(); throw IllegalStateException("not initialised")
            }
            // The preferred device is set after the state check and before recording starts, so
            // the route is chosen when capture begins.
            if (device != null) rec.preferredDevice = device
            rec.startRecording()
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                rec.release(); throw IllegalStateException("did not start")
            }
            record = rec
            current = device
            inputLabel = device?.let { RoomMic.label(it) } ?: "Default microphone"
            val chosen = RoomMic.chosen(ctx)
            // With "auto" nothing counts as a fallback; otherwise any device whose key differs
            // from the chosen one does, including the default input (null).
            usingFallback = chosen != "auto" && device?.let { RoomMic.key(it) } != chosen
            // Only set on the first switch to a fallback, so hopping between fallbacks does not
            // keep pushing back the retry of the chosen microphone.
            if (usingFallback && fallbackSince == 0L) fallbackSince = SystemClock.elapsedRealtime()
            if (!usingFallback) fallbackSince = 0L
            postStatus(if (usingFallback)
                "🎙 The chosen input is silent — listening on $inputLabel"
            else "🎙 Listening · $inputLabel")
            handler?.removeCallbacks(loop)
            handler?.post(loop)
        } catch (e: Exception) {
            Log.w(TAG, "Could not open the microphone: ${e.message}")
            postStatus("🎙 Microphone busy — trying again")
            // Any failure while opening, including a busy microphone, retries the full selection
            // after five seconds.
            handler?.postDelayed({ reopen("") }, 5_000L)
        }
    }

    private val buf = ShortArray(FRAME)

    private val loop = object : Runnable {
        override fun run() {
            val rec = record ?: return
            if (!running) return

            val n = try {
                rec.read(buf, 0, buf.size)
            } catch (e: Exception) { -1 }
            // A failed or empty read ends this loop; the recording is reopened a second later
            // instead of spinning on a broken input.
            if (n <= 0) { handler?.postDelayed({ reopen("read failed") }, 1_000L); return }

            var sumSq = 0.0; var frameMax = 0
            for (i in 0 until n) {
                val s = buf[i].toInt()
                // Squared as a Double so a frame of full-scale samples cannot overflow an Int sum;
                // 1600 samples of 32767 squared is about 1.7e12.
                sumSq += s.toDouble() * s
                // Negated by hand on the Int, so -32768 becomes 32768 rather than wrapping as it
                // would on a Short.
                val a = if (s < 0) -s else s
                if (a > frameMax) frameMax = a
            }
            val rms = sqrt(sumSq / n)
            // An RMS under one step is reported as the -90 floor rather than taking log10 of a
            // value near zero. Example: rms 3277 gives 20·log10(0.1) = -20 dBFS.
            levelDb = if (rms < 1.0) -90.0 else 20.0 * log10(rms / 32768.0)

            // Hand the audio to the detector as well, and to the recorder if we
            // are writing a file out.
            val frame = detector.analyse(buf, n)
            recorder?.write(buf, n, frame)
            onFrame?.invoke(frame)

            // Hold the peak for a second so a short burst is still visible.
            val now = SystemClock.elapsedRealtime()
            if (levelDb > secondPeak) secondPeak = levelDb
            // peakDb holds the loudest level seen in the last full second; it updates once a
            // second, not every frame.
            if (now - secondStart >= 1_000L) {
                peakDb = secondPeak; secondPeak = -90.0; secondStart = now
            }

            // An external microphone that captures nothing for long enough is
            // no use; skip it and move on.
            val dev = current
            // Built-in microphones are never marked dead, so there is always something to fall
            // back to.
            if (dev != null && RoomMic.isExternal(dev) && frameMax <= DEAD_PEAK) {
                if (deadSince == 0L) deadSince = now
                if (now - deadSince >= DEAD_AFTER_MS) {
                    Log.d(TAG, "$inputLabel is dead — moving on")
                    // Skipped before reopening so candidates() moves past this device on the next
                    // pick.
                    current?.let { skip.add(RoomMic.key(it)) }
                    reopen("dead input")
                    return
                }
            } else {
                deadSince = 0L
            }

            // While on something other than the chosen microphone, check the
            // chosen one again every so often; it may have come back.
            if (usingFallback && fallbackSince != 0L &&
                now - fallbackSince >= RETRY_CHOSEN_MS) {
                // Reset before probing, so a failed probe waits another full interval before
                // trying again.
                fallbackSince = now
                skip.clear()
                RoomMic.inputs(ctx).firstOrNull { RoomMic.key(it) == RoomMic.chosen(ctx) }
                    ?.let { probe(it) ; return }
            }

            handler?.post(this)
        }
    }

    /**
     * Briefly listen to a microphone to see whether it actually hears anything,
     * without letting it take over for good first.
     */
    private fun probe(device: AudioDeviceInfo) {
        val previous = current
        release()
        var rec: AudioRecord? = null
        try {
            rec = AudioRecord(
                MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 2 * 4))
            rec.preferredDevice = device
            rec.startRecording()
            val until = SystemClock.elapsedRealtime() + PROBE_MS
            var frameMax = 0
            // Blocks the audio thread for up to PROBE_MS; the meter and detector get no frames
            // meanwhile. Stops early once stop() clears running.
            while (SystemClock.elapsedRealtime() < until && running) {
                // A negative error code is treated as no samples, so a failing read only spins
                // until the deadline.
                val n = rec.read(buf, 0, buf.size).coerceAtLeast(0)
                for (i in 0 until n) { val a = abs(buf[i].toInt()); if (a > frameMax) frameMax = a }
            }
            rec.stop(); rec.release()
            if (frameMax > DEAD_PEAK) { open(device); return }   // it is live; take it
        } catch (e: Exception) {
            rec?.release()
            Log.d(TAG, "Probe failed: ${e.message}")
        }
        // Reached when the probe hears nothing or throws; `previous` may be null, which reopens
        // the default input.
        open(previous)                                           // back to what we had
    }

    private fun release() {
        try { record?.stop() } catch (e: Exception) {}
        try { record?.release() } catch (e: Exception) {}
        record = null
        current = null
    }

    private fun postStatus(s: String) {
        status = s
        // The callback goes to the main thread only on a change, because the loop calls this on
        // every reopen.
        if (s != lastStatus) {
            lastStatus = s
            main.post(onChange)
        }
    }
}
