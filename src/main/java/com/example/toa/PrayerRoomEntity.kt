package com.example.toa

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// Запись в Room для молитвенной комнаты
@Entity(tableName = "prayer_rooms")
data class PrayerRoomEntity(

    @PrimaryKey
    val id: String,

    val name: String,
    val address: String,

    @ColumnInfo(name = "latitude")
    val latitude: Double,

    @ColumnInfo(name = "longitude")
    val longitude: Double,

    @ColumnInfo(name = "broadcast_radius")
    val broadcastRadius: Int,

    val mosque: String?,
    val phone: String?,

    @ColumnInfo(name = "is_active")
    val isActive: Boolean,

    // Когда последний раз обновляли
    @ColumnInfo(name = "last_updated")
    val lastUpdated: Long,

    // TTL для кеша
    @ColumnInfo(name = "cached_ttl")
    val cachedTTL: Int = 300000

)
