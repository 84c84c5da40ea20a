package com.example.toa

import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.util.Log

/**
 * Attaches an audio effect chain to an audio session so the broadcast audio sounds clearer
 * and more spacious.
 *
 * Two stages:
 *  1. Equalizer — boosts the band closest to the speech fundamental (~300 Hz).
 *  2. EnvironmentalReverb — adds a large-hall reverb.
 */
class BroadcastAudioProcessor {

    companion object {
        private const val TAG = "BroadcastAudioProcessor"

        /**
         * Default gain as a linear multiplier. 1.5 = +3.5 dB.
         */
        const val DEFAULT_GAIN = 1.5f
    }

    private var equalizer: Equalizer? = null
    private var reverb: EnvironmentalReverb? = null

    /**
     * Creates and attaches the audio effect chain to the given [audioSessionId].
     * Calling attach() while already attached will release the previous effects first.
     */
    fun attach(audioSessionId: Int = 0) {
        // Releasing first means a second attach() never leaves the previous session's effects
        // alive alongside the new ones.
        release()
        try {
            setupEqualizer(audioSessionId)
            setupReverb(audioSessionId)
            Log.d(TAG, "Audio effects attached to session $audioSessionId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to attach audio effects: ${e.message}")
            // If the reverb fails after the equalizer was created, this frees the equalizer too,
            // so the processor is never left half-attached.
            release()
        }
    }

    /**
     * Boosts the frequency band closest to the speech fundamental (~300 Hz) so voices
     * stand out more clearly.
     */
    private fun setupEqualizer(sessionId: Int) {
        // Priority 0; session 0 addresses the global output mix, which is what the default
        // argument of attach() selects.
        // Stored at once, so release() frees it even when a setter below throws.
        val eq = Equalizer(0, sessionId).also { equalizer = it }
        val bandCount = eq.numberOfBands

        // Find the band whose center frequency is closest to 300 Hz (speech fundamental)
        var bestBand: Short = 0
        var bestDiff = Int.MAX_VALUE
        for (i in 0 until bandCount) {
            // Center frequencies are in milliHertz, so 300 Hz is 300_000. Example: for bands at
            // 60, 230 and 910 Hz the 230 Hz band wins with a difference of 70_000. The strict <
            // keeps the lower band on a tie.
            val centerMilliHz = eq.getCenterFreq(i.toShort())
            val diffFrom300hz = Math.abs(centerMilliHz - 300_000)
            if (diffFrom300hz < bestDiff) {
                bestDiff = diffFrom300hz
                bestBand = i.toShort()
            }
        }

        // Boost by 3 dB = 300 mB (millibels); clamp to the device-reported band ceiling
        val maxLevel = eq.bandLevelRange[1].toInt()
        // Example: if the device ceiling is 1500 mB the boost stays 300; if the ceiling is 200 mB
        // the boost is 200.
        val boostMb = minOf(300, maxLevel).toShort()
        eq.setBandLevel(bestBand, boostMb)

        val centerHz = eq.getCenterFreq(bestBand) / 1000
        Log.d(TAG, "EQ: band $bestBand (${centerHz} Hz) boosted by $boostMb mB")

        eq.enabled = true
    }

    /**
     * Large-hall reverb: decay time and room level produce a gentle spatial cue
     * without overwhelming speech.
     */
    private fun setupReverb(sessionId: Int) {
        // Stored at once, so release() frees it even when a setter below throws.
        val rev = EnvironmentalReverb(0, sessionId).also { reverb = it }
        // Levels are in millibels, delays and decay time in milliseconds, and decayHFRatio and
        // diffusion/density in per-mille.
        rev.roomLevel     = (-1500).toShort()  // -15 dB
        rev.roomHFLevel   = (-800).toShort()   // -8 dB — slight high-freq roll-off
        rev.decayTime     = 2500               // 2.5 s decay
        rev.decayHFRatio  = 600.toShort()      // 0.6 — HF decays slightly faster than LF
        rev.reflectionsLevel = (-2800).toShort() // -28 dB — early reflections
        rev.reflectionsDelay = 25              // 25 ms
        rev.reverbLevel   = (-1200).toShort()  // -12 dB
        rev.reverbDelay   = 45                 // 45 ms
        rev.diffusion     = 850.toShort()      // dense reverb
        rev.density       = 800.toShort()
        rev.enabled       = true
        Log.d(TAG, "Reverb attached — 2.5 s large-hall simulation")
    }

    /**
     * Each release is caught separately so a failure in one still frees the other. Nulling the
     * fields makes repeated calls do nothing further.
     */
    fun release() {
        try { equalizer?.release() } catch (e: Exception) { Log.w(TAG, "EQ release: ${e.message}") }
        try { reverb?.release() } catch (e: Exception) { Log.w(TAG, "Reverb release: ${e.message}") }
        equalizer = null
        reverb    = null
        Log.d(TAG, "Audio effects released")
    }

    fun gain(): Float = DEFAULT_GAIN
}
