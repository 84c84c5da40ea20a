package com.example.toa

import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

/**
 * Holds the settings dialog's widgets until a button is pressed; methods must line up with the
 * spinner's entries, since both are passed together to RoomsFragment.saveRoomSettings.
 */
class RoomsFragmentSaveRoomSettingsListener(val spinner: Spinner, val methods: Array<PrayerTimeCalculator.Method>, val checkBox: CheckBox, val fragment: RoomsFragment, val room: PrayerRoom, val spinner2: Spinner, val field1: EditText, val field2: EditText, val field3: EditText, val field4: EditText, val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The widgets are passed themselves, so their values are whatever they hold at click time,
        // not at construction.
        RoomsFragment.saveRoomSettings(this.spinner, this.methods, this.checkBox, this.fragment, this.room, this.spinner2, this.field1, this.field2, this.field3, this.field4, this.context, dialog, which)
    }
}
