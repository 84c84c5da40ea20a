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
 * QueueQuickAdd.quickAddClick19. Field names do not always match their types, so keep the argument
 * order.
 */
class QuickAddClickListener19(
    private val context: Context,
    private val item: Ref.ObjectRef<PrayerQueue?>,
    private val ed: Button,
    private val dateFormat: SimpleDateFormat,
    private val itemDate: Ref.LongRef,
    private val advanced: TextView,
    private val prayerTimeParams: RoomHours,
    private val btnDate: TextView,
    private val latitude: Ref.IntRef,
    private val longitude: TextView,
    private val btnStartTime: Button,
    private val btnEndTime: Button,
    private val selectedSet: Ref.IntRef,
    private val startTime: CheckBox,
    private val btnEndDate: SimpleDateFormat,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        
                    QueueQuickAdd.quickAddClick19(context, item, ed, dateFormat, itemDate, advanced, prayerTimeParams, btnDate, latitude, longitude, btnStartTime, btnEndTime, selectedSet, startTime, btnEndDate, v)
                }
}
