package com.example.toa

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream

// Картинка для экрана молитвы, хранится локально в файле.
object PrayerScreen {

    private const val TAG = "PrayerScreen"
    private const val FILE = "prayer_wallpaper.jpg"

    // Самая длинная сторона после подгонки
    private const val MAX_SIDE = 1920

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    fun hasPicture(ctx: Context): Boolean = file(ctx).exists()

    // Готовая картинка для отрисовки, либо null если её ещё не выбрали
    fun load(ctx: Context): Bitmap? {
        return try {
            // decodeFile returns null for an unreadable file, so callers get null as if no picture
            // were chosen.
            if (!hasPicture(ctx)) null else BitmapFactory.decodeFile(file(ctx).absolutePath)
        } catch (e: Exception) {
            Log.w(TAG, "Could not read the prayer picture: ${e.message}")
            null
        }
    }

    fun clear(ctx: Context) {
        file(ctx).delete()
    }

    // Берёт картинку по uri, уменьшает до разумного размера и сохраняет.
    // Возвращает true, если всё прошло успешно.
    fun save(ctx: Context, uri: Uri): Boolean {
        return try {
            // Сначала смотрим только размеры, чтобы прикинуть сжатие
            val sizeOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, sizeOptions)
            }

            // Without a bounds pass outWidth stays -1, so sampleSize stays 1.
            val largest = maxOf(sizeOptions.outWidth, sizeOptions.outHeight)
            var sampleSize = 1
            // Halve until the longest side is at most twice MAX_SIDE, so the exact resize below
            // starts from a smaller bitmap. Example: 8000 px gives 8000→4000→2000 at sampleSize 4,
            // which is under 3840.
            while (largest / sampleSize > MAX_SIDE * 2) sampleSize *= 2

            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            // Opens the uri a second time because the first stream was consumed by the bounds
            // pass.
            var source = ctx.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, decodeOptions)
            } ?: return false

            // Финально подгоняем под лимит, сохраняя пропорции
            val biggest = maxOf(source.width, source.height)
            // Only shrinks; images already within MAX_SIDE keep their size. Example: 3000x2000
            // scales by 0.64 to 1920x1280.
            if (biggest > MAX_SIDE) {
                val scale = MAX_SIDE.toFloat() / biggest
                source = Bitmap.createScaledBitmap(
                    source,
                    (source.width * scale).toInt(),
                    (source.height * scale).toInt(),
                    true
                )
            }

            // Overwrites the previous picture in place; JPEG quality 85.
            FileOutputStream(file(ctx)).use { out ->
                source.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Could not save the prayer picture: ${e.message}")
            false
        }
    }
}
