/*
 * Uploads a recorded audio file as a Base64 string into the Realtime Database, watches a room for
 * its newest active broadcast, and marks a broadcast completed. Every public method shares one
 * root database reference, and each reports its result through callbacks that run from Firebase
 * task or listener events rather than being returned. An upload always goes through the anonymous
 * sign-in check first. It then writes one record under broadcasts/<room>/<timestamp>. Listeners
 * pick up that record through a timestamp-ordered query, and completeBroadcast later rewrites its
 * status field at the same path.
 */
package com.example.toa

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.util.Base64

class FirebaseAudioSync(private val context: Context) {
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference
    private val auth = FirebaseAuth.getInstance()
    
    companion object {
        const val TAG = "FirebaseAudioSync"
    }
    
    /**
     * When a user is already signed in, onReady runs at once on the calling thread. Otherwise it
     * runs only after anonymous sign-in succeeds. On failure only onError is called, so an upload
     * never starts.
     */
    private fun ensureAuthenticated(onReady: () -> Unit, onError: (String) -> Unit) {
        if (auth.currentUser == null) {
            Log.d(TAG, "Signing in anonymously...")
            auth.signInAnonymously()
                .addOnSuccessListener { 
                    Log.d(TAG, "Anonymous auth success: uid=${it.user?.uid}")
                    onReady()
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Anonymous auth failed", e)
                    onError("Auth failed: ${e.message}")
                }
        } else {
            onReady()
        }
    }
    
    fun uploadRecording(
        file: File, 
        roomId: String,
        onSuccess: (String) -> Unit, 
        onError: (String) -> Unit,
        onProgress: (Int) -> Unit
    ) {
        // Ensure authenticated before upload
        ensureAuthenticated(
            onReady = {
                doUpload(file, roomId, onSuccess, onError, onProgress)
            },
            onError = onError
        )
    }
    
    private fun doUpload(
        recordingFile: File, 
        prayerRoomId: String,
        onSuccess: (String) -> Unit, 
        onError: (String) -> Unit,
        onProgress: (Int) -> Unit
    ) {
        // The catch covers synchronous failures such as reading or encoding the file. A rejected
        // database write arrives through the failure listener instead.
        try {
            // Validate file
            if (!recordingFile.exists()) {
                val errorMsg = "File does not exist: ${recordingFile.absolutePath}"
                Log.e(TAG, errorMsg)
                onError(errorMsg)
                return
            }
            
            // A zero-length file is rejected here, so the encoded payload is never empty.
            if (recordingFile.length() == 0L) {
                val errorMsg = "File is empty: ${recordingFile.absolutePath}"
                Log.e(TAG, errorMsg)
                onError(errorMsg)
                return
            }
            
            Log.d(TAG, "Uploading file: ${recordingFile.name} (${recordingFile.length()} bytes)")
            
            // This one millisecond value is both the record key and the stored timestamp field
            // that listenForBroadcasts orders by.
            val timestamp = System.currentTimeMillis()
            
            // Read and encode audio
            val audioData = recordingFile.readBytes()
            Log.d(TAG, "Read ${audioData.size} bytes from file")
            
            val encodedAudio = Base64.getEncoder().encodeToString(audioData)
            Log.d(TAG, "Encoded to base64: ${encodedAudio.length} chars")
            
            // Progress jumps to 50 after encoding and reaches 100 only once the write is
            // confirmed.
            onProgress(50)
            
            // Save to Firebase Realtime Database
            val broadcastData = mapOf(
                "prayer_room" to prayerRoomId,
                "timestamp" to timestamp,
                "audio_data" to encodedAudio,
                "audio_size" to audioData.size,
                "duration" to (audioData.size * 8 / 96_000), // seconds at the recorder's 96 kbps
                "status" to "active"
            )
            
            // The duration field uses integer division, so 1,200,000 bytes give 1,200,000 * 8 /
            // 96,000 = 100 seconds, and any fraction is dropped.
            val broadcastPath = "broadcasts/$prayerRoomId/$timestamp"
            database.child(broadcastPath).setValue(broadcastData)
                .addOnSuccessListener {
                    Log.d(TAG, "Broadcast saved to $broadcastPath")
                    onProgress(100)
                    // The success value carries the room id and timestamp, the pair
                    // completeBroadcast needs to find this record.
                    onSuccess("local://$prayerRoomId/$timestamp")
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed to save broadcast", e)
                    onError("Failed to save broadcast: ${e.message}")
                }
        } catch (e: Exception) {
            Log.e(TAG, "Upload exception", e)
            onError("Upload error: ${e.message}")
        }
    }
    
    /**
     * Returns a call that removes the listener again.
     */
    fun listenForBroadcasts(
        roomId: String, 
        onBroadcast: (Map<String, Any>) -> Unit,
        onError: (String) -> Unit
    ): () -> Unit {
        val broadcastPath = "broadcasts/$roomId"
        
        // Ordering by timestamp with limitToLast(1) means each snapshot holds at most the newest
        // broadcast. The listener fires for the initial data and again whenever that record
        // changes.
        val query = database.child(broadcastPath)
            .orderByChild("timestamp")
            .limitToLast(1)
        val listener = query
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    snapshot.children.forEach { child ->
                        val broadcastData = child.value as? Map<String, Any>
                        if (broadcastData != null && 
                            broadcastData["status"] == "active" &&
                            broadcastData.containsKey("audio_data")) {
                            onBroadcast(broadcastData)
                        }
                    }
                }
                
                override fun onCancelled(error: DatabaseError) {
                    Log.e(TAG, "Listen failed", error.toException())
                    onError("Listen failed: ${error.message}")
                }
            })
        // The listener stays attached until the caller invokes this returned function.
        return { query.removeEventListener(listener) }
    }
    
    /**
     * A failed write, e.g. offline or without write permission, is reported through onError.
     */
    fun completeBroadcast(prayerRoomId: String, timestamp: Long, onSuccess: () -> Unit, onError: (String) -> Unit = {}) {
        // The path matches the key doUpload wrote, so timestamp must be the value used at upload.
        val broadcastPath = "broadcasts/$prayerRoomId/$timestamp"
        database.child(broadcastPath).child("status")
            .setValue("completed")
            .addOnSuccessListener { 
                Log.d(TAG, "Broadcast marked completed")
                onSuccess()
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to complete broadcast", e)
                onError("Failed to complete broadcast: ${e.message}")
            }
    }
}
