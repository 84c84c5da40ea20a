package com.example.toa

import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/**
 * Dialog button listener that forwards its stored fields plus the dialog and the pressed button to
 * QueueQuickAdd.quickAddDialogClick4. Field names do not always match their types.
 */
class QuickAddDialogListener4(
    private val notify: CheckBox,
    private val item: Ref.ObjectRef<RecurringEvent?>,
    private val etTitle: EditText,
    private val whenMillis: String,
    private val repeatLabel: String,
    private val chosen: ArrayList<*>,
    private val doHashMap: Ref.LongRef,
    private val doNote: String,
    private val alertMinutes: Ref.IntRef,
    private val selectedColor: Ref.IntRef,
    private val selectedSet: LinkedHashSet<*>,
    private val context: Context,
    private val fmt: SimpleDateFormat,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        
                    QueueQuickAdd.quickAddDialogClick4(notify, item, etTitle, whenMillis, repeatLabel, chosen, doHashMap, doNote, alertMinutes, selectedColor, selectedSet, context, fmt, dialog, which)
                }
}
