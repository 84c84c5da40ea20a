/*
 * Shows a short toast saying the named member was removed; the Void result is ignored.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentConfirmRemoveMemberCallback(
    val ctx: Context,
    val name: String
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        android.widget.Toast.makeText(ctx, "$name removed", android.widget.Toast.LENGTH_SHORT).show()
    }
}
