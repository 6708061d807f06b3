/*
 * Records audio-pipeline telemetry in a shared MutableStateFlow of AudioSnapshot for observers.
 * Flags and counters change the flow at once on the caller's thread. Event and detail updates run
 * later on the writer thread, which also saves event lines and details to SharedPreferences when a
 * Context is given. Saved events are loaded back into the snapshot when the object is built.
 */
package home.garrizo

import android.content.Context
import android.util.Log
import java.net.SocketException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class AudioDiagnostics(context: Context? = null) {
    // Persistence runs on a single daemon thread; overflowing work is discarded
    // and failures inside queued work are swallowed.
    private val writer = ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(256),
        { runnable -> Thread(runnable, "audio-diagnostics").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardPolicy(),
    )

    init {
        // Lets the writer thread exit after 30 idle seconds; the next queued task starts a fresh
        // one.
        writer.allowCoreThreadTimeOut(true)
    }

    private fun enqueue(work: () -> Unit) {
        writer.execute { runCatching(work) }
    }

    private val prefs = context?.getSharedPreferences("diagnostic-history", Context.MODE_PRIVATE)
    /**
     * Without a Context this is empty, so nothing is restored.
     */
    private val persistedEvents = prefs?.getString("events", "").orEmpty()
    val state = MutableStateFlow(AudioSnapshot())
    // Observer invoked for every recorded event; its failures are ignored.
    var onEvent: (String, String, Map<String, String>) -> Unit = { _, _, _ -> }

    init {
        if (persistedEvents.isNotBlank()) {
            // Keeps only the newest 600 saved lines, the same cap that event applies.
            state.value = state.value.copy(events = persistedEvents.lines().takeLast(600))
        }
    }

    fun detail(key: String, value: String) {
        enqueue {
            state.update {
                // Putting a key that already exists keeps its first position, so updating it does
                // not shield it from the oldest-first trim to 100 entries.
                it.copy(
                    details = (it.details + (key to value))
                        .entries
                        .toList()
                        .takeLast(100)
                        .associate { entry -> entry.toPair() },
                )
            }
            // The whole map is rewritten as one JSON object on every change.
            prefs?.edit()?.putString("details", JSONObject(state.value.details).toString())?.apply()
        }
    }

    fun event(name: String, detail: String = "", fields: Map<String, String> = emptyMap()) {
        enqueue {
            runCatching { onEvent(name, detail, fields) }
            val timestamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())
            // Trimming drops the trailing space when detail is empty, giving "<time> CAPTURE
            // STARTED".
            val line = "$timestamp $name $detail".trim().take(500)
            Log.i("GarrizoAudio", line)
            state.update { it.copy(events = (it.events + line).takeLast(600)) }
            prefs?.edit()?.putString("events", state.value.events.joinToString("\n"))?.apply()
            // For these names the latest occurrence is also kept as a detail. For example,
            // HEARTBEAT SENT with detail "ok" stores the key "Last HEARTBEAT SENT". The detail
            // call queues another task behind this one.
            if (name in setOf("HEARTBEAT SENT", "HEARTBEAT RECEIVED", "INCOMING CONNECTION", "RECONNECT FAILURE")) {
                detail("Last $name", "$timestamp $detail")
            }
        }
    }

    fun capture(value: Boolean) {
        // The flag changes right away; the matching event line shows up only once the writer runs
        // it.
        state.update { it.copy(capture = value) }
        event(if (value) "CAPTURE STARTED" else "CAPTURE STOPPED")
    }

    fun playback(value: Boolean) {
        state.update { it.copy(playback = value) }
        event(if (value) "PLAYBACK STARTED" else "PLAYBACK STOPPED")
    }

    /**
     * Counters change synchronously and are never persisted.
     */
    fun captured() = state.update { it.copy(captured = it.captured + 1) }

    fun sent() = state.update { it.copy(sent = it.sent + 1) }

    fun received() = state.update { it.copy(received = it.received + 1) }

    fun played(count: Int) = state.update { it.copy(bytesPlayed = it.bytesPlayed + count) }

    fun route(value: String) {
        // Only a real change logs an event, so repeated reports of the same route stay quiet.
        if (state.value.route != value) {
            state.update { it.copy(route = value) }
            event("AUDIO ROUTE", value)
        }
    }

    fun error(stage: String, error: Throwable) {
        // Only messages from socket, TLS and AudioPathFailure exceptions are kept, cut to 180
        // characters; any other message is replaced by a fixed placeholder.
        val detail = when (error) {
            is SocketException, is SocketTimeoutException, is SSLException, is AudioPathFailure ->
                error.message.orEmpty()
            else -> "Details omitted (payload-safe)"
        }.take(180)
        val message = "$stage: ${error.javaClass.simpleName} - $detail"
        state.update { it.copy(error = message) }
        event(
            "ERROR",
            message,
            mapOf(
                "stage" to stage,
                "exceptionClass" to error.javaClass.name,
                "exceptionMessage" to detail,
            ),
        )
        Log.e("GarrizoAudio", message)
    }

    fun resetCounters() {
        // Clears the in-memory counters, error and event list, while capture, playback, route and
        // details keep their values.
        state.update {
            it.copy(
                captured = 0,
                sent = 0,
                received = 0,
                bytesPlayed = 0,
                error = "None",
                events = emptyList(),
            )
        }
    }
}
