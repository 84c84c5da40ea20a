/*
 * Reacts to a spinner's selection: only position 5 reveals the custom-interval field, and any
 * position above 0 reveals the end-date button.
 */
package com.example.toa

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

class CustomIntervalListener(
    private val etCustomInterval: EditText,
    private val btnEndDate: Button,
    private val selectedEndDate: Ref.LongRef
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        etCustomInterval.visibility = if (pos == 5) View.VISIBLE else View.GONE
        btnEndDate.visibility = if (pos > 0) View.VISIBLE else View.GONE
        // Position 0 also resets the shared end date to 0 and the button label, so the hidden
        // button keeps no old date.
        if (pos == 0) {
            selectedEndDate.element = 0L
            btnEndDate.text = "Set End Date (Optional)"
        }
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
