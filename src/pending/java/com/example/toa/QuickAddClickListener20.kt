package com.example.toa

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/**
 * Click listener that forwards its stored fields plus the clicked view to
 * QueueQuickAdd.quickAddClick20. Field names do not always match their types, so keep the argument
 * order.
 */
class QuickAddClickListener20(
    private val startHour: Ref.IntRef,
    private val startMin: Ref.IntRef,
    private val btnStartTime: Button,
    private val dateFormat: SimpleDateFormat,
    private val itemDate: Ref.LongRef,
    private val advanced: TextView,
    private val endDateMillis: Ref.ObjectRef<Long?>,
    private val prayerTimeParams: RoomHours,
    private val btnDate: TextView,
    private val btnTime: TextView,
    private val btnEndDate: Button,
    private val btnStartTime2: Button,
    private val selectedSet: CheckBox,
    private val alertMinutes: SimpleDateFormat,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        
                    QueueQuickAdd.quickAddClick20(startHour, startMin, btnStartTime, dateFormat, itemDate, advanced, endDateMillis, prayerTimeParams, btnDate, btnTime, btnEndDate, btnStartTime2, selectedSet, alertMinutes, v)
                }
}
