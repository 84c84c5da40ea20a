/*
 * Forwards a tap on the khutbah-time button to QueueBottomSheet.onKhutbahTimeClick; the Calendar
 * holders are shared Ref objects, so whatever the handler stores in khutbahTime is visible to the
 * dialog's other code.
 */
package com.example.toa

import android.content.Context
import android.view.View
import android.widget.Button
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class QueueBottomSheetKhutbahTimeListener(
    val context: Context,
    val selectedDate: Ref.ObjectRef<Calendar?>,
    val button: Button,
    val timeFormat: SimpleDateFormat,
    val khutbahTime: Ref.ObjectRef<Calendar?>
) : View.OnClickListener {

    override fun onClick(view: View) {
        QueueBottomSheet.onKhutbahTimeClick(context, selectedDate, button, timeFormat, khutbahTime, view)
    }
}
