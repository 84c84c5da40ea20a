package com.example.toa

import com.google.firebase.database.DataSnapshot

/**
 * Prayer room with its own Firebase-backed configuration.
 */
data class PrayerRoom(
    val id: String = "",
    val name: String = "",
    val address: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val broadcastRadius: Int = 500,              // Final broadcast radius (meters)
    val broadcastStartRadius: Int = 10,          // Starting broadcast radius (meters)
    val isActive: Boolean = false,               // Is this room currently broadcasting?
    val broadcastId: String = "",
    val admin: String = "",                      // Legacy single admin (UID)
    val admins: Map<String, Boolean> = emptyMap(), // Multi-admin: UID → true
    val broadcastPolicy: String = "admin_only",
    val queuePolicy: String = "admin_only",      // "admin_only" | "proximity" | "public"
    val queueRadius: Int = 0,                    // Optional separate queue join radius (meters); 0 = broadcastRadius
    val isDisabled: Boolean = false,             // Room disabled by an admin
    val disabledUntil: Long = 0,                 // 0=permanent; else epoch ms when auto-re-enable
    val disabledReason: String = "",
    val announcement: String = "",               // Active announcement pushed by admin
    val announcementExpiry: Long = 0,            // Epoch ms (0 = no expiry)
    // Prayer-time calculation (per room; see PrayerTimeCalculator)
    val prayerCalcMethod: String = "MWL",        // PrayerTimeCalculator.Method name, or "CUSTOM"
    val fajrAngle: Double = 18.0,                // Fajr depression angle (°), used when CUSTOM
    val ishaAngle: Double = 17.0,                // Isha depression angle (°)
    val ishaMinutesAfterMaghrib: Int = 0,        // > 0: Isha = Maghrib + N minutes
    val maghribAngle: Double = 0.833,            // Maghrib depression angle (°; refraction-adjusted sunset)
    val asrShadowFactor: Double = 1.0,           // Asr shadow multiple: 1.0 Shafi'i, 2.0 Hanafi
    val elevationMeters: Double = 0.0,           // Room elevation above sea level (m)
    val autoQueueFromPrayerTimes: Boolean = false, // Open a session's queue when its prayer time comes up
    // Venue access; see RoomAccess
    val access: String = "public",
    val members: Map<String, Boolean> = emptyMap(), // Managed member UIDs (members/<uid>)
    val silentRadius: Int = 0,                   // Inner silent zone (m); 0 = off
    // Booked-room scheduling / card self-booking (see RoomAvailability)
    val availability: String = "always",         // "always" | "booked"
    val bookings: List<Booking> = emptyList(),   // approved bookings
    val cardFrom: Int = -1,                      // card-booking self-service window
    val cardUntil: Int = -1,
    // Event-style time bounds (0 = no bound)
    val startsAt: Long = 0,                      // Epoch ms; not started before this instant
    val expiresAt: Long = 0,                     // Epoch ms; expired after this instant
    val groupId: String = "",                    // Super-group it belongs to ("" = standalone)
    val queueKeepHours: Int = 24,                // Per-room prayer-time retention (hours)
    val prayerMinutes: Int = 10,                 // Expected length of this room's prayer sessions
    val splitBroadcast: Boolean = false,
    // Room relays to partner rooms
    val relayRadius: Int = 0,                    // Inbound detection radius (m)
    val relays: Map<String, String> = emptyMap(), // Outbound relays: partner id → scope
    val phoneDevice: String = "",
    // Database path the room belongs to
    val path: String = "prayerRooms",
    var distanceMeters: Float = Float.MAX_VALUE  // Calculated client-side
) {
    // A queueRadius of 0 or below falls back to the broadcast radius, so queueRadius 0 with
    // broadcastRadius 500 gives a 500 m queue radius.
    fun effectiveQueueRadius(): Int = if (queueRadius <= 0) broadcastRadius else queueRadius
    val isQueueOpen: Boolean get() = queuePolicy == "proximity" || queuePolicy == "public"
    // distanceMeters starts at Float.MAX_VALUE, so a room whose distance has not been calculated
    // is never in its silent zone.
    fun isInSilentZone(): Boolean = silentRadius > 0 && distanceMeters <= silentRadius
    val isGated: Boolean get() = RoomAccess.isGated(access)
    // Call forms of the flags above and below, for callers that use the other form.
    @get:JvmName("inSilentZone") val isInSilentZone: Boolean get() = isInSilentZone()
    @JvmName("activeNow") fun isActive(): Boolean = isActive
    @JvmName("gatedNow") fun isGated(): Boolean = isGated
    @JvmName("bookedRoomNow") fun isBookedRoom(): Boolean = isBookedRoom
    @JvmName("disabledNow") fun isCurrentlyDisabled(): Boolean = isCurrentlyDisabled
    // Admins count as members even with no members entry. An empty uid only passes if isAdminUid
    // accepts it, and isAdminUid rejects empty uids, so an empty uid is never a member.
    fun isMemberUid(uid: String): Boolean = isAdminUid(uid) || (uid.isNotEmpty() && members[uid] == true)
    /** Only members may receive from a gated room. */
    fun canReceive(uid: String): Boolean = !isGated || isMemberUid(uid)
    /** Private rooms are hidden from non-members; otherwise visible to admins or while public. */
    fun isVisibleTo(uid: String): Boolean =
        (access != "private" || isMemberUid(uid)) && (isAdminUid(uid) || isPublic())
    // The comparison is strict, so a room is still live at exactly expiresAt. A zero expiresAt
    // never expires.
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean = expiresAt > 0 && now > expiresAt
    // At exactly startsAt the room counts as started. A zero startsAt is never "not started".
    fun notStarted(now: Long = System.currentTimeMillis()): Boolean = startsAt > 0 && now < startsAt
    /** Directory-visible right now: booked rooms only on the days they have a booking. */
    fun isPublic(now: Long = System.currentTimeMillis()): Boolean {
        // Expiry is checked by instant, but the start is checked by day on the next line.
        if (isExpired(now)) return false
        val today = RoomAvailability.dayStart(now)
        // Comparing day starts keeps an event that begins later today visible in the directory all
        // day. notStarted still makes it unavailable until its start instant.
        if (startsAt > 0 && today < RoomAvailability.dayStart(startsAt)) return false
        // The day ends at the next local midnight (36 h on lands in tomorrow even on DST-change
        // days). Non-booked rooms skip the booking check entirely.
        return !isBookedRoom || hours().hasBookingBetween(today, RoomAvailability.dayStart(today + 36 * 3_600_000L))
    }

    // Any value other than "booked" behaves like "always".
    val isBookedRoom: Boolean get() = availability == "booked"
    // A new RoomHours is built on every call from the current fields. It is not cached.
    fun hours() = RoomHours(isBookedRoom, cardFrom, cardUntil, bookings)
    /** Whether the room is unavailable right now (disabled, event window or hours). */
    fun isUnavailableNow(now: Long = System.currentTimeMillis()): Boolean =
        isCurrentlyDisabled || isExpired(now) || notStarted(now) || !hours().openAt(now)

    /** Explanation of why this room is unavailable. */
    fun unavailableReason(now: Long = System.currentTimeMillis()): String = when {
        // The order of this when sets which reason is shown: a suspension hides an expired or
        // unstarted event, and hours come last.
        isCurrentlyDisabled -> "🚫 ${disabledReason.ifBlank { "This room is suspended" }}"
        isExpired(now) -> "⏳ This event has ended"
        notStarted(now) -> "⏳ This event starts ${RoomAvailability.whenText(startsAt, now)}"
        else -> hours().bookingLine(now) ?: "📅 This room is only open when booked"
    }

    /** Calculation parameters for this room. */
    fun prayerParams(): PrayerTimeCalculator.Params {
        // Unknown or missing method names give null, which falls through to the room's own angles
        // below.
        val method = PrayerTimeCalculator.Method.fromNameOrNull(prayerCalcMethod)
        // "CUSTOM" always uses the room's angles, even if Method.fromNameOrNull were to resolve
        // it.
        return if (method != null && prayerCalcMethod != "CUSTOM") {
            // The preset supplies the angles, while the room's Asr factor and elevation override
            // it.
            method.params.copy(
                asrShadowFactor = asrShadowFactor,
                elevationMeters = elevationMeters,
            )
        } else {
            // An ishaMinutesAfterMaghrib of 0 or below is passed as null, so the Isha angle
            // applies. For example, 90 is passed as 90 minutes after Maghrib.
            PrayerTimeCalculator.Params(
                fajrAngle = fajrAngle,
                ishaAngle = ishaAngle,
                ishaMinutesAfterMaghrib = if (ishaMinutesAfterMaghrib > 0) ishaMinutesAfterMaghrib else null,
                maghribAngle = maghribAngle,
                asrShadowFactor = asrShadowFactor,
                elevationMeters = elevationMeters,
            )
        }
    }

    /** True if the given uid manages this room: legacy single admin, multi-admin map, OR group admin. */
    fun isAdminUid(uid: String): Boolean =
        uid.isNotEmpty() && (uid == admin || admins[uid] == true || RoomGroups.isAdmin(groupId, uid))

    // Re-enabling needs no database write: once the clock passes disabledUntil the room reads as
    // enabled, and a disabledUntil of 0 keeps it disabled until isDisabled is cleared.
    val isCurrentlyDisabled: Boolean get() =
        isDisabled && (disabledUntil == 0L || System.currentTimeMillis() < disabledUntil)

    // A blank announcement is never shown. The expiry is strict and 0 means no expiry.
    fun activeAnnouncement(): String? =
        if (announcement.isBlank()) null
        else if (announcementExpiry > 0L && System.currentTimeMillis() > announcementExpiry) null
        else announcement

    // Numbers are read as Long and narrowed with toInt(), so values beyond Int range wrap. In
    // isActive, `?:` binds tighter than `||`, so the room is active if either
    // currentBroadcast/isActive or webrtc/isActive is true. A missing name reads as "Unknown
    // Room", a relay without a scope reads as "both", and map children with non-Boolean values
    // become false. Child keys are never null in practice, so the "" key fallback does not merge
    // entries. distanceMeters and path are not read from the snapshot and keep their defaults.
    companion object {
        /** Builds a room from a database snapshot. */
        fun fromSnapshot(s: DataSnapshot): PrayerRoom = PrayerRoom(
            id = s.key ?: "",
            name = s.child("name").getValue(String::class.java) ?: "Unknown Room",
            address = s.child("address").getValue(String::class.java) ?: "",
            latitude = s.child("latitude").getValue(Double::class.java) ?: 0.0,
            longitude = s.child("longitude").getValue(Double::class.java) ?: 0.0,
            broadcastRadius = s.child("broadcastRadius").getValue(Long::class.java)?.toInt() ?: 500,
            broadcastStartRadius = s.child("broadcastStartRadius").getValue(Long::class.java)?.toInt() ?: 10,
            isActive = s.child("currentBroadcast/isActive").getValue(Boolean::class.java) ?: false ||
                s.child("webrtc/isActive").getValue(Boolean::class.java) ?: false,
            broadcastId = s.child("currentBroadcast/broadcastId").getValue(String::class.java) ?: "",
            admin = s.child("admin").getValue(String::class.java) ?: "",
            admins = s.child("admins").children.associate {
                (it.key ?: "") to (it.getValue(Boolean::class.java) ?: false)
            },
            broadcastPolicy = s.child("broadcastPolicy").getValue(String::class.java) ?: "admin_only",
            queuePolicy = s.child("queuePolicy").getValue(String::class.java) ?: "admin_only",
            queueRadius = s.child("queueRadius").getValue(Long::class.java)?.toInt() ?: 0,
            isDisabled = s.child("isDisabled").getValue(Boolean::class.java) ?: false,
            disabledUntil = s.child("disabledUntil").getValue(Long::class.java) ?: 0L,
            disabledReason = s.child("disabledReason").getValue(String::class.java) ?: "",
            announcement = s.child("announcement").getValue(String::class.java) ?: "",
            announcementExpiry = s.child("announcementExpiry").getValue(Long::class.java) ?: 0L,
            prayerCalcMethod = s.child("prayerCalcMethod").getValue(String::class.java) ?: "MWL",
            fajrAngle = s.child("fajrAngle").getValue(Double::class.java) ?: 18.0,
            ishaAngle = s.child("ishaAngle").getValue(Double::class.java) ?: 17.0,
            ishaMinutesAfterMaghrib = s.child("ishaMinutesAfterMaghrib")
                .getValue(Long::class.java)?.toInt() ?: 0,
            maghribAngle = s.child("maghribAngle").getValue(Double::class.java) ?: 0.833,
            asrShadowFactor = s.child("asrShadowFactor").getValue(Double::class.java) ?: 1.0,
            elevationMeters = s.child("elevationMeters").getValue(Double::class.java) ?: 0.0,
            autoQueueFromPrayerTimes = s.child("autoQueueFromPrayerTimes")
                .getValue(Boolean::class.java) ?: false,
            access = RoomAccess.accessOf(s),
            members = s.child("members").children.associate {
                (it.key ?: "") to (it.getValue(Boolean::class.java) ?: false)
            },
            silentRadius = s.child("silentRadius").getValue(Long::class.java)?.toInt() ?: 0,
            availability = s.child("availability").getValue(String::class.java) ?: "always",
            bookings = RoomAvailability.bookingsOf(s),
            cardFrom = s.child("cardFrom").getValue(Long::class.java)?.toInt() ?: -1,
            cardUntil = s.child("cardUntil").getValue(Long::class.java)?.toInt() ?: -1,
            startsAt = s.child("startsAt").getValue(Long::class.java) ?: 0L,
            expiresAt = s.child("expiresAt").getValue(Long::class.java) ?: 0L,
            groupId = s.child("groupId").getValue(String::class.java) ?: "",
            queueKeepHours = s.child("queueKeepHours").getValue(Long::class.java)?.toInt() ?: 24,
            prayerMinutes = s.child("prayerMinutes").getValue(Long::class.java)?.toInt() ?: 10,
            splitBroadcast = s.child("splitBroadcast").getValue(Boolean::class.java) ?: false,
            relayRadius = s.child("relayRadius").getValue(Long::class.java)?.toInt() ?: 0,
            relays = s.child("relays").children.associate {
                (it.key ?: "") to ((it.child("scope").getValue(String::class.java)) ?: "both")
            },
            phoneDevice = s.child("phoneDevice").getValue(String::class.java) ?: ""
        )
    }
}
