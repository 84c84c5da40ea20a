/*
 * Room DAO for the broadcast_history table: inserts one row, returns the newest rows by playedAt
 * for one room (20 by default) or across all rooms (50 by default), and deletes rows older than a
 * cutoff or every row.
 */
package com.example.toa

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface BroadcastHistoryDao {
    @Insert
    suspend fun insertHistory(history: BroadcastHistoryEntity)

    @Query("SELECT * FROM broadcast_history WHERE roomId = :roomId ORDER BY playedAt DESC LIMIT :limit")
    suspend fun getRoomBroadcasts(roomId: String, limit: Int = 20): List<BroadcastHistoryEntity>

    @Query("SELECT * FROM broadcast_history ORDER BY playedAt DESC LIMIT :limit")
    suspend fun getRecentBroadcasts(limit: Int = 50): List<BroadcastHistoryEntity>

    @Query("DELETE FROM broadcast_history WHERE playedAt < :cutoffTime")
    suspend fun deleteOldBroadcasts(cutoffTime: Long)

    @Query("DELETE FROM broadcast_history")
    suspend fun clearAll()
}
