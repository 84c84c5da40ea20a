/*
 * Keeps local copies of prayer rooms, prayer queues and broadcast history by converting network
 * models into database entities and handing them to three DAOs from ToaDatabase. Each write stamps
 * its rows with the current time. Exceptions from the DAO calls are caught and logged, so the read
 * methods return an empty list instead of failing. cleanupExpiredData later passes time cutoffs to
 * the DAOs: five minutes for rooms and queues, seven days for history. Every public method
 * suspends and runs on Dispatchers.IO, and getInstance hands out one shared manager.
 */
package com.example.toa

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline Cache Manager - Handles local caching of prayer rooms, queues and broadcast history for offline mode
 */
class OfflineCacheManager(private val context: Context) {

    /**
     * The three DAOs are fetched once at construction and reused by every method, so all reads and
     * writes go through the same database object.
     */
    private val database = ToaDatabase.getInstance(context)
    private val roomDao = database.prayerRoomDao()
    private val queueDao = database.prayerQueueDao()
    private val historyDao = database.broadcastHistoryDao()

    companion object {
        // Five minutes, or 300000 ms; cleanupExpiredData subtracts this from the current time to
        // get the cutoff for room and queue rows.
        private const val CACHE_TTL_MILLIS = 5 * 60 * 1000L 
        private const val TAG = "OfflineCacheManager"

        // Volatile makes an instance written inside the synchronized block visible to threads that
        // read it on the unlocked fast path.
        @Volatile
        private var instance: OfflineCacheManager? = null

        // Double-checked locking: the first null check skips the lock once an instance exists, and
        // the second check stops two threads that both saw null from building two managers. The
        // application context is stored so the singleton does not hold on to an Activity.
        fun getInstance(context: Context): OfflineCacheManager {
            return instance ?: synchronized(this) {
                instance ?: OfflineCacheManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    // ==================== Prayer Rooms Caching ====================

    /**
     * Cache prayer rooms
     */
    suspend fun cachePrayerRooms(rooms: List<PrayerRoom>): Int = withContext(Dispatchers.IO) {
        try {
            val currentTime = System.currentTimeMillis()
            // Every row in one call shares the same lastUpdated value, so a batch expires
            // together; a null address is stored as an empty string, and mosque and phone are
            // always written as null.
            val cachedRooms = rooms.map { room ->
                PrayerRoomEntity(
                    id = room.id,
                    name = room.name,
                    address = room.address ?: "",
                    latitude = room.latitude,
                    longitude = room.longitude,
                    broadcastRadius = room.broadcastRadius,
                    mosque = null,
                    phone = null,
                    isActive = room.isActive,
                    lastUpdated = currentTime
                )
            }
            roomDao.insertAll(cachedRooms)
            Log.d(TAG, "Cached ${cachedRooms.size} prayer rooms")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache prayer rooms", e)
        }
    }

    /**
     * Retrieve cached prayer rooms
     */
    suspend fun getCachedRooms(): List<PrayerRoomEntity> = withContext(Dispatchers.IO) {
        // Because failures return an empty list, a caller cannot tell a database error from an
        // empty cache.
        try {
            roomDao.getAllRooms()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to retrieve cached rooms", e)
            emptyList()
        }
    }

    /**
     * Get nearby cached rooms
     */
    suspend fun getCachedNearbyRooms(userLat: Double, userLon: Double): List<PrayerRoomEntity> = withContext(Dispatchers.IO) {
        try {
            roomDao.getNearbyRooms(userLat, userLon)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to retrieve nearby rooms from cache", e)
            emptyList()
        }
    }

    // ==================== Prayer Queue Caching ====================

    /**
     * Cache prayer queue data
     */
    suspend fun cachePrayerQueues(roomId: String, queues: List<PrayerQueue>): Int = withContext(Dispatchers.IO) {
        try {
            val currentTime = System.currentTimeMillis()
            // iqomahTime is scheduledTime plus the delay in milliseconds, for example a 10 minute
            // delay adds 10 * 60 * 1000 = 600000 ms.
            val cachedQueues = queues.map { queue ->
                PrayerQueueEntity(
                    id = queue.id,
                    roomId = roomId,
                    prayerType = queue.prayerName,
                    prayerTime = queue.scheduledTime,
                    iqomahTime = queue.scheduledTime + (queue.iqomahDelayMinutes * 60 * 1000), // Calculate iqomah time
                    attendees = queue.attendeeCount,
                    broadcastUrl = null,
                    status = queue.status,
                    createdAt = queue.addedAt,
                    lastUpdated = currentTime
                )
            }
            queueDao.insertAll(cachedQueues)
            Log.d(TAG, "Cached ${cachedQueues.size} prayer queues")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache prayer queues", e)
        }
    }

    /**
     * Get cached queues for a specific room
     */
    suspend fun getCachedQueuesByRoom(roomId: String): List<PrayerQueueEntity> = withContext(Dispatchers.IO) {
        try {
            queueDao.getQueuesByRoom(roomId)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to retrieve cached queues for room $roomId", e)
            emptyList()
        }
    }

    /**
     * Get live queues from cache
     */
    suspend fun getCachedLiveQueues(limit: Int = 10): List<PrayerQueueEntity> = withContext(Dispatchers.IO) {
        try {
            queueDao.getLiveQueues(limit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to retrieve live queues from cache", e)
            emptyList()
        }
    }

    // ==================== Broadcast History Caching ====================

    /**
     * Record a broadcast action in history
     */
    suspend fun recordBroadcast(
        roomId: String,
        prayerType: String,
        broadcastUrl: String,
        duration: Int,
        listeners: Int,
        quality: String
    ): Int = withContext(Dispatchers.IO) {
        try {
            // Only the play time is set here; it comes from the current clock, not from the
            // caller.
            val entry = BroadcastHistoryEntity(
                roomId = roomId,
                prayerType = prayerType,
                broadcastUrl = broadcastUrl,
                duration = duration,
                listenersCount = listeners,
                playedAt = System.currentTimeMillis(),
                quality = quality
            )
            historyDao.insertHistory(entry)
            Log.d(TAG, "Recorded broadcast history for room $roomId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to record broadcast history", e)
        }
    }

    /**
     * Get broadcast history
     */
    suspend fun getRecentBroadcasts(limit: Int = 50): List<BroadcastHistoryEntity> = withContext(Dispatchers.IO) {
        try {
            historyDao.getRecentBroadcasts(limit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to retrieve broadcast history", e)
            emptyList()
        }
    }

    // ==================== Cache Maintenance ====================

    /**
     * Clean up expired cache entries
     */
    suspend fun cleanupExpiredData(): Int = withContext(Dispatchers.IO) {
        try {
            // With the five-minute TTL, a cleanup at time T removes room and queue rows against
            // the cutoff T - 300000.
            val expiryTime = System.currentTimeMillis() - CACHE_TTL_MILLIS
            roomDao.deleteExpiredRooms(expiryTime)
            queueDao.deleteExpiredQueues(expiryTime)
            // 7 * 24 * 60 * 60 * 1000 = 604800000 ms, which still fits in an Int before it is
            // subtracted from the Long time; the clock is read again here, so this cutoff is taken
            // a moment after the room and queue cutoff.
            historyDao.deleteOldBroadcasts(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000) // 7 days
            Log.d(TAG, "Cleaned up expired cache data")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanup cache", e)
        }
    }

    /**
     * Clear all cache
     */
    suspend fun clearAllCache(): Int = withContext(Dispatchers.IO) {
        try {
            // The three tables are cleared one after another with no transaction here, so an
            // exception part way through leaves the earlier tables empty and the later ones
            // untouched.
            roomDao.clearAll()
            queueDao.clearAll()
            historyDao.clearAll()
            Log.d(TAG, "Cleared all cache data")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear cache", e)
        }
    }
}
