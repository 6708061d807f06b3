/*
 * Prunes a directory of mp4 clips and the files named after them: a jpg thumbnail and watched
 * markers. A clean runs three passes: it removes clips that have expired by age, removes the
 * oldest clips while clips plus thumbnails exceed a byte cap, and then removes jpg or watched
 * files whose clip is gone. The clip named by activeName is excluded from every pass, along with
 * its own sidecars.
 */
package home.garrizo

import java.io.File

object ClipRetention {
  /**
   * 24 hours in milliseconds, 86,400,000.
   */
  const val DURATION_MS = 24L * 60 * 60 * 1000

  private fun listClips(directory: File, activeName: String?) =
    directory.listFiles().orEmpty().filter {
      it.isFile && it.extension == "mp4" && it.name != activeName
    }

  private fun thumbnailOf(directory: File, clip: File) =
    File(directory, "${clip.nameWithoutExtension}.jpg")

  private fun removeClip(directory: File, clip: File): Boolean {
    // Sidecars are removed only after the clip itself is deleted, so a failed delete leaves the
    // group intact.
    if (!clip.delete()) return false
    thumbnailOf(directory, clip).delete()
    File(directory, "${clip.nameWithoutExtension}.watched").delete()
    File(directory, "${clip.nameWithoutExtension}.watched.tmp").delete()
    return true
  }

  /**
   * A creation time later than now never expires, so files dated ahead of the clock are kept.
   */
  fun expired(created: Long, now: Long) = created <= now && now - created >= DURATION_MS

  /**
   * Deletes clips that are at least 24 hours old, then the oldest clips while the total size
   * exceeds [maxBytes], then sidecar files whose clip no longer exists.
   */
  fun clean(
    directory: File,
    now: Long,
    activeName: String? = null,
    maxBytes: Long = 1024L * 1024 * 1024
  ) {
    listClips(directory, activeName).filter { expired(it.lastModified(), now) }
      .forEach { removeClip(directory, it) }
    // The directory is listed again after the expiry pass; the total counts each clip plus its
    // thumbnail only.
    var total = listClips(directory, activeName).sumOf { it.length() + thumbnailOf(directory, it).length() }
    // Oldest first, e.g. with a 1 GiB cap and 1.2 GiB stored, old clips go until the total is at
    // most 1 GiB; a failed delete leaves the total unchanged, so the next clip is tried.
    listClips(directory, activeName).sortedBy { it.lastModified() }.forEach { clip ->
      if (total > maxBytes) {
        val bytes = clip.length() + thumbnailOf(directory, clip).length()
        if (removeClip(directory, clip)) total -= bytes
      }
    }
    // Remove orphan sidecars.
    directory.listFiles().orEmpty().filter {
      // Sidecars of the active clip are kept by comparing against its name without the extension.
      it.isFile && it.extension in setOf("jpg", "watched") &&
        it.nameWithoutExtension != activeName?.substringBeforeLast('.') &&
        !File(directory, "${it.nameWithoutExtension}.mp4").exists()
    }.forEach { it.delete() }
  }
}
