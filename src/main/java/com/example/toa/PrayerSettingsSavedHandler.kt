/*
 * After prayer settings are saved, toasts a confirmation. If the auto-queue box is ticked at that
 * moment, it has the fragment confirm filling the room's queue with the given params.
 */
package com.example.toa

import android.content.Context
import android.widget.CheckBox
import android.widget.Toast

class PrayerSettingsSavedHandler(
    private val ctx: Context,
    private val cbAutoQueue: CheckBox,
    private val fragment: RoomsFragment,
    private val room: PrayerRoom,
    private val params: PrayerTimeCalculator.Params
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        Toast.makeText(ctx, "✅ Prayer time settings saved", Toast.LENGTH_SHORT).show()
        if (cbAutoQueue.isChecked) fragment.confirmFillQueue(room, params)
    }
}
