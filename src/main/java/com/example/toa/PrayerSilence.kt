/*
 * Quiets the phone while a prayer runs and puts it back afterwards. Prayer starts come in through
 * onPrayerStart or a push handled by onPush, and both lead to apply. apply chooses Do Not Disturb
 * or the ringer, stores the prior state in shared preferences, schedules a restore alarm and posts
 * a notice with an Undo action. onPrayerEnd, the alarm, Undo and restoreIfOver all lead to
 * restore, which reads the same preferences. Every path checks the stored active flag first, so
 * repeated or out-of-order calls neither silence twice nor restore twice.
 */
package com.example.toa

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.AudioManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Makes the phone go quiet for the length of a prayer — room by room.
 *
 * With Notification Policy access it uses Do Not Disturb: the filter is set
 * to ALARMS, which blocks calls, SMS and notifications while alarms keep
 * working. Without that access it falls back to the ringer and switches it
 * from normal to vibrate.
 *
 * Whether we silenced is persisted, so a crash mid-prayer can't leave a
 * phone quiet for the rest of the day, and we restore the previous filter.
 */
object PrayerSilence {

    private const val PREFS = "prayer_silence"
    private const val KEY_ACTIVE = "active"
    private const val KEY_PREV = "previous"
    private const val KEY_MODE = "mode" // "dnd" | "ringer"
    private const val KEY_ROOM = "room"
    private const val KEY_ENDS = "ends"
    private const val TAG = "PrayerSilence"

    fun onPrayerStart(
        ctx: Context,
        roomId: String,
        roomName: String,
        endsAt: Long,
        /** Explicit tester request: skip the auto "Silence during prayer"
         *  setting and the SilentZone location check. A press is enough. */
        force: Boolean = false
    ) {
        // An end time that has already passed does nothing, even when force is set.
        if (endsAt <= System.currentTimeMillis()) return
        if (force) {
            apply(ctx, roomId, roomName, endsAt)
            return
        }
        if (!SettingsFragment.isSilenceInPrayerEnabled(ctx)) return
        SilentZone.check(ctx, roomId) { inside -> if (inside) apply(ctx, roomId, roomName, endsAt) }
    }

