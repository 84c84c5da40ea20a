/*
 * Gates entry to the app with Firebase Authentication, then hands off to the next screen. onCreate
 * applies the saved dark mode setting, then either forwards an existing session straight to
 * goToMain or shows a three-tab form for sign in, sign up and guest. Unless EXTRA_SHOW_FORM is
 * set, it also starts an anonymous session on its own. Network auth calls disable the buttons
 * through setLoading while they run, and on failure re-enable them and show the message in
 * tvLoginError. On success they end in goToMain, which finishes this activity. Guest nicknames are
 * written to the "toa_prefs" shared preferences under "guest_nickname".
 */
package com.example.toa

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.util.UUID

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate, before any branch. The view fields below are bound only when the
     * form is shown, so the early-return path must not reach setLoading, showError or clearError.
     */
    private lateinit var auth: FirebaseAuth

    // Tab views
    private lateinit var tabSignIn: TextView
    private lateinit var tabSignUp: TextView
    private lateinit var tabGuest: TextView

    // Tab panels
    private lateinit var panelSignIn: View
    private lateinit var panelSignUp: View
    private lateinit var panelGuest: View

    // Sign In
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSignIn: Button

    // Sign Up
    private lateinit var etName: EditText
    private lateinit var etEmailSignUp: EditText
    private lateinit var etPasswordSignUp: EditText
    private lateinit var btnSignUp: Button

    // Guest
    private lateinit var etNickname: EditText
    private lateinit var btnGuest: Button
    private lateinit var btnAnonymous: Button

    // Shared
    private lateinit var tvLoginError: TextView
    private lateinit var loginProgress: ProgressBar

    companion object {
        // Intent extra asking for the sign-in form instead of automatically
        // continuing as a fresh guest (see continueAsGuestAutomatically below).
        const val EXTRA_SHOW_FORM = "show_form"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Night mode is set before setContentView so the layout is inflated with the chosen theme
        // from the start.
        auth = Firebase.auth

        // Load and apply dark mode preference before setting content view
        when (SettingsFragment.getDarkModePreference(this)) {
            "light" -> androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)
            "dark"  -> androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
            else    -> androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        // Already signed in - skip the form, unless an anonymous guest
        // explicitly asked to see it.
        val alreadySignedInAndNotAnonymous =
            auth.currentUser != null && auth.currentUser!!.isAnonymous == false
        // Defaults to false when the extra is absent.
        val explicitlyAskedForForm = intent.getBooleanExtra(EXTRA_SHOW_FORM, false)
        // A signed-in, non-anonymous user always skips the form. An anonymous user skips it unless
        // the extra is true. With no user the form is shown. For example, an anonymous guest
        // started with EXTRA_SHOW_FORM=true falls through to the form.
        if (alreadySignedInAndNotAnonymous || (auth.currentUser != null && !explicitlyAskedForForm)) {
            // goToMain checks a saved room display, opens onboarding if it was never shown,
            // and finishes this activity.
            goToMain()
            // Returning here leaves the lateinit views unbound, so nothing after this point may
            // run.
            return
        }

        setContentView(R.layout.activity_login)
        bindViews()
        setupTabs()
        setupListeners()

        // Only auto-continue as a guest when the form was not explicitly requested.
        if (!explicitlyAskedForForm) continueAsGuestAutomatically()
    }

    // Start an anonymous session with a random guest nickname and continue
    // to the main screen once it is ready.
    private fun continueAsGuestAutomatically() {
        // Disabling the buttons stops a tap from starting a second sign-in while this one is
        // pending.
        setLoading(true)
        // The error TextView doubles as a status line here. clearError in selectTab wipes it if
        // the user switches tabs.
        tvLoginError.text = "Setting up your guest account…"
        auth.signInAnonymously()
            .addOnSuccessListener {
                // Takes the first six characters of a random UUID string, giving a name like
                // "Guest-" followed by six hex characters.
                val nickname = "Guest-" + UUID.randomUUID().toString().take(6)
                getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                    .edit().putString("guest_nickname", nickname).apply()
                // Loading is not reset on success because goToMain finishes the activity.
                goToMain()
            }
            .addOnFailureListener { e ->
                setLoading(false)
                showError("Couldn't start a guest session: ${e.message ?: "no connection"}")
            }
    }

    private fun bindViews() {
        tabSignIn    = findViewById(R.id.tabSignIn)
        tabSignUp    = findViewById(R.id.tabSignUp)
        tabGuest     = findViewById(R.id.tabGuest)
        panelSignIn  = findViewById(R.id.panelSignIn)
        panelSignUp  = findViewById(R.id.panelSignUp)
        panelGuest   = findViewById(R.id.panelGuest)
        etEmail      = findViewById(R.id.etEmail)
        etPassword   = findViewById(R.id.etPassword)
        btnSignIn    = findViewById(R.id.btnSignIn)
        etName       = findViewById(R.id.etName)
        etEmailSignUp    = findViewById(R.id.etEmailSignUp)
        etPasswordSignUp = findViewById(R.id.etPasswordSignUp)
        btnSignUp    = findViewById(R.id.btnSignUp)
        etNickname   = findViewById(R.id.etNickname)
        btnGuest     = findViewById(R.id.btnGuest)
        btnAnonymous = findViewById(R.id.btnAnonymous)
        tvLoginError = findViewById(R.id.tvLoginError)
        loginProgress = findViewById(R.id.loginProgress)
    }

    private fun setupTabs() {
        selectTab(0)
    }

    /**
     * Index 0, 1 and 2 match the order of both lists and the click listeners in setupListeners.
     * Any other index leaves every tab inactive and every panel hidden.
     */
    private fun selectTab(index: Int) {
        val tabs   = listOf(tabSignIn, tabSignUp, tabGuest)
        val panels = listOf(panelSignIn, panelSignUp, panelGuest)

        tabs.forEachIndexed { i, tab ->
            val inactive = ContextCompat.getColor(this, R.color.hint_background)
            // A fixed opaque ARGB literal rather than a colour resource, so it has no separate
            // night-mode value.
            val activeColor = 0xFF1F7F4D.toInt()
            val inactiveText = ContextCompat.getColor(this, R.color.tab_inactive_text)
            if (i == index) {
                tab.setBackgroundColor(activeColor)
                tab.setTextColor(0xFFFFFFFF.toInt())
            } else {
                tab.setBackgroundColor(inactive)
                tab.setTextColor(inactiveText)
            }
        }
        panels.forEachIndexed { i, panel ->
            panel.visibility = if (i == index) View.VISIBLE else View.GONE
        }
        // Clears any message left from another tab so it does not appear under the wrong panel.
        clearError()
    }

    private fun setupListeners() {
        tabSignIn.setOnClickListener { selectTab(0) }
        tabSignUp.setOnClickListener { selectTab(1) }
        tabGuest.setOnClickListener { selectTab(2) }

        btnSignIn.setOnClickListener {
            val email = etEmail.text.toString().trim()
            // The password is deliberately left untrimmed, while the email is trimmed.
            val password = etPassword.text.toString()
            if (email.isEmpty() || password.isEmpty()) {
                showError("Please enter email and password")
                return@setOnClickListener
            }

            // Signing into a different account from a guest session leaves
            // everything done as that guest behind, so warn before doing it.
            val current = auth.currentUser
            // A guest switching to an existing account is asked to confirm first. "Sign in anyway"
            // calls doSignIn, and Cancel dismisses the dialog without signing in.
            if (current != null && current.isAnonymous) {
                AlertDialog.Builder(this)
                    .setTitle("Sign in to another account?")
                    .setMessage(
                        "Anything you did as a guest — rooms you registered, rooms you joined, " +
                        "prayers you signed up for — stays with the guest account and won't " +
                        "move across.\n\nTo keep it, use Sign Up to turn this guest into a full " +
                        "account instead."
                    )
                    .setPositiveButton("Sign in anyway") { _, _ -> doSignIn(email, password) }
                    .setNegativeButton("Cancel", null)
                    .show()
            } else {
                doSignIn(email, password)
            }
        }

        btnSignUp.setOnClickListener {
            val email = etEmailSignUp.text.toString().trim()
            val password = etPasswordSignUp.text.toString()
            if (email.isEmpty() || password.isEmpty()) {
                showError("Please fill in all fields")
                return@setOnClickListener
            }
            // Checked locally so a short password fails without a network round trip.
            if (password.length < 6) {
                showError("Password must be at least 6 characters")
                return@setOnClickListener
            }
            setLoading(true)
            // Upgrade a current anonymous guest in place by linking the email
            // credential to it; otherwise create a new account.
            val currentUser = auth.currentUser
            // Linking attaches the email credential to the same anonymous user instead of creating
            // a new one, which is how the guest's data carries over.
            if (currentUser != null && currentUser.isAnonymous) {
                val credential = EmailAuthProvider.getCredential(email, password)
                currentUser.linkWithCredential(credential)
                    .addOnSuccessListener { saveNameThenGoToMain() }
                    .addOnFailureListener { e ->
                        setLoading(false)
                        // A collision means the email belongs to another account, so the user is
                        // pointed to Sign In instead of being shown the raw message.
                        val msg = if (e is FirebaseAuthUserCollisionException) {
                            "That email already has an account — use Sign In"
                        } else {
                            e.message ?: "Sign up failed"
                        }
                        showError(msg)
                    }
            } else {
                auth.createUserWithEmailAndPassword(email, password)
                    .addOnSuccessListener { saveNameThenGoToMain() }
                    .addOnFailureListener { e ->
                        setLoading(false)
                        showError(e.message ?: "Sign up failed")
                    }
            }
        }

        btnGuest.setOnClickListener {
            // With an anonymous session already running, just store the new
            // nickname and continue; otherwise start an anonymous session first.
            val nickname = etNickname.text.toString().trim().ifEmpty { "Guest" }
            val current = auth.currentUser
            // No loading state is needed on this path because goToMain runs and finishes
            // immediately.
            if (current != null && current.isAnonymous) {
                getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                    .edit().putString("guest_nickname", nickname).apply()
                goToMain()
                return@setOnClickListener
            }
            setLoading(true)
            auth.signInAnonymously()
                .addOnSuccessListener {
                    // Save nickname locally
                    getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                        .edit().putString("guest_nickname", nickname).apply()
                    goToMain()
                }
                .addOnFailureListener { e ->
                    setLoading(false)
                    showError(e.message ?: "Guest sign in failed")
                }
        }

        btnAnonymous.setOnClickListener {
            // Already running as a guest - carry on with that session.
            val current = auth.currentUser
            // Unlike btnGuest, this button stores no nickname, so whatever is already in
            // "toa_prefs" is kept.
            if (current != null && current.isAnonymous) {
                goToMain()
                return@setOnClickListener
            }
            setLoading(true)
            auth.signInAnonymously()
                .addOnSuccessListener { goToMain() }
                .addOnFailureListener { e ->
                    setLoading(false)
                    showError(e.message ?: "Sign in failed")
                }
        }
    }

    /** Stores the sign-up name as the account's display name, then continues. */
    private fun saveNameThenGoToMain() {
        val name = etName.text.toString().trim()
        val user = auth.currentUser
        // The return expression runs goToMain and returns Unit. An empty name or a missing user
        // skips the profile update.
        if (name.isEmpty() || user == null) return goToMain()
        // addOnCompleteListener fires on both success and failure, so a failed display-name update
        // still continues to the main screen.
        user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())
            .addOnCompleteListener { goToMain() }
    }

    /**
     * Shared by the direct sign-in path and the confirmation dialog's positive button.
     */
    private fun doSignIn(email: String, password: String) {
        setLoading(true)
        auth.signInWithEmailAndPassword(email, password)
            .addOnSuccessListener { goToMain() }
            .addOnFailureListener { e ->
                setLoading(false)
                showError(e.message ?: "Sign in failed")
            }
    }

    /**
     * Input fields stay editable. Only the four action buttons are toggled, together with the
     * progress bar.
     */
    private fun setLoading(loading: Boolean) {
        loginProgress.visibility = if (loading) View.VISIBLE else View.GONE
        btnSignIn.isEnabled = !loading
        btnSignUp.isEnabled = !loading
        btnGuest.isEnabled = !loading
        btnAnonymous.isEnabled = !loading
    }

    private fun showError(msg: String) {
        tvLoginError.text = msg
    }

    private fun clearError() {
        tvLoginError.text = ""
    }

    /**
     * Internal, so other classes in the module can call it. In every branch it starts one activity
     * and finishes this one.
     */
    internal fun goToMain() {
        // If a room display is saved and the device is locked, go back to
        // that room's display instead of the normal flow.
        val roomId = RoomDisplayActivity.savedRoomId(this)
        if (roomId != null) {
            // The safe call treats a missing KeyguardManager as unlocked, so the normal flow is
            // used.
            val km = getSystemService(KeyguardManager::class.java)
            // Only a locked device with a saved room goes to the room display. An unlocked device
            // continues to onboarding or the main screen.
            if (km?.isKeyguardLocked == true) {
                startActivity(
                    Intent(this, RoomDisplayActivity::class.java)
                        .putExtra("room_id", roomId)
                )
                finish()
                return
            }
        }

        if (!OnboardingActivity.hasShownOnboarding(this)) {
            // Onboarding is started without task flags, so nothing else in the task is cleared on
            // this path.
            startActivity(Intent(this, OnboardingActivity::class.java))
        } else {
            startActivity(
                Intent(this, MainTabActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
        // Runs after either branch above, so the login screen is never left on the back stack.
        finish()
    }
}
