package com.example.toa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog

/**
 * Helpers for the "allow background" (battery-optimization-exempt) permission.
 *
 * The user decides — this is never toggled silently.
 */
object BackgroundPermission {

    /** True if the app is already exempt from battery optimization. */
    fun allowed(ctx: Context): Boolean {
        // Battery-optimization exemption only exists from API 23 onward, and this call needs that
        // level.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /**
     * Ask for background permission if not already granted.
     *
     * Explains plainly what this does, THEN shows the system permission dialog.
     * If the direct request fails, sends the user to the battery-optimization
     * settings page instead.
     */
    fun ask(activity: Activity) {
        // The explanation dialog is shown only when no exemption is held, so calling this on every
        // launch does not nag users who are already exempt.
        if (allowed(activity)) return                       // already allowed — nothing to do

        AlertDialog.Builder(activity)
            .setTitle("Let Time of Adzan run in the background")
            .setMessage(
                "To play the adzan when a nearby room goes live, Time of Adzan has to keep " +
                    "listening while you're not using it. Android may stop it to save battery, " +
                    "and then you miss the broadcast until you open Time of Adzan again.\n\n" +
                    "On the next screen, tap Allow. Time of Adzan only listens for broadcasts; " +
                    "it uses very little battery while it waits."
            )
            .setPositiveButton("Continue") { _, _ -> openSystemDialog(activity) }
            .setNegativeButton("Not now", null)
            .show()
    }

    private fun openSystemDialog(activity: Activity) {
        // Try the direct system permission dialog first.
        try {
            // This action needs the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission in the
            // manifest. Without it, or with no handler, startActivity throws.
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${activity.packageName}")
            )
            activity.startActivity(intent)
        } catch (e: Exception) {
            // Direct request failed — send the user to the battery settings page.
            try {
                // The settings list only lets the user find the app and exempt it by hand, with no
                // preselection. If this also fails, nothing is shown.
                activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e2: Exception) {
                // Nothing more can be done automatically.
            }
        }
    }
}
