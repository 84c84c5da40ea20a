package com.example.toa

import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/**
 * Dialog button listener that forwards its stored fields plus the dialog and the pressed button to
 * QueueQuickAdd.quickAddDialogClick23. Field names do not always match their types.
 */
class QuickAddDialogListener23(
    private val toHour: Ref.IntRef,
    private val toMin: Ref.LongRef,
    private val context: Context,
    private val fmt: SimpleDateFormat,
    private val labels: List<*>,
    private val notify: CheckBox,
    private val item: Ref.ObjectRef<RecurringEvent?>,
    private val etTitle: EditText,
    private val whenMillis: String,
    private val repeatLabel: String,
    private val chosen: ArrayList<*>,
    private val doHashMap: String,
    private val alertMinutes: Ref.IntRef,
    private val selectedColor: LinkedHashSet<*>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        
                    QueueQuickAdd.quickAddDialogClick23(toHour, toMin, context, fmt, labels, notify, item, etTitle, whenMillis, repeatLabel, chosen, doHashMap, alertMinutes, selectedColor, dialog, which)
                }
}
