/*
 * Lists finished mp4 clips in one directory, serves one by ID, builds a JSON index with a watched
 * flag for each viewer, and streams a clip as chunked messages. Every lookup goes through
 * completed, so the index, find and markWatched all apply the same size, retention and location
 * filters. Watched state is kept in a sidecar JSON array named after the clip with a .watched
 * extension, and markWatched rewrites that sidecar.
 */
package home.garrizo

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption

// Lists bounded completed local Station clips for replay and transfers them in chunks.
object StationRecordings {
    /**
     * This is 64 MiB, and both the listing and the transfer reject files that are empty or larger
     * than it.
     */
    const val MAX_BYTES = 64L * 1024 * 1024

    // Excludes the active recording, empty or oversized files, expired clips and files outside the directory.
    fun completed(directory: File, active: String?, now: Long = System.currentTimeMillis()): List<File> =
        directory.listFiles().orEmpty().filter { file ->
            file.isFile && file.extension == "mp4" && file.name != active &&
                file.length() in 1..MAX_BYTES && !ClipRetention.expired(file.lastModified(), now) &&
                file.canonicalFile.parentFile == directory.canonicalFile
        }.sortedByDescending(File::lastModified).take(100)

    fun find(directory: File, active: String?, id: String, now: Long = System.currentTimeMillis()): File {
        // The ID must be a bare file name of 1 to 160 characters with no separator, so "../x.mp4"
        // fails here with IllegalArgumentException, while a valid name that is filtered out fails
        // with IllegalStateException instead.
        require(id.length in 1..160 && id == File(id).name && '/' !in id && '\\' !in id) { "Invalid recording ID" }
        return completed(directory, active, now).firstOrNull { it.name == id }
            ?: throw IllegalStateException("Recording expired or unavailable")
    }

    fun index(directory: File, active: String?, now: Long = System.currentTimeMillis(), viewer: String = ""): JSONArray =
        JSONArray(completed(directory, active, now).map {
            // The created and bytes values are read from file metadata each time the index is
            // built.
            JSONObject().put("id", it.name).put("created", it.lastModified()).put("bytes", it.length())
                .put("watched", viewer in watchedBy(it))
        })

    /**
     * A missing sidecar, malformed JSON, a non-string entry or more than 256 entries all yield an
     * empty set, so the clip shows as unwatched.
     */
    private fun watchedBy(file: File): Set<String> = runCatching {
        val array = JSONArray(File(file.parentFile, "${file.nameWithoutExtension}.watched").readText())
        require(array.length() <= 256)
        (0 until array.length()).map(array::getString).toSet()
    }.getOrDefault(emptySet())

    /**
     * Synchronized on the object, so concurrent calls cannot lose each other's viewer during the
     * read, add and write; readers are not synchronized.
     */
    @Synchronized fun markWatched(
        directory: File,
        active: String?,
        id: String,
        viewer: String,
        now: Long = System.currentTimeMillis(),
    ) {
        require(viewer.length in 1..512)
        val recording = find(directory, active, id, now)
        // Set union means a repeat viewer leaves the size unchanged, while a 257th distinct viewer
        // fails the check below.
        val updated = watchedBy(recording) + viewer
        require(updated.size <= 256)
        val target = File(directory, "${recording.nameWithoutExtension}.watched")
        val temporary = File(directory, "${recording.nameWithoutExtension}.watched.tmp")
        try {
            temporary.writeText(JSONArray(updated.toList()).toString())
            // The sidecar is replaced only after the whole array has been written to the temporary
            // file.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // This removes the temporary file after a failed write, and after a successful move
            // the file is already gone, so the delete does nothing.
            temporary.delete()
        }
    }

    /**
     * It sends MOTION_VIDEO with the length, then base64 MOTION_DATA chunks of at most CHUNK
     * bytes, then MOTION_END; a 200 KiB file goes out as 96, 96 and 8 KiB.
     */
    fun transfer(file: File, send: (JSONObject) -> Unit) {
        RandomAccessFile(file, "r").use { input ->
            val length = input.length()
            require(length in 1..MAX_BYTES)
            send(JSONObject().put("kind", "MOTION_VIDEO").put("bytes", length))
            val buffer = ByteArray(CHUNK)
            var sent = 0L
            while (sent < length) {
                // Reads are capped at the bytes that remain, so data appended after length() was
                // taken is never sent.
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), length - sent).toInt())
                // A truncated file that returns -1 throws here instead of looping forever.
                check(read > 0)
                send(JSONObject().put("kind", "MOTION_DATA")
                    .put("data", Crypto.b64(buffer.copyOf(read))))
                sent += read
            }
            send(JSONObject().put("kind", "MOTION_END").put("bytes", sent))
        }
    }

    const val CHUNK = 96 * 1024
}
