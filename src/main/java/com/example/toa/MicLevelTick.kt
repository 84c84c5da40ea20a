/*
 * Renders the monitor's level and status as a twenty-cell text meter, or a fallback message when
 * no monitor exists.
 */
package com.example.toa

import android.widget.TextView

/** Redraws the mic level meter and reschedules itself every 250 ms. */
class MicLevelTick(private val watcher: MicMonitor?, private val meter: TextView, private val activity: RoomDisplayActivity) : Runnable {
    override fun run() {
        val w = watcher
        meter.text = if (w == null) "No level (no permission, or the board is broadcasting)" else {
            // Filled cells are the bar value times 20, truncated; the rest show empty.
            val bars = (RoomMic.bar(w.levelDb) * 20).toInt()
            "█".repeat(bars) + "░".repeat(20 - bars) + "  ${w.levelDb.toInt()} dB\n${w.status}"
        }
        activity.handler.postDelayed(this, 250)
    }
}
