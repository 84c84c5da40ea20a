/*
 * Streams a capture into two timestamped files: raw little-endian PCM goes into a WAV whose
 * 44-byte header is only filled in when finish() runs, and each CallDetector.Frame adds one CSV
 * row. write() and finish() synchronize on the instance and check closed, so frames are dropped
 * once finish runs, whether it is called directly or by the time cap. Errors from writing the
 * header or closing the files land in error rather than being thrown.
 */
package com.example.toa

import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes a capture to disk: a 16 kHz / 16-bit / mono WAV
 * plus a per-window loudness CSV.
 */
class SampleRecorder(dir: File, label: String) {

    val wav: File
    val csv: File
    private val raf: RandomAccessFile
    private val csvOut: BufferedWriter
    private var bytes = 0L
    private val started = System.currentTimeMillis()

    init {
        dir.mkdirs()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(started))
        wav = File(dir, "${label}_$stamp.wav")
        csv = File(dir, "${label}_$stamp.csv")

        raf = RandomAccessFile(wav, "rw")
        raf.write(ByteArray(44)) // placeholder header, patched in finish()

        csvOut = BufferedWriter(OutputStreamWriter(csv.outputStream(), Charsets.UTF_8))
        csvOut.write("seconds,level_db,floor_db,pitch_hz,clarity,voiced\n")
    }

    @Volatile var closed = false
        private set

    /** What went wrong writing the header or closing the files in finish(), if anything. */
    @Volatile var error: Exception? = null
        private set

    val seconds: Long get() = (System.currentTimeMillis() - started) / 1000L

    @Synchronized
    fun write(buf: ShortArray, n: Int, f: CallDetector.Frame) {
        if (closed) return
        // Each sample becomes two bytes, low byte first, so 0x1234 writes 0x34 then 0x12.
        val pcm = ByteArray(n * 2)
        for (i in 0 until n) {
            val s = buf[i].toInt()
            pcm[i * 2] = (s and 0xFF).toByte()
            pcm[i * 2 + 1] = (s shr 8).toByte()
        }
        raf.write(pcm)
        bytes += pcm.size

        // Time is elapsed seconds with one decimal, and voiced is written as 1 or 0.
        csvOut.write(
            "%.1f,%.1f,%.1f,%.0f,%.2f,%d\n".format(
                Locale.US, (System.currentTimeMillis() - started) / 1000.0,
                f.levelDb, f.floorDb, f.pitchHz, f.clarity, if (f.voiced) 1 else 0
            )
        )
        // Hard safety cap on recording length.
        if (seconds >= 480) finish()
    }

    @Synchronized
    fun finish() {
        if (closed) return
        closed = true
        try {
            raf.seek(0)
            fun s(txt: String) = raf.write(txt.toByteArray())
            fun le(v: Long, n: Int) = ByteArray(n) { (v shr (8 * it) and 0xFF).toByte() }
            // The RIFF chunk size is the 36 header bytes after this field plus the PCM byte count.
            s("RIFF"); raf.write(le(36 + bytes, 4)); s("WAVEfmt ")
            raf.write(le(16, 4)); raf.write(le(1, 2)); raf.write(le(1, 2))
            // Byte rate is the sample rate times 2 bytes per mono sample; block align 2 and 16
            // bits per sample follow.
            raf.write(le(16000, 4)); raf.write(le(16000L * 2, 4))
            raf.write(le(2, 2)); raf.write(le(16, 2)); s("data"); raf.write(le(bytes, 4))
        } catch (e: Exception) {
            error = e
        } finally {
            // Closed even when the header write fails, so neither file stays open.
            try { raf.close() } catch (e: Exception) { if (error == null) error = e }
            try { csvOut.close() } catch (e: Exception) { if (error == null) error = e }
        }
    }
}
