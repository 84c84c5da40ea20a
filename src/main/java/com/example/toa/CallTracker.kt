package com.example.toa

/**
 * Turns a stream of voiced/unvoiced frame decisions into discrete "call"
 * events with hangover debouncing: a call starts once enough voiced audio,
 * including one sustained run, has accumulated and ends after ~7 s of
 * silence, so encounters and not individual words are logged.
 *
 * Synchronous and Android-free.
 */
class CallTracker(
    private val onStart: (onsetMs: Long) -> Unit,
    private val onEnd: (Call) -> Unit,
    var startVoicedMs: Long = 3_000,
    var joinGapMs: Long = 2_500,
    var endGapMs: Long = 7_000,
    // Minimum longest contiguous voiced run before a call may start.
    var startRunMs: Long = 1_500,
    var startSpanMs: Long = 8_000,
) {
    data class Call(
        val onsetMs: Long,
        val endMs: Long,
        val voicedMs: Long,
        val longestGapMs: Long,
        // Contiguous-run statistics gathered during the call.
        val longestRunMs: Long = 0,
        val heldVoicedMs: Long = 0,
        val runs: Int = 0,
    ) {
        val durationMs: Long get() = endMs - onsetMs
        val density: Double
            get() = if (durationMs > 0) voicedMs.toDouble() / durationMs else 0.0
        val heldShare: Double
            get() = if (voicedMs > 0) heldVoicedMs.toDouble() / voicedMs else 0.0
        val meanRunMs: Long get() = if (runs > 0) voicedMs / runs else 0

        // Dense, mostly held voicing in runs averaging at least 250 ms.
        val looksLikeChant: Boolean
            get() = density >= 0.30 && heldShare >= 0.50 && meanRunMs >= 250
    }

    private var active = false
    private var onset = 0L
    private var voiced = 0L
    private var longestGap = 0L
    private var lastVoiced = 0L
    private var candidateStart = 0L
    private var candidateVoiced = 0L
    private var runMs = 0L
    private var longestRun = 0L
    private var held = 0L
    private var runCount = 0

    val inCall: Boolean get() = active

    fun reset() {
        active = false
        candidateStart = 0L
        candidateVoiced = 0L
        runMs = 0L
        longestRun = 0L
        held = 0L
        runCount = 0
    }

    private fun resetCandidate() {
        candidateStart = 0L
        candidateVoiced = 0L
        runMs = 0L
        longestRun = 0L
        held = 0L
        runCount = 0
    }

    private fun extendRun(frameMs: Long) {
        runMs += frameMs
        if (runMs > longestRun) longestRun = runMs
        when {
            // Crossing 500 ms credits the whole run so far as held; after that each frame adds its
            // own length.
            runMs >= HELD_RUN_MS && runMs - frameMs < HELD_RUN_MS -> held += runMs
            runMs > HELD_RUN_MS -> held += frameMs
        }
    }

    private fun endRun() {
        if (runMs > 0) runCount++
        runMs = 0L
    }

    val callOnsetMs: Long get() = onset

    fun add(frame: CallDetector.Frame, now: Long, frameMs: Long = 100) {
        if (frame.voiced) {
            if (!active) {
                val start = now - frameMs
                val gap = start - lastVoiced
                // A pending candidate is dropped if voicing paused longer than joinGapMs or has
                // spread beyond startSpanMs since it began.
                if (candidateStart != 0L && (gap > joinGapMs || now - candidateStart > startSpanMs)) {
                    resetCandidate()
                }
                // A gap over half a frame closes the current run, so adjacent frames count as one
                // contiguous run.
                if (candidateStart == 0L) candidateStart = start else if (gap > frameMs / 2) endRun()
                extendRun(frameMs)
                candidateVoiced += frameMs
                lastVoiced = now
                // Both totals must hold: 3 s of voiced audio including a 1.5 s unbroken run, by
                // default.
                if (candidateVoiced >= startVoicedMs && longestRun >= startRunMs) {
                    active = true
                    // The call is dated from the candidate's first voiced frame, not from the
                    // frame that triggered it.
                    onset = candidateStart
                    voiced = candidateVoiced
                    longestGap = 0L
                    onStart(onset)
                }
            } else {
                // Gaps are measured from the previous voiced frame's end to this frame's start;
                // back-to-back frames give zero.
                val gap = now - frameMs - lastVoiced
                if (gap > longestGap) longestGap = gap
                if (gap > frameMs / 2) endRun()
                extendRun(frameMs)
                voiced += frameMs
                lastVoiced = now
            }
        } else if (active && now - lastVoiced > endGapMs) {
            endRun()
            active = false
            val call = Call(
                onsetMs = onset,
                endMs = lastVoiced,
                voicedMs = voiced,
                longestGapMs = longestGap,
                longestRunMs = longestRun,
                heldVoicedMs = held,
                runs = runCount,
            )
            // Run statistics are cleared before onEnd so the next candidate starts fresh; the Call
            // already holds its copies.
            resetCandidate()
            onEnd(call)
        } else if (!active && candidateStart != 0L && now - lastVoiced > joinGapMs) {
            resetCandidate()
        }
    }

    private companion object {
        const val HELD_RUN_MS = 500L
    }
}
