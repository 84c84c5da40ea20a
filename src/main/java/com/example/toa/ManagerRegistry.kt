package com.example.toa

import android.content.Context
import android.util.Log

/**
 * Global registry for LiveBroadcastManager instances.
 * This SINGLETON ensures:
 * - Only ONE broadcaster instance exists globally
 * - Only ONE listener instance exists globally
 * - All services/receivers/fragments use the SAME instances
 * 
 * MUST be initialized once in MainActivity.onCreate()
 * before any services or fragments try to access managers.
 * 
 * NOTE: Uses object (not class) for true singleton — one JVM instance enforced by JVM itself.
 */
object ManagerRegistry {
    private const val TAG = "ManagerRegistry"

    /**
     * Volatile lets the unsynchronised getters and the fast paths see writes made under the lock
     * in another thread.
     */
    @Volatile
    private var activeBroadcasterManager: LiveBroadcastManager? = null

    @Volatile
    private var activeListenerManager: LiveBroadcastManager? = null

    fun getActiveListenerManager(): LiveBroadcastManager? = activeListenerManager

    fun getActiveBroadcasterManager(): LiveBroadcastManager? = activeBroadcasterManager

    /**
     * The lock stops two setters from racing on the old/new comparison; the hashes are used only
     * for the log and may collide for different instances.
     */
    fun setListenerManager(mgr: LiveBroadcastManager) {
        synchronized(this) {
            val oldHash = activeListenerManager?.let { System.identityHashCode(it) }
            val newHash = System.identityHashCode(mgr)

            // Registering the same instance again is quiet; only a genuine replacement is warned
            // about.
            if (oldHash != null && oldHash != newHash) {
                Log.w(TAG, "⚠️ Replacing listener manager instance: old=$oldHash new=$newHash")
            }

            activeListenerManager = mgr
            Log.d(TAG, "✓ Listener manager registered: hash=$newHash")
        }
    }

    fun setBroadcasterManager(mgr: LiveBroadcastManager) {
        synchronized(this) {
            val oldHash = activeBroadcasterManager?.let { System.identityHashCode(it) }
            val newHash = System.identityHashCode(mgr)

            if (oldHash != null && oldHash != newHash) {
                Log.w(TAG, "⚠️ Replacing broadcaster manager instance: old=$oldHash new=$newHash")
            }

            activeBroadcasterManager = mgr
            Log.d(TAG, "✓ Broadcaster manager registered: hash=$newHash")
        }
    }

    /**
     * FALLBACK: If no manager registered yet (MainActivity just created),
     * reuse this context to create ONE and cache it. This ensures even fallback
     * respects singleton semantics within the same process.
     */
    fun getListenerManager(context: Context?): LiveBroadcastManager {
        // Fast path: exists
        if (activeListenerManager != null) {
            return activeListenerManager!!
        }

        // Slow path: does not exist — create fallback (SHOULD NOT HAPPEN in normal flow)
        synchronized(this) {
            if (activeListenerManager != null) {
                return activeListenerManager!!
            }

            Log.w(TAG, "⚠️ FALLBACK: No listener manager registered yet — creating temporary one (this may cause instance mismatch!)")
            Log.w(TAG, "   Call setListenerManager() in MainActivity.onCreate() to prevent this")

            // The application context is used so that the cached manager does not hold on to an
            // activity; a null context only fails here, when creation is actually needed.
            val safeContext = context?.applicationContext
                ?: throw Exception("Context required")
            
            // A later setListenerManager call replaces this instance, so callers that already hold
            // this one keep a reference that is no longer registered.
            activeListenerManager = LiveBroadcastManager(safeContext)
            Log.d(TAG, "✓ Created fallback listener manager: hash=${System.identityHashCode(activeListenerManager)}")
            Log.w(TAG, "   ⚠️ If MainActivity later registers a different instance, there will be a mismatch!")
            return activeListenerManager!!
        }
    }

    /**
     * Same double-checked fallback as getListenerManager, applied to the broadcaster slot.
     */
    fun getBroadcasterManager(context: Context?): LiveBroadcastManager {
        // Fast path: exists
        if (activeBroadcasterManager != null) {
            return activeBroadcasterManager!!
        }

        // Slow path: does not exist — create fallback (SHOULD NOT HAPPEN in normal flow)
        synchronized(this) {
            if (activeBroadcasterManager != null) {
                return activeBroadcasterManager!!
            }

            Log.w(TAG, "⚠️ FALLBACK: No broadcaster manager registered yet — creating temporary one (this may cause instance mismatch!)")
            Log.w(TAG, "   Call setBroadcasterManager() in MainActivity.onCreate() to prevent this")

            val safeContext = context?.applicationContext
                ?: throw Exception("Context required")
            
            activeBroadcasterManager = LiveBroadcastManager(safeContext)
            Log.d(TAG, "✓ Created fallback broadcaster manager: hash=${System.identityHashCode(activeBroadcasterManager)}")
            Log.w(TAG, "   ⚠️ If MainActivity later registers a different instance, there will be a mismatch!")
            return activeBroadcasterManager!!
        }
    }

    /**
     * Each field is read once without the lock, so the two hashes may come from different moments
     * if another thread is registering at the same time.
     */
    fun debugStatus(): String {
        val listenerHash = activeListenerManager?.let { System.identityHashCode(it) } ?: "null"
        val broadcasterHash = activeBroadcasterManager?.let { System.identityHashCode(it) } ?: "null"
        return "Manager Status: listener=$listenerHash, broadcaster=$broadcasterHash"
    }
}
