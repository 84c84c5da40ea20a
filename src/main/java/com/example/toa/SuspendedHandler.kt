/*
 * Shows a short toast confirming that the room was suspended, and ignores the Void result.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

class SuspendedHandler(
    private val ctx: Context,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        Toast.makeText(ctx, "🚫 Room suspended", Toast.LENGTH_SHORT).show()
    }
}
