/*
 * Decrements a counter inside a Firebase transaction, so concurrent decrements don't overwrite one
 * another; the completion result is ignored.
 */
package com.example.toa

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction

class LeaveQueueTransactionHandler : Transaction.Handler {

    override fun doTransaction(currentData: MutableData): Transaction.Result {
        // A missing value is read as 1, so the first decrement writes 0, and coerceAtLeast keeps
        // the count from going negative.
        val count = currentData.getValue(Long::class.java) ?: 1L
        currentData.value = (count - 1).coerceAtLeast(0L)
        return Transaction.success(currentData)
    }

    override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) { }
}
