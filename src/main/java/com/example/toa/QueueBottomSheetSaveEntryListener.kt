/*
 * Hands the whole entry form to QueueBottomSheet.onSaveEntryClick when a dialog button is pressed.
 * Widgets are read at click time, while selectedTime, endTime, iqomahClock and selectedEndDate are
 * Ref holders that the picker listeners mutate, so the save sees the latest picks. isEdit and
 * existing are fixed when the listener is built.
 */
package com.example.toa

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import kotlin.jvm.internal.Ref

class QueueBottomSheetSaveEntryListener(
    val typeSpinner: Spinner,
    val entryTypeKeys: Array<String>,
    val prayers: Array<String>,
    val prayerSpinner: Spinner,
    val imamInput: EditText,
    val speakerInput: EditText,
    val topicInput: EditText,
    val durationInput: EditText,
    val selectedTime: Ref.LongRef,
    val selectedDate: Ref.ObjectRef<*>,
    val defaultMinutes: Int,
    val endTime: Ref.LongRef,
    val khatibInput: EditText,
    val khutbahTopicInput: EditText,
    val customLabelInput: EditText,
    val recurrenceKeys: Array<String>,
    val recurrenceSpinner: Spinner,
    val isEdit: Boolean,
    val existing: PrayerQueue,
    val context: Context,
    val iqomahDelayInput: EditText,
    val sheet: QueueBottomSheet,
    val notesInput: EditText,
    val iqomahClock: Ref.IntRef,
    val intervalInput: EditText,
    val selectedEndDate: Ref.LongRef
) : DialogInterface.OnClickListener {

    /**
     * The dialog and the button id go last, after the form state; the argument order must match
     * the static method's parameter list.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        QueueBottomSheet.onSaveEntryClick(typeSpinner, entryTypeKeys, prayers, prayerSpinner, imamInput, speakerInput, topicInput, durationInput, selectedTime, selectedDate, defaultMinutes, endTime, khatibInput, khutbahTopicInput, customLabelInput, recurrenceKeys, recurrenceSpinner, isEdit, existing, context, iqomahDelayInput, sheet, notesInput, iqomahClock, intervalInput, selectedEndDate, dialog, which)
    }
}
