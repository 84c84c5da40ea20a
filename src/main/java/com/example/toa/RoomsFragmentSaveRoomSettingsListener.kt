/*
 * Turns a dialog button click into a call to RoomsFragment.saveRoomSettings, passing the method
 * spinner with its matching methods array, the auto-queue box, the shadow spinner and the Fajr,
 * Isha, Maghrib and elevation fields.
 */
package com.example.toa

import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

class RoomsFragmentSaveRoomSettingsListener(val methodSpinner: Spinner, val methods: Array<PrayerTimeCalculator.Method>, val autoQueue: CheckBox, val fragment: RoomsFragment, val room: PrayerRoom, val shadowSpinner: Spinner, val fajrField: EditText, val ishaField: EditText, val maghribField: EditText, val elevationField: EditText, val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The room, the context, the dialog and the clicked button index follow the views, in the
        // order saveRoomSettings takes them.
        RoomsFragment.saveRoomSettings(this.methodSpinner, this.methods, this.autoQueue, this.fragment, this.room, this.shadowSpinner, this.fajrField, this.ishaField, this.maghribField, this.elevationField, this.context, dialog, which)
    }
}
