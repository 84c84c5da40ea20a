/*
 * Stores a chosen start and end time in shared Ref holders, so any code holding the same refs sees
 * the new window, and shows that window on the button.
 */
package com.example.toa

import android.widget.Button
import kotlin.jvm.internal.Ref

internal class TemporaryWindowCallback(
    private val startsAt: Ref.LongRef,
    private val expiresAt: Ref.LongRef,
    private val btnTemporary: Button,
) : (Long, Long) -> Unit {
    override fun invoke(s: Long, e: Long) {
        startsAt.element = s
        expiresAt.element = e
        btnTemporary.text = "⏳ Temporary: ${RoomAvailability.windowText(s, e)}"
    }
}
