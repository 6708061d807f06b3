/*
 * Appends one JSON line per recognition event to a size-capped file, rotating it into a single
 * ".previous" file, and can export both as one file. All disk work runs on one daemon thread with
 * a 256-task queue, so writes, rotations and exports run in submission order and never overlap.
 * Failures never reach callers; error keeps only the simple name of the last exception.
 */
package home.garrizo

import java.io.File
import java.time.Instant
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class IdleRecognitionLog(
    private val file: File,
    private val limit: Long = 1_048_576L / 4L,
) {
    private val previous = File(file.parentFile, file.name + ".previous")
    private val writer = ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(256),
        { runnable -> Thread(runnable, "idle-recognition-log").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    ).apply { allowCoreThreadTimeOut(true) }

    @Volatile
    var error: String? = null
        private set

    fun record(session: String, stage: String, detail: String, elapsed: Long) {
        // The timestamp is taken on the calling thread, so it marks when the event happened rather
        // than when the write ran.
        val line = JSONObject()
            .put("timestamp", Instant.now().toString())
            .put("elapsedMs", elapsed)
            .put("sessionId", session)
            .put("event", stage)
            .put("detail", detail.take(200))
            .toString() + "\n"
        submit {
            file.parentFile?.mkdirs()
            val bytes = line.toByteArray(Charsets.UTF_8)
            // A missing file has length 0. Example: at 262000 bytes, a 200-byte line passes
            // 262144, so the old previous is deleted, the current file becomes previous, and the
            // line starts a new file.
            if (file.length() + bytes.size > limit) {
                check(!previous.exists() || previous.delete())
                check(!file.exists() || file.renameTo(previous))
            }
            file.appendBytes(bytes)
        }
    }

    /**
     * When the queue is full, AbortPolicy throws on the caller's thread, so both the enqueue and
     * the task are guarded and the event is dropped.
     */
    private fun submit(action: () -> Unit) {
        try {
            writer.execute {
                try {
                    action()
                } catch (e: Exception) {
                    error = e.javaClass.simpleName
                }
            }
        } catch (e: Exception) {
            error = e.javaClass.simpleName
        }
    }

    /**
     * The older previous file is copied before the current one. done gets target on the writer
     * thread, or null on failure, which is on the caller's thread if the task was rejected.
     */
    fun export(target: File, done: (File?) -> Unit) {
        try {
            writer.execute {
                val exported = runCatching {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { output ->
                        for (source in listOf(previous, file)) {
                            if (!source.exists()) continue
                            source.inputStream().use { it.copyTo(output) }
                        }
                    }
                    target
                }
                exported.onSuccess(done).onFailure {
                    error = it.javaClass.simpleName
                    done(null)
                }
            }
        } catch (e: Exception) {
            error = e.javaClass.simpleName
            done(null)
        }
    }
}
