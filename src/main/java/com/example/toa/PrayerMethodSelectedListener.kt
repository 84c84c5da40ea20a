/*
 * Responds to a choice in the method spinner by copying that method's fajr, isha and maghrib
 * angles into the edit fields. It then redraws the preview from the current form state.
 */
package com.example.toa

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

class PrayerMethodSelectedListener(
    private val methods: Array<PrayerTimeCalculator.Method>,
    private val etFajr: EditText,
    private val etIsha: EditText,
    private val etMaghrib: EditText,
    private val room: PrayerRoom,
    private val tvPreview: TextView,
    private val spinnerMethod: Spinner,
    private val spinnerAsr: Spinner,
    private val etElev: EditText
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Positions at or beyond methods.size leave the typed angles as they are. With 3 methods,
        // position 3 skips the copy but still refreshes the preview.
        if (position < methods.size) {
            val p = methods[position].params
            etFajr.setText(p.fajrAngle.toString())
            etIsha.setText(p.ishaAngle.toString())
            etMaghrib.setText(p.maghribAngle.toString())
        }
        // Runs after the setText calls, so the preview reads the newly filled angles.
        RoomsFragment.refreshPreview(
            room, tvPreview, spinnerMethod, spinnerAsr, etElev, methods, etFajr, etIsha, etMaghrib
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
