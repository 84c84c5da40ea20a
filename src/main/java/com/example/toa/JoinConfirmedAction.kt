/*
 * Runs once a join is confirmed. It adds one to the entry's attendee count in the database, then
 * marks the entry as joined on the sheet, refreshes the list and shows a toast. The local steps do
 * not wait for the transaction, and its result is ignored.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction

internal class JoinConfirmedAction(
    private val ref: DatabaseReference,
    private val sheet: QueueBottomSheet,
    private val entry: PrayerQueue,
    private val ctx: Context
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        ref.child("attendeeCount").runTransaction(
            object : Transaction.Handler {
                override fun doTransaction(data: MutableData): Transaction.Result {
                    // A missing count is read as 0, so the first join stores 1.
                    data.value = (data.getValue(Long::class.java) ?: 0L) + 1L
                    return Transaction.success(data)
                }
                override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {}
            }
        )
        sheet.joinedEntryIds.add(entry.id)
        sheet.queueAdapter.notifyDataSetChanged()
        Toast.makeText(ctx, "✅ Joined ${entry.prayerName}!", Toast.LENGTH_SHORT).show()
    }
}
