/*
 * Shows a short toast that an admin was added, but only while the fragment is still added to its
 * activity.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentOnAdminQrScannedCallback(
    val fragment: RoomsFragment,
    val ctx: Context
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        if (!fragment.isAdded) return
        android.widget.Toast.makeText(ctx, "✅ Admin added", android.widget.Toast.LENGTH_SHORT).show()
    }
}
