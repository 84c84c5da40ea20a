/*
 * Success callback for clearing webrtc/isActive. It increments the shared IntRef counter, which
 * every holder of that reference sees, and logs it as count/total.
 */
package com.example.toa

import android.util.Log
import kotlin.jvm.internal.Ref

class StaleRoomClearedWebrtc(
    private val successCount: Ref.IntRef,
    private val totalOps: Ref.IntRef,
) : (Void?) -> Unit {
        override fun invoke(v: Void?) {
            successCount.element++
            Log.d("StaleCleanupSystem", "    ✓ Cleared webrtc/isActive (${successCount.element}/${totalOps.element})")
        }
}
