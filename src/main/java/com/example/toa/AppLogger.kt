/*
 * Routes every log call through one private method that timestamps the entry, keeps it in a
 * bounded in-memory queue, sends it to logcat at the matching level, and posts an append to a
 * dated file onto the main thread. Files live in a "logs" folder under the app's files directory.
 * Whenever a logger is built, any file in that folder not modified for ten days is deleted. The
 * day's file is renamed aside once it grows past the size limit. The companion holds one shared
 * instance, and init must create it before get is called.
 */
package com.example.toa

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Centralized logging utility that:
 * - Uses standard Android Log for logcat output
 * - Stores logs in memory for in-app viewing
 * - Saves logs to file for persistence
 *
 * Usage:
 * ```kotlin
 * logger.d("Tag", "Message")
 * logger.i("Tag", "Message")
 * logger.w("Tag", "Message")
 * logger.e("Tag", "Message")
 * ```
 */
class AppLogger(context: Context) {

    /**
     * The application context is kept rather than the caller's, since the shared instance can
     * outlive any one Activity.
     */
    private val context = context.applicationContext
    /**
     * Checked before each append, so a file rotates only once it is already over this size and can
     * end slightly above it.
     */
    private val maxLogSize = 5000000L // 5MB max per log file
    private val maxInMemoryLogs = 1000 // Keep last 1000 logs in memory

    // In-memory log storage for viewing in app
    private val inMemoryLogs = ConcurrentLinkedQueue<LogEntry>()
    /** SimpleDateFormat is not thread-safe, so log() formats under a lock on it. */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * File writes run on the main thread after log returns, in the order they were posted.
     */
    private val fileHandler = Handler(Looper.getMainLooper())

    private val logDirectory: File

    data class LogEntry(
        val timestamp: String,
        val tag: String,
        val level: String,
        val message: String,
    ) {
        override fun toString(): String = "[$timestamp] [$level] $tag: $message"
    }

    /**
     * logDirectory must be assigned before cleanOldLogs runs, because that method lists it.
     */
    init {
        val logsDir = File(context.filesDir, "logs")
        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }
        logDirectory = logsDir

        // Clean old logs on startup
        cleanOldLogs(10)

        Log.d("AppLogger", "✅ AppLogger initialized at ${logDirectory.absolutePath}")
    }

    companion object {
        @Volatile
        private var instance: AppLogger? = null

        /**
         * Checked twice so only the first caller builds the instance; the context passed on any
         * later call is ignored.
         */
        fun init(context: Context): AppLogger {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = AppLogger(context)
                    }
                }
            }
            return instance!!
        }

        fun get(): AppLogger {
            if (instance == null) {
                throw RuntimeException("AppLogger not initialized. Call AppLogger.init(context) first.")
            }
            return instance!!
        }
    }

    fun d(tag: String, message: String) {
        log("DEBUG", tag, message)
    }

    fun i(tag: String, message: String) {
        log("INFO", tag, message)
    }

    fun w(tag: String, message: String) {
        log("WARN", tag, message)
    }

    fun e(tag: String, message: String) {
        log("ERROR", tag, message)
    }

    private fun log(level: String, tag: String, message: String) {
        val timestamp = synchronized(dateFormatter) { dateFormatter.format(Date()) }
        val entry = LogEntry(timestamp, tag, level, message)

        // Add to in-memory store
        inMemoryLogs.add(entry)
        if (inMemoryLogs.size > maxInMemoryLogs) {
            inMemoryLogs.poll()
        }

        // Use standard Android Log for logcat
        when (level) {
            "DEBUG" -> Log.d(tag, message)
            "INFO" -> Log.i(tag, message)
            "WARN" -> Log.w(tag, message)
            "ERROR" -> Log.e(tag, message)
            else -> Log.v(tag, message)
        }

        // Also save to file asynchronously
        fileHandler.post {
            try {
                writeToFile(entry)
            } catch (e: Exception) {
                Log.e("AppLogger", "Failed to write log to file: ${e.message}")
            }
        }
    }

    private fun writeToFile(entry: LogEntry) {
        try {
            // The name comes from today's date at write time, so entries posted after midnight go
            // to the next day's file.
            val currentLogFile = getCurrentLogFile()

            // Check file size and rotate if needed
            if (currentLogFile.exists() && currentLogFile.length() > maxLogSize) {
                // The current file is renamed to a millisecond name, and the appendText below then
                // creates a fresh file under the dated name.
                rotateLogFile()
            }

            // Append log entry to file
            currentLogFile.appendText("$entry\n")
        } catch (e: Exception) {
            Log.e("AppLogger", "Error writing log to file: ${e.message}")
        }
    }

    private fun getCurrentLogFile(): File {
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return File(logDirectory, "app_$date.log")
    }

    private fun rotateLogFile() {
        val currentFile = getCurrentLogFile()
        val timestamp = System.currentTimeMillis()
        val rotatedFile = File(logDirectory, "app_$timestamp.log")
        currentFile.renameTo(rotatedFile)
    }

    fun getAllLogs(): List<LogEntry> = inMemoryLogs.toList()

    fun getRecentLogs(count: Int = 100): List<LogEntry> {
        val logs = inMemoryLogs.toList()
        // With 250 entries and count 100, the first 150 are dropped, leaving the newest 100; if
        // count exceeds the size, nothing is dropped.
        return logs.drop(maxOf(0, logs.size - count))
    }

    fun getLogsByTag(tag: String): List<LogEntry> {
        // Case-insensitive substring match, so "net" also matches a tag of "Network".
        return inMemoryLogs.filter { it.tag.contains(tag, ignoreCase = true) }
    }

    fun getLogsByLevel(level: String): List<LogEntry> {
        // Uppercased so "warn" matches "WARN"; only DEBUG, INFO, WARN or ERROR ever match.
        return inMemoryLogs.filter { it.level == level.uppercase() }
    }

    fun exportLogsToFile(): File? {
        return try {
            val exportFile =
                File(logDirectory, "export_${System.currentTimeMillis()}.txt")
            exportFile.writeText(
                getAllLogs().joinToString("\n") { it.toString() },
            )
            exportFile
        } catch (e: Exception) {
            Log.e("AppLogger", "Failed to export logs: ${e.message}")
            null
        }
    }

    fun clearMemoryLogs() {
        inMemoryLogs.clear()
        Log.d("AppLogger", "In-memory logs cleared")
    }

    fun getLogDir(): File = logDirectory

    private fun cleanOldLogs(daysToKeep: Int) {
        // For 10 days: 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms, computed in Int before it is
        // subtracted.
        val cutoffTime = System.currentTimeMillis() - (daysToKeep * 24 * 60 * 60 * 1000)
        // listFiles returns null if the folder cannot be listed, and then nothing is deleted.
        logDirectory.listFiles()?.forEach { file ->
            if (file.lastModified() < cutoffTime) {
                file.delete()
            }
        }
    }
}
