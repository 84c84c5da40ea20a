package com.example.toa

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

// DAO для работы с комнатами молитв
@Dao
interface PrayerRoomDao {

    // Получить все комнаты
    @Query("SELECT * FROM prayer_rooms WHERE is_active = 1")
    suspend fun getAllRooms(): List<PrayerRoomEntity>

    // Получить все активные комнаты, ближайшие первыми
    @Query("SELECT * FROM prayer_rooms WHERE is_active = 1 ORDER BY (latitude - :userLat) * (latitude - :userLat) + (longitude - :userLon) * (longitude - :userLon)")
    suspend fun getNearbyRooms(
        userLat: Double,
        userLon: Double
    ): List<PrayerRoomEntity>

    // Получить комнату по ID
    @Query("SELECT * FROM prayer_rooms WHERE id = :roomId")
    suspend fun getRoomById(roomId: String): PrayerRoomEntity?

    // Добавить одну комнату
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRoom(room: PrayerRoomEntity)

    // Добавить список комнат
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rooms: List<PrayerRoomEntity>)

    // Удалить записи, обновлённые раньше cutoffTime
    @Query("DELETE FROM prayer_rooms WHERE last_updated < :cutoffTime")
    suspend fun deleteExpiredRooms(cutoffTime: Long)

    // Очистить всё
    @Query("DELETE FROM prayer_rooms")
    suspend fun clearAll()
}
