package com.example.toa

/**
 * Records a pending request's value under the given code; nothing is stored when the value is
 * missing or not a string.
 */
internal class RoomsFragmentLookUpRoomCodeCallback(
    val fragment: RoomsFragment,
    val code: String
) : kotlin.jvm.internal.Lambda<Unit>(1), kotlin.jvm.functions.Function1<com.google.firebase.database.DataSnapshot, Unit> {
    override fun invoke(roomSnap: com.google.firebase.database.DataSnapshot) {
        roomSnap.getValue(String::class.java)?.let { fragment.myJoinRequests[code] = it }
    }
}
