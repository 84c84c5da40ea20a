/*
 * Checks that CallDetector.analyse reports silence as unvoiced and a 200 Hz tone as voiced, with
 * the reported pitch within 5 Hz of the true one.
 */
package com.example.toa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class CallDetectorTest {

    private fun stereoTone(hz: Double, amplitude: Double, frames: Int = 1600): ShortArray {
        val buf = ShortArray(frames * 2)
        for (i in 0 until frames) {
            // The tone is built at 8000 samples per second, and each frame writes the same sample
            // to left and right. 1600 frames fill 3200 shorts, which is 0.2 s or 40 cycles at 200
            // Hz.
            val s = (amplitude * sin(2 * PI * hz * i / 8000.0)).toInt().toShort()
            buf[2 * i] = s
            buf[2 * i + 1] = s
        }
        return buf
    }

    @Test
    fun voicedToneIsDetectedAndSilenceIsNot() {
        val detector = CallDetector()
        val quiet = detector.analyse(ShortArray(3200), 3200)
        assertFalse(quiet.voiced)

        // Amplitude 8000 is about a quarter of the 16-bit range.
        val tone = detector.analyse(stereoTone(200.0, 8000.0), 3200)
        assertTrue(tone.voiced)
        assertEquals(200.0, tone.pitchHz, 5.0)
    }
}
