package com.example.toa

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Keeps the access dialog's fields, checkbox and two mutable long refs, which can change after
 * construction and are read only when the button is pressed.
 */
class RoomsFragmentApplyRoomAccessListener(val field1: EditText, val field2: EditText, val field3: EditText, val room: PrayerRoom, val field4: EditText, val field5: EditText, val field6: EditText, val field7: EditText, val fragment: RoomsFragment, val checkBox: CheckBox, val ref1: Ref.LongRef, val ref2: Ref.LongRef) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Argument order must match RoomsFragment.applyRoomAccess exactly; the seven EditTexts
        // share one type, so a swap still compiles.
        RoomsFragment.applyRoomAccess(this.field1, this.field2, this.field3, this.room, this.field4, this.field5, this.field6, this.field7, this.fragment, this.checkBox, this.ref1, this.ref2, dialog, which)
    }
}
