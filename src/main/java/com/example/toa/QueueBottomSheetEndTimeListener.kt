/*
 * Forwards the end-time button's tap to QueueBottomSheet.onEndTimeClick, passing the shared Ref
 * holders so the picked value is visible to the code that created them.
 */
package com.example.toa

import android.content.Context
import android.view.View
import android.widget.Button
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

class QueueBottomSheetEndTimeListener(
    val context: Context,
    val endTime: Ref.LongRef,
    val selectedDate: Ref.ObjectRef<*>,
    val button: Button,
    val timeFormat: SimpleDateFormat
) : View.OnClickListener {

    override fun onClick(view: View) {
        QueueBottomSheet.onEndTimeClick(context, endTime, selectedDate, button, timeFormat, view)
    }
}
