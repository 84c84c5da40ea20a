package com.example.toa

import android.widget.Spinner
import java.util.Calendar
import kotlin.jvm.internal.Ref

internal class AutoSelectPrayerAction(
    private val entryTypeKeys: Array<String>,
    private val spinnerType: Spinner,
    private val prayerPickedByHand: Ref.BooleanRef,
    private val sheet: QueueBottomSheet,
    private val selectedCalendar: Ref.ObjectRef<Calendar>,
    private val prayers: Array<String>,
    private val spinnerPrayer: Spinner,
    private val followingTime: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        // Runs only for prayer entries the user has not picked by hand, and only once the room has
        // coordinates; 0,0 is treated as unset.
        if (entryTypeKeys[spinnerType.selectedItemPosition] == "prayer" &&
            !prayerPickedByHand.element &&
            (sheet.roomLat != 0.0 || sheet.roomLng != 0.0)
        ) {
            val auto = QueueQuickAdd.prayerFor(
                selectedCalendar.element.timeInMillis,
                sheet.roomLat, sheet.roomLng, sheet.roomParams
            )
            val idx = prayers.indexOf(auto)
            // A name absent from the spinner is ignored, and an unchanged position skips
            // setSelection so no listener runs.
            if (idx >= 0 && idx != spinnerPrayer.selectedItemPosition) {
                // Mark the selection change as driven by the chosen time, not by the user. The
                // spinner tells its listener from a posted notifier, so the mark is cleared by a post
                // queued after that one.
                followingTime.element = true
                spinnerPrayer.setSelection(idx, false)
                spinnerPrayer.post { followingTime.element = false }
            }
        }
    }
}
