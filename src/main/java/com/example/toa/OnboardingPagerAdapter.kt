/*
 * Supplies the onboarding pages to ViewPager2. createFragment maps each index to a new
 * OnboardingFragment whose title, subtitle, description and icon are fixed strings.
 * FragmentStateAdapter creates fragments only as pages are needed and may create one again later,
 * so each call returns a new instance. These pages only display text; nothing here requests a
 * permission or turns on notifications.
 */
package com.example.toa

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class OnboardingPagerAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {

    /**
     * OnboardingActivity uses this count for the dots, the Next limit and the last-page check.
     * Adding a page also needs a new branch below; otherwise that index falls to the else branch
     * and shows a blank page.
     */
    override fun getItemCount(): Int = 5

    override fun createFragment(position: Int): Fragment {
        // Valid positions run from 0 to 4, matching getItemCount.
        return when (position) {
            0 -> OnboardingFragment.newInstance(
                title = "🕌 Welcome to Time of Adzan",
                subtitle = "Time of Adzan",
                description = "Get notified when adzan (call to prayer) starts at nearby prayer rooms. Stream live audio directly to your device.",
                icon = "📍"
            )
            1 -> OnboardingFragment.newInstance(
                title = "📍 Location Permission",
                subtitle = "Find Prayer Rooms Near You",
                description = "Time of Adzan uses your location (every 30 seconds in background) to detect when you enter a prayer room's geofence. Your location is never stored or shared.",
                icon = "🔐"
            )
            2 -> OnboardingFragment.newInstance(
                title = "🔔 Notifications",
                subtitle = "Stay Updated",
                description = "Enable notifications to receive instant alerts when:\n• Adzan starts\n• Iqomah (prayer time) arrives\n• Broadcasts are available nearby",
                icon = "🎵"
            )
            3 -> OnboardingFragment.newInstance(
                title = "🔊 Broadcast Audio Control",
                subtitle = "Audio Plays Automatically",
                description = "⚠️ Important: Live broadcasts will play AUDIO immediately on your device unless:\n\n• Quiet Hours are enabled (Settings)\n• Do Not Disturb mode is ON\n• Your device is silent\n\nWe'll ask before playing the first broadcast. You can always customize in Settings.",
                icon = "⚠️"
            )
            // This is the last index, so OnboardingActivity shows Done here in place of Next and
            // Skip.
            4 -> OnboardingFragment.newInstance(
                title = "🎵 Audio Streaming",
                subtitle = "Real-Time Playback",
                description = "Enjoy low-latency WebRTC audio streaming of adzan and prayers. Audio quality adapts based on your network speed and preference.",
                icon = "🚀"
            )
            else -> OnboardingFragment.newInstance("", "", "", "")
        }
    }
}
