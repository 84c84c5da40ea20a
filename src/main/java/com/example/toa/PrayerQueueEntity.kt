package com.example.toa

import androidx.room.Entity
import androidx.room.PrimaryKey

// Запись в очереди молитв
@Entity(tableName = "prayer_queue")
data class PrayerQueueEntity(
    @PrimaryKey
    val id : String,
    val roomId : String,
    val prayerType : String,
    val prayerTime : Long,
    val iqomahTime : Long,
    val attendees : Int,
    val broadcastUrl : String?,
    val status : String,
    val createdAt : Long,
    val lastUpdated : Long
);
