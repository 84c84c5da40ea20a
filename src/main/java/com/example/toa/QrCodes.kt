package com.example.toa

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * QR codes. Account QRs encode your signed-in identity; room QRs point at the
 * room's shared link.
 */
object QrCodes {

    private const val ACCOUNT_PREFIX = "toa://uid/"

    /** Short display name for the user: guest nickname > displayName > email prefix. */
    fun shortName(ctx: Context, user: FirebaseUser): String {
        if (user.isAnonymous) {
            return ctx.getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
                .getString("guest_nickname", null) ?: "Guest"
        }
        // A blank displayName falls through to the email, and the email to the part before '@'.
        user.displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        user.email?.takeIf { it.isNotBlank() }?.substringBefore('@')?.let { return it }
        // An empty name makes accountPayload omit the name parameter.
        return ""
    }

    /** Copy your account ID to clipboard — UID + name packaged as a URI. Returns false when not signed in. */
    fun copyMyId(ctx: Context): Boolean {
        val user = FirebaseAuth.getInstance().currentUser ?: run {
            Toast.makeText(ctx, "Not signed in", Toast.LENGTH_SHORT).show()
            return false
        }
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // When no clipboard service is found, nothing is copied, yet the toast still shows and
        // true is returned.
        cm?.setPrimaryClip(ClipData.newPlainText("toa_id", accountPayload(user.uid, shortName(ctx, user))))
        Toast.makeText(ctx, "📎 Your ID is copied. Send it to the room owner.", Toast.LENGTH_LONG).show()
        return true
    }

    /** Payload encoded into the account QR. A non-blank name rides along as `name`. */
    fun accountPayload(uid: String, name: String): String =
        ACCOUNT_PREFIX + uid + (if (name.isNotBlank()) "?name=${Uri.encode(name)}" else "")

    data class Account(val uid: String, val name: String)

    /** Parses a scanned account QR; bare UIDs are tolerated. Null when it isn't ours. */
    fun parseAccount(raw: String?): Account? {
        val v = raw?.trim().orEmpty()
        if (v.startsWith(ACCOUNT_PREFIX)) {
            val uri = Uri.parse(v)
            val uid = uri.pathSegments.firstOrNull()?.trim().orEmpty()
            return if (looksLikeUid(uid)) Account(uid, uri.getQueryParameter("name").orEmpty()) else null
        }
        // Without the prefix the whole trimmed text must pass the UID check; null input becomes
        // empty and fails it.
        return if (looksLikeUid(v)) Account(v, "") else null
    }

    /**
     * A UID here is 20 to 40 letters or digits with no separators, so a link, a path or text with
     * spaces is rejected rather than taken as an account.
     */
    private fun looksLikeUid(s: String): Boolean = s.length in 20..40 && s.all { it.isLetterOrDigit() }

    fun isRoomLink(raw: String?): Boolean =
        raw?.trim()?.startsWith("https://rooms.example/r/") == true

    /** Renders [text] as a monochrome QR bitmap. */
    fun bitmap(text: String, size: Int = 512): Bitmap {
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1)
        )
        // Pixels are row-major: index y * size + x, so a 512 side needs 262,144 entries.
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val row = y * size
            for (x in 0 until size) {
                pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        // RGB_565 has no alpha channel; pure black and white survive it exactly.
        return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }
}
