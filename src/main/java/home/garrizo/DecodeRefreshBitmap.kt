/*
 * Decodes the whole byte array into a bitmap, or returns null when the bytes are not an image.
 */
package home.garrizo

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeRefreshBitmap(bytes: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
