/*
 * Shows a short toast saying an admin was removed; the Void result is ignored.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentShowAdminActionsAdminRemovedCallback(
    val ctx: Context
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        android.widget.Toast.makeText(ctx, "✅ Admin removed", android.widget.Toast.LENGTH_SHORT).show()
    }
}
