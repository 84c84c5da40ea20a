/*
 * Sends three kinds of authenticated POST notifications to a backend: a room going live, a queue
 * entry being added, and a prayer event. Each public entry point posts its sender to the main
 * looper after a fixed delay. The sender fetches the current user's Firebase ID token and then
 * runs the HTTP request on a new background thread. On a 403 or a thrown exception, one retry is
 * posted back to the main handler after 5 seconds with retry set to false, so there are at most
 * two attempts. If no user is signed in, or the token is null, nothing is sent and no retry is
 * scheduled.
 */
package com.example.toa

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone

/**
 * Kirim notifikasi room live, antrian baru, dan event sholat ke server
 * (POST dengan ID token Firebase), dengan 1× retry bila gagal.
 */
object LiveNotify {

    private const val TAG = "LiveNotify"
    /**
     * The system property toa.notify.base is read on every access, with the default used as
     * fallback. The three URL getters below are computed properties, so a changed property applies
     * from the next request on.
     */
    private val BASE get() = System.getProperty("toa.notify.base", "https://notify-backend.example")
    private val URL_NOTIFY get() = "$BASE/api/notify"
    private val URL_QUEUE get() = "$BASE/api/queue-notify"
    private val URL_PRAYER get() = "$BASE/api/prayer-notify"
    /**
     * The same handler runs both the initial delays and the retries. A retry scheduled from a
     * worker thread therefore hops back to the main looper, and the sender then starts a fresh
     * thread.
     */
    internal val main = Handler(Looper.getMainLooper())

    fun roomLive(roomId: String, scope: String = "outside") {
        // The first attempt goes out 3 seconds after the call. Scope defaults to "outside" and is
        // sent as the JSON field "scope".
        main.postDelayed({ send(roomId, scope, retry = true) }, 3_000)
    }

    fun queueAdded(roomId: String, queueId: String) {
        main.postDelayed({ sendQueue(roomId, queueId, retry = true) }, 1_500)
    }

    fun prayerEvent(roomId: String, event: String) {
        main.postDelayed({ sendPrayer(roomId, event, retry = true) }, 1_000)
    }

    private fun sendPrayer(roomId: String, event: String, retry: Boolean) {
        // With forceRefresh set to false, Firebase returns the cached token unless it has expired.
        // Only a success listener is attached, so a failed token fetch is dropped without any
        // retry.
        val user = Firebase.auth.currentUser ?: return
        user.getIdToken(false).addOnSuccessListener { t ->
            val token = t.token ?: return@addOnSuccessListener
            Thread {
                // Any real HTTP status replaces the -1, so only 403 among the server responses
                // triggers a retry. For example, a 500 is logged and abandoned, while a 403 is
                // retried once after 5 seconds.
                var code = -1 // -1 = error jaringan, bukan kode HTTP
                try {
                    val conn = (URL(URL_PRAYER).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 10_000
                        readTimeout = 15_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Authorization", "Bearer $token")
                    }
                    val body = JSONObject(mapOf("roomId" to roomId, "event" to event)).toString()
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    // Only the status code is used here; unlike the other two senders, this one
                    // never reads the response body.
                    code = conn.responseCode
                    conn.disconnect()
                    Log.d(TAG, "prayer-notify $roomId $event → $code")
                } catch (e: Exception) {
                    Log.w(TAG, "prayer-notify failed: ${e.message}")
                    code = -1
                }
                if (retry && (code == 403 || code == -1)) {
                    main.postDelayed({ sendPrayer(roomId, event, retry = false) }, 5_000)
                }
            }.start()
        }
    }

    private fun sendQueue(roomId: String, queueId: String, retry: Boolean) {
        val user = Firebase.auth.currentUser ?: return
        user.getIdToken(false).addOnSuccessListener { t ->
            val token = t.token ?: return@addOnSuccessListener
            Thread {
                var code = -1 // -1 = error jaringan, bukan kode HTTP
                var respBody: String? = null
                try {
                    val conn = (URL(URL_QUEUE).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 10_000
                        readTimeout = 15_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Authorization", "Bearer $token")
                    }
                    val body = JSONObject(
                        mapOf(
                            "roomId" to roomId,
                            "queueId" to queueId,
                            "tz" to TimeZone.getDefault().id,
                        )
                    )
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    code = conn.responseCode
                    // For codes of 400 and above, inputStream would throw, so errorStream is read
                    // instead. errorStream can be null, which is why the safe calls below are
                    // needed, and the logged body is cut to 200 characters.
                    val stream = if (code < 400) conn.inputStream else conn.errorStream
                    respBody = stream?.bufferedReader()?.use { it.readText() }
                    conn.disconnect()
                    Log.d(TAG, "queue-notify $roomId/$queueId → $code ${respBody?.take(200)}")
                } catch (e: Exception) {
                    Log.w(TAG, "queue-notify failed: ${e.message}")
                    code = -1
                }
                if (retry && (code == 403 || code == -1)) {
                    main.postDelayed({ sendQueue(roomId, queueId, retry = false) }, 5_000)
                }
            }.start()
        }
    }

    private fun send(roomId: String, scope: String, retry: Boolean) {
        val user = Firebase.auth.currentUser ?: return
        user.getIdToken(false).addOnSuccessListener { t ->
            val token = t.token ?: return@addOnSuccessListener
            Thread {
                var code = -1 // -1 = error jaringan, bukan kode HTTP
                try {
                    val conn = (URL(URL_NOTIFY).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 10_000
                        readTimeout = 15_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Authorization", "Bearer $token")
                    }
                    val body = JSONObject(
                        mapOf("roomId" to roomId, "scope" to scope)
                    ).toString()
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    code = conn.responseCode
                    val stream = if (code < 400) conn.inputStream else conn.errorStream
                    val resp = stream?.bufferedReader()?.use { it.readText() }
                    conn.disconnect()
                    Log.d(TAG, "notify $roomId → $code ${resp?.take(200)}")
                } catch (e: Exception) {
                    Log.w(TAG, "notify failed: ${e.message}")
                    code = -1
                }
                // 1× retry setelah 5 detik untuk 403 atau error jaringan.
                if (retry && (code == 403 || code == -1)) {
                    // The rescheduled call passes retry set to false, so a second failure only
                    // logs and cannot chain another attempt.
                    main.postDelayed({ send(roomId, scope, retry = false) }, 5_000)
                }
            }.start()
        }
    }
}
