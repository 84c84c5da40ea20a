/*
 * Renders each PrayerQueue as a card in a RecyclerView list. Every bind resolves the entry against
 * the current time with getEffectiveEntry and draws from that result. It fills in the title,
 * status colour, badges, schedule, iqomah time, attendee count and notes, then shows or hides the
 * admin and member action panels. Those panels depend on the constructor's admin flag, queue
 * policy, radius and distance. Click handlers pass the original list entry to the constructor
 * callbacks. Conditional views are set in both branches so a recycled holder does not keep the
 * previous row's visibility.
 */
package com.example.toa

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Every constructor argument is read-only. After a change to admin rights, distance, joined ids or
 * attendee maps, the caller must build a new adapter or rebind the rows to show it. With the
 * default distance of Float.MAX_VALUE and radius 0, a non-admin can never manage entries, whatever
 * the policy.
 */
class QueueAdapter(
    private val entries: List<PrayerQueue>,
    private val isAdmin: Boolean,
    private val queuePolicy: String = "admin_only",
    private val queueRadius: Int = 0,
    private val distanceMeters: Float = Float.MAX_VALUE,
    private val onEdit: (PrayerQueue) -> Unit,
    private val onDelete: (PrayerQueue) -> Unit,
    private val onCallIqomah: (PrayerQueue) -> Unit,
    private val onJoin: (PrayerQueue) -> Unit,
    private val onLeave: (PrayerQueue) -> Unit,
    private val onViewAttendees: (PrayerQueue) -> Unit,
    private val onStartPrayer: (PrayerQueue) -> Unit = {},
    private val onEndPrayer: (PrayerQueue) -> Unit = {},
    private val joinedEntryIds: Set<String> = emptySet(),
    private val comingCounts: Map<String, Int> = emptyMap(),
    private val comingLists: Map<String, List<AttendeeEntry>> = emptyMap()
) : RecyclerView.Adapter<QueueAdapter.ViewHolder>() {

    // Looks up every child view of item_queue once per inflated row, so binding only assigns
    // values.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val statusDot:          View        = view.findViewById(R.id.queueStatusDot)
        val tvPrayerName:       TextView    = view.findViewById(R.id.tvQueuePrayerName)
        val tvRecurrence:       TextView    = view.findViewById(R.id.tvQueueRecurrence)
        val tvIqomahBadge:      TextView    = view.findViewById(R.id.tvIqomahBadge)
        val tvImam:             TextView    = view.findViewById(R.id.tvQueueImam)
        val tvTime:             TextView    = view.findViewById(R.id.tvQueueTime)
        val tvIqomahTime:       TextView    = view.findViewById(R.id.tvIqomahTime)
        val btnAttendees:       Button      = view.findViewById(R.id.btnQueueAttendees)
        val tvNotes:            TextView    = view.findViewById(R.id.tvQueueNotes)
        val btnEdit:            Button      = view.findViewById(R.id.btnQueueEdit)
        val btnDelete:          Button      = view.findViewById(R.id.btnQueueDelete)
        val layoutIqomahAction: LinearLayout = view.findViewById(R.id.layoutIqomahAction)
        val tvIqomahCountdown:  TextView    = view.findViewById(R.id.tvIqomahCountdown)
        val btnCallIqomah:      Button      = view.findViewById(R.id.btnCallIqomah)
        val layoutStartPrayer:  LinearLayout = view.findViewById(R.id.layoutStartPrayer)
        val tvPrayerRunning:    TextView    = view.findViewById(R.id.tvPrayerRunning)
        val btnStartPrayer:     Button      = view.findViewById(R.id.btnStartPrayer)
        val btnEndPrayer:       Button      = view.findViewById(R.id.btnEndPrayer)
        val layoutJoinSection:  LinearLayout = view.findViewById(R.id.layoutJoinSection)
        val btnJoinPrayer:      Button      = view.findViewById(R.id.btnJoinPrayer)
        val btnLeaveQueue:      Button      = view.findViewById(R.id.btnLeaveQueue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still applies its layout params.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_queue, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry   = entries[position]
        val now     = System.currentTimeMillis()
        // Display fields come from eff. Callbacks, comingCounts and comingLists are keyed by the
        // original entry.
        val eff     = entry.getEffectiveEntry(now)
        // An empty uid when nobody is signed in. The join check below only compares uids when this
        // is non-empty.
        val curUid  = Firebase.auth.currentUser?.uid ?: ""

        // A blank entryType counts as a prayer, so such entries get the imam line and the iqomah
        // and start/end panels.
        val isPrayer = eff.entryType == "prayer" || eff.entryType.isBlank()

        // For custom and speech, a null or blank label falls back to a default, e.g. "📌 Activity".
        // The other typed entries append " · topic" only when topic is non-blank. Unknown types
        // show as a prayer by name.
        holder.tvPrayerName.text = when (eff.entryType) {
            "custom" -> "📌 ${eff.customLabel?.ifBlank { "Activity" } ?: "Activity"}"
            "speech" -> "🎤 ${eff.topic?.ifBlank { "Speech / Talk" } ?: "Speech / Talk"}"
            "tahsin"  -> "📿 Tahsin${if (!eff.topic.isNullOrBlank()) " · ${eff.topic}" else ""}"
            "khutbah" -> "📖 Khutbah${if (!eff.topic.isNullOrBlank()) " · ${eff.topic}" else ""}"
            "tpa"     -> "🧒 TPA${if (!eff.topic.isNullOrBlank()) " · ${eff.topic}" else ""}"
            "majelis" -> "👥 Majelis${if (!eff.topic.isNullOrBlank()) " · ${eff.topic}" else ""}"
            else      -> "🕌 ${eff.prayerName}"
        }

        // Ongoing and iqomah share green, done is grey, and any other status, including pending,
        // is orange.
        holder.statusDot.setBackgroundColor(when (eff.status) {
            "ongoing"          -> Color.parseColor("#43a047")
            "iqomah"           -> Color.parseColor("#43a047")
            "done"             -> Color.parseColor("#9e9e9e")
            else               -> Color.parseColor("#fb8c00")
        })

        // A null badge hides the view. Otherwise a recycled row could show the last entry's badge.
        QueueCards.badge(eff)?.let {
            holder.tvIqomahBadge.visibility = View.VISIBLE
            holder.tvIqomahBadge.text = it
        } ?: run { holder.tvIqomahBadge.visibility = View.GONE }

        // Unrecognised recurrence values show "Once". A custom recurrence with
        // recurrenceIntervalDays 3 shows "Every 3d".
        val recLabel = when (eff.recurrence) {
            "daily"     -> "Daily"
            "weekly"    -> "Weekly"
            "half_month"-> "Bi-weekly"
            "monthly"   -> "Monthly"
            "custom"    -> "Every ${eff.recurrenceIntervalDays}d"
            else        -> "Once"
        }
        holder.tvRecurrence.text = recLabel
        // Combined with the item alpha set at the end of bind, done rows show this label dimmer
        // still.
        holder.tvRecurrence.alpha = if (eff.status == "done") 0.5f else 1.0f

        if (isPrayer) {
            holder.tvImam.visibility = View.VISIBLE
            // The khutbah summary, when present, goes on a second line using the platform line
            // separator.
            val imamLine = if (eff.imamName.isNotEmpty()) "Imam: ${eff.imamName}" else "Imam: —"
            val khatibLine = if (!eff.khatibName.isNullOrBlank()) "  ·  🎙 Khatib: ${eff.khatibName}" else ""
            val khutbahTitle = eff.khutbahSummary()
            val khutbahLine = if (!khutbahTitle.isNullOrBlank()) "${System.lineSeparator()}📖 $khutbahTitle" else ""
            holder.tvImam.text = "$imamLine$khatibLine$khutbahLine"
        } else {
            val speakerLine = if (!eff.speakerName.isNullOrBlank()) "👤 ${eff.speakerName}" else "👤 Speaker: —"
            // A duration of zero or less is left out, leaving only the speaker part.
            val durLine = if (eff.durationMinutes > 0) "  ·  ⏱ ${eff.durationMinutes} min" else ""
            holder.tvImam.visibility = View.VISIBLE
            holder.tvImam.text = "$speakerLine$durLine"
        }

        val fmt = SimpleDateFormat("HH:mm · EEE, d MMM yyyy", Locale.getDefault())
        // A scheduledTime of 0 or less means no start is set and shows "—".
        val startStr = if (eff.scheduledTime > 0) fmt.format(Date(eff.scheduledTime)) else "—"
        // Waiting entries use the shared QueueCards time text. An end time is shown only when it
        // is after the start. An endTime of 0 or equal to the start gives the start alone.
        holder.tvTime.text = when {
            eff.isWaiting -> QueueCards.time(eff)
            eff.endTime > eff.scheduledTime -> {
                val endStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(eff.endTime))
                "🕐 $startStr  →  $endStr"
            }
            else -> "🕐 $startStr"
        }

        val iqomahMillis = eff.iqomahAt()
        // The row stays visible even when QueueCards.iqomah returns null. In that case it shows
        // empty text.
        if (isPrayer && eff.scheduledTime > 0 && eff.status != "done") {
            holder.tvIqomahTime.visibility = View.VISIBLE
            holder.tvIqomahTime.text = QueueCards.iqomah(eff) ?: ""
        } else {
            holder.tvIqomahTime.visibility = View.GONE
        }

        // Coming attendees button
        val coming = comingCounts[entry.id] ?: 0
        // The count decides visibility. The label prefers the summary from comingLists and falls
        // back to e.g. "👥 3 coming" when that returns null.
        if (coming > 0) {
            holder.btnAttendees.visibility = View.VISIBLE
            val list = comingLists[entry.id]
            holder.btnAttendees.text = QueueCards.comingSummary(list.orEmpty())
                ?: "👥 $coming coming"
            holder.btnAttendees.setOnClickListener { onViewAttendees(entry) }
        } else {
            holder.btnAttendees.visibility = View.GONE
            // Clearing the listener keeps a hidden, recycled button from calling back for an older
            // entry.
            holder.btnAttendees.setOnClickListener(null)
        }

        if (eff.notes.isNotEmpty()) {
            holder.tvNotes.visibility = View.VISIBLE
            holder.tvNotes.text = eff.notes
        } else {
            holder.tvNotes.visibility = View.GONE
        }

        // Non-admins may edit only under the proximity or public policy and within the radius. For
        // example, a radius of 100 and a distance of 80 allows it, while 120 does not. Delete
        // stays admin-only below.
        val canManage = isAdmin || ((queuePolicy == "proximity" || queuePolicy == "public") && distanceMeters <= queueRadius)
        if (canManage) {
            holder.btnEdit.visibility = View.VISIBLE
            holder.btnEdit.setOnClickListener { onEdit(entry) }
        } else {
            holder.btnEdit.visibility = View.GONE
        }
        if (isAdmin) {
            holder.btnDelete.visibility = View.VISIBLE
            holder.btnDelete.setOnClickListener { onDelete(entry) }
        } else {
            holder.btnDelete.visibility = View.GONE
        }

        // Iqomah action — admin only, prayer entries only, once the adzan has come
        if (isPrayer && isAdmin && (eff.status == "ongoing" || (eff.status == "pending" && eff.scheduledTime in 1..now && !eff.isWaiting)) && eff.iqomahStatus != "started" && eff.startedAt == 0L) {
            holder.layoutIqomahAction.visibility = View.VISIBLE
            // Minutes are truncated and floored at 0. A gap of 90 000 ms gives "Iqomah in 1 min".
            // A gap of 30 000 ms, or a past iqomah, gives "Iqomah time!".
            val minsLeft = TimeUnit.MILLISECONDS.toMinutes(iqomahMillis - now).coerceAtLeast(0)
            holder.tvIqomahCountdown.text = if (minsLeft > 0) "Iqomah in $minsLeft min" else "Iqomah time!"
            holder.btnCallIqomah.setOnClickListener { onCallIqomah(entry) }
        } else {
            holder.layoutIqomahAction.visibility = View.GONE
        }

        // Start / end prayer panel — prayer entries the user can manage
        val prayerRunning = eff.isPrayerRunning(now)
        if (isPrayer && canManage && eff.status != "done") {
            holder.layoutStartPrayer.visibility = View.VISIBLE
            val endFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
            if (prayerRunning) {
                holder.tvPrayerRunning.visibility = View.VISIBLE
                // The end shown is deleteAt, formatted as hours and minutes.
                holder.tvPrayerRunning.text = "🕌 Praying until ${endFmt.format(Date(eff.deleteAt))}"
                holder.btnStartPrayer.visibility = View.GONE
                holder.btnEndPrayer.visibility = View.VISIBLE
                // Re-enabled on each bind because the click handler disables it and holders are
                // recycled.
                holder.btnEndPrayer.isEnabled = true
                // Disabling on tap blocks repeat calls until the list rebinds this row.
                holder.btnEndPrayer.setOnClickListener { it.isEnabled = false; onEndPrayer(entry) }
            } else {
                holder.tvPrayerRunning.visibility = View.GONE
                holder.btnEndPrayer.visibility = View.GONE
                holder.btnStartPrayer.visibility = View.VISIBLE
                holder.btnStartPrayer.setOnClickListener { onStartPrayer(entry) }
            }
        } else {
            holder.layoutStartPrayer.visibility = View.GONE
        }

        // Join / Leave attendance section
        if (eff.status != "done") {
            holder.layoutJoinSection.visibility = View.VISIBLE
            // Joined if the id is in joinedEntryIds or the current user appears among this entry's
            // coming attendees. With no signed-in user, only the id set counts.
            val isJoined = joinedEntryIds.contains(eff.id) || (curUid.isNotEmpty() && comingLists[entry.id].orEmpty().any { it.uid == curUid })
            if (!isJoined) {
                holder.btnJoinPrayer.visibility = View.VISIBLE
                holder.btnJoinPrayer.isEnabled  = true
                holder.btnLeaveQueue.visibility = View.GONE
                holder.btnJoinPrayer.setOnClickListener {
                    // Disabled until the next bind, so a double tap sends only one join.
                    it.isEnabled = false
                    onJoin(entry)
                }
            } else {
                holder.btnJoinPrayer.visibility = View.GONE
                holder.btnLeaveQueue.visibility = View.VISIBLE
                holder.btnLeaveQueue.isEnabled  = true
                holder.btnLeaveQueue.setOnClickListener {
                    // Disabled until the next bind, so a double tap sends only one leave.
                    it.isEnabled = false
                    onLeave(entry)
                }
            }
        } else {
            holder.layoutJoinSection.visibility = View.GONE
        }

        // Dims the whole card for finished entries and resets to full opacity for others on
        // recycled rows.
        holder.itemView.alpha = if (eff.status == "done") 0.55f else 1.0f
    }

    override fun getItemCount() = entries.size
}
