package com.example.toa

    internal suspend fun SettingsFragment.updateSoundLabel(name: String) {
        // The label view may not be created yet.
        try {
            // An unset lateinit view throws, and the new name is then dropped.
            tvSoundName.setText(name)
        } catch (_: UninitializedPropertyAccessException) {
        }
    }
