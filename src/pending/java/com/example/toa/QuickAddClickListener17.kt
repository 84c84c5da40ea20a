package com.example.toa

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/**
 * Click listener that forwards its stored fields plus the clicked view to
 * QueueQuickAdd.quickAddClick17. Several field names do not match their types, so go by the
 * argument order.
 */
class QuickAddClickListener17(
    private val it: Pair<*, *>,
    private val itemDate: Ref.ObjectRef<Long?>,
    private val advanced: Ref.LongRef,
    private val endDateMillis: Button,
    private val latitude: SimpleDateFormat,
    private val longitude: TextView,
    private val prayerTimeParams: RoomHours,
    private val btnDate: TextView,
    private val dateFormat: Ref.IntRef,
    private val btnEndTime: TextView,
    private val btnStartTime: Button,
    private val btnTime: Button,
    private val btnEndDate: Ref.IntRef,
    private val btnEndDateRow: CheckBox,
    private val btnNextTime: SimpleDateFormat,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        
                    QueueQuickAdd.quickAddClick17(it, itemDate, advanced, endDateMillis, latitude, longitude, prayerTimeParams, btnDate, dateFormat, btnEndTime, btnStartTime, btnTime, btnEndDate, btnEndDateRow, btnNextTime, v)
                }
}
