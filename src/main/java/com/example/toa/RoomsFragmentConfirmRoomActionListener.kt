/*
 * Forwards a dialog item click to RoomsFragment.confirmRoomAction with the item list, the room and
 * each action label, so the chosen item can be matched to its action.
 */
package com.example.toa

import android.content.DialogInterface

class RoomsFragmentConfirmRoomActionListener(val items: List<*>, val fragment: RoomsFragment, val room: PrayerRoom, val policyLabel: String, val queuePolicyLabel: String, val prayerTimesLabel: String, val suspendLabel: String, val announcementLabel: String, val accessLabel: String, val silentLabel: String, val upkeepLabel: String, val bookingsLabel: String, val cardLabel: String, val temporaryLabel: String, val groupLabel: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The dialog and the clicked index which are passed unchanged after all the fields
        // captured when the listener was built.
        RoomsFragment.confirmRoomAction(this.items, this.fragment, this.room, this.policyLabel, this.queuePolicyLabel, this.prayerTimesLabel, this.suspendLabel, this.announcementLabel, this.accessLabel, this.silentLabel, this.upkeepLabel, this.bookingsLabel, this.cardLabel, this.temporaryLabel, this.groupLabel, dialog, which)
    }
}
