/*
 * Turns a dialog button click into a call to RoomsFragment.applyRoomAccess, passing the room, the
 * name, address, coordinate and radius fields, the only-booked box and the start and expiry
 * holders.
 */
package com.example.toa

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * startsAt and expiresAt are Ref.LongRef holders, so the values read are those stored when the
 * button is pressed, not at construction.
 */
class RoomsFragmentApplyRoomAccessListener(val etName: EditText, val etAddress: EditText, val etLat: EditText, val room: PrayerRoom, val etLng: EditText, val etRadius: EditText, val etQueueRadius: EditText, val etStartRadius: EditText, val fragment: RoomsFragment, val cbOnlyBooked: CheckBox, val startsAt: Ref.LongRef, val expiresAt: Ref.LongRef) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        RoomsFragment.applyRoomAccess(this.etName, this.etAddress, this.etLat, this.room, this.etLng, this.etRadius, this.etQueueRadius, this.etStartRadius, this.fragment, this.cbOnlyBooked, this.startsAt, this.expiresAt, dialog, which)
    }
}
