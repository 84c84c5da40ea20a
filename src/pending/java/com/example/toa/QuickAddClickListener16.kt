package com.example.toa

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/**
 * Holds the dialog's values and views and passes every one of them, in the same order, to
 * QueueQuickAdd.quickAddClick16 on each click.
 */
class QuickAddClickListener16(
    private val context: Context,
    private val itemDate: Ref.LongRef,
    private val advanced: Boolean,
    private val endDateMillis: Ref.ObjectRef<Long?>,
    private val latitude: Double,
    private val longitude: Double,
    private val prayerTimeParams: PrayerTimeCalculator.Params,
    private val btnDate: Button,
    private val dateFormat: SimpleDateFormat,
    private val btnTime: TextView,
    private val hours: RoomHours,
    private val btnEndDate: TextView,
    private val repeatIndex: Ref.IntRef,
    private val btnStartDate: TextView,
    private val btnChoosePrayers: Button,
    private val selectedSet: Button,
    private val alertMinutes: Ref.IntRef,
    private val btnEndTime: CheckBox,
    private val timeFormat: SimpleDateFormat,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        
                    // The Ref holders are passed as they are, so values the handler writes into
                    // them stay visible to the dialog code holding the same Refs.
                    QueueQuickAdd.quickAddClick16(context, itemDate, advanced, endDateMillis, latitude, longitude, prayerTimeParams, btnDate, dateFormat, btnTime, hours, btnEndDate, repeatIndex, btnStartDate, btnChoosePrayers, selectedSet, alertMinutes, btnEndTime, timeFormat, v)
                }
}
