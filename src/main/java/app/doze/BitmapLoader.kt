package app.doze

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Loads a picture file (e.g. the user's background image) at the size a notification needs. */
object BitmapLoader {
    /**
     * The picture at path scaled to width x height; it is read at the largest power-of-two
     * reduction that is still at least that size, so a large photo is never read whole. Null when
     * the file is not a picture.
     */
    @JvmStatic
    fun decode(path: String, width: Int, height: Int): Bitmap? {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sample
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        return Bitmap.createScaledBitmap(bitmap, width.coerceAtLeast(1), height.coerceAtLeast(1), true)
    }
}
