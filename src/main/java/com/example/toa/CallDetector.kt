package com.example.toa

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Detects human voiced vocal activity (pitched sound) in live PCM frames and
 * estimates the background noise floor.
 *
 * Works on a mono signal formed by averaging the stereo LEFT/RIGHT channels.
 */
class CallDetector(private val sampleRate: Int = 16_000) {

    data class Frame(
        val levelDb: Double,
        val floorDb: Double,
        val pitchHz: Double,
        val clarity: Double,
        val voiced: Boolean,
    )

    var noiseFloorDb: Double = -60.0
        private set

    /** @param buf interleaved stereo 16-bit samples, @param n used sample count */
    fun analyse(buf: ShortArray, n: Int): Frame {
        // Empty input reports a -90 dB unvoiced frame and leaves the noise floor untouched.
        if (n <= 0) return Frame(-90.0, noiseFloorDb, 0.0, 0.0, false)

        var sumSq = 0.0
        for (i in 0 until n) {
            val s = buf[i].toDouble()
            sumSq += s * s
        }
        // RMS runs over all n interleaved samples, both channels together.
        val rms = sqrt(sumSq / n)
        // Levels are dBFS against 32768; an RMS below one count is clamped to -90 rather than
        // taking a log near zero.
        val levelDb = if (rms < 1.0) -90.0 else 20.0 * log10(rms / 32768.0)

        // Track the background level: snap down fast, creep up very slowly, so
        // a sustained call never gets absorbed into the floor.
        noiseFloorDb = if (levelDb < noiseFloorDb) {
            // The floor never drops below -80 dB.
            max(levelDb, -80.0)
        } else {
            // Rising moves 0.2% of the gap per frame and stops at -35 dB; from -60 with a -20 dB
            // frame the floor gains 0.08 dB.
            min(noiseFloorDb + (levelDb - noiseFloorDb) * 0.002, -35.0)
        }

        // A frame must be 8 dB above the floor and at least -55 dB before the pitch search runs.
        if (levelDb < noiseFloorDb + LOUDER_THAN_FLOOR_DB || levelDb < MIN_LEVEL_DB) {
            return Frame(levelDb, noiseFloorDb, 0.0, 0.0, false)
        }

        var pitch = 0.0
        var clarity = 0.0

        // Window length, lag range and pitch are all derived from half the
        // configured sample rate.
        val rate = sampleRate / 2

        // Average the central stereo frames into a zero-mean mono signal
        // before the pitch search.
        val framesAvail = n / 2
        // With the default 16 kHz, rate is 8000, so at most 400 stereo frames are used.
        val delta = min(framesAvail, rate / 20)
        // Rounded down to an even index so each pair starts on a left sample.
        val offset = ((framesAvail - delta) / 2) * 2
        val mono = DoubleArray(delta)
        var mean = 0.0
        for (i in 0 until delta) {
            val idx = offset + i * 2
            mono[i] = (buf[idx].toDouble() + buf[idx + 1].toDouble()) / 2.0
            mean += mono[i]
        }
        mean /= delta
        for (i in 0 until delta) mono[i] -= mean

        // At rate 8000 lags span 16 to 114, i.e. 500 Hz down to about 70 Hz; maxLag also stays
        // within half the window.
        val minLag = rate / 500          // 70-500 Hz fundamental
        val maxLag = min(rate / 70, delta / 2)

        var energyFull = 0.0
        for (i in 0 until delta) energyFull += mono[i] * mono[i]

        if (energyFull > 0.0) {
            var best = 0.0
            var bestLag = 0
            for (lag in minLag..maxLag) {
                val m = delta - lag
                var energyPart = 0.0
                var corrPart = 0.0
                for (i in 0 until m) {
                    corrPart += mono[i] * mono[i + lag]
                    energyPart += mono[i + lag] * mono[i + lag]
                }
                val r = if (energyPart > 0.0) {
                    // Normalised correlation: the lagged tail's energy times the whole window's
                    // energy, so clarity is at most 1 for positive correlation.
                    corrPart / sqrt(energyPart * energyFull)
                } else {
                    0.0
                }
                if (r > best) {
                    best = r
                    bestLag = lag
                }
            }
            clarity = best
            // bestLag stays 0 when no lag correlates positively, leaving pitch at 0 and the frame
            // unvoiced.
            if (bestLag > 0) pitch = rate / bestLag.toDouble()
        }

        val voiced = clarity >= MIN_CLARITY && pitch in 70.0..500.0
        return Frame(levelDb, noiseFloorDb, pitch, clarity, voiced)
    }

    companion object {
        const val LOUDER_THAN_FLOOR_DB = 8.0
        const val MIN_CLARITY = 0.35
        const val MIN_LEVEL_DB = -55.0
    }
}
