/*
 * Periodically adds calculated prayer times for today and tomorrow to the queues of eligible
 * prayer rooms in Firebase Realtime Database. doWork reads every room once and keeps a room only
 * if auto-fill is on, the signed-in user is its creator, a room admin or its group's admin, and no
 * pause is active. For each kept room, paramsFrom builds the calculation settings and fillRoom is
 * called twice. fillRoom computes the times, skips those already queued nearby, writes new one-off
 * entries and schedules their notifications. schedule enqueues the job under one unique name, so
 * calling it again updates the job instead of adding another.
 */
package com.example.toa

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.tasks.await
import java.util.concurrent.TimeUnit

private const val TAG = "PrayerQueueAutoFill"

/**
 * Keeps prayer queues populated from calculated prayer times.
 *
 * Every 12 hours this worker walks all prayer rooms, and for each room whose
 * admin has turned on `autoQueueFromPrayerTimes`, computes today's and
 * tomorrow's prayer times from the room's own stored location +
 * calculation-method settings and adds any that aren't already queued.
 *
 * Rooms that are explicitly disabled (and not yet past `disabledUntil`) are
 * skipped.
 */
class PrayerQueueAutoFillWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Every eligibility check depends on the uid, so a signed-out run succeeds without doing
     * anything; an exception thrown inside the try block returns Result.retry, so WorkManager runs
     * the job again later.
     */
    override suspend fun doWork(): Result {
        val uid = Firebase.auth.currentUser?.uid
        if (uid.isNullOrEmpty()) {
            Log.d(TAG, "not signed in — nothing to fill")
            return Result.success()
        }

        try {
            val db = Firebase.database.reference
            val roomsSnap = db.child("prayerRooms").get().await()

            // Holds the total from both fillRoom calls for every room; it is used only in the
            // completion log.
            var addedAny = 0

            for (roomSnap in roomsSnap.children) {
                val roomId = roomSnap.key ?: continue
                val autoFillOn = roomSnap.child("autoQueueFromPrayerTimes")
                    .getValue(Boolean::class.java) ?: false
                if (!autoFillOn) continue

                // Only this room's own creator / per-room admins / the GROUP
                // admin get their room auto-filled.
                val creator = roomSnap.child("admin").getValue(String::class.java) ?: ""
                // This is true only when admins/<uid> is stored as the Boolean true; a missing or
                // non-Boolean value counts as not an admin.
                val isRoomAdmin = roomSnap.child("admins").child(uid).getValue(Boolean::class.java) ?: false
                // The group is read here: the worker's process has no RoomGroups cache running.
                val groupId = roomSnap.child("groupId").getValue(String::class.java).orEmpty()
                // A separate read is made for each grouped room; a room with no groupId gives a
                // null group, so isGroupAdmin is false.
                val group = if (groupId.isEmpty()) null else db.child("roomGroups/$groupId").get().await()
                val isGroupAdmin = group != null && (group.child("admin").getValue(String::class.java) == uid ||
                    group.child("admins/$uid").getValue(Boolean::class.java) == true)
                if (uid != creator && !isRoomAdmin && !isGroupAdmin) continue

                // Respect an explicit pause.
                val disabled = roomSnap.child("isDisabled").getValue(Boolean::class.java) ?: false
                val disabledUntil = roomSnap.child("disabledUntil").getValue(Long::class.java) ?: 0L
                // If disabledUntil is 0, a disabled room stays paused indefinitely; if it is in
                // the future, the room is paused until then; once it has passed, the room is
                // filled even though isDisabled is still true.
                if (disabled && (disabledUntil == 0L || System.currentTimeMillis() < disabledUntil)) continue

                // A room is skipped unless it stores both a latitude and a longitude.
                val lat = roomSnap.child("latitude").getValue(Double::class.java) ?: continue
                val lng = roomSnap.child("longitude").getValue(Double::class.java) ?: continue
                val params = paramsFrom(roomSnap)

                // Today and tomorrow both.
                val roomName = roomSnap.child("name").getValue(String::class.java).orEmpty()
                addedAny += fillRoom(roomId, roomName, lat, lng, params, uid, daysAhead = 0)
                addedAny += fillRoom(roomId, roomName, lat, lng, params, uid, daysAhead = 1)
            }

            Log.d(TAG, "auto-fill complete — added $addedAny entr(ies)")
            return Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "auto-fill failed, will retry: ${e.message}")
            return Result.retry()
        }
    }

    /**
     * The method name defaults to "MWL" when unset. A name that fromNameOrNull recognizes, other
     * than "CUSTOM", uses that preset, with only the Asr shadow factor and elevation taken from
     * the room. Any other name builds custom parameters from the room's angles, defaulting to 18,
     * 17 and 0.833, and a missing or non-positive Isha offset becomes null.
     */
    private fun paramsFrom(roomSnap: com.google.firebase.database.DataSnapshot): PrayerTimeCalculator.Params {
        val methodName = roomSnap.child("prayerCalcMethod").getValue(String::class.java) ?: "MWL"
        val shadow = roomSnap.child("asrShadowFactor").getValue(Double::class.java) ?: 1.0
        val elevation = roomSnap.child("elevationMeters").getValue(Double::class.java) ?: 0.0
        val preset = PrayerTimeCalculator.Method.fromNameOrNull(methodName)
        return if (preset != null && methodName != "CUSTOM") {
            preset.params.copy(asrShadowFactor = shadow, elevationMeters = elevation)
        } else {
            PrayerTimeCalculator.Params(
                fajrAngle = roomSnap.child("fajrAngle").getValue(Double::class.java) ?: 18.0,
                ishaAngle = roomSnap.child("ishaAngle").getValue(Double::class.java) ?: 17.0,
                ishaMinutesAfterMaghrib = roomSnap.child("ishaMinutesAfterMaghrib")
                    .getValue(Int::class.java)?.takeIf { it > 0 },
                maghribAngle = roomSnap.child("maghribAngle").getValue(Double::class.java) ?: 0.833,
                asrShadowFactor = shadow,
                elevationMeters = elevation,
            )
        }
    }

    /** Adds any not-already-queued calculated prayer for [daysAhead] from today. Returns the number added. */
    private suspend fun fillRoom(
        roomId: String,
        roomName: String,
        lat: Double,
        lng: Double,
        params: PrayerTimeCalculator.Params,
        uid: String,
        daysAhead: Int,
    ): Int {
        // The date is shifted by daysAhead days but keeps the current time of day; it is computed
        // in the device's default time zone.
        val date = java.util.Calendar.getInstance().apply {
            add(java.util.Calendar.DAY_OF_YEAR, daysAhead)
        }
        val zone = java.util.TimeZone.getDefault()
        val times = PrayerTimeCalculator.compute(lat, lng, date, zone, params)

        val queueRef = Firebase.database.reference.child("prayerRooms/$roomId/prayerQueue")
        val existingSnap = queueRef.get().await()
        // Pairs each queued entry's prayer name with its recurrence and drops entries without a
        // name; the list is not refreshed while this call adds entries, but the daysAhead = 1 call
        // reads the queue again and so sees today's additions.
        val existing = existingSnap.children.mapNotNull { s ->
            val name = s.child("prayerName").getValue(String::class.java) ?: return@mapNotNull null
            name to PrayerQueue.recurrenceOf(s)
        }

        var added = 0
        // This is checked on the shifted date, so when tomorrow is a Friday, the daysAhead = 1
        // pass also turns its Dhuhr into Jumuah.
        val friday = date.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY
        for ((calcName, time) in times.asPrayerList()) {
            // The Friday noon prayer is queued as Jumuah, the name a weekly Jumuah entry carries.
            val name = if (friday && calcName == "Dhuhr") "Jumuah" else calcName
            if (time <= 0) continue
            // For today this drops prayers that have already passed; in both passes it also drops
            // any time the calculator returned as zero or negative.
            if (time <= System.currentTimeMillis()) continue
            // Treat an existing entry within 30 minutes as the same prayer.
            val alreadyQueued = existing.any { (n, rec) ->
                n == name && rec.occursNear(time, 30 * 60 * 1000L)
            }
            if (alreadyQueued) continue

            // The generated push key is also stored as the entry's id field.
            val newKey = queueRef.push().key ?: continue
            // The write is awaited before notifications are scheduled, so a failed write throws
            // out to doWork's retry and no alarm is set for an unsaved entry.
            queueRef.child(newKey).setValue(
                mapOf(
                    "id" to newKey,
                    "entryType" to "prayer",
                    "prayerName" to name,
                    "imamName" to "",
                    "speakerName" to "",
                    "topic" to "",
                    "durationMinutes" to 0,
                    "scheduledTime" to time,
                    "recurrence" to "once",
                    "recurrenceIntervalDays" to 0,
                    "recurrenceEndDate" to 0L,
                    "addedBy" to uid,
                    "addedAt" to System.currentTimeMillis(),
                    "status" to "pending",
                    "notes" to "Auto-filled from calculated prayer times",
                    "iqomahDelayMinutes" to 15,
                    "iqomahStatus" to "waiting",
                    "iqomahStartTime" to 0L,
                    "attendeeCount" to 0,
                )
            ).await()
            // Its alarms are set as for an entry added by hand.
            NotificationHelper.schedulePrayerNotifications(applicationContext,
                PrayerQueue(id = newKey, prayerName = name, scheduledTime = time), roomName)
            added++
        }
        return added
    }

    companion object {
        private const val WORK_NAME = "prayer_queue_autofill"

        /** Schedules (or re-schedules) the 12-hour auto-fill job. Safe to call every launch. */
        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<PrayerQueueAutoFillWorker>(12, TimeUnit.HOURS).build()
            // UPDATE keeps a single periodic job under WORK_NAME and applies the new request to
            // it, so calling this on every launch does not stack duplicate jobs.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                req,
            )
            Log.d(TAG, "scheduled periodic prayer queue auto-fill")
        }
    }
}
