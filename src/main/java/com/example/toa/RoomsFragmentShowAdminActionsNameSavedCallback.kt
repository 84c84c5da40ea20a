/*
 * Shows a short toast saying the name was saved; the Void result is ignored.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentShowAdminActionsNameSavedCallback(
    val ctx: Context
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        android.widget.Toast.makeText(ctx, "✅ Name saved", android.widget.Toast.LENGTH_SHORT).show()
    }
}
