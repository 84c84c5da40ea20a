/*
 * Shows a short "Admin removed" toast as a success callback; the Void argument is ignored.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

/** Post-removal "✅ Admin removed" success toast. */
internal class AdminRemovedToast(
    private val context: Context
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
    Toast.makeText(context, "✅ Admin removed", Toast.LENGTH_SHORT).show()
    }
}
