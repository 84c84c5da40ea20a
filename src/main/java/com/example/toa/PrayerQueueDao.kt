package com.example.toa

interface PrayerQueueDao {

    suspend fun getQueuesByType(prayerTypes: List<String>): List<PrayerQueueEntity>

    suspend fun getQueuesByRoom(roomId: String): List<PrayerQueueEntity>

    /**
     * With no argument given, at most 10 live queues are returned.
     */
    suspend fun getLiveQueues(limit: Int = 10): List<PrayerQueueEntity>

    suspend fun insertAll(queues: List<PrayerQueueEntity>)

    suspend fun insertQueue(queue: PrayerQueueEntity)

    /**
     * Removes queues older than cutoffTime, an epoch-millisecond timestamp.
     */
    suspend fun deleteExpiredQueues(cutoffTime: Long)

    suspend fun clearAll()
}
