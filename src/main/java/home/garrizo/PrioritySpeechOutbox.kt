/*
 * Durable queue of speech events, one JSON file per eventId, read oldest first and deleted on
 * acknowledgement.
 */
package home.garrizo

import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class PrioritySpeechOutbox(private val directory: File) {
    init { directory.mkdirs() }

    @Synchronized
    fun persist(original: JSONObject) {
        require(original.getString("event") == "SPEECH_TEST_RESULT" || original.getString("event") == "WAKE_FLOW")
        // Works on a copy so the caller's object is untouched. Missing ids get a random UUID and
        // seq 0.
        val event = JSONObject(original.toString())
        if (!event.has("eventId")) event.put("eventId", UUID.randomUUID().toString())
        if (!event.has("seq")) event.put("seq", 0)
        // UUID.fromString throws on non-UUID ids, so only UUID-shaped file names are created. An
        // id that is already stored is silently skipped.
        val id = UUID.fromString(event.getString("eventId")).toString()
        val target = File(directory, "$id.json")
        if (target.exists()) return
        val bytes = event.toString().toByteArray()
        require(bytes.size <= 16 * 1024)
        val temporary = File(directory, "$id.tmp")
        // The data is written and fsynced to a temporary file, then atomically renamed, so next
        // never reads a partial .json file.
        temporary.outputStream().use {
            it.write(bytes)
            it.fd.sync()
        }
        Files.move(
            temporary.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    @Synchronized
    fun next(): JSONObject? =
        directory.listFiles()
            .orEmpty()
            .filter { it.extension == "json" }
            .minByOrNull { it.lastModified() }
            ?.let { JSONObject(it.readText()) }

    @Synchronized
    fun acknowledge(event: JSONObject) {
        val id = UUID.fromString(event.getString("eventId")).toString()
        val deleted = File(directory, "$id.json").delete()
        // Fails if the file was already gone.
        check(deleted)
    }
}
