/*
 * Runs after an existing entry is saved: it shows a toast and, for prayer entries only, schedules
 * notifications from a copy of the old entry with the edited fields applied.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast
import kotlin.jvm.internal.Ref

class SaveUpdatedEntryCallback(private val ctx: Context, private val existing: PrayerQueue, private val entryType: String, private val prayerName: String, private val imamName: String, private val speakerName: String, private val khatibName: String, private val khutbahTopic: String, private val khutbahTimeValue: Long, private val customLabel: String, private val topic: String, private val scheduledTime: Long, private val endTimeValue: Long, private val recurrence: String, private val selectedEndDate: Ref.LongRef, private val iqomahDelay: Int, private val iqomahClock: Int, private val isPrayer: Boolean, private val sheet: QueueBottomSheet) : (Void?) -> Unit {

    override fun invoke(result: Void?) {
        Toast.makeText(ctx, "✅ Updated", Toast.LENGTH_SHORT).show()

        // copy keeps the id, status and every other field not listed. recurrenceEndDate is read
        // from the Ref when the callback fires, not when it was built.
        val updatedEntry = existing.copy(entryType = entryType, prayerName = prayerName, imamName = imamName, speakerName = speakerName, khatibName = khatibName, khutbahTopic = khutbahTopic, khutbahTime = khutbahTimeValue, customLabel = customLabel, topic = topic, scheduledTime = scheduledTime, endTime = endTimeValue, recurrence = recurrence, recurrenceEndDate = selectedEndDate.element, iqomahDelayMinutes = iqomahDelay, iqomahClock = iqomahClock)

        // Non-prayer edits show only the toast; no notifications are scheduled here.
        if (isPrayer) {
            NotificationHelper.schedulePrayerNotifications(ctx, updatedEntry, sheet.roomName)
        }
    }
}
