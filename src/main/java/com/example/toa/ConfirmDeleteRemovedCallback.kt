package com.example.toa

import android.widget.Toast

class ConfirmDeleteRemovedCallback(private val sheet: QueueBottomSheet, private val entry: PrayerQueue) : (Void?) -> Unit {

    override fun invoke(result: Void?) {
        Toast.makeText(sheet.requireContext(), "Removed", Toast.LENGTH_SHORT).show()
        // Cancel this entry's three alarms (prayer, reminder, iqomah) after deletion
        (0..2).forEach { NotificationHelper.cancelNotification(sheet.requireContext(), (entry.id.hashCode() and 0xFFFFF) + it) }
    }
}
