package com.example.toa

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records and plays back Opus audio files.
 */
class OpusAudioModule(private val context: Context) {

    /**
     * A recorder and a player are held at once, each with its own flag, so recording and playback
     * can overlap.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var isRecording = false
    private var isPlaying = false
    private var recordingFile: File? = null

    /**
     * Files live in app-specific external storage, which needs no storage permission. mkdirs
     * failing is not checked here.
     */
    private fun getRecordingsDir(): File {
        val dir = File(context.getExternalFilesDir(null), "toa_recordings")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Start recording audio to Opus file
     *
     * @param onSuccess Callback with file path
     * @param onError Callback with error message
     */
    fun startOpusRecording(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        try {
            // A second start is refused instead of replacing the active recorder, which would be
            // left running unreleased.
            if (isRecording) {
                onError("Recording already in progress")
                return
            }

            // The timestamp has one-second resolution, so two recordings started within the same
            // second get the same file name. Locale.US keeps the digits ASCII.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            recordingFile = File(getRecordingsDir(), "opus_$timestamp.opus")

            // MediaRecorder requires this order: source, then output format, then encoder, then
            // encoder settings and the file, all before prepare.
            mediaRecorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.OGG) // Opus in an Ogg container
                setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                setAudioSamplingRate(16000) // 16 kHz
                setAudioEncodingBitRate(96000) // 96 kbps
                setOutputFile(recordingFile!!.absolutePath)
            }

            mediaRecorder!!.prepare()
            mediaRecorder!!.start()
            // Set only after start succeeds. If prepare or start throws, isRecording stays false
            // and the half-built recorder is released below.
            isRecording = true

            onSuccess(recordingFile!!.absolutePath)
        } catch (e: Exception) {
            mediaRecorder?.release()
            mediaRecorder = null
            onError("Failed to start recording: ${e.message}")
        }
    }

    /**
     * Stop recording
     *
     * @param onSuccess Callback with file path
     * @param onError Callback with error message
     */
    fun stopOpusRecording(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        try {
            if (!isRecording) {
                onError("No recording in progress")
                return
            }

            // If stop throws, for example on a recording that is too short, the catch reports the
            // error; the recorder is released and a new recording can start.
            val recorder = mediaRecorder
            mediaRecorder = null
            isRecording = false
            recorder?.let {
                try { it.stop() } finally { it.release() }
            }

            if (recordingFile != null) {
                onSuccess(recordingFile!!.absolutePath)
            } else {
                onError("Recording file not found")
            }
        } catch (e: Exception) {
            onError("Failed to stop recording: ${e.message}")
        }
    }

    /**
     * Play Opus audio file
     *
     * @param filePath Path to .opus file
     * @param onSuccess Callback when playback starts
     * @param onError Callback with error message
     * @param onComplete Callback when playback finishes
     */
    fun playOpusFile(
        filePath: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onComplete: (() -> Unit)? = null
    ) {
        try {
            // The previous player is released before a new one is built, also one that has
            // already completed and so has isPlaying false.
            if (isPlaying) {
                mediaPlayer?.stop()
                isPlaying = false
            }
            mediaPlayer?.release()

            // prepare is synchronous, so this call blocks the caller until the file is ready to
            // play. The player is stored first, so the catch can release it when the file fails.
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.apply {
                setDataSource(filePath)
                prepare()
                start()
            }

            isPlaying = true
            // Registered after start, so a very short file could finish before the listener is
            // attached.
            mediaPlayer!!.setOnCompletionListener {
                isPlaying = false
                onComplete?.invoke()
            }

            onSuccess()
        } catch (e: Exception) {
            mediaPlayer?.release()
            mediaPlayer = null
            isPlaying = false
            onError("Failed to play audio: ${e.message}")
        }
    }

    /**
     * Stop playback
     */
    fun stopPlayback() {
        try {
            if (mediaPlayer != null) {
                // stop is called only while the player is playing, but release is always called.
                // Errors are swallowed so cleanup can continue.
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                }
                mediaPlayer!!.release()
            }
            mediaPlayer = null
            isPlaying = false
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Clean up resources
     */
    fun release() {
        // Playback is stopped first, then any active recording is stopped. Exceptions from the
        // recorder are ignored so release always clears the state.
        stopPlayback()
        if (isRecording) {
            if (mediaRecorder != null) {
                try {
                    mediaRecorder!!.stop()
                    mediaRecorder!!.release()
                } catch (e: Exception) {
                    // Ignore
                }
            }
            mediaRecorder = null
            isRecording = false
        }
    }

    /**
     * Check if currently recording
     */
    fun isCurrentlyRecording(): Boolean = isRecording

    /**
     * Check if currently playing
     */
    fun isCurrentlyPlaying(): Boolean = isPlaying
}
