/*
 * Stores a picked start and end time in Ref.LongRef holders shared with whoever created this
 * listener.
 */
package com.example.toa

import android.widget.Button
import kotlin.jvm.internal.Ref

internal class EditRangeListener(
    private val startsAt: Ref.LongRef,
    private val expiresAt: Ref.LongRef,
    private val btnTemporary: Button
) : (Long, Long) -> Unit {
    override fun invoke(start: Long, end: Long) {
    startsAt.element = start
    expiresAt.element = end
    // Called only after both holders are written; note the argument order is expiresAt, then
    // startsAt.
    RoomsFragment.showEditDialogShowTemporary(btnTemporary, expiresAt, startsAt)
    }
}
