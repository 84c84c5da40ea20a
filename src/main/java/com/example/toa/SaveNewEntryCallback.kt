/*
 * Runs after a new queue entry is written: it shows a toast and announces the new key through
 * LiveNotify. For prayer entries only, it rebuilds a PrayerQueue from the captured fields and
 * schedules that entry's notifications.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast
import kotlin.jvm.internal.Ref

class SaveNewEntryCallback(private val ctx: Context, private val displayLabel: String, private val sheet: QueueBottomSheet, private val key: String, private val entryType: String, private val prayerName: String, private val imamName: String, private val speakerName: String, private val topic: String, private val scheduledTime: Long, private val recurrence: String, private val selectedEndDate: Ref.LongRef, private val iqomahDelay: Int, private val iqomahClock: Int, private val isPrayer: Boolean) : (Void?) -> Unit {

    override fun invoke(result: Void?) {
        Toast.makeText(ctx, "✅ Added $displayLabel to queue", Toast.LENGTH_SHORT).show()
        LiveNotify.queueAdded(sheet.roomId, key)

        // Fields not passed here, such as end time or khatib, take PrayerQueue's defaults; the
        // recurrence end date is read from the Ref when this runs.
        val newEntry = PrayerQueue(id = key, entryType = entryType, prayerName = prayerName, imamName = imamName, speakerName = speakerName, topic = topic, scheduledTime = scheduledTime, recurrence = recurrence, recurrenceEndDate = selectedEndDate.element, iqomahDelayMinutes = iqomahDelay, iqomahClock = iqomahClock)

        if (isPrayer) {
            NotificationHelper.schedulePrayerNotifications(ctx, newEntry, sheet.roomName)
        }
    }
}
