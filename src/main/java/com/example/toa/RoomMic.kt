package com.example.toa

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Leaving your phone in the room so it can hear the taqbeer.
 *
 * Two separate settings:
 *
 *  - **Whether to listen** — a switch, off unless turned on.
 *  - **Which microphone** — chosen once and remembered; [AUTO] by default.
 */
object RoomMic {
    private const val PREFS = "toa_room_mic"
    private const val KEY_DEVICE = "device"

    const val AUTO = "auto"

    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Falls back to AUTO when nothing has been chosen.
     */
    fun chosen(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEVICE, AUTO) ?: AUTO

    fun choose(ctx: Context, key: String) {
        // apply() saves in the background, so a read right after still sees the new value in this
        // process.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DEVICE, key).apply()
    }

    /** Anything other than the built-in microphone. */
    fun isExternal(d: AudioDeviceInfo): Boolean =
        d.type != AudioDeviceInfo.TYPE_BUILTIN_MIC

    /** The inputs Android offers, of these types only. */
    fun inputs(ctx: Context): List<AudioDeviceInfo> {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Drops every input type not in the list below, even if Android reports it.
        return am.getDevices(AudioManager.GET_DEVICES_INPUTS).filter {
            when (it.type) {
                AudioDeviceInfo.TYPE_BUILTIN_MIC,
                AudioDeviceInfo.TYPE_USB_DEVICE,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_LINE_ANALOG,
                AudioDeviceInfo.TYPE_LINE_DIGITAL,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> true
                else -> false
            }
        }
    }

    /** What we store: the type, the product name and the address. */
    fun key(d: AudioDeviceInfo): String {
        // The address is read only on Android P and later; older versions store an empty address,
        // so the key ends in "|".
        val addr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) d.address else ""
        // For example, a built-in mic with product "X" and no address is stored as the type
        // number, then "|X|".
        return "${d.type}|${d.productName}|$addr"
    }

    fun label(d: AudioDeviceInfo): String = prettyType(d.type).let { base ->
        val product = d.productName?.toString().orEmpty()
        val addr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) d.address else ""
        // The product name is left off for the built-in mic when it only repeats the phone model.
        val name = if (product.isNotBlank() && !(d.type == AudioDeviceInfo.TYPE_BUILTIN_MIC && product == Build.MODEL)) {
            " — $product"
        } else ""
        val addrPart = if (addr.isNotBlank()) " ($addr)" else ""
        base + name + addrPart
    }

    private fun prettyType(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Tablet microphone"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "USB audio"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Headset / audio jack"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth"
        AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Line input"
        else -> "Input"
    }

    // ── On or off ────────────────────────────────────────────────────────────

    /** Remembered across restarts. */
    private const val KEY_LISTEN = "listen"

    /**
     * Off unless turned on, even when the permission is granted.
     */
    fun isListening(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LISTEN, false)

    fun setListening(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LISTEN, on).apply()
    }

    /** Listening is switched on and the microphone permission is granted. */
    fun mayListen(ctx: Context): Boolean = isListening(ctx) && hasPermission(ctx)

    /** Maps -70 dB to 0 and -10 dB to 1, clamped to that range. */
    fun bar(db: Double): Double = ((db + 70.0) / 60.0).coerceIn(0.0, 1.0)
}
