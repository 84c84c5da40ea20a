package com.example.toa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Tells the building manager whether each room's display is actually
 * running. A room has any number of displays, and every one of them
 * reports its own device's status record here.
 *
 * roomDisplays/{roomId}/{deviceId} = {
 *   uid, account, device (make+model), android, version (installed
 *   version name), versionCode, screenOn, updateTo, online,
 *   lastSeen (server time), battery?, charging?
 * }
 *
 * "Online" is trusted only while lastSeen is fresh; each display also
 * registers onDisconnect to mark itself offline when the socket severs.
 */
object BoardStatus {
    private const val TAG = "BoardStatus"
    private const val EVERY_MS = 5 * 60_000L
    private const val STALE_MS = 12 * 60_000L

    /** How long before and after a prayer time a display is expected to be awake. */
    private val AWAKE_BEFORE_MS = TimeUnit.MINUTES.toMillis(5)
    private val AWAKE_AFTER_MS = TimeUnit.MINUTES.toMillis(5)

    /** Grace after a wake time before a silent display counts as offline. */
    private val WAKE_GRACE_MS = TimeUnit.MINUTES.toMillis(3)

    /** A stable per-install id, so re-sign-ins do not create new rows. */
    fun deviceId(ctx: Context): String {
        val p = ctx.getSharedPreferences("toa_device", Context.MODE_PRIVATE)
        p.getString("id", null)?.let { return it }
        // 16 hex characters of a random UUID; the id is kept until app data is cleared.
        val fresh = UUID.randomUUID().toString().replace("-", "").take(16)
        p.edit().putString("id", fresh).apply()
        return fresh
    }

    class Reporter(private val ctx: Context, roomId: String) {
        private val ref = Firebase.database.reference
            .child("roomDisplays").child(roomId).child(deviceId(ctx))
        private val handler = Handler(Looper.getMainLooper())
        private var powerRegistered = false

        /** Last known screen state. */
        var screenOn: Boolean = true
            set(v) { if (field != v) { field = v; report() } }

        /** Set when a shipped version is newer than the one installed. */
        var updateTo: String = ""
            set(v) { if (field != v) { field = v; report() } }

        private val tick = object : Runnable {
            override fun run() { report(); handler.postDelayed(this, EVERY_MS) }
        }
        private val power = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { report() }
        }

        fun start() {
            // If the socket severs, Firebase flips the record offline by itself.
            ref.onDisconnect().updateChildren(
                mapOf("online" to false, "lastSeen" to ServerValue.TIMESTAMP))
            // The flag guards against registering the receiver twice, and stop uses it to avoid
            // unregistering one never registered.
            if (!powerRegistered) {
                val f = IntentFilter().apply {
                    addAction(Intent.ACTION_POWER_CONNECTED)
                    addAction(Intent.ACTION_POWER_DISCONNECTED)
                }
                ctx.registerReceiver(power, f)
                powerRegistered = true
            }
            // Removing first keeps repeated start calls from running two heartbeat loops at once.
            handler.removeCallbacks(tick)
            handler.post(tick)
        }

        /**
         * Stops reporting. When [leaving], the disconnect hook is cancelled and
         * this device's record is removed.
         */
        fun stop(leaving: Boolean) {
            handler.removeCallbacks(tick)
            if (powerRegistered) {
                try { ctx.unregisterReceiver(power) } catch (_: IllegalArgumentException) {}
                powerRegistered = false
            }
            if (leaving) {
                // Cancelling first keeps the disconnect hook from recreating a partial record
                // after the row is removed.
                ref.onDisconnect().cancel()
                ref.removeValue()
            }
        }

        private fun report() {
            // Nothing is written while signed out; the record keeps its last values and goes
            // stale.
            val user = Firebase.auth.currentUser ?: return
            // setValue replaces the whole record each tick, which also clears any battery fields
            // from an earlier report until the update below rewrites them.
            ref.setValue(mapOf(
                "uid" to user.uid,
                "account" to QrCodes.shortName(ctx, user),
                "device" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                "android" to Build.VERSION.RELEASE,
                "version" to AppUpdate.installedName(ctx),
                "versionCode" to AppUpdate.installedCode(ctx),
                "screenOn" to screenOn,
                "updateTo" to updateTo,
                "online" to true,
                "lastSeen" to ServerValue.TIMESTAMP,
            )).addOnFailureListener { Log.w(TAG, "status not written: ${it.message}") }

            // Battery is written as a second update after the full setValue, so a device without
            // battery data simply lacks these fields instead of failing the main record.
            battery()?.let { (level, charging) ->
                ref.updateChildren(
                    mapOf("battery" to level, "charging" to charging),
                ).addOnFailureListener { Log.w(TAG, "battery not written: ${it.message}") }
            }
        }

