/*
 * Downloads one file over HTTP into a partial file that can be resumed, and checks it against an
 * expected size and SHA-256 hex digest. A JSON sidecar next to the partial file records the URL,
 * the expected hash, the bytes written, a hash of those bytes and a server validator. transfer
 * reads this sidecar first and throws it away when anything disagrees, then rewrites it atomically
 * as data arrives. When resuming, the request sends Range and If-Range, and the bytes already on
 * disk are fed into the running digest before new bytes are appended. Integrity failures delete
 * both files through reset; other failures keep them for a later call.
 */
package home.garrizo

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Each transfer gets its connection from open and applies readTimeoutMillis to it; the connect
 * timeout is fixed at 10 seconds.
 */
class RangeDownload(
    private val readTimeoutMillis: Int = 15_000,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) {
    // Set only once a response status has been read: offset on 206, otherwise 0. A call that fails
    // earlier leaves the previous value.
    var resumedFrom = 0L
        private set

    fun transfer(
        url: String,
        part: File,
        size: Long,
        sha: String,
        allowed: () -> Boolean = { true },
        progress: (Long) -> Unit = {}
    ) {
        // For model.bin the sidecar is model.bin.json; a missing or malformed sidecar becomes
        // empty state, so offset is 0.
        val meta = File("${part.path}.json")
        var state = try {
            JSONObject(meta.readText())
        } catch (e: Throwable) {
            JSONObject()
        }
        var offset = state.optLong("bytes", 0L)
        // Saved progress is dropped if it names another URL or hash, lies outside 0..size, or the
        // partial file is missing or shorter than recorded. For example, bytes=5000 with a
        // 4000-byte file resets.
        if (state.optString("url") != url || state.optString("sha") != sha ||
            offset > size || offset < 0 || !part.isFile || part.length() < offset
        ) {
            reset(part, meta)
            offset = 0L
            state = JSONObject()
        }
        if (offset > 0L) {
            // Cuts off bytes written after the last persist, so the file matches the recorded
            // count before partialSha confirms its content.
            RandomAccessFile(part, "rw").use { it.setLength(offset) }
            if (LocalCatalogue.digest(part) != state.optString("partialSha")) {
                reset(part, meta)
                offset = 0L
                state = JSONObject()
            }
        }
        // A file completed by an earlier call is verified locally without any request; a size of 0
        // always goes to the network.
        if (offset == size && offset > 0L) {
            if (LocalCatalogue.digest(part) != sha) {
                reset(part, meta)
                throw InvalidArtifact("Downloaded model SHA-256 mismatch")
            }
            progress(size)
            return
        }
        // allowed is checked here and before every chunk; false throws IOException and keeps the
        // files for resuming.
        if (!allowed()) throw IOException("Waiting for unmetered Wi-Fi")
        val connection = open(URL(url))
        connection.setRequestProperty("User-Agent", "GarrizoHome/0.4.120")
        connection.connectTimeout = 10_000
        connection.readTimeout = readTimeoutMillis
        // Asks for an uncompressed body, so Content-Length and byte counts match the bytes on
        // disk.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (offset > 0L) {
            connection.setRequestProperty("Range", "bytes=$offset-")
            // Only resume if the remote file still matches the saved validator.
            state.optString("validator").takeIf { it.isNotEmpty() }?.let {
                connection.setRequestProperty("If-Range", it)
            }
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var written = offset
        var lastSavedOffset = offset

        // Flushes the partial file and records resumable state next to it.
        fun persist(output: RandomAccessFile) {
            // The data is synced before the sidecar is written, so the recorded count never runs
            // ahead of what is on disk.
            output.fd.sync()
            // A clone hashes the bytes so far without ending the running digest; if cloning fails,
            // the file is rehashed instead.
            val partial = runCatching {
                val copy = digest.clone() as MessageDigest
                copy.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            }.getOrElse { LocalCatalogue.digest(part) }
            val saved = JSONObject()
                .put("url", url)
                .put("sha", sha)
                .put("bytes", written)
                .put("partialSha", partial)
                .put("validator", connection.getHeaderField("ETag")?.takeUnless { it.startsWith("W/") }
                    ?: connection.getHeaderField("Last-Modified").orEmpty())
            // Writing to a temp file and then replacing the sidecar leaves either the whole old
            // sidecar or the whole new one.
            val temp = File("${meta.path}.tmp")
            temp.writeText(saved.toString())
            Files.move(
                temp.toPath(),
                meta.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
            lastSavedOffset = written
        }

        try {
            val status = connection.responseCode
            resumedFrom = if (status == HttpURLConnection.HTTP_PARTIAL) offset else 0L
            // 416 means the requested range is not satisfiable; the state is cleared, so the next
            // call starts at zero.
            if (status == 416) {
                reset(part, meta)
                throw IOException("Range no longer available; retrying from start")
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw IOException("Download HTTP $status")
            }
            val encoding = connection.getHeaderField("Content-Encoding")
            require(encoding == null || encoding == "identity") { "Unexpected compressed model response" }
            val validator = connection.getHeaderField("ETag")?.takeUnless { it.startsWith("W/") }
                ?: connection.getHeaderField("Last-Modified").orEmpty()
            // A 206 must cover offset through size-1 of a file of length size. For offset 1000 and
            // size 5000 it must be "bytes 1000-4999/5000".
            if (status == HttpURLConnection.HTTP_PARTIAL) {
                val match = Regex("""bytes (\d+)-(\d+)/(\d+)""")
                    .matchEntire(connection.getHeaderField("Content-Range").orEmpty())
                    ?: throw IOException("Invalid Content-Range")
                val (start, end, total) = match.destructured
                if (start.toLong() != offset || total.toLong() != size || end.toLong() != size - 1L) {
                    throw IOException("Unexpected resumed model range")
                }
                // A different validator means the remote file changed, so the kept prefix cannot
                // be reused.
                if (offset > 0L && state.optString("validator").isNotEmpty() &&
                    validator != state.optString("validator")
                ) {
                    reset(part, meta)
                    throw IOException("Model changed at source; retrying from start")
                }
            } else {
                // A 200 carries the whole body, so writing restarts at zero and setLength below
                // drops the old bytes.
                offset = 0L
            }
            val contentLength = connection.getHeaderFieldLong("Content-Length", -1L)
            if (contentLength >= 0L && contentLength != size - offset) {
                throw IOException("Model response size mismatch")
            }
            // Rehashes the kept prefix so the final digest covers the whole file.
            if (offset > 0L) {
                BufferedInputStream(FileInputStream(part)).use { input ->
                    val bytes = ByteArray(256 * 1024)
                    while (true) {
                        val count = input.read(bytes)
                        if (count < 0) break
                        digest.update(bytes, 0, count)
                    }
                }
            }
            RandomAccessFile(part, "rw").use { output ->
                output.setLength(offset)
                output.seek(offset)
                written = offset
                lastSavedOffset = offset
                // An early persist records the new validator and start offset before any bytes
                // stream in.
                persist(output)
                progress(written)
                try {
                    (connection.inputStream.buffered()).use { input ->
                        val bytes = ByteArray(256 * 1024)
                        while (true) {
                            if (!allowed()) throw IOException("Paused; waiting for unmetered Wi-Fi")
                            val count = input.read(bytes)
                            if (count < 0) break
                            // Growing past size counts as an integrity failure, so both files are
                            // deleted.
                            if (written + count > size) throw InvalidArtifact("Model exceeds catalogue size")
                            output.write(bytes, 0, count)
                            digest.update(bytes, 0, count)
                            written += count
                            progress(written)
                            // Checkpoints roughly every 16 MiB of new data.
                            if (written - lastSavedOffset >= 16L * 1024 * 1024) persist(output)
                        }
                    }
                } finally {
                    // Runs on a pause or a read error as well, so progress made so far is saved.
                    persist(output)
                }
                if (written != size) throw IOException("Interrupted download; saved $written of $size bytes")
                if (digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } != sha) {
                    throw InvalidArtifact("Downloaded model SHA-256 mismatch")
                }
            }
            connection.disconnect()
        } catch (error: InvalidArtifact) {
            reset(part, meta)
            connection.disconnect()
            throw error
        } catch (error: Throwable) {
            connection.disconnect()
            throw error
        }
    }

    private fun reset(part: File, meta: File) {
        part.delete()
        meta.delete()
    }

    // Marks content that can never become valid, so callers can tell it apart from errors worth
    // retrying.
    class InvalidArtifact(message: String) : IOException(message)
}
