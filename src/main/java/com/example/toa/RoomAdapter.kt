/*
 * A RecyclerView adapter that turns a list of PrayerRoom objects into item_room rows. Each row
 * shows the room's name, address, broadcast settings, availability and distance. Its listen,
 * manage, queue and favorite buttons get their text, enabled state and visibility from the room's
 * state and from the current user's role. Clicks go to the callbacks passed to the constructor.
 * The lists and maps are fixed when the adapter is built, but
 * BroadcastFragment.activeBroadcastRoomId is read again on every bind.
 */
package com.example.toa

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * favoriteIds and joinRequestStatus are both keyed by room.id. In joinRequestStatus only the
 * values "pending" and "declined" change the button text, and any other value or a missing key
 * reads as "Request to join".
 */
class RoomAdapter(
    private val rooms: List<PrayerRoom>,
    private val currentUserId: String,
    private val favoriteIds: Set<String>,
    private val onListen: (PrayerRoom) -> Unit,
    private val onManage: (PrayerRoom) -> Unit,
    private val onQueue: (PrayerRoom) -> Unit,
    private val onFavorite: (PrayerRoom, Boolean) -> Unit,
    private val joinRequestStatus: Map<String, String> = emptyMap(),
    private val onRequestJoin: (PrayerRoom) -> Unit = {}
) : RecyclerView.Adapter<RoomAdapter.ViewHolder>() {

    // Looks up every child view once per inflated row, so binding a recycled row does not search
    // the layout again.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val liveIndicator: View = view.findViewById(R.id.liveIndicator)
        val tvRoomName: TextView = view.findViewById(R.id.tvRoomName)
        val tvRoomAddress: TextView = view.findViewById(R.id.tvRoomAddress)
        val tvBroadcastInfo: TextView = view.findViewById(R.id.tvBroadcastInfo)
        val tvDistance: TextView = view.findViewById(R.id.tvDistance)
        val tvRadius: TextView = view.findViewById(R.id.tvRadius)
        val tvAnnouncement: TextView = view.findViewById(R.id.tvAnnouncement)
        val tvSuspensionReason: TextView = view.findViewById(R.id.tvSuspensionReason)
        val tvAvailability: TextView = view.findViewById(R.id.tvAvailability)
        val btnListen: Button = view.findViewById(R.id.btnListen)
        val btnManage: Button = view.findViewById(R.id.btnManage)
        val btnQueue: Button = view.findViewById(R.id.btnQueue)
        val btnFavorite: Button = view.findViewById(R.id.btnFavorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_room, parent, false)
        return ViewHolder(view)
    }

    // Recycled holders keep whatever the previous row set, so every view that can be hidden is set
    // to VISIBLE or GONE on each path through this method.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val room = rooms[position]

        holder.tvRoomName.text = room.name
        holder.tvRoomAddress.text = room.address.ifEmpty { "No address" }

        // A policy value not listed here is shown as its raw string.
        val policyLabel = when (room.broadcastPolicy) {
            "proximity" -> "🎙 anyone nearby"
            "admin_only"-> "🎙 admins only"
            "public"    -> "🎙 anyone"
            else        -> room.broadcastPolicy
        }
        val accessLabel = when (room.access) {
            "members" -> " · 🔒 Members"
            "private" -> " · 🙈 Private"
            else      -> ""
        }
        // Ownership is checked before the admin check, so an owner who is also in the admin list
        // sees only the owner label. The isNotEmpty guard stops a signed-out user (empty id) from
        // matching a room whose admin field is also empty.
        val roleLabel = when {
            currentUserId.isNotEmpty() && currentUserId == room.admin -> " · 👑 You own it"
            room.isAdminUid(currentUserId) -> " · 🛡️ You're an admin"
            else -> ""
        }
        holder.tvRadius.text =
            "📡 ${room.broadcastRadius}m (start ${room.broadcastStartRadius}m) · $policyLabel$accessLabel$roleLabel"

        // Availability lines: temporary-event window, booking session and
        // weekly hours. Each vanishes when it isn't set.
        val gated = room.isGated() && !room.isMemberUid(currentUserId)
        val h = room.hours()
        // listOfNotNull drops null entries. A room with expiresAt of 0 gets no event line, and if
        // all three entries are null the whole view is hidden below.
        val lines = listOfNotNull(
            if (room.expiresAt > 0)
                if (room.isExpired()) "⏳ This temporary room has ended"
                else "⏳ Temporary event room · ${RoomAvailability.windowText(room.startsAt, room.expiresAt)}"
            else null,
            h.bookingLine(),
            h.cardLine()
        )
        holder.tvAvailability.text = lines.joinToString("\n")
        holder.tvAvailability.visibility = if (lines.isEmpty()) View.GONE else View.VISIBLE

        // Status line — fold in the disabled / expired / not-yet-started states.
        val notStarted = room.notStarted()
        // Covers three cases: suspended, past its expiry, or not yet started.
        val unavailable = room.isCurrentlyDisabled() || room.isExpired() || notStarted
        val announcement = room.activeAnnouncement()
        // Branch order sets priority. A suspended room that is also active shows the red
        // unavailable state, not LIVE, and LIVE hides an announcement from this indicator.
        when {
            unavailable -> {
                holder.liveIndicator.setBackgroundColor(0xFFB71C1C.toInt())
                holder.tvBroadcastInfo.visibility = View.VISIBLE
                // Expiry wins here, even for a room that is also disabled. "Not open yet" shows
                // only when the room is not disabled.
                holder.tvBroadcastInfo.text = when {
                    room.isExpired() -> "⏳ Ended"
                    notStarted && !room.isCurrentlyDisabled() -> "⏳ Not open yet"
                    else -> "🚫 Suspended"
                }
            }
            room.isActive() -> {
                holder.liveIndicator.setBackgroundColor(0xFFE53935.toInt())
                holder.tvBroadcastInfo.visibility = View.VISIBLE
                holder.tvBroadcastInfo.text = "🔴 LIVE"
            }
            announcement != null -> {
                holder.liveIndicator.setBackgroundColor(0xFFFFB300.toInt())
                holder.tvBroadcastInfo.visibility = View.VISIBLE
                holder.tvBroadcastInfo.text = "📢 Announcement"
            }
            else -> {
                holder.liveIndicator.setBackgroundColor(0xFFCCCCCC.toInt())
                holder.tvBroadcastInfo.visibility = View.GONE
            }
        }

        // Float.MAX_VALUE marks an unknown distance. For example, 850f gives "📍 850m away" and
        // 2345f gives "📍 2.3km away".
        holder.tvDistance.text = if (room.distanceMeters == Float.MAX_VALUE) {
            "📍 — m away"
        } else if (room.distanceMeters < 1000) {
            "📍 %.0fm away".format(room.distanceMeters)
        } else {
            "📍 %.1fkm away".format(room.distanceMeters / 1000f)
        }

        // Disabled when not broadcasting, already in room, or unavailable —
        // EXCEPT a gated room with no access: its button becomes "Request to
        // join", which stays enabled regardless of state.
        val isInRoom = BroadcastFragment.activeBroadcastRoomId == room.id
        // Listening needs a live, available room that this device is not already broadcasting in
        // and that the user can access.
        val listenerEnabled = room.isActive() && !unavailable && !isInRoom && !gated
        // A gated room keeps the button enabled whatever its state, so a user without access can
        // still send a join request. For example, a suspended members-only room still shows "🔒
        // Request to join" at full opacity.
        holder.btnListen.isEnabled = listenerEnabled || gated
        holder.btnListen.alpha = if (listenerEnabled || gated) 1.0f else 0.4f
        holder.btnListen.text = when {
            gated -> when (joinRequestStatus[room.id]) {
                "pending" -> "⏳ Request sent"
                "declined" -> "🔒 Declined · ask again"
                else -> "🔒 Request to join"
            }
            unavailable -> when {
                room.isExpired() -> "Ended"
                notStarted && !room.isCurrentlyDisabled() -> "Not open yet"
                else -> "Suspended"
            }
            isInRoom -> "🔴 Broadcasting"
            room.isActive() -> "▶ Listen"
            else -> "No Broadcast"
        }
        // Gated rooms always send a join request. Otherwise the click does nothing unless
        // listening is allowed.
        holder.btnListen.setOnClickListener {
            if (gated) onRequestJoin(room)
            else if (listenerEnabled) onListen(room)
        }

        // Only admins see the manage button, and a signed-out user (empty id) never does.
        holder.btnManage.visibility = if (currentUserId.isNotEmpty() && room.isAdminUid(currentUserId))
            View.VISIBLE else View.GONE
        holder.btnManage.setOnClickListener { onManage(room) }

        // Queue
        val bookedClosed = room.isBookedRoom() && !room.isAdminUid(currentUserId) &&
            !room.hours().openAt(System.currentTimeMillis())
        // Queueing is allowed in an available room. For an admin it is also allowed in a room that
        // has not started, as long as it is neither expired nor disabled. In both cases it is
        // still blocked for gated rooms, and for non-admins in a booked room that is closed right
        // now.
        val canQueue = (!unavailable || (notStarted && !room.isExpired() && !room.isCurrentlyDisabled() &&
            room.isAdminUid(currentUserId))) && !gated && !bookedClosed
        holder.btnQueue.isEnabled = canQueue
        holder.btnQueue.alpha = if (canQueue) 1.0f else 0.4f
        // Checks the enabled flag again at click time instead of relying on the disabled state
        // alone.
        holder.btnQueue.setOnClickListener { if (holder.btnQueue.isEnabled) onQueue(room) }

        // Favorite
        val isFavorite = favoriteIds.contains(room.id)
        holder.btnFavorite.text = if (isFavorite) "★" else "☆"
        holder.btnFavorite.setTextColor(if (isFavorite) 0xFFFFC107.toInt() else 0xFFCCCCCC.toInt())
        // Passes the new state, so tapping a filled star sends false.
        holder.btnFavorite.setOnClickListener { onFavorite(room, !isFavorite) }

        // Suspension / expiry / not-yet-started reason
        if (unavailable) {
            // Unlike the status text above, a room that is both expired and disabled shows the
            // suspension reason here. A blank disabledReason falls back to a generic message.
            holder.tvSuspensionReason.text = when {
                room.isExpired() && !room.isCurrentlyDisabled() -> "⏳ This temporary room has ended"
                notStarted && !room.isCurrentlyDisabled() -> "⏳ Opens ${RoomAvailability.whenText(room.startsAt)}"
                room.disabledReason.isNotBlank() -> "🚫 ${room.disabledReason}"
                else -> "🚫 Room suspended"
            }
            holder.tvSuspensionReason.visibility = View.VISIBLE
        } else {
            holder.tvSuspensionReason.visibility = View.GONE
        }

        // Announcement
        if (announcement != null) {
            // The announcement can also be shown while the room is live or unavailable, even
            // though the status line shows it only when neither applies.
            holder.tvAnnouncement.text = "📢 $announcement"
            holder.tvAnnouncement.visibility = View.VISIBLE
        } else {
            holder.tvAnnouncement.visibility = View.GONE
        }
    }

    // Reads rooms.size each time it is called, and the adapter never changes that list itself.
    override fun getItemCount() = rooms.size
}
