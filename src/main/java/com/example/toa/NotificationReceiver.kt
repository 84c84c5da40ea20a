/*
 * Posts a notification built from the title and body carried in the broadcast, choosing the Iqomah
 * or the prayer channel family by the title, and opening MainTabActivity when tapped. The request
 * id extra serves both as the PendingIntent request code and as the notification id, so a later
 * broadcast with the same id replaces the earlier notification and its tap intent. Which channel
 * within a family is used is decided by NotificationHelper.pickChannel.
 */
package com.example.toa

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast without a title is dropped, while a missing body just becomes empty text.
        val title = intent.getStringExtra("notif_title") ?: return
        val body = intent.getStringExtra("notif_body") ?: ""
        // Falls back to 0, so every broadcast lacking this extra shares one notification slot.
        val reqId = intent.getIntExtra("notif_request_id", 0)
        
        val channel = when {
            title.contains("Iqomah", ignoreCase = true) -> 
                NotificationHelper.pickChannel(ctx, "toa_iqomah", "toa_iqomah_vibrate", "toa_iqomah_silent")
            else -> 
                NotificationHelper.pickChannel(ctx, "toa_prayer", "toa_prayer_vibrate", "toa_prayer_silent")
        }
        
        // Create notification intent to open app when tapped
        val openAppIntent = Intent(ctx, MainTabActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP
            // brings an existing MainTabActivity forward and removes activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentPendingIntent = PendingIntent.getActivity(
            ctx, reqId, openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val notification = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentPendingIntent)
            .build()
            
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(reqId, notification)
    }
}
