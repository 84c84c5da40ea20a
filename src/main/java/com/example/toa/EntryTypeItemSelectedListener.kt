/*
 * Passes an entry-type spinner selection to QueueBottomSheet.applyTypeVisibility, together with
 * every view the sheet handed in, so the per-type layout logic lives in one static method.
 */
package com.example.toa

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

/**
 * Holds only the form's labels, inputs, picker buttons and key arrays, and keeps no state of its
 * own, so each selection is applied from scratch.
 */
class EntryTypeItemSelectedListener(private val entryTypeKeys: Array<String>, private val prayers: Array<String>, private val spinnerPrayer: Spinner, private val labelKhatib: TextView, private val etKhatib: EditText, private val labelKhutbahTopic: TextView, private val etKhutbahTopic: EditText, private val labelKhutbahTime: TextView, private val btnPickKhutbah: Button, private val labelCustom: TextView, private val etCustomLabel: EditText, private val labelEndTime: TextView, private val btnPickEnd: Button, private val labelPrayerName: TextView, private val labelImam: TextView, private val etImam: EditText, private val labelIqomah: TextView, private val sheet: QueueBottomSheet, private val etIqomahDelay: EditText, private val btnIqomahExact: Button, private val labelSpeaker: TextView, private val etSpeaker: EditText, private val labelTopic: TextView, private val etTopic: EditText, private val labelDuration: TextView, private val etDuration: EditText) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // The selected position goes last; many parameters share a type (TextView, EditText), so a
        // swapped argument would still compile.
        QueueBottomSheet.applyTypeVisibility(this.entryTypeKeys, this.prayers, this.spinnerPrayer, this.labelKhatib, this.etKhatib, this.labelKhutbahTopic, this.etKhutbahTopic, this.labelKhutbahTime, this.btnPickKhutbah, this.labelCustom, this.etCustomLabel, this.labelEndTime, this.btnPickEnd, this.labelPrayerName, this.labelImam, this.etImam, this.labelIqomah, this.sheet, this.etIqomahDelay, this.btnIqomahExact, this.labelSpeaker, this.etSpeaker, this.labelTopic, this.etTopic, this.labelDuration, this.etDuration, pos)
    }

    /**
     * An empty selection changes nothing, so the form keeps the visibility from the last
     * selection.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        // no-op
    }
}
