package com.example.toa

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.LocalServer

/**
 * The start command (see README): does the host's part and no more. It starts the local server,
 * launches LoginActivity as Android would, prints what each screen shows and follows the app's own
 * navigation to the main screen, then opens each tab. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val server = LocalServer.start(0)
        System.setProperty("toa.rooms.base", server.base())
        System.setProperty("toa.notify.base", server.base())
        var activity: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        settle()
        show(activity)
        var next: Intent? = nextScreen(activity)
        while (next != null) {
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
            settle()
            show(activity)
            if (activity is OnboardingActivity) activity.findViewById<View>(R.id.btnSkip).performClick()
            settle()
            next = nextScreen(activity)
        }
        if (activity is MainTabActivity) {
            for (tab in intArrayOf(R.id.nav_rooms, R.id.nav_broadcast, R.id.nav_map, R.id.nav_settings)) {
                activity.findViewById<View>(tab).performClick()
                settle()
                show(activity)
            }
        }
        server.stop()
    }

    /** The next activity of this app that the screen started (permission prompts and the like are not). */
    private fun nextScreen(activity: Activity): Intent? {
        while (true) {
            val i = shadowOf(activity).nextStartedActivity ?: return null
            if (i.component?.packageName == activity.packageName) return i
        }
    }

    private fun settle() = repeat(3) { ShadowLooper.idleMainLooper(); shadowOf(Looper.getMainLooper()).idle() }

    private fun show(activity: Activity) {
        val tab = (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager
            ?.findFragmentById(R.id.fragment_container)
        println("==== ${activity.javaClass.simpleName}${tab?.let { " / " + it.javaClass.simpleName } ?: ""}")
        texts(activity.window.decorView)
    }

    private fun texts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("  [${v.javaClass.simpleName}] ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }
}
