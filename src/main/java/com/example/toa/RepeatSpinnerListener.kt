/*
 * Toggles the weeks field: it is visible when the chosen repeat count equals -2 and gone for any
 * other count.
 */
package com.example.toa

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class RepeatSpinnerListener(
    private val etWeeks: EditText,
    private val repeatCounts: IntArray
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // repeatCounts must cover every spinner position.
        etWeeks.visibility = if (repeatCounts[position] == -2) View.VISIBLE else View.GONE
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
