/*
 * Runs one screen that records audio through OpusAudioModule, plays it back, and uploads it to a
 * chosen room through FirebaseAudioSync. It also listens for room broadcasts in two ways: the
 * Listen button subscribes to the room picked in the listener spinner, and GeofenceManager
 * location updates subscribe to the first room returned within 500. Both subscriptions share
 * lastBroadcastTimestamp, so a broadcast seen by one listener is not auto-played again by the
 * other. Each subscription keeps a stop function that is called before it resubscribes and again
 * in onDestroy. Callbacks for upload, playback completion and broadcasts change views inside
 * runOnUiThread.
 */
package com.example.toa

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Created first in onCreate and released in onDestroy; recording, local playback and broadcast
     * auto-play all go through this one instance.
     */
    private lateinit var opusModule: OpusAudioModule
    /**
     * Null until the first recording starts; set by the start and stop callbacks. It gates play
     * and upload and is read by the location info text.
     */
    private var lastRecordingPath: String? = null
    /**
     * Flipped by the Listen button before it branches. The manual broadcast callback drops any
     * event that arrives while it is false.
     */
    private var isListening = false
    /**
     * Starts at 0 and is shared by both listeners. A broadcast with no numeric timestamp reads as
     * 0, which matches the start value, so it is never auto-played until some other timestamp has
     * been stored.
     */
    private var lastBroadcastTimestamp: Long = 0

   private lateinit var recordButton: Button
    private lateinit var stopButton: Button
    private lateinit var playButton: Button
    private lateinit var pauseButton: Button
    private lateinit var uploadButton: Button
    private lateinit var listenButton: Button
    private lateinit var statusText: TextView
    private lateinit var fileInfo: TextView
    private lateinit var broadcastListTitle: android.widget.TextView
    private lateinit var broadcastList: android.widget.TextView
    private lateinit var roomSpinner: Spinner
    private lateinit var listenerRoomSpinner: Spinner
    private lateinit var uploadProgress: ProgressBar

    /**
     * roomIds and roomNames are parallel by index; spinner positions index both, and an
     * out-of-range position falls back to the first pair.
     */
    private val roomIds = arrayOf("room_1", "room_2")
    private val roomNames = arrayOf("Main Prayer Room", "East Side Prayer Room")

    private var firebaseSync: FirebaseAudioSync? = null
    // Remove the broadcast listeners of the Listen button and of the nearby room.
    private var stopManualListen: (() -> Unit)? = null
    private var stopRoomListen: (() -> Unit)? = null
    /**
     * Stays null if construction throws, and every later use goes through ?. so geofencing then
     * does nothing.
     */
    private var geofenceManager: GeofenceManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // All setup shares one try, so an exception logs and skips every later step, including the
        // button listeners.
        try {
            opusModule = OpusAudioModule(this)
            Log.d(TAG, "OpusAudioModule initialized")

            recordButton = findViewById(R.id.recordButton)
            stopButton = findViewById(R.id.stopButton)
            playButton = findViewById(R.id.playButton)
            pauseButton = findViewById(R.id.pauseButton)
            uploadButton = findViewById(R.id.uploadButton)
            listenButton = findViewById(R.id.listenButton)
            statusText = findViewById(R.id.statusText)
            fileInfo = findViewById(R.id.fileInfo)
            broadcastListTitle = findViewById(R.id.broadcastListTitle)
            broadcastList = findViewById(R.id.broadcastList)
            roomSpinner = findViewById(R.id.roomSpinner)
            listenerRoomSpinner = findViewById(R.id.listenerRoomSpinner)
            uploadProgress = findViewById(R.id.uploadProgress)

            // Both spinners show roomNames in array order, so a selected position maps straight to
            // roomIds.
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, roomNames)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            roomSpinner.adapter = adapter

            val listenerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, roomNames)
            listenerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            listenerRoomSpinner.adapter = listenerAdapter

            recordButton.setOnClickListener { startRecording() }
            stopButton.setOnClickListener { stopRecording() }
            playButton.setOnClickListener { playRecording() }
            pauseButton.setOnClickListener { stopPlayback() }
            uploadButton.setOnClickListener { uploadRecording() }
            listenButton.setOnClickListener {
                isListening = !isListening
                if (isListening) startManualListening() else stopManualListening()
            }

            // The permission request does not wait for an answer, so Firebase and geofence setup
            // run before the user responds.
            requestPermissions()
            initFirebaseAndGeofence()
            updateStatus("Ready")
            Log.d(TAG, "MainActivity initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing MainActivity", e)
        }
    }

    /**
     * Firebase and geofence setup have separate try blocks, so a Firebase failure still lets
     * geofencing start. A null firebaseSync makes upload show an error and makes both listeners
     * resolve to null.
     */
    private fun initFirebaseAndGeofence() {
        try {
            firebaseSync = FirebaseAudioSync(this)
            Log.d("ToaMainActivity", "FirebaseAudioSync initialized")
        } catch (e: Exception) {
            Log.e("ToaMainActivity", "Firebase init failed (check google-services.json)", e)
        }

        // GeofenceManager may fail to start; failures are logged and monitoring stays off
        try {
            geofenceManager = GeofenceManager(this)
            startGeofenceMonitoring()
            Log.d("ToaMainActivity", "GeofenceManager initialized")
        } catch (e: Exception) {
            Log.e("ToaMainActivity", "GeofenceManager init failed", e)
        }
    }

    /**
     * Storage permissions are added only below Android 10 and notifications only from Android 13.
     * If any entry is missing, the whole list is requested again; on API 34 with audio granted but
     * location not, all four are asked for.
     */
    private fun requestPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (permissions.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * The path is stored at start so it is known while recording. Every button except stop is
     * disabled until stopRecording succeeds.
     */
    private fun startRecording() {
        opusModule.startOpusRecording(
            onSuccess = { filePath ->
                lastRecordingPath = filePath
                updateStatus("Recording: ${File(filePath).name}", isRecording = true)
                recordButton.isEnabled = false
                stopButton.isEnabled = true
                playButton.isEnabled = false
                uploadButton.isEnabled = false
            },
            onError = { error -> updateStatus("Error: $error", isError = true) }
        )
    }

    /**
     * Size shows in KB to one decimal: a 52,736-byte file gives 52736 / 1024 = 51.5 KB. The room
     * is read from roomSpinner at stop time.
     */
    private fun stopRecording() {
        opusModule.stopOpusRecording(
            onSuccess = { filePath ->
                lastRecordingPath = filePath
                val file = File(filePath)
                val sizeKB = file.length() / 1024.0
                fileInfo.text = "File: ${file.name}\nSize: ${String.format("%.1f KB", sizeKB)}\nRoom: ${selectedRoomName()}"
                updateStatus("Recording saved — ready to broadcast")
                recordButton.isEnabled = true
                stopButton.isEnabled = false
                playButton.isEnabled = true
                uploadButton.isEnabled = true
            },
            onError = { error -> updateStatus("Stop error: $error", isError = true) }
        )
    }

    /**
     * The path and a working firebaseSync are both required. The room is read again from
     * roomSpinner here, so it can differ from the one written into fileInfo at stop time.
     */
    private fun uploadRecording() {
        val path = lastRecordingPath
        if (path == null) {
            updateStatus("Record first before uploading", isError = true)
            return
        }
        val sync = firebaseSync
        if (sync == null) {
            updateStatus("Firebase not available — check google-services.json", isError = true)
            return
        }

        uploadProgress.visibility = View.VISIBLE
        uploadProgress.progress = 0
        // Upload stays disabled until onSuccess or onError turns it back on, which blocks
        // overlapping uploads from this button.
        uploadButton.isEnabled = false
        updateStatus("Uploading to Firebase...")

        sync.uploadRecording(
            file = File(path),
            roomId = selectedRoomId(),
            onSuccess = { url ->
                runOnUiThread {
                    uploadProgress.visibility = View.GONE
                    updateStatus("Broadcast live! Listeners in range will auto-play", isRecording = true)
                    // The URL is appended to the existing file details rather than replacing them.
                    fileInfo.text = "${fileInfo.text}\nURL: $url"
                    uploadButton.isEnabled = true
                }
            },
            onError = { error ->
                runOnUiThread {
                    uploadProgress.visibility = View.GONE
                    updateStatus("Upload failed: $error", isError = true)
                    uploadButton.isEnabled = true
                }
            },
            onProgress = { progress ->
                runOnUiThread { uploadProgress.progress = progress }
            }
        )
    }

    private fun playRecording() {
        val path = lastRecordingPath
        if (path == null) {
            updateStatus("No recording to play", isError = true)
            return
        }

        // Only onComplete wraps its view changes in runOnUiThread; onSuccess and onError update
        // views directly.
        opusModule.playOpusFile(
            filePath = path,
            onSuccess = {
                updateStatus("Playing...", isPlaying = true)
                playButton.isEnabled = false
                pauseButton.isEnabled = true
            },
            onError = { error -> updateStatus("Playback error: $error", isError = true) },
            onComplete = {
                runOnUiThread {
                    updateStatus("Playback complete")
                    playButton.isEnabled = true
                    pauseButton.isEnabled = false
                }
            }
        )
    }

    private fun stopPlayback() {
        opusModule.stopPlayback()
        updateStatus("Playback stopped")
        playButton.isEnabled = true
        pauseButton.isEnabled = false
    }

    // Manual listener: listen button starts listening for room broadcasts
    private fun startManualListening() {
        // An empty selection gives a position outside the indices, so the defaults for the first
        // room apply.
        val selectedPosition = listenerRoomSpinner.selectedItemPosition
        val roomId = if (selectedPosition in roomIds.indices) roomIds[selectedPosition] else "room_1"
        val roomName = if (selectedPosition in roomNames.indices) roomNames[selectedPosition] else "Main Prayer Room"
        
        updateStatus("Listening for broadcasts in $roomName...", isPlaying = false)
        broadcastListTitle.visibility = View.VISIBLE
        broadcastList.visibility = View.VISIBLE
        listenButton.text = "Stop Listening"
        
        // Listen for broadcasts in the selected room
        stopManualListen?.invoke()
        // The previous manual listener is removed first so only one stays active. If firebaseSync
        // is null this stores null, and the screen still reads as listening though nothing
        // arrives.
        stopManualListen = firebaseSync?.listenForBroadcasts(roomId, { broadcast ->
            runOnUiThread {
                // Drops events delivered after the user stopped listening but before the listener
                // was removed.
                if (!isListening) return@runOnUiThread
                val timestamp = (broadcast["timestamp"] as? Number)?.toLong() ?: 0L
                val audioSize = (broadcast["audio_size"] as? Number)?.toInt() ?: 0
                // Formats in the device's default time zone; with audio_size 2048 the entry reads
                // "2.0 KB".
                val timeStr = SimpleDateFormat("HH:mm:ss", Locale.US).format(java.util.Date(timestamp))
                val sizeKB = audioSize / 1024.0
                
                val broadcastEntry = "🎙️ $timeStr - ${String.format("%.1f KB", sizeKB)}"
                val currentText = broadcastList.text.toString()
                // The first broadcast replaces the placeholder text, and later ones are added on
                // top so the newest is first.
                broadcastList.text = if (currentText == "No broadcasts") {
                    broadcastEntry
                } else {
                    "$broadcastEntry\n$currentText"
                }
                
                updateStatus("Broadcast available! Tap Play to listen", isPlaying = false)
                
                // Auto-play the broadcast if it's new
                val audioData = broadcast["audio_data"] as? String
                // Audio is auto-played only when present and when its timestamp differs from the
                // last one either listener stored.
                if (audioData != null && timestamp != lastBroadcastTimestamp) {
                    lastBroadcastTimestamp = timestamp
                    autoPlayBroadcast(audioData, roomName)
                }
            }
        }, { error ->
            Log.e(TAG, "Listen error: $error")
        })
    }

    private fun stopManualListening() {
        stopManualListen?.invoke()
        stopManualListen = null
        updateStatus("Stopped listening")
        broadcastListTitle.visibility = View.GONE
        broadcastList.visibility = View.GONE
        broadcastList.text = "No broadcasts"
        listenButton.text = "Listen"
    }

    // Auto-play broadcast: decode base64 audio and play it
    private fun autoPlayBroadcast(audioBase64: String, roomName: String) {
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into a
            // decode-failed status.
            val audioBytes = Base64.decode(audioBase64, Base64.DEFAULT)
            Log.d(TAG, "Decoded audio: ${audioBytes.size} bytes from broadcast")
            
            // Save to temp file
            val tempFile = java.io.File(cacheDir, "broadcast_temp.opus")
            tempFile.writeBytes(audioBytes)

            // Play it
            updateStatus("🔔 Playing broadcast from $roomName...", isPlaying = true)
            opusModule.playOpusFile(
                filePath = tempFile.absolutePath,
                onSuccess = { 
                    Log.d(TAG, "Auto-play started")
                },
                onError = { error -> 
                    Log.e(TAG, "Auto-play failed", Exception(error))
                    updateStatus("Play failed: $error", isError = true)
                },
                onComplete = { 
                    Log.d(TAG, "Auto-play completed")
                    updateStatus("Broadcast finished", isPlaying = false)
                    // Clean up temp file
                    tempFile.delete()
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Auto-play exception", e)
            updateStatus("Broadcast decode failed", isError = true)
        }
    }

    /**
     * Each location update takes the first entry from getNearbyRooms(500). With no entry, neither
     * the text nor the room listener changes, so the last room subscription stays active.
     */
    private fun startGeofenceMonitoring() {
        geofenceManager?.startLocationUpdates(
            onLocationUpdate = { _ ->
                geofenceManager?.getNearbyRooms(500)?.firstOrNull()?.let { (room, distance) ->
                    runOnUiThread {
                        val info = buildString {
                            // Distance is truncated, not rounded: 123.9 shows as "123m".
                            append("Nearby: ${room.name} (${distance.toInt()}m)\n")
                            if (lastRecordingPath != null) {
                                val file = File(lastRecordingPath!!)
                                append("File: ${file.name} (${String.format("%.1f KB", file.length() / 1024.0)})")
                            } else {
                                append("Listening for broadcasts...")
                            }
                        }
                        fileInfo.text = info
                    }
                    // This runs on every location update, so the previous room listener is
                    // removed before a new one is registered.
                    stopRoomListen?.invoke()
                    stopRoomListen = firebaseSync?.listenForBroadcasts(
                        roomId = room.id,
                        onBroadcast = { broadcast ->
                            runOnUiThread {
                                val ts = (broadcast["timestamp"] as? Number)?.toLong() ?: 0L
                                // This listener does not check isListening, so it auto-plays
                                // whether or not the Listen button is on. The timestamp is stored
                                // before decoding, so a failed broadcast is not retried.
                                if (ts == lastBroadcastTimestamp) return@runOnUiThread
                                lastBroadcastTimestamp = ts
                                try {
                                    val audioData = broadcast["audio_data"] as? String
                                    if (audioData != null) {
                                        autoPlayBroadcast(audioData, room.name)
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "Failed to auto-play broadcast", e)
                                }
                            }
                        },
                        onError = { }
                    )
                }
            },
            onError = { }
        )
    }

    /**
     * Reads the recording-side spinner; the listener spinner is read separately in
     * startManualListening.
     */
    private fun selectedRoomId(): String {
        val index = roomSpinner.selectedItemPosition
        return if (index in roomIds.indices) roomIds[index] else "room_1"
    }

    private fun selectedRoomName(): String {
        val index = roomSpinner.selectedItemPosition
        return if (index in roomNames.indices) roomNames[index] else "Main Prayer Room"
    }

    /**
     * The first true flag picks the text color: error, then recording, then playing. isError with
     * isRecording still gets the error color.
     */
    private fun updateStatus(message: String, isRecording: Boolean = false, isPlaying: Boolean = false, isError: Boolean = false) {
        statusText.text = message
        statusText.setTextColor(
            when {
                isError -> Color.parseColor("#d32f2f")
                isRecording -> Color.parseColor("#1f7f4d")
                isPlaying -> Color.parseColor("#2196F3")
                else -> Color.parseColor("#666666")
            }
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, and RECORD_AUDIO is first in the requested list;
            // denied location or other permissions give no message.
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                updateStatus("Audio permission denied", isError = true)
            }
        }
    }

    override fun onDestroy() {
        // Releases the audio module and removes the Firebase listeners before the activity is
        // destroyed.
        opusModule.release()
        stopManualListen?.invoke()
        stopRoomListen?.invoke()
        // Location updates stop here as well, so no update can register a new room listener once
        // the earlier listeners are gone.
        geofenceManager?.stopLocationUpdates()
        super.onDestroy()
    }

    private companion object {
        /**
         * Matched in onRequestPermissionsResult so only results for this activity's own request
         * are handled.
         */
        const val PERMISSION_REQUEST_CODE = 100
        const val TAG = "ToaMainActivity"
    }
}
