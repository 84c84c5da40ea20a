package com.example.toa

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Keeps this device subscribed to the FCM topic of each room it should hear, and remembers in
 * shared preferences which room ids it is subscribed to. Topic names come from [topicFor].
 */
object TopicSubscriptionManager {

    private const val TAG = "TopicSubscription"
    private const val PREFS_FILE = "toa_topic_subs"
    private const val KEY_SUBSCRIBED = "subscribed_room_ids"

    /** FCM topic names allow letters, digits, and `-_.~%`; anything else becomes `_`. */
    fun topicFor(roomId: String): String =
        "room_" + roomId.replace(Regex("[^a-zA-Z0-9_.~%-]"), "_")

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /** The room ids this device believes it is currently subscribed to. */
    fun subscribedRoomIds(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_SUBSCRIBED, emptySet()) ?: emptySet()

    private fun record(context: Context, roomIds: Set<String>) {
        prefs(context).edit().putStringSet(KEY_SUBSCRIBED, roomIds).apply()
    }

    /** Subscribes to one room's topic, skipping the round-trip if we already know we have. */
    fun subscribe(context: Context, roomId: String) {
        // A blank id would map to the topic "room_" shared by every blank id, so it is ignored.
        if (roomId.isBlank()) return
        val appCtx = context.applicationContext
        // The check reads the stored set, so a subscribe whose success has not yet been recorded
        // is not seen and a second call still goes to FCM.
        if (roomId in subscribedRoomIds(appCtx)) return
        val topic = topicFor(roomId)
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnSuccessListener {
                // The set is re-read inside the callback rather than captured, so other callbacks
                // that finished in between are kept; a failed call records nothing and the room is
                // retried next time.
                record(appCtx, subscribedRoomIds(appCtx) + roomId)
                Log.d(TAG, "Subscribed to $topic (room=$roomId)")
            }
            .addOnFailureListener { e -> Log.w(TAG, "Subscribe to $topic failed: ${e.message}") }
    }

    /** Unsubscribes from one room's topic. */
    fun unsubscribe(context: Context, roomId: String) {
        if (roomId.isBlank()) return
        val appCtx = context.applicationContext
        if (roomId !in subscribedRoomIds(appCtx)) return
        val topic = topicFor(roomId)
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnSuccessListener {
                // Re-read for the same reason as in subscribe; a failed unsubscribe leaves the
                // room recorded, so a later call tries again.
                record(appCtx, subscribedRoomIds(appCtx) - roomId)
                Log.d(TAG, "Unsubscribed from $topic (room=$roomId)")
            }
            .addOnFailureListener { e -> Log.w(TAG, "Unsubscribe from $topic failed: ${e.message}") }
    }

    /**
     * Makes the device's subscriptions match [desiredRoomIds] — subscribing whatever is new
     * and dropping whatever is no longer wanted.
     */
    fun reconcile(context: Context, desiredRoomIds: Set<String>) {
        val appCtx = context.applicationContext
        val current = subscribedRoomIds(appCtx)
        // Both sides are plain set differences: a room in both sets is left alone, and an empty
        // desired set removes every recorded room.
        val toAdd = desiredRoomIds - current
        val toRemove = current - desiredRoomIds
        if (toAdd.isEmpty() && toRemove.isEmpty()) return
        Log.d(TAG, "Reconciling topics: +${toAdd.size} -${toRemove.size}")
        toAdd.forEach { subscribe(appCtx, it) }
        toRemove.forEach { unsubscribe(appCtx, it) }
    }

    /** Drops every subscription. */
    fun unsubscribeAll(context: Context) {
        val appCtx = context.applicationContext
        // Each unsubscribe updates the stored set only when its own call succeeds, so rooms whose
        // call fails stay listed.
        subscribedRoomIds(appCtx).forEach { unsubscribe(appCtx, it) }
    }
}
