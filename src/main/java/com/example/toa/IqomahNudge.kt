package com.example.toa

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * The "should we delay this prayer's iqomah?" prompt, shown about three
 * minutes before the iqomah is due. Whatever the phones say about who's
 * coming is shown for information only, never as a combined time.
 *
 * It only asks for a prayer entry that isn't done, hasn't started and isn't
 * waiting, and only while the iqomah is still a short time in the future.
 */
object IqomahNudge {

    /** First ask up to three minutes ahead; once this occurrence has been
     *  asked, a moved iqomah is only asked again within the last minute. */
    private const val WINDOW_MS = 3 * 60_000L
    private const val AGAIN_MS = 60_000L

    /** Keyed by iqomah time: a different iqomah (the delay happened and the
     *  clock moved) is a new question. */
    private val asked = mutableSetOf<String>()

    /** Keyed by the OCCURRENCE (id:scheduledTime), not the iqomah time: an
     *  occurrence that was already asked about gets the shorter window. */
    private val occurrencesAsked = mutableSetOf<String>()
    private var openDialog: AlertDialog? = null
    private val handler = Handler(Looper.getMainLooper())

    private fun key(e: PrayerQueue) = "${e.id}:${e.iqomahAt()}"
    private fun occurrence(e: PrayerQueue) = "${e.id}:${e.scheduledTime}"

    /** Should the prompt be shown for [e] now? */
    fun due(e: PrayerQueue, now: Long): Boolean {
        if (openDialog?.isShowing == true) return false  // one at a time
        if (e.entryType != "prayer" || e.status == "done") return false
        if (e.iqomahStatus == "started" || e.isWaiting || e.startedAt > 0L) return false
        if (key(e) in asked) return false
        // After the first ask, a moved iqomah is asked again only inside the last minute.
        val window = if (occurrence(e) in occurrencesAsked) AGAIN_MS else WINDOW_MS
        val leadMs = e.iqomahAt() - now
        // Zero or negative lead means the iqomah is now or past; no prompt then.
        return leadMs in 1L..window
    }

    fun show(
        ctx: Context,
        roomId: String,
        e: PrayerQueue,
        coming: List<AttendeeEntry>,
        now: Long = System.currentTimeMillis(),
        roomName: String = "",
    ) {
        // Marked as asked before anything is built, so due() returns false for this iqomah even if
        // the dialog never shows.
        asked += key(e)
        occurrencesAsked += occurrence(e)
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val iqomahAt = e.iqomahAt()
        // Rounded up and held at 1 so the walk comparison never uses zero: 61 s left gives 2, 5 s
        // left gives 1.
        val leadMin = ceil((iqomahAt - now) / 60_000.0).toInt().coerceAtLeast(1)
        // FYI only: who said they're coming but walks far enough to miss
        // THIS iqomah if it's left alone.
        val farther = coming.filter { it.walkingMinutes > leadMin }

        val pad = (16 * ctx.resources.displayMetrics.density).toInt()
        val info = TextView(ctx).apply { textSize = 17f }

        fun infoText(): String {
            // Re-reads the clock on every tick; held at 0 so the countdown never goes negative
            // between the last tick and the dismiss.
            val secsLeft = ((iqomahAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
            return buildString {
                append("Iqomah at ${sdf.format(Date(iqomahAt))} — " +
                        "in %d:%02d. ".format(secsLeft / 60, secsLeft % 60))
                append(
                    if (coming.isEmpty()) "No one has said they're coming."
                    else "${coming.size} coming."
                )
                if (farther.isNotEmpty()) {
                    append("\n🚶 ${farther.size} of them walk more than $leadMin min " +
                            "(up to ${farther.maxOf { it.walkingMinutes }} min).")
                }
            }
        }
        info.text = infoText()

        // A plain LinearLayout so the info line can keep ticking on a 1 Hz
        // handler above the buttons.
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad * 3 / 2, pad, pad * 3 / 2, 0)
            addView(info)
        }
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("🔔 ${e.displayTitle()} — delay the iqomah?")
            .setView(body)
            .create()

        fun button(text: String, onTap: () -> Unit) = Button(ctx).apply {
            this.text = text; isAllCaps = false; textSize = 16f
            // Dismisses first so the dismiss listener stops the ticker before the action runs.
            setOnClickListener { dialog.dismiss(); onTap() }
            body.addView(
                this,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }

        fun delay(addMinutes: Int) {
            // Extra minutes add up within the same occurrence; a new
            // occurrence starts from zero again.
            val currentExtra =
                if (e.iqomahExtraFor == e.scheduledTime) e.iqomahExtraMinutes
                else 0
            Firebase.database.reference
                .child("prayerRooms/$roomId/prayerQueue/${e.id}")
                .updateChildren(
                    mapOf(
                        "iqomahExtraFor" to e.scheduledTime,
                        "iqomahExtraMinutes" to currentExtra + addMinutes
                    )
                )
                .addOnSuccessListener {
                    Toast.makeText(
                        ctx,
                        "🔔 Iqomah now " + sdf.format(Date(iqomahAt + addMinutes * 60_000L)),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .addOnFailureListener { err ->
                    Toast.makeText(ctx, "Couldn't delay it: ${err.message}", Toast.LENGTH_LONG)
                        .show()
                }
        }

        button("+2 min") { delay(2) }
        button("+5 min") { delay(5) }
        button("▶ Start the prayer now") { QueueActions.startPrayer(ctx, roomId, roomName, e, e.prayerName) }
        // Dismissing alone leaves the iqomah as it is; this occurrence is already recorded as
        // asked.
        button("Keep ${sdf.format(Date(iqomahAt))}") { /* just dismisses */ }
        // Keep a small margin under the last button.
        body.setPadding(body.paddingLeft, body.paddingTop, body.paddingRight, pad / 2)

        val tick = object : Runnable {
            override fun run() {
                if (!dialog.isShowing) return
                // Once the iqomah time arrives the question is moot, so the dialog closes itself
                // rather than offering a delay of the past.
                if (System.currentTimeMillis() >= iqomahAt) { dialog.dismiss(); return }
                info.text = infoText()
                handler.postDelayed(this, 1_000)
            }
        }
        dialog.setOnDismissListener {
            handler.removeCallbacks(tick)
            // Only clears the slot if it still holds this dialog, so a later dialog's reference is
            // never wiped by an older one closing.
            if (openDialog === dialog) openDialog = null
        }
        openDialog = dialog
        dialog.show()
        // The first tick runs one second after show; the text was already filled in before.
        handler.postDelayed(tick, 1_000)
    }
}
