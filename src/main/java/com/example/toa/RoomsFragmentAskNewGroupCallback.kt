/*
 * After a group is created, shows a short toast with its name, then passes the new group's id to
 * the then continuation.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentAskNewGroupCallback(
    val ctx: Context,
    val name: String,
    val then: (String) -> Unit,
    val id: String
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        android.widget.Toast.makeText(ctx, "✅ Group \"$name\" created", android.widget.Toast.LENGTH_SHORT)
            .show()
        then(id)
    }
}
