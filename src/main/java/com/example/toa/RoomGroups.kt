package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The registered room groups, kept in sync from `/roomGroups/{groupId}`
 * in the Realtime Database.
 */
object RoomGroups {

    /** One registered group. */
    data class Group(
        val id: String,
        val name: String,
        /** Firebase UID of the group's admin. */
        val admin: String,
        /** Co-admin UIDs, from the `admins/{uid}: true` map. */
        val admins: Set<String>,
    )

    private const val TAG = "RoomGroups"

    /**
     * Swapped whole on each snapshot, so readers never see a half-built map.
     */
    @Volatile private var groups: Map<String, Group> = emptyMap()
    @Volatile private var listener: ValueEventListener? = null
    /**
     * Copy-on-write lets a callback add or remove listeners while the set is being iterated.
     */
    private val onChange = CopyOnWriteArraySet<() -> Unit>()

    /**
     * Attach the (singular) RTDB listener. Idempotent, so callers needn't check.
     */
    fun start() {
        // A second call returns here, so no duplicate listener is attached.
        if (listener != null) return
        val l = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Children with no key are dropped, and a missing name or admin becomes an empty
                // string.
                groups = snapshot.children.mapNotNull { c ->
                    val id = c.key ?: return@mapNotNull null
                    Group(
                        id = id,
                        name = c.child("name").getValue(String::class.java).orEmpty(),
                        admin = c.child("admin").getValue(String::class.java).orEmpty(),
                        // `admins/{uid}: true` — only entries set to true count.
                        admins = c.child("admins").children
                            .filter { it.getValue(Boolean::class.java) == true }
                            .mapNotNull { it.key }
                            .toSet(),
                    )
                }.associateBy { it.id }
                // Callbacks run only after the new map has been assigned, so they read fresh data.
                onChange.forEach { it() }
            }
            override fun onCancelled(error: DatabaseError) {
                // On cancel the last groups stay in place and listeners are not notified.
                Log.w(TAG, "roomGroups cancelled: ${error.message}")
            }
        }
        // Assigned before the listener is attached. start is not locked, so two threads calling it
        // at once could both attach one.
        listener = l
        Firebase.database.reference.child("roomGroups").addValueEventListener(l)
    }

    /** Whether the signed-in [uid] may administer [groupId]. */
    fun isAdmin(groupId: String?, uid: String): Boolean {
        // An empty uid is refused here, so an empty admin field cannot match it.
        if (groupId.isNullOrEmpty() || uid.isEmpty()) return false
        val g = groups[groupId] ?: return false
        return g.admin == uid || uid in g.admins
    }

    /** The group's name, or null when [groupId] isn't (yet) registered or its name is blank. */
    fun nameOf(groupId: String?): String? {
        if (groupId.isNullOrEmpty()) return null
        return groups[groupId]?.name?.ifBlank { null }
    }

    /**
     * Returns null for a null id and for a group not yet loaded.
     */
    fun get(groupId: String?): Group? = groupId?.let { groups[it] }

    /** The groups [uid] manages — as sole admin or a co-admin — sorted by name. */
    fun managedBy(uid: String): List<Group> = groups.values
        .filter { it.admin == uid || uid in it.admins }
        .sortedBy { it.name.lowercase() }

    fun addListener(l: () -> Unit) {
        onChange.add(l)
    }

    fun removeListener(l: () -> Unit) {
        onChange.remove(l)
    }
}
