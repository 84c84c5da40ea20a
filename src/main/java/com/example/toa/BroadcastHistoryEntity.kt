/*
 * Room entity for one played broadcast; id is generated on insert when left at 0, and playedAt is
 * the value the DAO sorts and prunes by.
 */
package com.example.toa

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "broadcast_history")
data class BroadcastHistoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val roomId: String,
    val prayerType: String,
    val broadcastUrl: String,
    val duration: Int,
    val listenersCount: Int,
    val playedAt: Long,        // timestamp
    val quality: String
)
