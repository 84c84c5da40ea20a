package com.example.toa

import android.content.DialogInterface

/**
 * Carries the dialog's captured state so the click can be handed to
 * RoomsFragment.confirmRoomAction; the twelve strings pass through in order, so swapping
 * constructor arguments silently swaps texts.
 */
class RoomsFragmentConfirmRoomActionListener(val items: List<*>, val fragment: RoomsFragment, val room: PrayerRoom, val text1: String, val text2: String, val text3: String, val text4: String, val text5: String, val text6: String, val text7: String, val text8: String, val text9: String, val text10: String, val text11: String, val text12: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The dialog and the clicked button index are appended last, after every captured value.
        RoomsFragment.confirmRoomAction(this.items, this.fragment, this.room, this.text1, this.text2, this.text3, this.text4, this.text5, this.text6, this.text7, this.text8, this.text9, this.text10, this.text11, this.text12, dialog, which)
    }
}
