/*
 * Stores a join request's status string in the fragment's myJoinRequests map under code; when the
 * snapshot holds no value the map is left unchanged.
 */
package com.example.toa

internal class RoomsFragmentLookUpRoomCodeCallback(
    val fragment: RoomsFragment,
    val code: String
) : (com.google.firebase.database.DataSnapshot) -> Unit {
    override fun invoke(statusSnap: com.google.firebase.database.DataSnapshot) {
        statusSnap.getValue(String::class.java)?.let { fragment.myJoinRequests[code] = it }
    }
}
