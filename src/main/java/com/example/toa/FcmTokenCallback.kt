/*
 * Hands each obtained FCM token to ToaMessagingService.persistToken after a debug log.
 */
package com.example.toa

import android.util.Log

object FcmTokenCallback : (String) -> Unit {
            override fun invoke(token: String) {
                Log.d("MainTabActivity", "FCM token obtained, persisting...")
                ToaMessagingService.persistToken(token)
            }
        }
