/*
 * Shows and edits the app's settings, all stored in one private SharedPreferences file. The
 * companion's keys and readers let other code read those values from just a Context, using the
 * same defaults this screen shows. onViewCreated must assign prefs before anything reads it. It
 * then binds the views, loads each stored value, and attaches listeners that write changes back
 * with apply(); several listeners then post a refresh of the status card. The ringtone picker goes
 * out through startActivityForResult and comes back in onActivityResult. Account actions (name,
 * QR, room display, sign-out) and the room loaders work through Firebase auth and the realtime
 * database.
 */
package com.example.toa

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings screen. Preferences are stored in the "toa_settings" SharedPreferences file.
 */
class SettingsFragment : Fragment() {

    /**
     * Every reader below opens PREF_FILE again instead of holding an instance, so it works without
     * this fragment existing. Its default must match the one used when the switch is loaded in
     * onViewCreated. For example, PREF_SOUND falls back to true in both places, so on a fresh
     * install the switch shows on and isSoundEnabled returns true.
     */
    companion object {
        private const val TAG = "SettingsFragment"
        const val PREF_FILE = "toa_settings"
        const val PREF_SOUND = "pref_sound"
        const val PREF_VIBRATION = "pref_vibration"
        const val PREF_SILENCE_IN_PRAYER = "pref_silence_in_prayer"
        const val PREF_JAMAAH_ADDED = "pref_jamaah_added"
        const val PREF_AUTOPLAY = "pref_autoplay"
        const val PREF_AUTOPLAY_DELAY_SEC = "pref_autoplay_delay_sec"
        const val PREF_AUTOPLAY_QUIET = "pref_autoplay_quiet_hours"
        const val PREF_CUSTOM_SOUND_URI = "pref_custom_sound_uri"
        const val PREF_LOCATION = "pref_location"
        const val PREF_QUIET_HOURS = "pref_quiet_hours"
        const val PREF_QUIET_HOURS_START = "pref_quiet_hours_start"
        const val PREF_QUIET_HOURS_END = "pref_quiet_hours_end"

        // Further SharedPrefs keys
        const val PREF_DARK_MODE = "pref_dark_mode"
        const val PREF_FONT_SIZE = "pref_font_size"
        const val PREF_AUDIO_QUALITY = "pref_audio_quality"
        const val PREF_BATTERY_SAVER = "pref_battery_saver"
        const val PREF_ANONYMOUS_BROADCAST = "pref_anonymous_broadcast"
        const val PREF_NOTIFY_BEFORE = "pref_notify_before"
        const val PREF_NOTIFY_BEFORE_MIN = "pref_notify_before_min"
        const val PREF_NOTIFY_WALKING = "pref_notify_walking"
        const val PREF_NOTIFY_WALKING_MIN = "pref_notify_walking_min"
        const val PREF_NOTIFY_AT_TIME = "pref_notify_at_time"
        const val PREF_NOTIFY_IQOMAH = "pref_notify_iqomah"
        const val PREF_PRAYER_FILTER = "pref_prayer_filter"

        fun isSoundEnabled(ctx: Context): Boolean = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_SOUND, true)
        fun isVibrationEnabled(ctx: Context): Boolean = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_VIBRATION, true)
        fun isLocationEnabled(ctx: Context): Boolean = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_LOCATION, true)
        fun isAutoplayEnabled(ctx: Context): Boolean = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_AUTOPLAY, true)
        /**
         * Defaults to false, unlike most readers here, so autoplay during quiet hours stays off
         * until that key is written.
         */
        fun isAutoplayDuringQuietHours(ctx: Context): Boolean = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_AUTOPLAY_QUIET, false)
        fun isSilenceInPrayerEnabled(ctx: Context): Boolean = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_SILENCE_IN_PRAYER, false)

        /** Jama'ah-added alert, default on. */
        fun isJamaahAddedEnabled(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_JAMAAH_ADDED, true)
        /**
         * The stored value comes only from delayValues in the spinner listener, so it is one of 0,
         * 15, 30, 60 or 120. The default 0 matches the first entry, "Play at once".
         */
        fun getAutoplayDelaySeconds(ctx: Context): Int {
            return ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt(PREF_AUTOPLAY_DELAY_SEC, 0)
        }

        /**
         * Returns true if quiet hours are enabled and the current hour is within them.
         */
        fun isQuietHoursActive(ctx: Context): Boolean {
            val prefs = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            if (!prefs.getBoolean(PREF_QUIET_HOURS, false)) return false
            // HOUR_OF_DAY is 0 to 23 in the device's default time zone, the same range the
            // quiet-hour fields are coerced to. With the defaults 22 and 7 at 23:30, start > end
            // takes the wrap-around branch, and 23 >= 22 makes it true. At 12:00 both tests fail,
            // so it is false.
            val now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val start = prefs.getInt(PREF_QUIET_HOURS_START, 22)
            // These defaults match the text fields and the status card, so an unset pair is read
            // as 22 to 7 everywhere.
            val end = prefs.getInt(PREF_QUIET_HOURS_END, 7)
            // The end hour is excluded either way: 9 and 17 cover 9:00 to 16:59, and the defaults
            // 22 and 7 cover 22, 23 and 0 through 6. A start equal to end, such as 5 and 5, makes
            // quiet hours last exactly one hour.
            return if (start <= end) now in start until maxOf(end, start + 1) else (now >= start || now < end)
        }

        /**
         * The strings "light", "dark" and "auto" are the ones the dark-mode spinner writes. Any
         * other stored string is shown there as position 0, which is auto.
         */
        fun getDarkModePreference(ctx: Context): String = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(PREF_DARK_MODE, "auto") ?: "auto"
        fun getFontSize(ctx: Context): String = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(PREF_FONT_SIZE, "normal") ?: "normal"
        fun getPrayerFilter(ctx: Context): Set<String> {
            val filter = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(PREF_PRAYER_FILTER, "") ?: ""
            // The filter is a comma-joined string with each part trimmed. For example, "Fajr, Asr"
            // gives {"Fajr", "Asr"}, while a missing key or "" gives an empty set, not a set
            // holding "".
            return if (filter.isEmpty()) emptySet() else filter.split(",").map { it.trim() }.toSet()
        }
        /** Anonymous broadcast toggle. Default OFF. */
        fun isAnonymousBroadcast(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_ANONYMOUS_BROADCAST, false)
        fun getAudioQuality(ctx: Context): String = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(PREF_AUDIO_QUALITY, "medium") ?: "medium"

        /**
         * onActivityResult matches on this code to tell the ringtone picker's result apart from
         * others.
         */
        const val REQUEST_CODE_RINGTONE_PICKER = 1001
    }

    // UI elements
    private lateinit var switchSound: SwitchCompat
    private lateinit var switchVibration: SwitchCompat
    private lateinit var rowSoundPicker: LinearLayout
    private lateinit var tvSoundName: TextView

    private lateinit var switchAutoplay: SwitchCompat
    private lateinit var switchLocation: SwitchCompat

    private lateinit var spinnerDarkMode: Spinner
    private lateinit var rowProfileName: LinearLayout
    private lateinit var etProfileName: EditText
    private lateinit var btnSaveName: Button
    private lateinit var tvAccountEmail: TextView
    private lateinit var btnSignOut: Button
    private lateinit var btnViewAnalytics: android.widget.Button
    private lateinit var btnViewLogs: android.widget.Button
    private lateinit var rowAbout: LinearLayout
    private lateinit var rowClearCache: LinearLayout

    /**
     * Assigned at the top of onViewCreated. Every listener and helper in this class reads or
     * writes through it, so none may run before that.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var etQuietHoursStart: EditText
    private lateinit var etQuietHoursEnd:   EditText
    private lateinit var switchQuietHours: SwitchCompat
    private lateinit var rowQuietHoursTimes: LinearLayout

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must come first: the loads below and updateSoundPickerLabel all read prefs.
        prefs = requireContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

        // Bind views
        switchSound = view.findViewById(R.id.switchSound)
        switchVibration = view.findViewById(R.id.switchVibration)
        rowSoundPicker = view.findViewById(R.id.rowSoundPicker)
        tvSoundName = view.findViewById(R.id.tvSoundName)

        switchAutoplay = view.findViewById(R.id.switchAutoplay)
        switchLocation = view.findViewById(R.id.switchLocation)

        tvAccountEmail = view.findViewById(R.id.tvAccountEmail)
        btnSignOut = view.findViewById(R.id.btnSignOut)
        btnViewAnalytics = view.findViewById(R.id.btnViewAnalytics)
        btnViewLogs = view.findViewById(R.id.btnViewLogs)
        rowAbout = view.findViewById(R.id.rowAbout)
        rowClearCache = view.findViewById(R.id.rowClearCache)

        // Initialize current values
        switchSound.isChecked = prefs.getBoolean(PREF_SOUND, true)
        // Each switch gets its stored value before its listener is attached, so setting isChecked
        // here does not write the same value back or refresh the card.
        switchVibration.isChecked = prefs.getBoolean(PREF_VIBRATION, true)
        switchAutoplay.isChecked = prefs.getBoolean(PREF_AUTOPLAY, true)
        // This switch is not kept in a field; isChecked is set before the listener, for the same
        // reason as above.
        view.findViewById<SwitchCompat>(R.id.switchJamaahAdded).apply {
            isChecked = prefs.getBoolean(PREF_JAMAAH_ADDED, true)
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(PREF_JAMAAH_ADDED, on).apply() }
        }
        view.findViewById<SwitchCompat>(R.id.switchSilencePrayer).apply {
            isChecked = prefs.getBoolean(PREF_SILENCE_IN_PRAYER, false)
            // The value is saved before the access check. Choosing "Vibrate only" closes the
            // dialog and leaves the setting on. Turning the switch off never shows the dialog.
            setOnCheckedChangeListener { _, on ->
                prefs.edit().putBoolean(PREF_SILENCE_IN_PRAYER, on).apply()
                // The dialog appears only when the switch goes on and PrayerSilence reports no
                // policy access. Once access is granted, turning the switch on just saves it.
                if (on && !PrayerSilence.hasPolicyAccess(requireContext())) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("🤫 Quiet during prayer")
                        .setMessage(
                            "While a prayer is on in a room you are inside, Time of Adzan will turn your " +
                            "phone to vibrate. To silence notifications too, allow Do Not Disturb access " +
                            "for Time of Adzan. Your sound is put back when the prayer ends."
                        )
                        .setPositiveButton("Allow access") { _, _ ->
                            PrayerSilence.openPolicySettings(requireContext())
                        }
                        .setNegativeButton("Vibrate only", null)
                        .show()
                }
            }
        }
        // Loaded before its listener further down is attached, so no write happens here.
        switchLocation.isChecked = prefs.getBoolean(PREF_LOCATION, true)

        // Refreshes the broadcast status card after a setting changes
        val updateViewsOnToggle = Runnable {
            // The views are looked up again on every run instead of captured. If any of the three
            // is missing, the refresh is skipped, matching the early return in
            // setupBroadcastStatusCard.
            val modeText: TextView? = view.findViewById(R.id.tvBroadcastMode)
            val qhText: TextView?   = view.findViewById(R.id.tvQuietHoursStatus)
            val locText: TextView?  = view.findViewById(R.id.tvLocationStatus)
            if (modeText != null && qhText != null && locText != null)
                updateBroadcastStatusCard(modeText, qhText, locText)
        }

        // Switch listeners
        switchSound.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(PREF_SOUND, isChecked).apply()
            // apply() updates the in-memory preferences at once, so the posted refresh, which runs
            // after this listener returns, already reads the new value.
            view.post(updateViewsOnToggle)
        }

        switchVibration.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(PREF_VIBRATION, isChecked).apply()
            view.post(updateViewsOnToggle)
        }

        // Sound picker
        updateSoundPickerLabel()
        // The picker is told the type and title. It also gets the saved URI when there is one, so
        // the current choice is preselected; with no saved URI it opens with nothing preselected.
        rowSoundPicker.setOnClickListener {
            val intent = Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, android.media.RingtoneManager.TYPE_NOTIFICATION)
                putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Notification Sound")
                val existingUri = prefs.getString(PREF_CUSTOM_SOUND_URI, null)
                if (existingUri != null) {
                    putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, android.net.Uri.parse(existingUri))
                }
            }
            // The result comes back through the deprecated onActivityResult, keyed by
            // REQUEST_CODE_RINGTONE_PICKER.
            startActivityForResult(intent, REQUEST_CODE_RINGTONE_PICKER)
        }

        // ── Autoplay controls (Stream on → delay) ──────────────────────────
        val rowAutoplayDelay = view.findViewById<View>(R.id.rowAutoplayDelay)
        val spinnerDelay = view.findViewById<Spinner>(R.id.spinnerAutoplayDelay)
        // delayValues and delayLabels are parallel arrays: position i in the spinner shows
        // delayLabels[i] and stores delayValues[i] seconds.
        val delayValues = intArrayOf(0, 15, 30, 60, 120)
        val delayLabels = arrayOf("Play at once", "After 15 s", "After 30 s", "After 1 min", "After 2 min")
        val delayAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, delayLabels)
        delayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDelay.adapter = delayAdapter
        val savedDelay = prefs.getInt(PREF_AUTOPLAY_DELAY_SEC, 0)
        // A saved value that is not in delayValues, such as 45, gives indexOf -1. That is coerced
        // to 0, so the spinner shows "Play at once".
        spinnerDelay.setSelection(delayValues.indexOf(savedDelay).coerceAtLeast(0))
        spinnerDelay.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>, v: View?, pos: Int, id: Long) {
                // pos indexes the same array the labels were built in parallel with, so the label
                // shown and the stored seconds always agree.
                prefs.edit().putInt(PREF_AUTOPLAY_DELAY_SEC, delayValues[pos]).apply()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>) {}
        }
        // Disabling only greys the row to half alpha and blocks the spinner. The stored delay is
        // kept, so turning autoplay back on restores the earlier choice.
        fun syncAutoplayDelayRow(enabled: Boolean) {
            spinnerDelay.isEnabled = enabled
            rowAutoplayDelay.alpha = if (enabled) 1f else 0.5f
        }
        // Run once with the loaded value before the listener exists, so the row's state is right
        // when the screen first opens.
        syncAutoplayDelayRow(switchAutoplay.isChecked)
        // Unlike the sound, vibration and location switches, this one does not refresh the status
        // card. Turning it on also looks for a live room; turning it off triggers nothing further
        // here.
        switchAutoplay.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean(PREF_AUTOPLAY, on).apply()
            syncAutoplayDelayRow(on)
            if (on) {
                // Check rooms and connect to any LIVE broadcasts to listen in real-time
                checkAndConnectToBroadcasts()
            }
        }

        switchLocation.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(PREF_LOCATION, isChecked).apply()
            view.post(updateViewsOnToggle)
        }

        // ── Nearby discovery distance ─────────────────────────────────────
        val tvNearby = view.findViewById<TextView>(R.id.tvNearbyDistance)
        fun showNearby() {
            // The stored distance is shown truncated to whole metres, for example 500.0 as "500
            // m".
            tvNearby.text = "${NearbySettings.get(requireContext()).toInt()} m"
        }
        showNearby()
        view.findViewById<View>(R.id.rowNearbyDistance).setOnClickListener {
            val ctx = requireContext()
            // Labels are built from these values: 250 becomes "250 m" and 2000 becomes "2 km" by
            // integer division. 1000 is the first value shown in km.
            val choices = intArrayOf(250, 500, 1000, 2000, 5000)
            // If the stored distance is not one of the choices, indexOf gives -1 and the dialog
            // opens with no item checked.
            val current = NearbySettings.get(ctx).toInt()
            AlertDialog.Builder(ctx)
                .setTitle("Nearby distance")
                .setSingleChoiceItems(
                    choices.map { if (it >= 1000) "${it / 1000} km" else "$it m" }.toTypedArray(),
                    choices.indexOf(current)
                ) { d, which ->
                    NearbySettings.set(ctx, choices[which].toFloat())
                    // The label is refreshed from storage, not from choices[which], so it shows
                    // what NearbySettings actually kept.
                    showNearby()
                    d.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Quiet hours (with validation)
        switchQuietHours = view.findViewById(R.id.switchQuietHours)
        rowQuietHoursTimes = view.findViewById(R.id.rowQuietHoursTimes)
        etQuietHoursStart = view.findViewById(R.id.etQuietHoursStart)
        etQuietHoursEnd = view.findViewById(R.id.etQuietHoursEnd)

        switchQuietHours.isChecked = prefs.getBoolean(PREF_QUIET_HOURS, false)
        // The start and end fields are shown only while quiet hours are on; the listener below
        // keeps this in sync.
        rowQuietHoursTimes.visibility = if (switchQuietHours.isChecked) View.VISIBLE else View.GONE
        // Shown with the same defaults isQuietHoursActive uses.
        etQuietHoursStart.setText(prefs.getInt(PREF_QUIET_HOURS_START, 22).toString())
        etQuietHoursEnd.setText(prefs.getInt(PREF_QUIET_HOURS_END, 7).toString())

        switchQuietHours.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(PREF_QUIET_HOURS, isChecked).apply()
            rowQuietHoursTimes.visibility = if (isChecked) View.VISIBLE else View.GONE
            view.post(updateViewsOnToggle)
        }

        // Nothing is saved while typing; the value is checked and stored only when the field loses
        // focus. For example, "25" becomes 23, while "abc" or "" fall back to 22. The field is
        // then rewritten, so it always shows what was stored.
        etQuietHoursStart.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val hour = etQuietHoursStart.text.toString().toIntOrNull()?.coerceIn(0, 23) ?: 22
                prefs.edit().putInt(PREF_QUIET_HOURS_START, hour).apply()
                etQuietHoursStart.setText(hour.toString())
                view.post(updateViewsOnToggle)
            }
        }

        etQuietHoursEnd.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Same rule as the start field, with 7 as the fallback, so "-3" becomes 0 and "x"
                // becomes 7.
                val hour = etQuietHoursEnd.text.toString().toIntOrNull()?.coerceIn(0, 23) ?: 7
                prefs.edit().putInt(PREF_QUIET_HOURS_END, hour).apply()
                etQuietHoursEnd.setText(hour.toString())
                view.post(updateViewsOnToggle)
            }
        }

        // Dark mode
        spinnerDarkMode = view.findViewById(R.id.spinnerDarkMode)
        // The order of these options is the position code used by both setSelection below and
        // onItemSelected: 0 is auto, 1 is light, 2 is dark.
        val darkModeOptions = arrayOf("Auto (System Default)", "Light Mode", "Dark Mode")
        val darkModeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, darkModeOptions)
        darkModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDarkMode.adapter = darkModeAdapter

        // Set initial dark mode selection
        val currentDarkMode = prefs.getString(PREF_DARK_MODE, "auto") ?: "auto"
        // Any stored string other than "light" or "dark" opens the spinner on Auto.
        spinnerDarkMode.setSelection(when (currentDarkMode) {
            "light" -> 1
            "dark" -> 2
            else -> 0
        })

        // Handle dark mode changes
        spinnerDarkMode.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedValue = when (position) {
                    1 -> "light"
                    2 -> "dark"
                    else -> "auto"
                }

                // Only update if mode has actually changed
                val currentMode = prefs.getString(PREF_DARK_MODE, "auto") ?: "auto"
                // The spinner also reports the selection it was opened with. Comparing against the
                // stored value means that report causes no write, no night-mode change and no
                // toast.
                if (selectedValue != currentMode) {
                    prefs.edit().putString(PREF_DARK_MODE, selectedValue).apply()

                    // Apply dark mode setting
                    when (selectedValue) {
                        "light" -> {
                            // setDefaultNightMode sets the AppCompat night mode for the whole app
                            // process, not just this screen.
                            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
                            )
                        }
                        "dark" -> {
                            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                            )
                        }
                        else -> { // "auto"
                            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                            )
                        }
                    }

                    // Show message to user
                    android.widget.Toast.makeText(
                        requireContext(),
                        "Dark mode preference saved. Restart app for changes to take effect.",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>) {}
        }

        // Setup broadcast status card & quick tutorial
        setupBroadcastStatusCard(view)

        // Profile name editing
        rowProfileName = view.findViewById(R.id.rowProfileName)
        etProfileName = view.findViewById(R.id.etProfileName)
        btnSaveName = view.findViewById(R.id.btnSaveName)

        // The user is read once here and captured by the save, upgrade and label logic below. A
        // sign-in change while this view exists is not picked up until the view is created again.
        val currentUser = Firebase.auth.currentUser
        etProfileName.setText(currentUser?.displayName ?: "")

        btnSaveName.setOnClickListener {
            val newName = etProfileName.text.toString().trim()
            // A blank or whitespace-only name, or no signed-in user, makes the button do nothing,
            // with no message.
            if (newName.isNotEmpty() && currentUser != null) {
                // 1. Save to guest storage
                if (currentUser.isAnonymous) {
                    // Guests also get the name saved under "guest_nickname" in the separate
                    // "toa_prefs" file. This is the value the account label reads for guests.
                    requireContext().getSharedPreferences("toa_prefs", Context.MODE_PRIVATE).edit()
                        .putString("guest_nickname", newName).apply()
                }

                // 2. Update Firebase Profile (Display Name)
                val profileUpdates = com.google.firebase.auth.UserProfileChangeRequest.Builder()
                    .setDisplayName(newName)
                    .build()

                // The update runs asynchronously. Only a toast reports the result; the account
                // label set below is not refreshed.
                currentUser.updateProfile(profileUpdates)
                    .addOnSuccessListener {
                        // The callback may run after the fragment has been detached.
                        context?.let { android.widget.Toast.makeText(it, "Name saved", android.widget.Toast.LENGTH_SHORT).show() }
                    }
                    .addOnFailureListener { e ->
                        context?.let { android.widget.Toast.makeText(it, "Failed: ${e.message}", android.widget.Toast.LENGTH_SHORT).show() }
                    }
            }
        }

        // Check if anonymous to show Upgrade button
        val btnUpgradeAccount = view.findViewById<android.widget.Button>(R.id.btnUpgradeAccount)
        // The upgrade button shows only for anonymous users; it is hidden when signed out or
        // signed in with a full account.
        if (currentUser != null && currentUser.isAnonymous) {
            btnUpgradeAccount.visibility = View.VISIBLE
            btnUpgradeAccount.setOnClickListener {
                val intent = Intent(requireContext(), LoginActivity::class.java).apply {
                    // Ask the login screen to show the auth form
                    putExtra("show_form", true)
                }
                startActivity(intent)
            }
        } else {
            btnUpgradeAccount.visibility = View.GONE
        }

        // Room display: turn this phone into a prayer room's screen.
        view.findViewById<android.widget.Button>(R.id.btnRoomDisplay).setOnClickListener {
            pickRoomForDisplay()
        }

        // My account QR, so a room owner can add this account as a room
        // admin. Also a plain copy button for the account id.
        view.findViewById<android.widget.Button>(R.id.btnMyAccountQr).setOnClickListener {
            showMyAccountQr()
        }
        view.findViewById<android.widget.Button>(R.id.btnCopyMyId).setOnClickListener {
            QrCodes.copyMyId(requireContext())
        }

        // API keys
        view.findViewById<android.widget.Button>(R.id.btnApiKeys).setOnClickListener {
            ApiKeys.show(requireActivity())
        }

        // The label has three cases: no user gives "Not signed in"; a guest gives "Guest: <saved
        // nickname>", or "Guest User" if none is saved; anyone else gives their email, falling
        // back to "Not signed in" if it is null.
        tvAccountEmail.text = when {
            currentUser == null -> "Not signed in"
            currentUser.isAnonymous -> {
                // Guest nickname is kept in local prefs
                val savedGuestName = requireContext().getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                    .getString("guest_nickname", null)
                if (savedGuestName != null) "Guest: $savedGuestName" else "Guest User"
            }
            else -> currentUser.email ?: "Not signed in"
        }

        btnViewAnalytics.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, AnalyticsFragment())
                .addToBackStack(null)
                .commit()
        }

        btnViewLogs.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, LogsFragment())
                .addToBackStack(null)
                .commit()
        }

        // Guests never see sign-out; otherwise the button keeps whatever visibility the layout
        // gives it.
        if (currentUser != null && currentUser.isAnonymous) {
            btnSignOut.visibility = View.GONE
        }

        // Sign out
        btnSignOut.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Sign Out")
                .setMessage("Are you sure you want to sign out?")
                .setPositiveButton("Sign Out") { _, _ ->
                    // Remove FCM token before sign-out
                    val uid = Firebase.auth.currentUser?.uid
                    // The token path needs the uid, which is gone after signOut. That is why the
                    // removal is started before signing out. It is not awaited.
                    if (uid != null) {
                        Firebase.database.reference
                            .child("fcmTokens/$uid/${BoardStatus.deviceId(requireContext())}").removeValue()
                    }
                    // Unsubscribe from all room FCM topics
                    TopicSubscriptionManager.unsubscribeAll(requireContext())
                    // The topic unsubscribe above still runs while the user is signed in; after
                    // this call currentUser is null.
                    Firebase.auth.signOut()
                    val intent = Intent(requireContext(), LoginActivity::class.java)
                        .putExtra(LoginActivity.EXTRA_SHOW_FORM, true)
                    // NEW_TASK with CLEAR_TASK clears the whole task, so Back from the login
                    // screen cannot return to this signed-out settings screen.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Tutorial — replays the quick tutorial dialog.
        view.findViewById<View>(R.id.rowTutorial)?.setOnClickListener {
            // This reuses the tutorial button's own listener. If setupBroadcastStatusCard returned
            // early, that button has no listener and this click does nothing.
            view.findViewById<View>(R.id.btnQuickTutorial)?.performClick()
        }

        // Update check — shows the build in use and checks on demand.
        view.findViewById<TextView>(R.id.tvUpdateVersion)?.text =
            "You have " + AppUpdate.installedName(requireContext())
        view.findViewById<LinearLayout>(R.id.rowCheckUpdate)?.setOnClickListener {
            AppUpdate.checkNow(requireActivity())
        }

        // About
        rowAbout.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("About Time of Adzan")
                .setMessage("""
                    Time of Adzan
                    
                    Version ${AppUpdate.installedName(requireContext())}
                    
                    Automatic adzan detection and real-time WebRTC audio streaming for nearby users.
                    
                    Platform: Native Android
                """.trimIndent())
                .setPositiveButton("OK", null)
                .show()
        }

        // Battery optimization — if the app may already run in the background,
        // explain it and offer the battery settings; otherwise ask for it.
        view.findViewById<LinearLayout>(R.id.rowBatteryOptimization)?.setOnClickListener {
            // If background running is already allowed, an explanation dialog appears with a
            // shortcut to battery settings; otherwise BackgroundPermission is asked to request it.
            if (BackgroundPermission.allowed(requireContext())) {
                androidx.appcompat.app.AlertDialog.Builder(requireContext())
                    .setTitle("✓ Time of Adzan can run in the background")
                    .setMessage(
                        "Android won't stop Time of Adzan to save battery, so it can play the adzan " +
                        "when a nearby room goes live.\n\n" +
                        "On Samsung phones, also check that Time of Adzan isn't under Settings → " +
                        "Battery → Background usage limits → Sleeping apps."
                    )
                    .setPositiveButton("OK", null)
                    .setNeutralButton("Battery settings") { _, _ -> openBatterySettings() }
                    .show()
            } else {
                BackgroundPermission.ask(requireActivity())
            }
        }

        // Clear cache — off the main thread, after confirmation.
        rowClearCache.setOnClickListener {
            // Deletion runs on Dispatchers.IO inside lifecycleScope, so it is cancelled if the
            // fragment is destroyed before it finishes.
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Clear Cache")
                .setMessage("Clear all cached audio files?")
                .setPositiveButton("Clear") { _, _ ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        val ok = clearCache()
                        withContext(Dispatchers.Main) {
                            // By the time the IO work finishes the fragment may be detached, and
                            // requireContext would then throw. This check skips the toast in that
                            // case.
                            if (!isAdded) return@withContext
                            android.widget.Toast.makeText(
                                requireContext(),
                                if (ok) "Cache cleared" else "Could not clear the cache",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /** Empties the cache folder and the offline room cache; false if a file could not be removed. */
    private suspend fun clearCache(): Boolean {
        // The application context is used so the IO work holds no reference to the fragment. A
        // detached fragment has no context, and the result is false.
        val ctx = context?.applicationContext ?: return false
        // listFiles can return null; orEmpty turns that into an empty list, for which all is true.
        val ok = ctx.cacheDir.listFiles().orEmpty()
            .all { runCatching { it.deleteRecursively() }.getOrDefault(false) }
        // The offline cache is cleared whatever the folder result; only the cacheDir deletions
        // decide the return value.
        OfflineCacheManager.getInstance(ctx).clearAllCache()
        return ok
    }

    private suspend fun updateSoundLabel(name: String) {
        // The label view may not be created yet.
        try {
            // The text is set on the main thread. If tvSoundName was never assigned, the lateinit
            // access throws and is ignored.
            withContext(Dispatchers.Main) { tvSoundName.text = name }
        } catch (_: UninitializedPropertyAccessException) {
        }
    }

    private fun updateSoundPickerLabel() {
        // With no saved URI the label is set straight away on the calling thread. With one, the
        // query goes to the IO dispatcher.
        val uriStr = prefs.getString(PREF_CUSTOM_SOUND_URI, null)
        if (uriStr != null) {
            // Query the content resolver off the main thread
            lifecycleScope.launch(Dispatchers.IO) {
                // Any failure here, including requireContext throwing on a detached fragment,
                // gives a null cursor and the "Custom Sound" label.
                val cursor = try {
                    val uri = android.net.Uri.parse(uriStr)
                    requireContext().contentResolver.query(uri, null, null, null, null)
                } catch (e: Exception) { null }
                // use closes the cursor. An empty result or a missing TITLE column also gives
                // "Custom Sound".
                val label = cursor?.use {
                    if (it.moveToFirst()) {
                        val nameIdx = it.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE)
                        if (nameIdx >= 0) it.getString(nameIdx) else "Custom Sound"
                    } else "Custom Sound"
                } ?: "Custom Sound"

                updateSoundLabel(label)
            }
        } else {
            // This is the label used when PREF_CUSTOM_SOUND_URI is absent, including after the
            // picker returns no URI.
            tvSoundName.text = "Default Sound"
        }
    }

    /**
     * Checks if any rooms are currently LIVE broadcasting.
     * If found, starts listening to that room.
     */
    private fun checkAndConnectToBroadcasts() {
        // With no signed-in user the uid is the empty string and is still passed to the handler.
        val db = Firebase.database.reference
        // With no signed-in user the uid is empty, and no room is skipped as this device's own.
        val uid = Firebase.auth.currentUser?.uid ?: ""

        // Load all prayer rooms; the first live one this user may hear is played.
        db.child("prayerRooms").get().addOnSuccessListener { snapshot ->
            // Null-safety check for fragment attachment
            if (!isAdded || activity == null) return@addOnSuccessListener
            // The fragment is checked as still added before the snapshot is handed on, because the
            // database call can finish after the screen is gone.
            CheckAndConnectToBroadcastsHandler(uid, this)(snapshot)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed pick is handled; cancelling leaves the saved URI and label untouched.
        if (requestCode == REQUEST_CODE_RINGTONE_PICKER && resultCode == Activity.RESULT_OK) {
            // The picker returns a null URI when its silent or none option is chosen. That removes
            // the key, so the label falls back to "Default Sound".
            val uri = data?.getParcelableExtra<android.net.Uri>(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {
                val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                try {
                    // Not every picked URI grants a persistable permission; the exception is only
                    // logged, and the URI is saved anyway.
                    requireActivity().contentResolver.takePersistableUriPermission(uri, takeFlags)
                } catch (e: Exception) {
                    android.util.Log.w("SettingsFragment", "takePersistableUriPermission: ${e.message}")
                }
                prefs.edit().putString(PREF_CUSTOM_SOUND_URI, uri.toString()).apply()
            } else {
                prefs.edit().remove(PREF_CUSTOM_SOUND_URI).apply()
            }
            // Both run after the preference write, so they read the new URI or its absence.
            updateSoundPickerLabel()
            NotificationHelper.updateChannelSounds(requireContext())
        }
    }

    /**
     * Initializes the broadcast status card and quick tutorial button.
     * Shows SOUND/VIBRATION, QUIET HOURS status, and location sharing status.
     */
    private fun setupBroadcastStatusCard(view: android.view.View) {
        // findViewById returns null for ids missing from this layout, hence the check below.
        val tvBroadcastMode = view.findViewById<android.widget.TextView>(R.id.tvBroadcastMode)
        val tvQuietHoursStatus = view.findViewById<android.widget.TextView>(R.id.tvQuietHoursStatus)
        val tvLocationStatus = view.findViewById<android.widget.TextView>(R.id.tvLocationStatus)
        val btnQuickTutorial = view.findViewById<android.widget.Button>(R.id.btnQuickTutorial)

        // Guard against missing views
        if (tvBroadcastMode == null || tvQuietHoursStatus == null ||
            tvLocationStatus == null || btnQuickTutorial == null) {
            android.util.Log.e(TAG, "Missing required views in setupBroadcastStatusCard")
            // Returning here also leaves the tutorial button without a listener, which makes the
            // tutorial row inert too.
            return
        }

        // Update status on setup
        updateBroadcastStatusCard(tvBroadcastMode, tvQuietHoursStatus, tvLocationStatus)

        // Quick tutorial button
        btnQuickTutorial.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("🔊 Broadcast Audio Guide")
                .setMessage("""
                    When a prayer room nearby broadcasts live adzan:
                    
                    ✅ WHAT HAPPENS:
                    • You'll automatically receive an alert
                    • Audio plays on your device
                    • First broadcast shows a confirmation dialog
                    
                    ⏰ HOW TO CONTROL IT:
                    • Enable 'Quiet Hours' to silence during work/meetings
                    • Device's 'Do Not Disturb' mode is also respected
                    • Disable Sound/Vibration switches for no alerts
                    • Disable Location to stop detecting nearby rooms
                    
                    ❓ WHY WE ASK FIRST:
                    This ensures you're never caught off-guard by a broadcast in sensitive situations.
                """.trimIndent())
                .setPositiveButton("Got it", null)
                .show()
        }
    }

    /**
     * Updates the broadcast status card with current user preferences.
     * Shows if they'll receive broadcasts with SOUND/VIBRATION, QUIET HOURS, and location status.
     */
    private fun updateBroadcastStatusCard(
        tvBroadcastMode: android.widget.TextView,
        tvQuietHoursStatus: android.widget.TextView,
        tvLocationStatus: android.widget.TextView
    ) {
        // 1. Update SOUND/VIBRATION mode indicator
        val soundEnabled = prefs.getBoolean(PREF_SOUND, true)
        val vibrationEnabled = prefs.getBoolean(PREF_VIBRATION, true)
        // The four cases follow the two switches: both on gives "SOUND + VIBRATION", only
        // vibration gives "VIBRATION ONLY", neither gives "SILENT".
        val modeText = when {
            soundEnabled && vibrationEnabled -> "SOUND + VIBRATION"
            soundEnabled -> "SOUND ONLY"
            vibrationEnabled -> "VIBRATION ONLY"
            else -> "SILENT"
        }
        tvBroadcastMode.text = modeText
        // One color is used whenever at least one channel is on, another only for SILENT.
        tvBroadcastMode.setTextColor(if (soundEnabled || vibrationEnabled) {
            android.graphics.Color.parseColor("#1f7f4d")
        } else {
            android.graphics.Color.parseColor("#F44336")
        })

        // 2. Update QUIET HOURS status
        val quietHoursEnabled = prefs.getBoolean(PREF_QUIET_HOURS, false)
        val startHour = prefs.getInt(PREF_QUIET_HOURS_START, 22)
        val endHour = prefs.getInt(PREF_QUIET_HOURS_END, 7)
        // With the defaults this reads "ENABLED (22:00 — 7:00)", showing the stored hours as
        // entered.
        val quietText = if (quietHoursEnabled) {
            "ENABLED ($startHour:00 — $endHour:00)"
        } else {
            "NOT ENABLED"
        }
        tvQuietHoursStatus.text = quietText
        tvQuietHoursStatus.setTextColor(if (quietHoursEnabled) {
            android.graphics.Color.parseColor("#4CAF50")
        } else {
            android.graphics.Color.parseColor("#FF9800")
        })

        // 3. Update LOCATION sharing status
        val locationEnabled = prefs.getBoolean(PREF_LOCATION, true)
        // Reads the same key with the same default as isLocationEnabled, so a fresh install shows
        // ENABLED.
        val locationText = if (locationEnabled) {
            "ENABLED"
        } else {
            "DISABLED"
        }
        tvLocationStatus.text = locationText
        tvLocationStatus.setTextColor(if (locationEnabled) {
            android.graphics.Color.parseColor("#4CAF50")
        } else {
            android.graphics.Color.parseColor("#F44336")
        })
    }

    /**
     * Shows this account as a QR code, so a room owner can scan it to add
     * this account as a room admin.
     */
    private fun showMyAccountQr() {
        // The click may land after detachment, so the method returns quietly without a context.
        val ctx = context ?: return
        val user = Firebase.auth.currentUser
        if (user == null) {
            Toast.makeText(ctx, "Not signed in yet", Toast.LENGTH_SHORT).show()
            return
        }
        // Guests get an extra warning below the QR.
        val shortName = QrCodes.shortName(ctx, user)
        // The QR square is 280 dp converted to pixels, for example 560 px on a screen with density
        // 2.0. The padding below uses the same conversion.
        val density = resources.displayMetrics.density
        val size = (280 * density).toInt()

        val qr = android.widget.ImageView(ctx).apply {
            // The payload carries the uid and the short name.
            setImageBitmap(QrCodes.bitmap(QrCodes.accountPayload(user.uid, shortName), 512))
            setBackgroundColor(android.graphics.Color.WHITE)
            setPadding((12 * density).toInt(), (12 * density).toInt(),
                (12 * density).toInt(), (12 * density).toInt())
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }
        }
        val label = TextView(ctx).apply {
            // Only part of the uid is shown. For example, "abcdef1234567890wxyz" appears as
            // "abcdef…wxyz" under the name.
            text = "$shortName\n${user.uid.take(6)}…${user.uid.takeLast(4)}"
            gravity = android.view.Gravity.CENTER
            textSize = 15f
            setPadding(0, (12 * density).toInt(), 0, 0)
        }
        val hint = TextView(ctx).apply {
            // The guest warning is appended only for anonymous accounts; for others the hint ends
            // after the scan steps.
            val guestNote = if (user.isAnonymous)
                "\n\n⚠️ You're a guest. If this app's data is ever cleared, this " +
                "identity and any admin role go with it. Signing in first keeps them."
            else ""
            text = "On the room owner's phone: Rooms → the room → ⚙️ Manage → 👥 Manage " +
                "Admins → 📷 Scan QR to add admin.$guestNote"
            textSize = 13f
            setPadding(0, (12 * density).toInt(), 0, 0)
        }
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * density).toInt(), (8 * density).toInt(), (24 * density).toInt(), 0)
            addView(qr)
            addView(label)
            addView(hint)
        }
        // FLAG_KEEP_SCREEN_ON is set on the dialog's own window, so it lasts only while the dialog
        // is showing.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("🪪 My account QR")
            .setView(box)
            .setPositiveButton("Done", null)
            .show()
        // Keep the screen on while the QR is shown.
        dialog.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Lets the user pick which room this device is for, then opens the
     * room display for it.
     */
    private fun pickRoomForDisplay() {
        val ctx = context ?: return
        // Signed-out users get "" as their uid for the visibility filter.
        val me = Firebase.auth.currentUser?.uid ?: ""
        Firebase.database.reference.child("prayerRooms").get()
            .addOnSuccessListener { snapshot ->
                if (!isAdded) return@addOnSuccessListener
                val here = RoomsFragment.lastKnownLocation
                // Rooms are filtered by visibility and paired with a distance in metres, or null
                // when no location is known. They are sorted nearest first, with null distances
                // last via Float.MAX_VALUE, and ties broken by name, so without a location the
                // list is alphabetical.
                val rooms = snapshot.children
                    .map { PrayerRoom.fromSnapshot(it) }
                    .filter { it.isVisibleTo(me) }
                    .map { room ->
                        val dist = here?.let {
                            // distanceBetween writes the distance in metres into d[0], and that
                            // value is taken as the result.
                            FloatArray(1).also { d ->
                                Location.distanceBetween(
                                    it.latitude, it.longitude,
                                    room.latitude, room.longitude, d)
                            }[0]
                        }
                        room to dist
                    }
                    .sortedWith(compareBy<Pair<PrayerRoom, Float?>> { it.second ?: Float.MAX_VALUE }
                        .thenBy { it.first.name })
                // When no room passes the filter, a toast appears instead of an empty dialog.
                if (rooms.isEmpty()) {
                    Toast.makeText(ctx, "No rooms to show", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }
                // Distances under 1000 show truncated metres, for example 850.7 as "850 m". Larger
                // ones show one decimal of km, for example 2345 as "2.3 km", formatted in the
                // default locale, so the separator may be a comma.
                val labels = rooms.map { (room, dist) ->
                    val name = room.name.ifBlank { "Unnamed room" }
                    val meters = dist
                        ?.let { if (it < 1000) "  ·  ${it.toInt()} m" else "  ·  %.1f km".format(it / 1000) }
                        ?: ""
                    "$name$meters"
                }
                // which indexes the same sorted rooms list the labels were built from, so the
                // chosen label opens that room's id.
                AlertDialog.Builder(ctx)
                    .setTitle("🖥️ Which room is this device for?")
                    .setItems(labels.toTypedArray()) { _, which ->
                        RoomDisplayActivity.start(ctx, rooms[which].first.id)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            .addOnFailureListener { e ->
                if (isAdded) Toast.makeText(ctx, "Couldn't load rooms: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /** Opens the first vendor battery settings page that exists, falling back to Android's battery usage page. */
    private fun openBatterySettings() {
        // The explicit vendor pages are tried in order, ending with the generic power usage
        // summary action.
        for (intent in listOf(
            Intent().apply { component = ComponentName("com.samsung.android.lool", "com.samsung.android.lool.LoolMainActivity") },
            Intent().apply { component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity") },
            Intent().apply { component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity") },
            Intent().apply { component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity") },
            Intent().apply { component = ComponentName("com.vivo.safecenter", "com.vivo.safecenter.batterymanager.BatteryManagerActivity") },
            Intent().apply { action = Intent.ACTION_POWER_USAGE_SUMMARY }
        )) {
            // startActivity throws when a page is not installed; that moves to the next entry. If
            // every entry fails, nothing opens and no message is shown.
            try {
                startActivity(intent)
                return
            } catch (_: Exception) { /* try the next one */ }
        }
    }
}
