/*
 * Callback for a picked hour: sends it to RoomsFragment.showCardHoursDialogWrite for this room as
 * the pair "cardUntil" to hour.
 */
package com.example.toa

import android.content.Context

internal class CardUntilHourWriter(
    private val fragment: RoomsFragment,
    private val room: PrayerRoom,
    private val context: Context
) : (Int) -> Unit {
    override fun invoke(i: Int) {
    RoomsFragment.showCardHoursDialogWrite(fragment, room, context, "cardUntil" to i)
    }
}
