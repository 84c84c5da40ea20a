/*
 * Shows a long toast after an admin is added, naming them when name is not blank, otherwise
 * hinting that a name can be set from the list.
 */
package com.example.toa

import android.content.Context

internal class RoomsFragmentAddAdminWithNameCallback(
    val ctx: Context,
    val name: String
) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        android.widget.Toast.makeText(
            ctx,
            if (name.isNotBlank()) "✅ $name is now an admin" else "✅ Admin added — tap them in the list to set a name",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}
