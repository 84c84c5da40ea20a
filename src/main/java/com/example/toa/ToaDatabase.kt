/*
 * Defines the app's Room database over three entity tables and hands out one shared instance per
 * process, built lazily on first request.
 */
package com.example.toa

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PrayerRoomEntity::class, PrayerQueueEntity::class, BroadcastHistoryEntity::class], version = 5, exportSchema = false)
abstract class ToaDatabase : RoomDatabase() {

    abstract fun prayerRoomDao(): PrayerRoomDao
    abstract fun prayerQueueDao(): PrayerQueueDao
    abstract fun broadcastHistoryDao(): BroadcastHistoryDao

    companion object {
        @Volatile
        private var instance: ToaDatabase? = null

        fun getInstance(context: Context): ToaDatabase {
            // Double-checked locking: the @Volatile read skips the lock once built, and the second
            // null check inside synchronized stops two racing threads from building two databases.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ToaDatabase::class.java,
                    "toa_database"
                )
                .fallbackToDestructiveMigration()
                .build().also { instance = it }
            }
        }
    }
}
