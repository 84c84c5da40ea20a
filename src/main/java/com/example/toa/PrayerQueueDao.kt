/*
 * Room DAO for the local prayer_queue table. The read queries sort by prayerTime, the inserts
 * replace a row whose key conflicts, and the deletes either remove rows with lastUpdated before a
 * cutoff or empty the table.
 */
package com.example.toa

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrayerQueueDao {

    @Query("SELECT * FROM prayer_queue WHERE prayerType IN (:prayerTypes) ORDER BY prayerTime")
    suspend fun getQueuesByType(prayerTypes: List<String>): List<PrayerQueueEntity>

    @Query("SELECT * FROM prayer_queue WHERE roomId = :roomId ORDER BY prayerTime")
    suspend fun getQueuesByRoom(roomId: String): List<PrayerQueueEntity>

    /**
     * Returns at most limit rows, 10 by default, with the earliest prayerTime first, skipping rows
     * whose status is 'done'.
     */
    @Query("SELECT * FROM prayer_queue WHERE status != 'done' ORDER BY prayerTime LIMIT :limit")
    suspend fun getLiveQueues(limit: Int = 10): List<PrayerQueueEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(queues: List<PrayerQueueEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQueue(queue: PrayerQueueEntity)

    /**
     * Removes only rows whose lastUpdated is strictly less than cutoffTime.
     */
    @Query("DELETE FROM prayer_queue WHERE lastUpdated < :cutoffTime")
    suspend fun deleteExpiredQueues(cutoffTime: Long)

    @Query("DELETE FROM prayer_queue")
    suspend fun clearAll()
}
