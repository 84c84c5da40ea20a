package com.example.toa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Broadcast Receiver for system boot and app update events.
 * After an update: reopens the saved room display.
 * On device boot:
 * 1. Restores anything a finished prayer silence left behind
 * 2. Restarts periodic WorkManager jobs (safety net)
 * 3. Reopens the saved room display
 * 4. Resumes active listening if a live session existed, OR
 *    starts the background broadcast scanner
 *
 * This ensures broadcasts are caught even after device restart.
 */
class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return

        // An app update restarts only the room display; boot work such as scanning and
        // rescheduling is skipped.
        if (
            intent?.action == "android.intent.action.MY_PACKAGE_REPLACED"
        ) {
            reopenRoomDisplay(context, "after update")
            return
        }

        // Every other action than boot completed is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

        Log.d(TAG, "Device boot completed — checking if listening session should resume")

        // Restore the silenced state if its prayer window is already over.
        try {
            // This runs first so the device's normal state is restored before any listening or
            // display work starts; a failure here must not block the rest of the boot steps.
            PrayerSilence.restoreIfOver(context)
        } catch (e: Exception) {
            Log.w(TAG, "PrayerSilence: ${e.message}")
        }
        
        val prefs = context.getSharedPreferences(
            "audio_service_prefs",
            Context.MODE_PRIVATE
        )
        
        // A non-empty saved room id is what decides between resuming a live session and falling
        // back to scanning.
        val lastRoomId = prefs.getString("last_room_id", null)
        val lastRoomName = prefs.getString(
            "last_room_name",
            "broadcast"
        ) ?: "broadcast"

        // Re-enroll WorkManager periodic jobs
        try {
            BroadcastCheckWorker.schedule(context)
            PrayerQueueAutoFillWorker.schedule(context)
            OfflineBroadcastDiscoveryWorker.schedulePeriodicDiscovery(context)
            Log.d(TAG, "WorkManager periodic jobs re-enrolled after boot")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reschedule WorkManager: ${e.message}")
        }

        reopenRoomDisplay(context, "after boot")
        
        if (lastRoomId != null && lastRoomId.isNotEmpty()) {
            // Had a live session - restart it
            Log.d(TAG, "Restoring listening session for room: $lastRoomId ($lastRoomName)")
            try {
                AudioStreamService.startListening(context, lastRoomId, lastRoomName)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to restore listening on boot: ${e.message}")
            }
        } else {
            // No recent session - start background scanner
            Log.d(TAG, "No active session to restore — starting background broadcast scanner")
            try {
                AudioStreamService.startScanning(context)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start scanner on boot: ${e.message}")
            }
        }
    }

    private fun reopenRoomDisplay(context: Context, why: String) {
        // Without a saved room nothing is opened; the launch is from a receiver, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        val roomId = RoomDisplayActivity.savedRoomId(context) ?: return
        try {
            context.startActivity(
                Intent(context, RoomDisplayActivity::class.java)
                    .putExtra("room_id", roomId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            Log.d(TAG, "Room display reopened $why for $roomId")
        } catch (e: Exception) {
            Log.e(TAG, "Could not reopen the room display $why: ${e.message}")
        }
    }
}
