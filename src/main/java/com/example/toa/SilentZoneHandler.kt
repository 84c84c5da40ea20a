/*
 * Confirms a silent-zone update with a toast that names the radius in metres. For example, 150
 * gives "set to 150 m".
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

class SilentZoneHandler(
    private val ctx: Context,
    private val metres: Int?
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        // Zero or no value means off.
        Toast.makeText(
            ctx, if(metres != null && metres != 0) "🔇 Silent zone set to $metres m" else "🔇 Silent zone off", Toast.LENGTH_SHORT
        ).show()
    }
}
