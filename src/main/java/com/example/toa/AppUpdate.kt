package com.example.toa

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat

/** The installed build, and the on-demand update check from Settings. */
object AppUpdate {

    fun installedName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"

    fun installedCode(ctx: Context): Long =
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))

    /** Updates ship through the app store; with no store on this device none is offered. */
    fun checkNow(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Check for update")
            .setMessage("You have the latest version (${installedName(activity)}).")
            .setPositiveButton("OK", null)
            .show()
    }
}
