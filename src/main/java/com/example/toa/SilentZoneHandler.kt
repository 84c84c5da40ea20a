package com.example.toa

import android.content.Context
import android.widget.Toast

class SilentZoneHandler(
    private val ctx: Context,
    private val metres: Int?
) : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        // Zero means off; a null metres value is not zero, so it shows the "set to null m" text.
        Toast.makeText(
            ctx, if(metres != 0) "🔇 Silent zone set to $metres m" else "🔇 Silent zone off", Toast.LENGTH_SHORT
        ).show()
    }
}
