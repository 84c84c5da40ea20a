/*
 * Shows a short toast once a join request is decided: approve true reports the person as a member,
 * false reports their request as declined.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentDecideJoinRequestCallback(
    val ctx: Context,
    val approve: Boolean,
    val name: String
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        android.widget.Toast.makeText(
            ctx,
            if (approve) "✅ $name is now a member" else "Declined $name's request",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