    fun onPrayerEnd(ctx: Context, roomId: String) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the room that owns the current silence can end it. A later prayer in another room
        // overwrites KEY_ROOM, and from then on only that room's end restores.
        if (prefs.getBoolean(KEY_ACTIVE, false) && prefs.getString(KEY_ROOM, "") == roomId) {
            restore(ctx)
        }
    }

    fun onPush(ctx: Context, data: Map<String, String>) {
        val roomId = data["roomId"] ?: return
        val endsAt = data["endsAt"]?.toLongOrNull() ?: return
        // Pushes sent by the signed-in user are skipped, because that user's own start already
        // goes through onPrayerStart.
        if (data["by"] == (Firebase.auth.currentUser?.uid ?: "!")) return
        if (!SettingsFragment.isSilenceInPrayerEnabled(ctx)) return

        // The push carries the room's coordinates and radius, and the phone
        // decides whether it is inside.
        val roomLat = data["latitude"]?.toDoubleOrNull() ?: return
        val roomLng = data["longitude"]?.toDoubleOrNull() ?: return
        val radius = data["silentRadius"]?.toFloatOrNull() ?: return
        // A radius of zero or less can never contain the phone, so the push is dropped before any
        // location lookup.
        if (radius <= 0f) return
        if (endsAt <= System.currentTimeMillis()) return
        if (!SettingsFragment.isLocationEnabled(ctx)) return
        SilentZone.locate(ctx) { location ->
            if (location == null) {
                Log.d(TAG, "No position — not silencing")
                return@locate
            }
            val dist = FloatArray(1)
            // distanceBetween writes the distance in metres into dist[0]. For example, a result of
            // 40 m silences for a radius of 50 but not for 30.
            Location.distanceBetween(
                location.latitude, location.longitude, roomLat, roomLng, dist
            )
            if (dist[0] <= radius) {
                apply(ctx, roomId, data["roomName"] ?: "the room", endsAt)
            }
        }
    }

    private fun apply(ctx: Context, roomId: String, roomName: String, endsAt: Long) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Only the first apply records the previous mode and filter. Later calls while already
        // active keep it, so restore goes back to the pre-prayer state and not to the ALARMS
        // filter set here.
        if (!prefs.getBoolean(KEY_ACTIVE, false)) {
            // Use DND when we have policy access, otherwise the ringer.
            val mode: String
            val previous: Int
            if (hasPolicyAccess(ctx)) {
                previous = nm.currentInterruptionFilter
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
                mode = "dnd"
            } else {
                // Fallback: make the phone BUZZ instead of ring.
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                previous = am.ringerMode
                mode = if (previous == AudioManager.RINGER_MODE_NORMAL) {
                    try {
                        am.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                        "ringer"
                    } catch (e: SecurityException) {
                        Log.w(TAG, "Ringer change refused: ${e.message}")
                        ""
                    }
                } else "" // already quiet/vibrating: don't touch it, don't claim to
            }
            if (mode.isEmpty()) return // changed nothing, leave no state behind
            prefs.edit()
                .putBoolean(KEY_ACTIVE, true)
                .putString(KEY_MODE, mode)
                .putInt(KEY_PREV, previous)
                .apply()
        }
        // Room and end time are written on every apply, so an overlapping prayer extends or moves
        // the silence rather than starting a second one.
        prefs.edit()
            .putString(KEY_ROOM, roomId)
            .putLong(KEY_ENDS, endsAt)
            .apply()

        // restoreIntent always matches the same PendingIntent, so this alarm replaces any earlier
        // one instead of adding to it.
        scheduleRestore(ctx, endsAt)
        showNotice(ctx, roomName, endsAt)
        Log.d(TAG, "Quiet for prayer in $roomId until $endsAt")
    }

    fun restore(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_ACTIVE, false)) return

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val previous = prefs.getInt(KEY_PREV, NotificationManager.INTERRUPTION_FILTER_ALL)
        // A missing or unknown mode matches neither branch, but the active flag below is still
        // cleared.
        when (prefs.getString(KEY_MODE, "")) {
            "dnd" -> {
                // Only undo it if it's still the filter we set.
                if (hasPolicyAccess(ctx) &&
                    nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                    // Stored values below INTERRUPTION_FILTER_ALL, such as the unknown filter, are
                    // restored as ALL so that DND is switched off.
                    val restore = if (previous < NotificationManager.INTERRUPTION_FILTER_ALL)
                        NotificationManager.INTERRUPTION_FILTER_ALL else previous
                    nm.setInterruptionFilter(restore)
                }
            }
            "ringer" -> {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Never override something the user changed in the meantime.
                if (am.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    try { am.ringerMode = AudioManager.RINGER_MODE_NORMAL }
                    catch (e: SecurityException) { }
                }
            }
        }
        // The flag is cleared even when the user had already changed DND or the ringer and nothing
        // was undone, so the next prayer starts fresh.
        prefs.edit().putBoolean(KEY_ACTIVE, false).apply()

        nm.cancel(NOTIF_ID)
        // The alarm is cancelled because restore may have been reached through onPrayerEnd or Undo
        // before the alarm fired.
        cancelRestore(ctx)
        Log.d(TAG, "Back to normal after prayer")
    }

    fun restoreIfOver(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The 5 s slack matches the alarm's offset. For example, with an end of 12:00:00, a call
        // at 11:59:56 restores at once.
        if (prefs.getBoolean(KEY_ACTIVE, false) &&
            prefs.getLong(KEY_ENDS, 0L) <= System.currentTimeMillis() + 5000) {
            restore(ctx)
        } else if (prefs.getBoolean(KEY_ACTIVE, false)) {
            // Still silenced (e.g. after a reboot dropped the alarm): set the restore alarm again.
            scheduleRestore(ctx, prefs.getLong(KEY_ENDS, 0L))
        }
    }

    fun hasPolicyAccess(ctx: Context): Boolean =
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .isNotificationPolicyAccessGranted

    /**
     * Open the Do Not Disturb special-access screen if this phone ships one,
     * otherwise its app-notification settings.
     */
    fun openPolicySettings(ctx: Context) {
        // The screens are tried in order and the first that starts wins. If neither can start,
        // nothing is shown.
        listOf(
            Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        ).forEachIndexed { index, intent ->
            try {
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // The toast appears only when the fallback screen was opened.
                if (index > 0) {
                    Toast.makeText(
                        ctx,
                        "This phone has no Do Not Disturb access screen for apps — Time of Adzan will turn it to vibrate instead",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            } catch (e: Exception) {
                // This screen doesn't exist here; try the next one.
            }
        }
    }

    private const val NOTIF_ID = 20_755

    const val ACTION_RESTORE = "com.example.toa.PRAYER_SILENCE_RESTORE"

    /**
     * One request code and intent serve the alarm, the cancel and the Undo action alike, so all
     * three refer to the same PendingIntent and FLAG_UPDATE_CURRENT keeps it current.
     */
    private fun restoreIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, NOTIF_ID,
        Intent(ctx, PrayerSilenceReceiver::class.java).setAction(ACTION_RESTORE),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun scheduleRestore(ctx: Context, at: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            // Fire 5 s after the prayer's end.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at + 5_000, restoreIntent(ctx))
        } catch (e: Exception) {
            Log.w(TAG, "Could not schedule the restore: ${e.message}")
        }
    }

    private fun cancelRestore(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(restoreIntent(ctx))
    }

    private fun showNotice(ctx: Context, roomName: String, endsAt: Long) {
        NotificationHelper.createChannels(ctx)
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())
            .format(Date(endsAt))
        val notification = NotificationCompat
            .Builder(ctx, NotificationHelper.silentChannelId(ctx))
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle("🤫 Quiet for prayer — $roomName")
            .setContentText("Back to normal at $time")
            .setOngoing(false)
            .setTimeoutAfter(max(60_000L, endsAt - System.currentTimeMillis()))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            // Undo restores right away through the restore broadcast.
            .addAction(0, "Undo", restoreIntent(ctx))
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, notification)
    }
}
