package com.example.toa

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlin.jvm.internal.Ref

/**
 * Captures the seven inputs, checkbox and the shared start/expiry refs so one dialog click can
 * hand them all to handleDialogClick; the refs are read at click time, not at construction.
 */
class BroadcastDialogClickListener(
    private val etName: EditText,
    private val etAddress: EditText,
    private val etLat: EditText,
    private val etLng: EditText,
    private val etRadius: EditText,
    private val etQRadius: EditText,
    private val etStart: EditText,
    private val fragment: BroadcastFragment,
    private val checkBox: CheckBox,
    private val startsAt: Ref.LongRef,
    private val expiresAt: Ref.LongRef,
) : DialogInterface.OnClickListener {
    /**
     * Every button press is forwarded, so handleDialogClick must tell buttons apart by which.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        handleDialogClick(
            etName,
            etAddress,
            etLat,
            etLng,
            etRadius,
            etQRadius,
            etStart,
            fragment,
            checkBox,
            startsAt,
            expiresAt,
            dialog,
            which,
        )
    }
}

/** The register-room dialog's buttons: only the positive one registers the room. */
private fun handleDialogClick(
    etName: EditText,
    etAddress: EditText,
    etLat: EditText,
    etLng: EditText,
    etRadius: EditText,
    etQRadius: EditText,
    etStart: EditText,
    fragment: BroadcastFragment,
    cbOnlyBooked: CheckBox,
    winStart: Ref.LongRef,
    winEnd: Ref.LongRef,
    dialog: DialogInterface,
    which: Int,
) {
    if (which != DialogInterface.BUTTON_POSITIVE) return
    with(fragment) {
        val name    = etName.text.toString().trim()
        val address = etAddress.text.toString().trim()
        // Unparsable numbers fall back silently: coordinates to 0.0, radius to 500, start
        // radius to 10. The queue radius falls back to whatever radius was resolved, so a
        // blank queue field with radius "300" stores 300.
        val lat     = etLat.text.toString().toDoubleOrNull() ?: 0.0
        val lng     = etLng.text.toString().toDoubleOrNull() ?: 0.0
        val radius  = etRadius.text.toString().toIntOrNull() ?: 500
        val qRadius = etQRadius.text.toString().toIntOrNull() ?: radius
        val startRad = etStart.text.toString().toIntOrNull() ?: 10

        if (name.isEmpty()) { tvBroadcastStatus.text = "Room name is required"; return }

        // The id is the current epoch milliseconds after a "room_" prefix. The creator's
        // uid is stored as admin, which is what the isAdmin check in loadRooms matches.
        val roomId = "room_${System.currentTimeMillis()}"
        val currentUid = Firebase.auth.currentUser?.uid ?: ""

        try {
            // New rooms start with broadcastPolicy "admin_only".
            database.child("prayerRooms/$roomId").setValue(mapOf(
                "name"            to name,
                "address"         to address,
                "latitude"        to lat,
                "longitude"       to lng,
                "broadcastRadius" to radius,
                "queueRadius"           to qRadius,
                "broadcastStartRadius"  to startRad,
                "broadcastPolicy" to "admin_only",
                "availability"    to (if (cbOnlyBooked.isChecked) "booked" else "always"),
                "startsAt"        to winStart.element,
                "expiresAt"       to winEnd.element,
                "admin"           to currentUid,
                "currentBroadcast" to mapOf(
                    "isActive" to false,
                    "broadcastId" to "",
                    "chunkIndex" to 0,
                    "latestChunkData" to "",
                    "chunkTimestamp" to 0L
                )
            )).addOnSuccessListener { RegisterRoomStatusUpdater(fragment, name)(it) }.addOnFailureListener { e ->
                tvBroadcastStatus.text = "Failed: ${e.message}"
            }
        } catch (e: Exception) {
            tvBroadcastStatus.text = "Error registering room: ${e.message}"
        }
    }
}
