/*
 * Uploads saved motion clips to the desktop endpoint, each as a thumbnail request followed by a
 * video request. The names of uploaded clips are kept in SharedPreferences under a hash of base
 * URL and home id. The first failure ends the loop; clips not yet recorded are tried on the next
 * call.
 */
package home.garrizo

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

object MotionClipSync {
    fun upload(engine: Engine) {
        if (!ReleaseExperience.current.desktop) return
        val store = engine.context.getSharedPreferences("motion-upload", Context.MODE_PRIVATE)
        val (baseUrl, homeId, deviceToken) = VisionCredentials(engine.context).load()
        // Without an endpoint or token nothing is uploaded or pruned.
        if (baseUrl.isBlank() || deviceToken.isBlank()) return
        val clips = engine.arming.clips()
        // Uploaded clip names are tracked under a hash of the endpoint and home.
        val key = MessageDigest.getInstance("SHA-256").digest("$baseUrl/$homeId".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Intersecting with the current clip names drops names of deleted clips, so the stored set
        // only holds existing files.
        val done = (store.getStringSet(key, emptySet()) ?: emptySet()).intersect(clips.map { it.name }.toSet()).toMutableSet()
        try {
            for (clip in clips) {
                if (clip.name in done) continue
                val headers = mapOf("X-Clip-Id" to clip.nameWithoutExtension)
                // A sibling .jpg is used when present; otherwise a frame is taken from the video.
                val thumbnail = File(clip.parentFile, "${clip.nameWithoutExtension}.jpg")
                    .takeIf(File::exists)?.readBytes() ?: firstVideoFrame(clip)
                VisionClient.request(baseUrl, homeId, deviceToken, thumbnail,
                    route = "/recordings/upload", extraHeaders = headers + ("X-Media-Part" to "thumbnail"))
                VisionClient.request(baseUrl, homeId, deviceToken,
                    route = "/recordings/upload", extraHeaders = headers + ("X-Media-Part" to "video"), uploadFile = clip)
                done += clip.name
                // Record each uploaded clip immediately so a later failure does not upload it again.
                store.edit().putStringSet(key, done.toSet()).apply()
            }
        } catch (error: Exception) {
            engine.arming.detail("Clip saved locally; desktop upload pending (${error.javaClass.simpleName}); retries while arming is prepared")
        } finally {
            // Also stores the pruned set when nothing was uploaded.
            store.edit().putStringSet(key, done.toSet()).apply()
        }
    }

    /**
     * Takes the sync frame nearest the start and scales it so the longer side is at most 640 px,
     * e.g. 1920×1080 becomes 640×360; smaller frames keep their size. JPEG quality is 80.
     */
    fun firstVideoFrame(clip: File): ByteArray {
        val retriever = MediaMetadataRetriever()
        val bitmap = try {
            retriever.setDataSource(clip.absolutePath)
            retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            // The retriever is released before the null check, so it is freed even when no frame
            // is read.
            retriever.release()
        } ?: error("Cannot read clip thumbnail")
        val scale = minOf(1f, 640f / maxOf(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
        val bytes = ByteArrayOutputStream().use { stream ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            stream.toByteArray()
        }
        // Scaling can return the source bitmap itself, so recycling it twice is avoided.
        if (scaled !== bitmap) scaled.recycle()
        bitmap.recycle()
        return bytes
    }
}
