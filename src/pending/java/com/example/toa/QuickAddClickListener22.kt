package com.example.toa

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/**
 * Click listener that forwards its stored fields plus the clicked view to
 * QueueQuickAdd.quickAddClick22. Field names do not always match their types, so keep the argument
 * order.
 */
class QuickAddClickListener22(
    private val endHour: Ref.IntRef,
    private val context: Context,
    private val btnEndTime: Button,
    private val fmt: SimpleDateFormat,
    private val itemDate: Ref.LongRef,
    private val btnDate: TextView,
    private val advanced: Ref.ObjectRef<Long?>,
    private val prayerTimeParams: RoomHours,
    private val btnEndDate: TextView,
    private val btnStartDate: TextView,
    private val btnChooseDays: Button,
    private val btnChoosePrayers: Button,
    private val alertMinutes: Ref.IntRef,
    private val btnTime: CheckBox,
    private val btnNote: SimpleDateFormat,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        
                    QueueQuickAdd.quickAddClick22(endHour, context, btnEndTime, fmt, itemDate, btnDate, advanced, prayerTimeParams, btnEndDate, btnStartDate, btnChooseDays, btnChoosePrayers, alertMinutes, btnTime, btnNote, v)
                }
}
