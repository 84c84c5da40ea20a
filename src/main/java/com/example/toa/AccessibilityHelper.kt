package com.example.toa

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

/**
 * Accessibility helper class for managing accessibility features
 */
object AccessibilityHelper {
    
    /**
     * Set content description for accessibility
     * @param view View to set description for
     * @param description Accessibility description
     */
    fun setContentDescription(view: View, description: String) {
        view.contentDescription = description
    }
    
    /**
     * Set accessibility label for a view
     * @param view View to label
     * @param label Label text
     * @param description Additional description for screen readers
     */
    fun setViewAccessibility(view: View, label: String, description: String) {
        // For example, label "Volume" and description "muted" produce "Volume: muted".
        view.contentDescription = "$label: $description"
    }
    
    /**
     * Set switch accessibility label
     * @param switch Switch view
     * @param label Label describing the switch
     */
    fun setSwitchAccessibility(switch: SwitchCompat, label: String) {
        // The label is built from the checked state at call time and is not updated when the
        // switch toggles, so call this again after each change.
        val state = if (switch.isChecked) "enabled" else "disabled"
        switch.contentDescription = "$label: $state"
    }
    
    /**
     * Set button accessibility label
     * @param button Button view
     * @param actionLabel Action description
     */
    fun setButtonAccessibility(button: Button, actionLabel: String) {
        button.contentDescription = "Button: $actionLabel"
    }
    
    /**
     * Set image accessibility description
     * @param imageView ImageView
     * @param description Image description
     */
    fun setImageAccessibility(imageView: ImageView, description: String) {
        imageView.contentDescription = description
    }
    
    /**
     * Set text accessibility description
     * @param textView TextView
     * @param label Text content description
     */
    fun setTextAccessibility(textView: TextView, label: String) {
        textView.contentDescription = label
    }
    
    /**
     * Get font size multiplier based on user preference
     * @param sizePreference Font size option
     * @return Font size multiplier
     */
    fun getFontSizeMultiplier(sizePreference: String): Float {
        // Matching is exact and case-sensitive, so "Large", an empty string or any unknown value
        // falls back to 1.0.
        return when (sizePreference) {
            "small" -> 0.85f
            "large" -> 1.15f
            "xlarge" -> 1.35f
            else -> 1.0f
        }
    }
    
    /**
     * Get high contrast color based on theme
     */
    fun getHighContrastColor(baseColor: Int, isDarkMode: Boolean): Int {
        return if (isDarkMode) {
            // Setting the top byte of an ARGB int to 0xFF makes alpha 255 and leaves RGB as it
            // was, e.g. 0x80336699 becomes 0xFF336699. Only dark mode takes this path.
            baseColor or 0xFF000000.toInt() // Ensure full opacity
        } else {
            // In light mode the color is returned unchanged, so a translucent base color keeps its
            // alpha.
            baseColor
        }
    }
}
