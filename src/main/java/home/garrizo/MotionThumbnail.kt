/*
 * Turns a camera frame into a small upright JPEG. The frame is scaled so its longer side is at
 * most 640 px, rotated by the frame's reported rotation, and compressed at quality 80. The
 * intermediate bitmaps are recycled afterwards.
 */
package home.garrizo

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

object MotionThumbnail {
    fun capture(image: ImageProxy): ByteArray {
        val bitmap = image.toBitmap()
        // The scale is capped at 1 so small frames are never enlarged. For example, 1920x1080
        // gives 640/1920 = 0.333, which becomes 640x360; coerceAtLeast keeps each side at one
        // pixel or more.
        val scale = min(1f, 640f / max(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        val upright = if (image.imageInfo.rotationDegrees == 0) scaled else Bitmap.createBitmap(
            scaled, 0, 0, scaled.width, scaled.height,
            Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }, true
        )
        return try {
            ByteArrayOutputStream().use {
                upright.compress(Bitmap.CompressFormat.JPEG, 80, it)
                it.toByteArray()
            }
        } finally {
            // Each bitmap is recycled only if a step did not hand back its own input, so no bitmap
            // is recycled twice.
            if (upright != scaled) upright.recycle()
            if (scaled != bitmap) scaled.recycle()
            bitmap.recycle()
        }
    }
}
