package com.example.toa

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Foreground service that keeps listening to a room's live broadcast through the listener
 * LiveBroadcastManager, with the room and its status in an ongoing notification.
 */
class AudioStreamService : Service() {

    private lateinit var manager: LiveBroadcastManager
    private var roomName = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        manager = ManagerRegistry.getListenerManager(this)
        manager.serviceListenStatus = { msg -> mainHandler.post { showOngoing(msg) } }
        manager.serviceBroadcastEnded = { mainHandler.post { forget(this); stopSelf() } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val roomId = intent?.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        val name = intent?.getStringExtra(EXTRA_ROOM_NAME) ?: "broadcast"
        Log.d(TAG, "onStartCommand action=${intent?.action} room=$roomId")
        when (intent?.action) {
            ACTION_START_LISTENING, ACTION_PLAY_NOW -> {
                mainHandler.removeCallbacksAndMessages(roomId.intern())
                NotificationHelper.cancelBroadcastNotification(this, roomId)
                if (roomId.isEmpty()) return stop()
                roomName = name
                showOngoing("Connecting to broadcast…")
                remember(this, roomId, name)
                manager.startListening(roomId, name)
            }
            ACTION_NOTIFICATION_ONLY -> {
                // The broadcast stays a notification: the pending autoplay is dropped.
                mainHandler.removeCallbacksAndMessages(roomId.intern())
                if (!manager.isCurrentlyListening) return stop()
            }
            ACTION_STOP -> {
                manager.stopListening()
                forget(this)
                return stop()
            }
            else -> if (!manager.isCurrentlyListening) return stop()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        manager.serviceListenStatus = null
        manager.serviceBroadcastEnded = null
        super.onDestroy()
    }

    private fun stop(): Int {
        stopSelf()
        return START_NOT_STICKY
    }

    private fun showOngoing(status: String) {
        NotificationHelper.createChannels(this)
        val notification = NotificationCompat.Builder(this, NotificationHelper.silentChannelId(this))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("🔊 $roomName")
            .setContentText(status)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "Stop", android.app.PendingIntent.getService(this, NOTIF_ID,
                Intent(this, AudioStreamService::class.java).setAction(ACTION_STOP),
                android.app.PendingIntent.FLAG_IMMUTABLE))
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    companion object {
        private const val TAG = "AudioStreamService"
        private const val NOTIF_ID = 0x7A0D10
        const val ACTION_START_LISTENING = "com.example.toa.ACTION_START_LISTENING"
        const val ACTION_PLAY_NOW = "com.example.toa.ACTION_PLAY_NOW"
        const val ACTION_NOTIFICATION_ONLY = "com.example.toa.ACTION_NOTIFICATION_ONLY"
        const val ACTION_STOP = "com.example.toa.ACTION_STOP_LISTENING"
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_ROOM_NAME = "room_name"
        // BootReceiver resumes the last session from these.
        private const val PREFS = "audio_service_prefs"

        private val mainHandler = Handler(Looper.getMainLooper())

        fun startListening(ctx: Context, roomId: String, roomName: String) {
            val intent = Intent(ctx, AudioStreamService::class.java)
                .setAction(ACTION_START_LISTENING)
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_ROOM_NAME, roomName)
            ContextCompat.startForegroundService(ctx, intent)
        }

        /** When autoplayed audio for a broadcast announced at [announcedAt] begins: after the Settings delay. */
        fun audioStartsAt(ctx: Context, announcedAt: Long): Long =
            (if (announcedAt > 0) announcedAt else System.currentTimeMillis()) +
                SettingsFragment.getAutoplayDelaySeconds(ctx) * 1000L

        /**
         * Autoplay: listens at once, or after the autoplay delay with a countdown notification
         * whose actions play now or keep it a notification.
         */
        fun autoStartListening(ctx: Context, roomId: String, roomName: String, chunkTimestamp: Long = 0L) {
            val app = ctx.applicationContext
            val startsAt = audioStartsAt(app, chunkTimestamp)
            val wait = startsAt - System.currentTimeMillis()
            if (wait <= 0) return startListening(app, roomId, roomName)
            NotificationHelper.notifyBroadcastStart(app, roomId, roomName, startsAt)
            mainHandler.removeCallbacksAndMessages(roomId.intern())
            mainHandler.postAtTime({
                NotificationHelper.cancelBroadcastNotification(app, roomId)
                startListening(app, roomId, roomName)
            }, roomId.intern(), android.os.SystemClock.uptimeMillis() + wait)
        }

        fun stopListening(ctx: Context) {
            mainHandler.removeCallbacksAndMessages(null)
            ManagerRegistry.getActiveListenerManager()?.stopListening()
            forget(ctx)
            ctx.stopService(Intent(ctx, AudioStreamService::class.java))
        }

        /** Looks once for a live broadcast in range, as the periodic check does. */
        fun startScanning(ctx: Context) {
            WorkManager.getInstance(ctx).enqueue(OneTimeWorkRequest.from(BroadcastCheckWorker::class.java))
        }

        private fun remember(ctx: Context, roomId: String, roomName: String) =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("last_room_id", roomId).putString("last_room_name", roomName).apply()

        private fun forget(ctx: Context) =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
