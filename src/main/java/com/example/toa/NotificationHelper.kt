/*
 * Builds, picks and posts the app's notifications, and schedules timed ones through AlarmManager.
 * Channel IDs are versioned: each base name gets a "_g<n>" suffix whose number is kept in its own
 * preference file. updateChannelSounds bumps that number, deletes older channels and calls
 * createChannels, so a changed sound takes effect. Posting methods resolve the current ID through
 * activeId or pickChannel; pickChannel also reads the sound and vibration switches from
 * "toa_settings". Timed notifications flow from schedulePrayerNotifications into
 * scheduleNotification as broadcast PendingIntents to NotificationReceiver, keyed by hash-derived
 * request IDs so that rescheduling or cancelling reaches the same alarm.
 */
package com.example.toa

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Centralized notification management.
 *
 * Channels with sound use AudioAttributes.USAGE_NOTIFICATION:
 *   toa_general      — Queue changes, general alerts
 */
object NotificationHelper {

    private const val TAG = "NotificationHelper"
    /**
     * Preference key for the channel generation number; it lives in NOTIF_PREFS, not in
     * "toa_settings" where the user's sound and vibration switches are read.
     */
    private const val KEY_CHAN_GEN = "channel_gen"
    private const val NOTIF_PREFS  = "toa_channel_prefs"

    // ── Stable base IDs ───────────────────────────────────────────────────────
    const val CHANNEL_PRAYER      = "toa_prayer"
    /**
     * Every constant in this block is a base name only; the ID actually registered with the system
     * is produced by chanId, e.g. "toa_iqomah_g3" when the generation is 3.
     */
    const val CHANNEL_IQOMAH      = "toa_iqomah"
    const val CHANNEL_GENERAL     = "toa_general"

    /**
     * The three broadcast bases are the sound, vibrate and silent choices passed to pickChannel in
     * that order.
     */
    const val CHANNEL_BROADCAST_SOUND   = "toa_broadcast_sound"   // sound + vibration
    const val CHANNEL_BROADCAST_VIBRATE = "toa_broadcast_vibrate"  // vibration only, no sound
    const val CHANNEL_BROADCAST_SILENT   = "toa_broadcast_silent"  // completely silent

    // Prayer notification channels (separate from general alerts)
    const val CHANNEL_PRAYER_VIBRATE = "toa_prayer_vibrate"   // vibration, no sound
    /**
     * These four follow the same sound, vibrate and silent split for prayer and iqomah alerts,
     * alongside CHANNEL_PRAYER and CHANNEL_IQOMAH.
     */
    const val CHANNEL_PRAYER_SILENT  = "toa_prayer_silent"    // silent notification
    const val CHANNEL_IQOMAH_VIBRATE = "toa_iqomah_vibrate"   // vibrate on iqomah
    const val CHANNEL_IQOMAH_SILENT  = "toa_iqomah_silent"    // silent iqomah

    /**
     * Must hold every base that createChannels registers, because updateChannelSounds deletes only
     * the IDs built from this list; a base missing here would keep its old channel and old sound.
     */
    private val ALL_BASES = listOf(
        CHANNEL_PRAYER, CHANNEL_IQOMAH, CHANNEL_GENERAL,
        CHANNEL_BROADCAST_SOUND, CHANNEL_BROADCAST_VIBRATE, CHANNEL_BROADCAST_SILENT,
        CHANNEL_PRAYER_VIBRATE, CHANNEL_PRAYER_SILENT,
        CHANNEL_IQOMAH_VIBRATE, CHANNEL_IQOMAH_SILENT
    )

    // ── Extra keys for pending notifications ──────────────────────────────────
    const val EXTRA_TITLE      = "notif_title"
    /**
     * These three extras ride on the alarm intent built in scheduleNotification and carry the text
     * and request ID for the delayed notification.
     */
    const val EXTRA_BODY       = "notif_body"
    const val EXTRA_REQUEST_ID = "notif_request_id"

    // ── Channel helpers ───────────────────────────────────────────────────────

    private fun chanId(base: String, gen: Int) = "${base}_g$gen"

