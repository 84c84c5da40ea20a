/*
 * Runs the first-launch walkthrough. It applies the saved light, dark or system theme, then fills
 * a ViewPager2 from OnboardingPagerAdapter and builds one dot view per page under it. A
 * page-change callback keeps the dots and the Next, Skip and Done buttons in step with the current
 * page. Skip and Done both store a flag in the "toa_settings" preferences, open MainTabActivity
 * and close this screen. hasShownOnboarding reads that same flag, with false as the default.
 */
package com.example.toa

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.viewpager2.widget.ViewPager2

class OnboardingActivity : AppCompatActivity() {

    /**
     * All five views are bound in onCreate right after setContentView; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewPager: ViewPager2
    private lateinit var btnNext: Button
    private lateinit var btnSkip: Button
    private lateinit var btnDone: Button
    private lateinit var dotsContainer: LinearLayout

    companion object {
        /**
         * finishOnboarding writes this key and hasShownOnboarding reads it, both in the
         * "toa_settings" file, so the key and the file name must match in both places.
         */
        const val PREF_ONBOARDING_SHOWN = "pref_onboarding_shown"

        /**
         * Returns false until finishOnboarding has stored true, which includes a fresh install
         * where the key does not exist yet.
         */
        fun hasShownOnboarding(context: Context): Boolean {
            return context.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
                .getBoolean(PREF_ONBOARDING_SHOWN, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load and apply dark mode preference
        val darkModePreference = SettingsFragment.getDarkModePreference(this)
        // The night mode is set before setContentView so the layout inflates with the chosen
        // theme; any value other than "light" or "dark" follows the system setting.
        when (darkModePreference) {
            "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        setContentView(R.layout.activity_onboarding)

        viewPager = findViewById(R.id.viewPager)
        btnNext = findViewById(R.id.btnNext)
        btnSkip = findViewById(R.id.btnSkip)
        btnDone = findViewById(R.id.btnDone)
        dotsContainer = findViewById(R.id.dotsContainer)

        // The adapter's itemCount sizes the dot row, bounds the Next button and marks the last
        // page, so changing the page count here changes all three.
        val adapter = OnboardingPagerAdapter(this)
        viewPager.adapter = adapter

        // Setup dots
        setupDots(adapter.itemCount)

        // Handle page changes
        viewPager.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            // Runs on every selection, whether from a swipe or from Next, and recolors the dots
            // and swaps the buttons for that position.
            override fun onPageSelected(position: Int) {
                updateDots(position)
                updateButtonVisibility(position, adapter.itemCount)
            }
        })

        // Next button
        btnNext.setOnClickListener {
            // This guard stops Next at the last index. With 5 pages, Next moves 0→1 up to 3→4 and
            // does nothing at 4.
            if (viewPager.currentItem < adapter.itemCount - 1) {
                viewPager.currentItem = viewPager.currentItem + 1
            }
        }

        // Skip button
        btnSkip.setOnClickListener {
            // Skip leaves by the same path as Done, so skipping also marks onboarding as shown.
            finishOnboarding()
        }

        // Done button
        btnDone.setOnClickListener {
            finishOnboarding()
        }
    }

    /**
     * Adds one 12×12 pixel view per page with 8 pixels on each side. Dot 0 starts with the active
     * color and the rest start gray, which assumes the pager opens on page 0.
     */
    private fun setupDots(count: Int) {
        val rippleColor = Color.parseColor("#1f7f4d")
        val rippleStateList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ColorStateList.valueOf(rippleColor)
        } else {
            null
        }

        // Create dot drawable
        val dotDrawable = ShapeDrawable(OvalShape()).apply {
            intrinsicWidth = 12
            intrinsicHeight = 12
            paint.color = Color.parseColor("#1f7f4d")
        }

        // Ripple-wrapped variant; not applied to the dots below
        val drawableWithRipple = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RippleDrawable(rippleStateList!!, dotDrawable, null)
        } else {
            dotDrawable
        }

        for (i in 0 until count) {
            val dot = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(12, 12).apply {
                    setMargins(8, 0, 8, 0)
                }
                // Each dot gets its own drawable; updateDots later replaces these backgrounds by
                // index.
                background = ShapeDrawable(OvalShape()).apply {
                    intrinsicWidth = 12
                    intrinsicHeight = 12
                    paint.color = if (i == 0) Color.parseColor("#1f7f4d") else Color.parseColor("#CCCCCC")
                }
            }
            dotsContainer.addView(dot)
        }
    }

    /**
     * Builds a fresh drawable for every child of the container, so only the dot at position is
     * active. With position 2 of 5, dot 2 is active and dots 0, 1, 3 and 4 are gray. Any non-dot
     * child in the container would be recolored as well.
     */
    private fun updateDots(position: Int) {
        for (i in 0 until dotsContainer.childCount) {
            val dot = dotsContainer.getChildAt(i)
            dot.background = ShapeDrawable(OvalShape()).apply {
                intrinsicWidth = 12
                intrinsicHeight = 12
                paint.color = if (i == position) {
                    Color.parseColor("#1f7f4d")
                } else {
                    Color.parseColor("#CCCCCC")
                }
            }
        }
    }

    private fun updateButtonVisibility(position: Int, totalCount: Int) {
        // With 5 pages, this is true only at position 4.
        val isLastPage = position == totalCount - 1

        // GONE rather than INVISIBLE, so the hidden buttons take up no layout space.
        btnNext.visibility = if (isLastPage) View.GONE else View.VISIBLE
        btnSkip.visibility = if (isLastPage) View.GONE else View.VISIBLE
        btnDone.visibility = if (isLastPage) View.VISIBLE else View.GONE
    }

    /**
     * SharedPreferences.apply updates the in-memory value at once and writes to disk in the
     * background, so a later hasShownOnboarding call already sees true.
     */
    private fun finishOnboarding() {
        // Mark onboarding as shown
        getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_ONBOARDING_SHOWN, true)
            .apply()

        // Go to main tabs
        startActivity(Intent(this, MainTabActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from the main tabs does not
        // return here.
        finish()
    }
}
