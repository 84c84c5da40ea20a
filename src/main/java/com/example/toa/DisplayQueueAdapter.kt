package com.example.toa

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Read-only queue list for a room's display board, one line per entry in time order. */
class DisplayQueueAdapter(items: List<Item>) : RecyclerView.Adapter<DisplayQueueAdapter.Holder>() {

    class Item(val entry: PrayerQueue)

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val rows = items.sortedWith(DisplayItemTimeComparator())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_display_queue, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val e = rows[position].entry
        holder.text.text = listOfNotNull(QueueCards.title(e), QueueCards.time(e), QueueCards.iqomah(e)).joinToString("   ")
    }

    override fun getItemCount() = rows.size
}
