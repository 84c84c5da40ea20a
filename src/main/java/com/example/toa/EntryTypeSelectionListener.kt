/*
 * Handles a change of the chosen prayer. It first recomputes the time through applyCalculatedTime,
 * then shows the khatib fields for Jumuah or Tarawih and the khutbah fields only for Jumuah. Those
 * fields show only while the entry-type spinner is on the "prayer" key. pos is used as an index
 * into prayers, so the spinner this listens to must list the same items in the same order.
 */
package com.example.toa

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class EntryTypeSelectionListener(
    private val prayers: Array<String>,
    private val isEdit: Boolean,
    private val followingTime: Ref.BooleanRef,
    private val entryTypeKeys: Array<String>,
    private val spinnerType: Spinner,
    private val labelKhatib: TextView,
    private val etKhatib: EditText,
    private val labelKhutbahTopic: TextView,
    private val etKhutbahTopic: EditText,
    private val labelKhutbahTime: TextView,
    private val btnPickKhutbah: Button,
    private val sheet: QueueBottomSheet,
    private val tvCalcHint: TextView,
    private val selectedCalendar: Ref.ObjectRef<Calendar>,
    private val btnPickTime: Button,
    private val sdf: SimpleDateFormat
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // The last flag is true only when adding, not editing, and when AutoSelectPrayerAction has
        // not marked this change as following the picked time.
        applyCalculatedTime(sheet, tvCalcHint, selectedCalendar, btnPickTime, sdf, prayers[pos], !isEdit && !followingTime.element)
        val isPrayer = entryTypeKeys[spinnerType.selectedItemPosition] == "prayer"
        val showKhatib = isPrayer && prayers[pos] in setOf("Jumuah", "Tarawih")
        val showKhutbah = isPrayer && prayers[pos] == "Jumuah"
        labelKhatib.visibility = if (showKhatib) View.VISIBLE else View.GONE
        etKhatib.visibility = if (showKhatib) View.VISIBLE else View.GONE
        labelKhutbahTopic.visibility = if (showKhutbah) View.VISIBLE else View.GONE
        etKhutbahTopic.visibility = if (showKhutbah) View.VISIBLE else View.GONE
        labelKhutbahTime.visibility = if (showKhutbah) View.VISIBLE else View.GONE
        btnPickKhutbah.visibility = if (showKhutbah) View.VISIBLE else View.GONE
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
