/*
 * Lists, creates and revokes the signed-in user's integration keys on the rooms site, using
 * dialogs and toasts. Every request goes through call, which gets the Firebase ID token, does the
 * HTTP work on a new thread and hands a Reply back on the main thread. show fetches the key list.
 * Its first row leads to askLabel and then showKey, and any other row leads to confirmRevoke,
 * which calls show again after a 200. problem turns a failed Reply into a message for the user.
 */
package com.example.toa

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lets someone run their room from their own system through integration keys.
 */
object ApiKeys {

    /**
     * Read on each use, so a "toa.rooms.base" system property set at runtime changes the site.
     * Without it, the default base is used.
     */
    private val URL_KEYS get() = System.getProperty("toa.rooms.base", "https://rooms.example") + "/api/keys"

    /**
     * Callbacks are posted here so that done can touch views and toasts.
     */
    private val main = Handler(Looper.getMainLooper())

    // ── Transport ───────────────────────────────────────────────────────────
    //
    // It goes out carrying your sign-in.

    internal class Reply(val code: Int, val json: JSONObject?)

    /**
     * With no signed-in user, done runs at once on the caller's thread with a 401. Otherwise it is
     * posted to the main thread. getIdToken(false) reuses the cached token unless Firebase has to
     * refresh it.
     */
    private fun call(method: String, url: String, body: JSONObject?, done: (Reply) -> Unit) {
        val user = Firebase.auth.currentUser ?: return done(Reply(401, null))
        user.getIdToken(false).addOnSuccessListener { token ->
            Thread {
                // Any exception, such as a bad URL, a timeout or an IO failure, becomes code -1,
                // which problem reports as no connection.
                val reply = try {
                    val h = URL(url).openConnection() as HttpURLConnection
                    h.requestMethod = method
                    h.connectTimeout = 10000
                    h.readTimeout = 15000
                    h.setRequestProperty("Authorization", "Bearer ${token.token}")
                    if (body != null) {
                        h.doOutput = true
                        h.setRequestProperty("Content-Type", "application/json")
                        h.outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                    val code = h.responseCode
                    // Codes 400 and up are read from the error stream. A missing stream gives an
                    // empty text, so json ends up null.
                    val text = (if (code >= 400) h.errorStream else h.inputStream)
                        ?.bufferedReader()?.use { it.readText() } ?: ""
                    h.disconnect()
                    // A body that isn't JSON leaves json null, so callers fall back to the status
                    // code.
                    Reply(code, try { JSONObject(text) } catch (e: Exception) { null })
                } catch (e: Exception) {
                    Reply(-1, null)
                }
                main.post { done(reply) }
            }.start()
        }.addOnFailureListener {
            // A failed token fetch is treated like being signed out.
            main.post { done(Reply(401, null)) }
        }
    }

    /** What to tell the user when the site says no. */
    internal fun problem(r: Reply) = r.json?.optString("message")?.ifBlank { null }
        ?: when (r.code) {
            -1 -> "No connection. Try again."
            // problem uses the site's own message first, unless it is blank. For example, a 500
            // with no message gives "The site said 500."
            401 -> "Sign in first."
            else -> "The site said ${r.code}."
        }

    /** Your keys. From here you can make one, or cut one off. */
    fun show(activity: Activity) {
        call("GET", URL_KEYS, null) { r ->
            if (activity.isFinishing) return@call
            val keys = r.json?.optJSONArray("keys")
            // Anything but a 200 carrying a keys array shows the problem, and no dialog opens.
            if (r.code != 200 || keys == null) {
                Toast.makeText(activity, problem(r), Toast.LENGTH_LONG).show()
                return@call
            }
            val day = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
            // ids and titles stay parallel. Row 0 is the new-key row with an empty id, so the
            // index the dialog picks maps straight into ids.
            val ids = mutableListOf<String>()
            val titles = mutableListOf<String>()
            titles.add("➕ New key…")
            ids.add("")
            for (i in 0 until keys.length()) {
                val k = keys.getJSONObject(i)
                // A missing or zero lastUsedAt reads as never used.
                val used = k.optLong("lastUsedAt", 0)
                titles.add(
                    "🔑 ${k.optString("label")}  (…${k.optString("last4")})\n" +
                        "made ${day.format(Date(k.optLong("createdAt")))} · " +
                        if (used > 0) "last used ${day.format(Date(used))}" else "never used"
                )
                ids.add(k.optString("id"))
            }
            androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle("Integration keys")
                .setItems(titles.toTypedArray()) { _, which ->
                    if (which == 0) askLabel(activity) else confirmRevoke(activity, ids[which], titles[which].lineSequence().first())
                }
                .setNegativeButton("Close", null)
                .show()
        }
    }

    /** Asks what the new key is for, then makes it. */
    private fun askLabel(activity: Activity) {
        val field = EditText(activity).apply {
            hint = "What is it for? e.g. Northfield scheduler"
            inputType = InputType.TYPE_CLASS_TEXT
            setPadding(48, 32, 48, 32)
        }
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle("New integration key")
            .setMessage("Whoever holds the key can add and remove jamaah, bookings and announcements in the rooms you run, as you. Give it only to a system you trust.")
            .setView(field)
            .setPositiveButton("Make key") { _, _ ->
                val label = field.text.toString().trim()
                // Whitespace-only labels are refused. The dialog has already closed by then, so
                // the user must start again.
                if (label.isEmpty()) {
                    Toast.makeText(activity, "Give the key a name.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                call("POST", URL_KEYS, JSONObject(mapOf("label" to label))) { r ->
                    val key = r.json?.optString("key")
                    // Success needs both a 200 and a non-empty key in the reply.
                    if (r.code != 200 || key.isNullOrEmpty()) {
                        Toast.makeText(activity, problem(r), Toast.LENGTH_LONG).show()
                    } else {
                        showKey(activity, label, key)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Shows the new key, with a button to copy it. */
    private fun showKey(activity: Activity, label: String, key: String) {
        val view = TextView(activity).apply {
            text = "$key\n\nShown only now. Copy it into the other system. To use it:\n" +
                "Authorization: Bearer $key\n" +
                "https://rooms.example/api/v1/rooms\n\n" +
                "How to use it: rooms.example/developers/"
            // Selectable, so the key can also be copied by hand.
            setTextIsSelectable(true)
            textSize = 15f
            setPadding(48, 24, 48, 8)
        }
        // Not cancelable, so back or an outside tap can't close it before the key is copied. Only
        // the buttons close it.
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle("🔑 $label")
            .setView(view)
            .setPositiveButton("Copy key") { _, _ ->
                val cm = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as? ClipboardManager
                cm?.setPrimaryClip(ClipData.newPlainText("toa_key", key))
                Toast.makeText(activity, "Key copied.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Done", null)
            .setCancelable(false)
            .show()
    }

    /** Asks before revoking a key, then reloads the list. */
    private fun confirmRevoke(activity: Activity, id: String, title: String) {
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle("Revoke this key?")
            .setMessage("$title\n\nThe system using it stops working at once. This can't be undone.")
            .setPositiveButton("Revoke") { _, _ ->
                call("DELETE", "$URL_KEYS?id=$id", null) { r ->
                    Toast.makeText(
                        activity,
                        if (r.code == 200) "Key revoked." else problem(r),
                        Toast.LENGTH_LONG,
                    ).show()
                    // After a successful revoke, a fresh list is fetched from the site and shown.
                    if (r.code == 200) show(activity)
                }
            }
            .setNegativeButton("Keep it", null)
            .show()
    }
}