    /**
     * Separate preference file used only for the channel generation counter.
     */
    private fun chanPrefs(ctx: Context) =
        ctx.getSharedPreferences(NOTIF_PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults to 0, so before any bump the registered IDs end in "_g0".
     */
    private fun currentGen(ctx: Context) = chanPrefs(ctx).getInt(KEY_CHAN_GEN, 0)

    /** Returns the silent broadcast channel ID. */
    fun silentChannelId(ctx: Context): String = activeId(ctx, CHANNEL_BROADCAST_SILENT)

    /** Returns the active (generation-version) channel ID for a given base channel. */
    private fun activeId(ctx: Context, base: String) = chanId(base, currentGen(ctx))

    // ── Custom sound URI ──────────────────────────────────────────────────────

    /**
     * Returns the notification sound URI from preferences,
     * or the default notification sound.
     */
    private fun getNotificationSoundUri(ctx: Context): Uri {
        // Reads the same "toa_settings" file that pickChannel and schedulePrayerNotifications use.
        val prefs = ctx.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
        val soundUri = prefs.getString("pref_custom_sound_uri", null)
        // A missing key gives null and the system default notification sound; a stored string is
        // parsed, and only an exception during parsing falls back to the default as well.
        return if (soundUri != null) {
            try {
                Uri.parse(soundUri)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse custom sound URI: ${e.message}")
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
    }

    // ── Channel creation ──────────────────────────────────────────────────────

    /**
     * Bump channel generation so that a fresh sound URI is applied.
     * Android locks channel sounds after creation — the only way to change
     * them is to delete the old channel and create a new one.
     * We delete the current and the previous generation.
     */
    fun updateChannelSounds(ctx: Context) {
        // Channels exist only from API 26; below that there is nothing to delete or recreate, and
        // the generation number is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val prefs = chanPrefs(ctx)
        // The generation read here is the one whose channels are currently registered; after the
        // write below, activeId returns IDs with the new number.
        val old = prefs.getInt(KEY_CHAN_GEN, 0)
        val newGen = old + 1
        // Delete the previous and current generations
        for (gen in maxOf(0, old - 1)..old) {
            for (base in ALL_BASES) mgr.deleteNotificationChannel(chanId(base, gen))
        }
        // Also delete the original (no-suffix) notification channels from before gen system
        for (base in ALL_BASES) mgr.deleteNotificationChannel(base)
        // apply() writes asynchronously, but the in-memory value changes at once, so
        // createChannels below already reads newGen.
        prefs.edit().putInt(KEY_CHAN_GEN, newGen).apply()
        // Recreates all channels under the new suffix, and each one picks up the sound URI read
        // fresh from preferences.
        createChannels(ctx)
    }

    fun createChannels(ctx: Context) {
        // Same API 26 guard as above; on older devices NotificationCompat ignores the channel ID
        // passed to its builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // One sound URI and one set of audio attributes are shared by every channel in this batch
        // that plays sound.
        val soundUri = getNotificationSoundUri(ctx)
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Channel IDs are built from the stored generation, so calling this repeatedly without a
        // bump re-registers the same IDs.
        val gen = currentGen(ctx)
        android.util.Log.d(TAG, "Creating channels gen=$gen sound=$soundUri")

        val channels = arrayOf(
            NotificationChannel(chanId(CHANNEL_PRAYER, gen), "Prayer Reminders",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Reminder before scheduled prayer time"
                setSound(soundUri, audioAttrs)
                enableVibration(true)
                // The pattern alternates off and on times in milliseconds: no delay, 200 ms buzz,
                // 100 ms pause, 200 ms buzz.
                vibrationPattern = longArrayOf(0, 200, 100, 200)
            },
            NotificationChannel(chanId(CHANNEL_IQOMAH, gen), "Iqomah Alerts",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Alert when iqomah is about to start"
                setSound(soundUri, audioAttrs)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 200, 100, 200)
            },
            NotificationChannel(chanId(CHANNEL_GENERAL, gen), "General",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "General notifications"
                setSound(soundUri, audioAttrs)
            },
            // ── Broadcast channels ────────────────────────────────────────
            // HIGH importance with sound and vibration.
            NotificationChannel(chanId(CHANNEL_BROADCAST_SOUND, gen), "Broadcast Alerts",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Alert when a nearby broadcast starts"
                setSound(soundUri, audioAttrs)
                enableVibration(true)
                // Broadcast channels use a longer pattern than the prayer channels: 300 ms buzz,
                // 150 ms pause, 300 ms buzz.
                vibrationPattern = longArrayOf(0, 300, 150, 300)
            },
            // DEFAULT importance: no sound — for "vibrate only" mode
            NotificationChannel(chanId(CHANNEL_BROADCAST_VIBRATE, gen), "Broadcast Alerts (Vibrate)",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Silent vibration when a nearby broadcast starts"
                // A null sound gives vibration with no tone; DEFAULT importance still lets the
                // vibration run.
                setSound(null, null)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 300, 150, 300)
            },
            // LOW importance: no sound/vibration
            NotificationChannel(chanId(CHANNEL_BROADCAST_SILENT, gen), "Broadcast Alerts (Silent)",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "No sound or vibration for broadcasts"
                setSound(null, null)
                enableVibration(false)
            },
            // ── Prayer vibrate (no sound) ──────────────────────────────
            NotificationChannel(chanId(CHANNEL_PRAYER_VIBRATE, gen), "Prayer Reminders (Vibrate)",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Silent vibration for prayer reminders"
                setSound(null, null)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 200, 100, 200)
            },
            // ── Prayer silent ──────────────────────────────────────────
            NotificationChannel(chanId(CHANNEL_PRAYER_SILENT, gen), "Prayer Reminders (Silent)",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "No sound or vibration for prayer reminders"
                setSound(null, null)
                enableVibration(false)
            },
            // ── Iqomah vibrate ─────────────────────────────────────────
            NotificationChannel(chanId(CHANNEL_IQOMAH_VIBRATE, gen), "Iqomah Alerts (Vibrate)",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Silent vibration for iqomah"
                setSound(null, null)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 200, 100, 200)
            },
            // ── Iqomah silent ──────────────────────────────────────────
            NotificationChannel(chanId(CHANNEL_IQOMAH_SILENT, gen), "Iqomah Alerts (Silent)",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "No sound or vibration for iqomah"
                setSound(null, null)
                enableVibration(false)
            },
        )
        // Creating a channel whose ID already exists does not replace its sound, which is why a
        // sound change goes through updateChannelSounds.
        channels.forEach { mgr.createNotificationChannel(it) }
    }

    // ── Smart channel selection ───────────────────────────────────────────────
    // Choose the best channel for each notification based on user preferences.
    // Priority:  sound → vibrate-only → silent

    /**
     * Pick the correct channel ID based on current notification preferences.
     */
    fun pickChannel(ctx: Context, soundCh: String, vibrateCh: String, silentCh: String): String {
        // Both switches default to true when unset, so a fresh install gets the sound channel.
        val prefs = ctx.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
        val soundOn = prefs.getBoolean("pref_sound", true)
        val vibrateOn = prefs.getBoolean("pref_vibration", true)
        // Sound wins over vibration: sound off and vibration on gives the vibrate channel, and
        // both off gives the silent one. The sound channel also vibrates, so the vibration switch
        // matters only when sound is off.
        return when {
            soundOn   -> activeId(ctx, soundCh)
            vibrateOn -> activeId(ctx, vibrateCh)
            else      -> activeId(ctx, silentCh)
        }
    }

    // ── Instant notifications ─────────────────────────────────────────────────

    /** Notify that a nearby broadcast has started — tapping opens the app to that stream */
    fun notifyBroadcastStart(ctx: Context, roomId: String, roomName: String, audioStartsAtMs: Long = 0) {
        // Quiet hours suppresses ALL notification output including the system sound
        if (SettingsFragment.isQuietHoursActive(ctx)) return

        val channelId = pickChannel(ctx, CHANNEL_BROADCAST_SOUND, CHANNEL_BROADCAST_VIBRATE, CHANNEL_BROADCAST_SILENT)

        // Explicitly set the sound URI on the notification as well
        val soundUri = getNotificationSoundUri(ctx)
        android.util.Log.d(TAG, "Broadcast notification: channel=$channelId sound=$soundUri")

        // The room ID and name travel as extras that MainTabActivity reads on launch; CLEAR_TOP
        // reuses an existing instance instead of stacking a new one.
        val intent = Intent(ctx, MainTabActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("start_listening_room_id", roomId)
            putExtra("start_listening_room_name", roomName)
        }
        // The request code matches the notification ID below, so a second broadcast from the same
        // room reuses the same PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(
            ctx, roomId.hashCode() and 0xFFFFF, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The default of 0 is always in the past, so callers that omit the start time get the
        // plain "Tap to listen" text and no countdown or actions.
        val hasLeadIn = audioStartsAtMs > System.currentTimeMillis()
        val notif = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle("🔊 Broadcast started — $roomName")
            .setContentText(if (hasLeadIn) "Audio starts when the countdown ends" else "Tap to listen")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .setSound(soundUri)
            // Dismiss automatically after 15 minutes
            .setTimeoutAfter(15 * 60 * 1000L)
            .apply {
                // The chronometer counts down to audioStartsAtMs; e.g. a start 45 s from now shows
                // 0:45 ticking toward zero.
                if (hasLeadIn) {
                    // Show a live countdown in the notification shade
                    setWhen(audioStartsAtMs)
                    setShowWhen(true)
                    setUsesChronometer(true)
                    setChronometerCountDown(true)
                    // Two quick actions visible right from the notification panel
                    addAction(0, "▶ Play now", playNowIntent(ctx, roomId, roomName))
                    addAction(0, "🔕 Notification only", notificationOnlyIntent(ctx, roomId, roomName))
                }
            }
            .build()

        // Keeping the low 20 bits gives a non-negative ID from 0 to 1,048,575. A hash of -1, for
        // example, becomes 0xFFFFF. Repeat broadcasts for one room replace the earlier
        // notification instead of stacking.
        val notifId = roomId.hashCode() and 0xFFFFF
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(notifId, notif)
    }

    /**
     * Show a low-priority notification for a broadcast that has been
     * muted.  Uses the silent channel (no sound, no vibrate, visible in shade).
     * Clears when the user taps it or when cancelBroadcastNotification() is called.
     */
    fun showBroadcastNotificationOnly(
        ctx: Context,
        roomId: String,
        roomName: String,
        title: String = "🔕 $roomName is broadcasting",
        text: String = "Notification only — tap to listen"
    ) {
        // Creates channels under the current generation without bumping it, so the silent channel
        // is present before posting.
        createChannels(ctx) // ensure channels exist
        val intent = Intent(ctx, MainTabActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("start_listening_room_id", roomId)
            putExtra("start_listening_room_name", roomName)
        }
        // Same 20-bit ID as notifyBroadcastStart, so this notification replaces that room's
        // broadcast-start notification in place, and cancelBroadcastNotification removes either
        // one.
        val notifId = roomId.hashCode() and 0xFFFFF
        val pending = PendingIntent.getActivity(
            ctx, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Always uses the silent channel, whatever the sound and vibration preferences say.
        val notif = NotificationCompat.Builder(ctx, activeId(ctx, CHANNEL_BROADCAST_SILENT))
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)          // clears on tap
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pending)
            .build()
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(notifId, notif)
    }

    /** Cancel the broadcast notification for a room */
    fun cancelBroadcastNotification(ctx: Context, roomId: String) {
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Recomputes the ID the same way as notifyBroadcastStart and
        // showBroadcastNotificationOnly; cancelling an ID that is not showing does nothing.
        mgr.cancel(roomId.hashCode() and 0xFFFFF)
    }

    /**
     * PendingIntent for "▶ Play now" notification action.
     * Sends ACTION_PLAY_NOW to AudioStreamService.
     */
    fun playNowIntent(ctx: Context, roomId: String, roomName: String) =
        broadcastActionIntent(ctx, "com.example.toa.ACTION_PLAY_NOW", roomId, roomName, 0x100000)

    /**
     * PendingIntent for "🔕 Notification only" notification action.
     * Sends ACTION_NOTIFICATION_ONLY to AudioStreamService.
     */
    fun notificationOnlyIntent(ctx: Context, roomId: String, roomName: String) =
        broadcastActionIntent(ctx, "com.example.toa.ACTION_NOTIFICATION_ONLY", roomId, roomName, 0x200000)

    /**
     * Both actions send an explicit intent to AudioStreamService, carrying the room ID and name as
     * extras along with the action string.
     */
    private fun broadcastActionIntent(ctx: Context, action: String, roomId: String, roomName: String, req: Int): PendingIntent {
        val intent = Intent(ctx, AudioStreamService::class.java).apply {
            this.action = action
            putExtra("room_id", roomId)
            putExtra("room_name", roomName)
        }
        // Adding the 16-bit room hash to a base gives 0x100000 to 0x10FFFF for "Play now" and
        // 0x200000 to 0x20FFFF for "Notification only", so the ranges never overlap and each room
        // gets its own pair.
        return PendingIntent.getService(ctx, req + (roomId.hashCode() and 0xFFFF), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // ── Scheduled notifications ───────────────────────────────────────────────

    /**
     * Schedules a single notification via AlarmManager.
     * On API 31+ uses setExactAndAllowWhileIdle if SCHEDULE_EXACT_ALARM is granted,
     * otherwise falls back to inexact set (still fires, just not to-the-second).
     */
    fun scheduleNotification(
        ctx: Context,
        requestId: Int,
        fireAtMs: Long,
        title: String,
        body: String
    ) {
        // An alarm for a time already passed would fire at once, so such requests are skipped;
        // this silently drops, for example, a before-time reminder whose offset reaches past now.
        if (fireAtMs <= System.currentTimeMillis()) {
            Log.d(TAG, "Skipping past notification: $title")
            return
        }
        // Extras are not part of PendingIntent matching, so an intent with the same target and
        // request code identifies the same alarm; cancelNotification relies on this.
        val intent = Intent(ctx, NotificationReceiver::class.java).apply {
            putExtra(EXTRA_TITLE,      title)
            putExtra(EXTRA_BODY,       body)
            putExtra(EXTRA_REQUEST_ID, requestId)
        }
        // The request ID makes each alarm distinct. Scheduling again with the same ID replaces the
        // earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new title and body.
        val pi = PendingIntent.getBroadcast(
            ctx, requestId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            // The permission check applies only on API 31+, and earlier versions take the exact
            // branch. The inexact set() may be deferred while the device is idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                // Exact alarm not granted — use inexact (still fires, just not to-the-second)
                alarm.set(AlarmManager.RTC_WAKEUP, fireAtMs, pi)
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAtMs, pi)
            }
            Log.d(TAG, "Scheduled [$requestId] \"$title\" at $fireAtMs")
        } catch (e: Exception) {
            // Any exception from AlarmManager is logged here and not rethrown, so the caller gets
            // no signal that the alarm was not set.
            Log.e(TAG, "Schedule failed: ${e.message}")
        }
    }

    /** Cancel a previously scheduled notification */
    fun cancelNotification(ctx: Context, requestId: Int) {
        // Built without extras yet still matching the scheduled intent, since matching ignores
        // extras.
        val intent = Intent(ctx, NotificationReceiver::class.java)
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and the method then
        // returns with nothing to cancel.
        val pi = PendingIntent.getBroadcast(
            ctx, requestId, intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarm.cancel(pi)
        // Cancelling the PendingIntent itself as well as the alarm means a later FLAG_NO_CREATE
        // lookup for this ID finds nothing.
        pi.cancel()
    }

    // ── Prayer-specific helpers ───────────────────────────────────────────────

    /**
     * Schedules all prayer notifications for a queue entry based on current preferences.
     * Cancels previously scheduled notifications for this entry first.
     *
     * Respects:
     *  - pref_notify_at_time
     *  - pref_notify_before  (+ pref_notify_before_min)
     *  - pref_notify_iqomah
     *  - pref_notify_walking (+ pref_notify_walking_min)
     *  - prayer filter       (empty = all prayers)
     *
     * Each prayer gets a unique ID range:
     *   at-time:    hash
     *   before:     hash + 1
     *   iqomah:     hash + 2
     */
    fun schedulePrayerNotifications(
        ctx: Context,
        storedEntry: PrayerQueue,
        roomName: String
    ) {
        // From here on only the value returned by getEffectiveEntry is used; storedEntry is not
        // read again.
        val entry = storedEntry.getEffectiveEntry()
        val prefs = ctx.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)

        val notifyAtTime     = prefs.getBoolean("pref_notify_at_time",      true)
        val notifyBefore     = prefs.getBoolean("pref_notify_before",       false)
        val beforeMin        = prefs.getInt("pref_notify_before_min",       15)
        val notifyIqomah     = prefs.getBoolean("pref_notify_iqomah",       true)
        val notifyWalking    = prefs.getBoolean("pref_notify_walking",      false)
        val walkingMin       = prefs.getInt("pref_notify_walking_min",      10)

        val fireAt   = entry.scheduledTime
        val iqomahAt = entry.iqomahAt()

        // The three request IDs are consecutive, e.g. 4000, 4001 and 4002 for a base of 4000.
        val prayerHash = entry.id.hashCode() and 0xFFFFF
        // Cancel any existing ones for this prayer before rescheduling
        cancelNotification(ctx, prayerHash)
        cancelNotification(ctx, prayerHash + 1)
        cancelNotification(ctx, prayerHash + 2)

        // ── Respect prayer filter ──────────────────────────────────────────
        val filter = SettingsFragment.getPrayerFilter(ctx)
        // An empty filter lets every prayer through; otherwise a prayer name absent from the
        // filter skips all scheduling once its earlier alarms are cancelled.
        if (filter.isNotEmpty() && entry.prayerName !in filter) return

        // At-time notification
        if (notifyAtTime) {
            scheduleNotification(
                ctx = ctx,
                requestId = prayerHash,
                fireAtMs = fireAt,
                title = "🕌 ${entry.prayerName} — $roomName",
                body = buildBody(entry, "Time for ${entry.prayerName}. Iqomah in ${entry.iqomahMinutes()} min.")
            )
        }

        // Before-time notification
        val beforeOffsetMs = if (notifyWalking) walkingMin.toLong() * 60_000L
                             else beforeMin.toLong() * 60_000L
        // With the walking switch on, walkingMin replaces beforeMin as the offset. For example, 10
        // minutes takes 600,000 ms off fireAt, while the default 15-minute offset takes 900,000
        // ms.
        val beforeAt = fireAt - beforeOffsetMs
        // The walking switch only changes the offset and text; without pref_notify_before no
        // before-time alarm is scheduled at all.
        if (notifyBefore) {
            val bodyText = if (notifyWalking) "Leave now to arrive on time"
                           else "$beforeMin min until ${entry.prayerName}"
            scheduleNotification(
                ctx = ctx,
                requestId = prayerHash + 1,
                fireAtMs = beforeAt,
                title = "⏰ ${entry.prayerName} reminder — $roomName",
                body = buildBody(entry, bodyText)
            )
        }

        // Iqomah notification
        if (notifyIqomah) {
            // Fires at iqomahAt rather than fireAt, and like the other two it is skipped if that
            // time has already passed.
            scheduleNotification(
                ctx = ctx,
                requestId = prayerHash + 2,
                fireAtMs = iqomahAt,
                title = "🔔 Iqomah! ${entry.prayerName} — $roomName",
                body = buildBody(entry, "Prayer is starting now. Straighten your rows!")
            )
        }
    }

    /**
     * An empty imam name leaves the main text alone; otherwise the result reads like "Prayer is
     * starting now. Straighten your rows! · Imam: <name>".
     */
    private fun buildBody(entry: PrayerQueue, main: String): String {
        val parts = mutableListOf(main)
        if (entry.imamName.isNotEmpty()) parts.add("Imam: ${entry.imamName}")
        return parts.joinToString(" · ")
    }

    // ── Notify queue changes ──────────────────────────────────────────────────

    /**
     * Show a push notification when a queue entry is added.
     * Content intent opens the room on the main screen.
     */
    fun notifyQueueAdded(
        ctx: Context,
        roomId: String,
        roomName: String,
        queueId: String,
        label: String,
        scheduledTime: Long,
        recurrence: String,
        waiting: Boolean = false,
        prayer: String = ""
    ) {
        // Format time as HH:mm
        val sdf = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        // Uses the device's default time zone and locale for the digits.
        val timeStr = sdf.format(java.util.Date(scheduledTime))

        // Day-relative label
        fun dayStart(ms: Long) = java.util.Calendar.getInstance().apply {
            timeInMillis = ms
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        // Rounding absorbs days that are 23 or 25 hours long across daylight-saving changes: 23 h
        // / 24 h is about 0.96 and rounds to 1, so the next day still counts as "tomorrow".
        val daysFromToday = Math.round(
            (dayStart(scheduledTime).timeInMillis - dayStart(System.currentTimeMillis()).timeInMillis)
                .toDouble() / 86_400_000.0
        ).toInt()
        // The weekday uses an English abbreviation such as "Tue", regardless of the device locale.
        val dayPart = java.text.SimpleDateFormat("EEE", java.util.Locale.ENGLISH).format(java.util.Date(scheduledTime))
        // The recurrence checks come first, so a daily entry reads "daily at 06:00" even when it
        // falls today. A past date gives a negative day count and falls to the last branch.
        val dayStr = when {
            recurrence == "daily"  -> "daily at $timeStr"
            recurrence == "weekly" -> "weekly on $dayPart at $timeStr"
            daysFromToday == 0     -> "at $timeStr"
            // The last branch prints day/month, and Calendar.MONTH counts from 0, hence the +1:
            // e.g. "for Tue 5/3 at 14:30" for the fifth of March.
            daysFromToday == 1     -> "for tomorrow at $timeStr"
            else -> "for $dayPart ${dayStart(scheduledTime).get(java.util.Calendar.DAY_OF_MONTH)}" +
                    "/${dayStart(scheduledTime).get(java.util.Calendar.MONTH) + 1} at $timeStr"
        }

        // In the waiting case the label and date are not used in the body, and a blank prayer name
        // reads as "together".
        val body = if (waiting) {
            val prayerLabel = prayer.ifBlank { "together" }
            "Someone is in $roomName, waiting to pray $prayerLabel with others"
        } else {
            "$label added $dayStr in $roomName"
        }
        val notifTitle = "🕌 $label"

        // The mask clears only the sign bit, giving any non-negative 31-bit value. Room and queue
        // IDs are joined without a separator before hashing. Each queue entry gets its own
        // notification, and a repeat for the same pair replaces it.
        val notifId = ("queue_$roomId$queueId").hashCode() and 0x7FFFFFFF

        // The tap opens the room through its room link on the main screen, and the request code
        // equals the notification ID, so each entry keeps its own extras.
        val intent = Intent(ctx, MainTabActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            data = Uri.parse(RoomsFragment.ROOM_LINK_BASE + Uri.encode(roomId))
            putExtra("roomId", roomId)
        }
        val pending = PendingIntent.getActivity(
            ctx, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Posted on the general channel for the current generation, so sound follows that channel
        // and not pickChannel.
        val notif = NotificationCompat.Builder(ctx, activeId(ctx, CHANNEL_GENERAL))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(notifTitle)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(notifId, notif)
    }

    fun notifyBroadcastStartSilent(ctx: Context, roomId: String, roomName: String) {
        // Silent broadcast notification — use the silent channel
        val channelId = activeId(ctx, CHANNEL_BROADCAST_SILENT)
        // Same 20-bit ID as the other broadcast notifications, so they replace or cancel it.
        val notifId = roomId.hashCode() and 0xFFFFF

        // A tap opens the room on the main screen, as the other broadcast notifications do.
        val intent = Intent(ctx, MainTabActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("start_listening_room_id", roomId)
            putExtra("start_listening_room_name", roomName)
        }
        val pending = PendingIntent.getActivity(
            ctx, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Low priority on the silent channel, with no sound, vibration, action buttons or timeout.
        val notif = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("🕌 $roomName")
            .setContentText("Silent notification (room is muted)")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(notifId, notif)
    }
}
