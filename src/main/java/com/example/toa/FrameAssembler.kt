/*
 * Turns interleaved 16-bit little-endian PCM at any input rate into 16 kHz mono frames of 1600
 * samples. Each output sample averages a group of first-channel input samples. The fill position
 * persists across push calls, and onFrame fires each time a frame completes.
 */
package com.example.toa

class FrameAssembler(private val onFrame: (ShortArray, Int) -> Unit) {
    // 100 ms of 16 kHz mono samples
    private val frame = ShortArray(1600)
    private var filled = 0

    fun push(data: ByteArray, rate: Int, channels: Int) {
        // At 48,000 Hz stereo, the group size is 3 and each step spans 3 * 2 * 2 = 12 bytes. The
        // loop then averages the samples at byte offsets i, i+4 and i+8.
        val step = (rate / 16000).coerceAtLeast(1) * channels * 2
        var i = 0
        while (i + step <= data.size) {
            var sum = 0
            val decim = (rate / 16000).coerceAtLeast(1)
            var count = 0
            for (j in 0 until decim) {
                val idx = i + j * channels * 2
                val lo = data[idx].toInt() and 0xFF
                val hi = data[idx + 1].toInt()
                sum += (hi shl 8) or lo
                count++
            }
            frame[filled++] = (sum / count).toShort()
            if (filled == frame.size) {
                // The same array is passed on every call and is overwritten by later pushes once
                // onFrame returns.
                onFrame(frame, frame.size)
                filled = 0
            }
            i += step
        }
    }
}
