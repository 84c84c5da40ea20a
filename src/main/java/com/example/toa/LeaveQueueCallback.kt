package com.example.toa

import android.widget.Toast
import com.google.firebase.database.DatabaseReference

class LeaveQueueCallback(private val ref: DatabaseReference, private val sheet: QueueBottomSheet, private val entry: PrayerQueue) : (Void?) -> Unit {

    override fun invoke(result: Void?) {
        // The count is decremented only after the removal succeeded, inside a transaction so
        // concurrent leaves are not lost.
        ref.child("attendeeCount").runTransaction(LeaveQueueTransactionHandler())
        // Local joined set is updated before refreshing, so the adapter redraws this entry as not
        // joined.
        sheet.joinedEntryIds.remove(entry.id)
        sheet.queueAdapter.notifyDataSetChanged()
        // The sheet may have been dismissed before the removal completed; then no toast is shown.
        sheet.context?.let { Toast.makeText(it, "Left queue", Toast.LENGTH_SHORT).show() }
    }
}
