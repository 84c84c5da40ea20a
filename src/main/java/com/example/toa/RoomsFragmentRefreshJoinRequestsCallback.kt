/*
 * Records a room's status string in the shared results map under roomId, writing nothing when the
 * snapshot holds no value.
 */
package com.example.toa

internal class RoomsFragmentRefreshJoinRequestsCallback(
    val results: MutableMap<String, String>,
    val roomId: String
) : (com.google.firebase.database.DataSnapshot) -> Unit {
    override fun invoke(snap: com.google.firebase.database.DataSnapshot) {
        snap.getValue(String::class.java)?.let { results[roomId] = it }
    }
}
