/*
 * Stores telemetry events as JSON lines in a ring of size-capped segment files, with the newest in
 * events-0, and tracks upload progress with a saved acknowledged sequence number. Each event gets
 * an increasing seq. append rotates the segments when events-0 is full, batch and pending read
 * every event above the cursor, and acknowledge moves the cursor forward.
 */
package home.garrizo

import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class TelemetryJournal(private val directory: File, private val segmentBytes: Long = 2L * 1024 * 1024, private val segments: Int = 4) {
    private val cursor = File(directory, "ack.txt"); private var acknowledged = 0L; private var sequence = 0L; var evicted = 0L; private set
    /**
     * On start, sequence resumes from the larger of the highest stored seq and the cursor, so seq
     * numbers are not reused after a restart or a clear.
     */
    init { directory.mkdirs(); acknowledged = runCatching { cursor.readText().trim().toLong() }.getOrDefault(0L); scan { sequence = maxOf(sequence, it.getLong("seq")) }; sequence = maxOf(sequence, acknowledged)
        // Cut off a partially written last line of the newest segment
        segment(0).takeIf { it.exists() && it.length() > 0 }?.let { f -> RandomAccessFile(f, "rw").use { stream -> var end = stream.length(); stream.seek(end - 1); if (stream.read() != '\n'.code) { while (end > 0) { stream.seek(end - 1); if (stream.read() == '\n'.code) break; end -= 1 }; stream.setLength(end) } } } }
    private fun segment(index: Int) = File(directory, "events-$index.jsonl")
    /**
     * Reads the oldest segment first and silently skips lines that fail to parse.
     */
    private fun scan(action: (JSONObject) -> Unit) { for (index in segments - 1 downTo 0) segment(index).takeIf { it.exists() }?.let { file -> BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { reader -> reader.lineSequence().forEach { line -> runCatching { JSONObject(line) }.getOrNull()?.let(action) } } } }
    @Synchronized fun append(event: JSONObject) {
        sequence += 1;
        event.put("seq", sequence).put("eventId", UUID.randomUUID().toString());
        val bytes = (event.toString() + "\n").encodeToByteArray();
        require(bytes.size <= 16 * 1024);
        // When events-0 would exceed segmentBytes, the oldest segment's lines are added to evicted
        // and the file is deleted. Each remaining file then shifts up one index (with 4 segments,
        // events-2 becomes events-3), so the write below starts a fresh events-0.
        if (segment(0).length() + bytes.size > segmentBytes) { if (segment(segments - 1).exists()) { BufferedReader(InputStreamReader(FileInputStream(segment(segments - 1)), Charsets.UTF_8)).use { reader -> evicted += reader.lineSequence().count().toLong() }; check(segment(segments - 1).delete()) }
            for (index in segments - 2 downTo 0) if (segment(index).exists()) check(segment(index).renameTo(segment(index + 1))) }
        FileOutputStream(segment(0), true).use { it.write(bytes) }
    }
    @Synchronized fun batch(limit: Int = 100) = buildList { scan { if (it.getLong("seq") > acknowledged) add(it) } }.sortedBy { it.getLong("seq") }.take(limit)
    @Synchronized fun pending() = buildList { scan { if (it.getLong("seq") > acknowledged) add(it) } }.size
    @Synchronized fun pendingSpeech() = buildList { scan { if (it.getLong("seq") > acknowledged && it.optString("event") == "SPEECH_TEST_RESULT") add(it) } }
    @Synchronized fun acknowledge(seq: Long) {
        require(seq <= sequence)
        acknowledged = maxOf(acknowledged, seq)
        // Writing a temp file and then moving it over ack.txt keeps the cursor file from being
        // left half-written.
        val temp = File(directory, "ack.tmp").also { it.writeText(acknowledged.toString()) }
        Files.move(temp.toPath(), cursor.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    /**
     * Acknowledging the current sequence marks every number already issued as done.
     */
    @Synchronized fun clear() { repeat(segments) { index -> segment(index).delete() }; acknowledge(sequence) }
}
