/*
 * Shows a short "Name updated" toast using the settings fragment's context; the Void? argument is
 * ignored.
 */
package com.example.toa

import android.widget.Toast

    internal class NameUpdatedCallback(private val fragment: SettingsFragment) : (Void?) -> Unit {
        override fun invoke(v: Void?) {
            Toast.makeText(
                fragment.requireContext(), "Name updated", Toast.LENGTH_SHORT
            ).show()
        }
    }
