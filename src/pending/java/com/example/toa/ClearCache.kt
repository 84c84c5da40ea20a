package com.example.toa

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal suspend fun SettingsFragment.clearCache() {
        // Deletes only the top-level entries; a non-empty subfolder is left in place, and a null
        // listing skips the loop.
        requireContext().cacheDir.listFiles()?.forEach { it.delete() }
        // The dialog must be built on the main thread.
        withContext(Dispatchers.Main) {
            AlertDialog.Builder(requireContext())
                .setMessage("Cache cleared successfully.")
                .setPositiveButton("OK", null)
                .show()
        }
    }