        private fun battery(): Pair<Int, Boolean>? {
            val b = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?: return null
            val level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // A missing level or a zero scale would give a meaningless or divide-by-zero
            // percentage, so no battery data is reported.
            if (level < 0 || scale <= 0) return null
            val status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
            // Example: level 45 with scale 50 gives 90%; the result is clamped to 0..100 in case a
            // device reports level above scale.
            return (level * 100 / scale).coerceIn(0, 100) to charging
        }
    }

    /**
     * What the manager reads: online (with a fresh heartbeat), asleep between
     * prayers (with the next wake time), or offline.
     * [room] is needed for "wakes for Isha at 22:05"; without it, an offline
     * display is reported as offline.
     */
    fun describe(s: DataSnapshot, room: PrayerRoom? = null): String {
        // A missing lastSeen reads as 0, so age is huge and the display never counts as online;
        // whenText then prints "?" for it.
        val last = s.child("lastSeen").getValue(Long::class.java) ?: 0L
        val age = System.currentTimeMillis() - last
        // The online flag alone is not enough, since a device that lost power without a clean
        // disconnect may never flip it; a heartbeat older than STALE_MS (12 min, more than two
        // 5-minute ticks) overrides it.
        val online = s.child("online").getValue(Boolean::class.java) == true &&
            age < STALE_MS
        val device = s.child("device").getValue(String::class.java)
            ?.ifBlank { "Display" } ?: "Display"
        val version = s.child("version").getValue(String::class.java) ?: ""
        val updateTo = s.child("updateTo").getValue(String::class.java) ?: ""
        val screen = if (s.child("screenOn").getValue(Boolean::class.java) == true)
            "screen on" else "screen asleep"
        val nextWake = if (!online && room != null) asleepUntil(room, last) else null

        val state = if (online) "\uD83D\uDFE2 Online, $screen, seen ${agoText(age)}"
            else if (nextWake != null)
                "\uD83D\uDCA4 Asleep between prayers since ${whenText(last)}, wakes for " +
                    "${nextWake.first} at " +
                    SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(Date(nextWake.second))
            else "\uD83D\uDD34 Offline since ${whenText(last)}"
        val update = if (updateTo.isNotBlank()) " · ⬆ update $updateTo waiting" else ""
        val battery = s.child("battery").getValue(Int::class.java)?.let { level ->
            val charging = s.child("charging").getValue(Boolean::class.java) == true
            when {
                charging -> " · ⚡ Charging, $level%"
                // At 20% or below an unplugged display gets a low-battery marker.
                level <= 20 -> " · 🪫 $level%, not charging"
                else -> " · 🔋 $level%, not charging"
            }
        } ?: ""
        return "$device · Time of Adzan $version — $state$battery$update"
    }

    /**
     * For a display that is not online: the next prayer it should wake for and
     * when, or null if it should already have been awake around a prayer time
     * (then it is simply offline).
     */
    private fun asleepUntil(
        room: PrayerRoom, seen: Long, now: Long = System.currentTimeMillis(),
    ): Pair<String, Long>? {
        // Yesterday, today and tomorrow are computed so that a window straddling midnight and the
        // next wake after the last prayer of the day are both found.
        val times = (-1..1).flatMap { day ->
            val date = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, day) }
            try {
                PrayerTimeCalculator.compute(
                    room.latitude, room.longitude, date, TimeZone.getDefault(),
                    room.prayerParams(),
                ).asPrayerList()
            } catch (e: Exception) {
                // A day whose times cannot be computed is dropped rather than failing the whole
                // description.
                emptyList()
            }
        }.filter { it.second > 0L }
        // With no usable times at all, the display cannot be judged asleep, so it is shown as
        // offline.
        if (times.isEmpty()) return null

        // A wake window that has begun (plus grace) and that the last heartbeat
        // did not cover means the display should be awake now.
        if (times.any { (_, time) ->
                time - AWAKE_BEFORE_MS + WAKE_GRACE_MS <= now &&
                    (seen < time - AWAKE_BEFORE_MS ||
                        now <= time + AWAKE_AFTER_MS)
            }) return null

        // Each prayer maps to its window start (prayer time minus 5 min), and the earliest start
        // still ahead of now is the next wake.
        return times.map {
            it.first to it.second - AWAKE_BEFORE_MS
        }.filter { it.second > now }.minByOrNull { it.second }
    }

    /**
     * Below 90 s shows "just now"; otherwise whole minutes or hours are truncated, so 119 min
     * shows "1 h ago".
     */
    private fun agoText(ms: Long): String = when {
        ms < 90_000L -> "just now"
        ms < 3_600_000L -> "${ms / 60_000L} min ago"
        else -> "${ms / 3_600_000L} h ago"
    }

    private fun whenText(t: Long): String {
        if (t <= 0L) return "?"
        return SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault())
            .format(Date(t))
    }
}
