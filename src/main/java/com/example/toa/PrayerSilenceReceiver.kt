/*
 * Receives the restore broadcast from the alarm or the Undo action and hands it to
 * PrayerSilence.restore. A null context or any other action is ignored.
 */
package com.example.toa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Puts the phone back to normal when the restore alarm fires or Undo is
 * tapped on the notice.
 */
class PrayerSilenceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent?.action == PrayerSilence.ACTION_RESTORE) {
            PrayerSilence.restore(context)
        }
    }
}
