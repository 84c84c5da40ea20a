package com.example.toa

import android.content.Context

/**
 * Success callback after an admin's display name is saved.
 */
internal class RoomsFragmentShowAdminActionsNameSavedCallback(
    val ctx: Context
) : kotlin.jvm.internal.Lambda<Unit>(1), kotlin.jvm.functions.Function1<Void?, Unit> {
    override fun invoke(void: Void?) {
        android.widget.Toast.makeText(ctx, "✅ Name saved", android.widget.Toast.LENGTH_SHORT).show()
    }
}
