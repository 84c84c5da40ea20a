/*
 * Forwards a tap on the exact-iqomah button to QueueBottomSheet.onIqomahExactClick with the
 * default minutes, the shared time and date holders, the button and its time format.
 */
package com.example.toa

import android.content.Context
import android.view.View
import android.widget.Button
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

class QueueBottomSheetIqomahExactListener(
    val context: Context,
    val selectedTime: Ref.LongRef,
    val selectedDate: Ref.ObjectRef<*>,
    val defaultMinutes: Int,
    val button: Button,
    val timeFormat: SimpleDateFormat
) : View.OnClickListener {

    override fun onClick(view: View) {
        QueueBottomSheet.onIqomahExactClick(context, selectedTime, selectedDate, defaultMinutes, button, timeFormat, view)
    }
}
