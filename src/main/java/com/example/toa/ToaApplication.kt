/*
 * Prepares the process before any screen, worker or push runs: it registers a default Firebase app
 * if none exists, starts logging and hands LastFix the application context. WorkManager is
 * configured here to use a single-thread executor.
 */
package com.example.toa

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.util.concurrent.Executors

/** Start-up work that must precede any screen, worker or push. */
class ToaApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // Plain settings, no project keys: enough for FirebaseMessaging.getInstance().
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Initialising the default app a second time throws, so it is only done when no app is
            // registered yet.
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId("1:0:android:0")
                .setApiKey("A" + "0".repeat(38))
                .setProjectId("toa-local")
                .setGcmSenderId("0")
                .build())
        }
        AppLogger.init(this)
        LastFix.appContext = applicationContext
    }

    /**
     * Every worker that runs under this configuration gets the same single thread, so at most one
     * runs at a time.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
}
