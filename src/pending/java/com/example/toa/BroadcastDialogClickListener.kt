package com.example.toa

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Captures the seven inputs, checkbox and the shared start/expiry refs so one dialog click can
 * hand them all to handleDialogClick; the refs are read at click time, not at construction.
 */
class BroadcastDialogClickListener(
    private val input0: EditText,
    private val input1: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val input4: EditText,
    private val input5: EditText,
    private val input6: EditText,
    private val fragment: BroadcastFragment,
    private val checkBox: CheckBox,
    private val startsAt: Ref.LongRef,
    private val expiresAt: Ref.LongRef,
) : DialogInterface.OnClickListener {
    /**
     * Every button press is forwarded, so handleDialogClick must tell buttons apart by which.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        handleDialogClick(
            input0,
            input1,
            input2,
            input3,
            input4,
            input5,
            input6,
            fragment,
            checkBox,
            startsAt,
            expiresAt,
            dialog,
            which,
        )
    }
}
