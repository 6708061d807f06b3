/*
 * Runs one visual question at a time against a paired vision service and publishes its progress
 * and result through a state flow and the engine's status line. ask() starts a coroutine that
 * posts the question and polls a pending remote job until it finishes, then either asks for a
 * local camera capture or stores, speaks and later expires the answer. A generation counter shared
 * by ask(), cancel() and request() makes late results, sockets and expiry timers from superseded
 * questions drop themselves. cancel() stops everything at once and closes open sockets so that
 * blocking network calls return early.
 */
package home.garrizo

import android.content.Context
import android.os.SystemClock
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

internal class VisionQuestions(private val engine: Engine) {
    val state = MutableStateFlow(VisionQuestionState())
    var speak = true
    /**
     * Bumped by every ask() and cancel(); each coroutine captures its own value as an epoch and
     * acts only while the two still match.
     */
    private var generation = 0
    private var expiry: Job? = null
    /**
     * Sockets currently used by request(), kept so cancel() can close them from another thread and
     * break a blocking read.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Holds the epoch of the question that may open the camera, so only that question can turn a
     * camera-off reply into a camera request.
     */
    private var automaticCameraEpoch: Int? = null

    fun cancel(clear: Boolean = false) {
        engine.diagnostics.event("VISION QUESTION CANCEL", "clear=$clear mode=${state.value.mode}")
        val previous = state.value.answer
        // Bumping first makes any result or error that is still in flight fail its epoch check and
        // be discarded.
        generation += 1
        VisionSharing.cancel(engine.context)
        task?.cancel()
        task = null
        disableAutomaticCamera()
        expiry?.cancel()
        expiry = null
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
        // Only an unfinished question is marked cancelled; a finished answer stays visible unless
        // clear is set.
        if (state.value.busy) state.value = state.value.copy(busy = false, answer = "Visual question cancelled.", mode = "cancelled")
        if (clear) {
            state.value = VisionQuestionState()
            // The status is replaced only if it still shows the old answer, so a newer message is
            // not overwritten.
            if (previous.isNotBlank() && engine.status.value == previous) engine.status.value = "Temporary visual answer cleared."
        }
    }

    fun cameraFailed(question: String, message: String) {
        // Cancelling first bumps the generation, so a running question cannot overwrite the error
        // state set below.
        cancel()
        val spoken = if (speak) engine.speakVisionAnswer(message).label else "Speech off"
        state.value = VisionQuestionState(question = question, answer = message, mode = "error", speech = spoken)
        engine.status.value = message
    }

    fun disableAutomaticCamera() {
        automaticCameraEpoch = null
        if (state.value.cameraRequested) state.value = state.value.copy(cameraRequested = false, mode = "cancelled")
    }

    /**
     * Hands out a pending camera request once: the flag is cleared as the question is returned, so
     * a second call returns null until ask() sets it again.
     */
    fun takeCameraRequest(): String? {
        val current = state.value
        if (!engine.experimentalAi.value) {
            disableAutomaticCamera()
            return null
        }
        if (!current.cameraRequested) return null
        state.value = current.copy(cameraRequested = false, mode = "opening_camera")
        return current.question
    }

    private var task: Job? = null

    fun ask(question: String, room: String = "", automaticCamera: Boolean = false) {
        if (!engine.experimentalAi.value) {
            engine.status.value = "Vision is off. Enable Vision in Settings. The camera stays off until you open a camera session."
            engine.speakVisionAnswer(engine.status.value)
            return
        }
        if (state.value.busy) {
            engine.status.value = "A visual question is already pending."
            return
        }
        // The question must be non-blank and at most 1000 characters; longer or blank input leaves
        // the state untouched.
        if (question.isBlank() || question.length > 1000) {
            engine.status.value = "Enter a question of 1–1000 characters."
            return
        }

        engine.diagnostics.event("VISION QUESTION START", "automatic=$automaticCamera")
        val epoch = generation + 1
        generation = epoch
        // For a question that is not automatic this is null, which also cancels camera permission
        // left by an earlier question.
        automaticCameraEpoch = if (automaticCamera) epoch else null
        expiry?.cancel()
        expiry = null
        state.value = VisionQuestionState(busy = true, question = question)
        // The task runs on the main thread; only request() moves the network work onto the IO
        // dispatcher.
        task = engine.scope.launch(Dispatchers.Main) {
            val startedMonotonic = SystemClock.elapsedRealtime()
            var coordinates: Triple<String, String, String>? = null
            var jobId: String? = null
            try {
                coordinates = Triple("", "", "")
                if (!VisionSharing.available(engine.context)) throw IllegalArgumentException(VisionSharing.status(engine.context))
                val selectedRoom = engine.context.getSharedPreferences("room-awareness-config", Context.MODE_PRIVATE)
                    .getString("room", VisionCameraSettings.defaultRoom(engine.store.role, engine.store.name))
                    .orEmpty()
                val createRequest = JSONObject().put("question", question).put("room", room).put("preferred_room", selectedRoom)
                var payload = request(coordinates, epoch, "/rooms/question", null, createRequest)
                // A pending reply means the service queued a job; its id is kept so the finally
                // block can cancel it remotely.
                if (payload.optBoolean("pending")) {
                    jobId = payload.getString("job")
                    val lateTimeout = VisionInferenceSettings.millis(engine.context)
                    // Poll the remote job until it is no longer pending.
                    payload = withTimeout(10_000L + lateTimeout) {
                        var current = payload
                        while (current.optBoolean("pending")) {
                            delay(750)
                            current = request(coordinates, epoch, "/rooms/questions/result", jobId, null)
                        }
                        current
                    }
                }
                // A cancel() or newer ask() during the network wait changed the generation, so
                // this result is dropped silently.
                if (epoch != generation) return@launch
                if (automaticCameraEpoch == epoch && payload.optString("mode") == "camera_off" && payload.optBoolean("can_capture_local")) {
                    state.value = VisionQuestionState(question = question, mode = "camera_requested", cameraRequested = true)
                    engine.status.value = "Opening the camera for your question…"
                    return@launch
                }
                val answer = VisionProtocol.answer(payload)
                val spoken = if (speak) engine.speakVisionAnswer(answer).label else "Speech off"
                val completedMonotonic = SystemClock.elapsedRealtime()
                state.value = VisionQuestionState(
                    question = question,
                    answer = answer,
                    room = payload.optString("room"),
                    sourceDevice = payload.optString("source_device"),
                    observedAt = payload.optString("observed_at").takeIf { it != "null" }.orEmpty(),
                    mode = payload.optString("mode"),
                    processingMs = payload.optLong("processing_ms"),
                    elapsedMs = completedMonotonic - startedMonotonic,
                    speech = spoken,
                )
                engine.status.value = answer
                // Schedules the answer to disappear after ten minutes, unless a later question or
                // cancel has changed the generation by then.
                expiry = engine.scope.launch(Dispatchers.Main) {
                    delay(10 * 60_000L)
                    if (epoch == generation) {
                        state.value = VisionQuestionState()
                        if (engine.status.value == answer) engine.status.value = "Temporary visual answer expired."
                    }
                }
            } catch (error: Exception) {
                // withTimeout signals with a TimeoutCancellationException, which is handled as an
                // ordinary failure below; any other cancellation is passed on so the coroutine
                // ends.
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                if (epoch == generation) {
                    val message = when {
                        error is TimeoutCancellationException || error is SocketTimeoutException -> "The visual question timed out. Please try again."
                        else -> "Visual question unavailable: ${error.message.orEmpty().take(180)}"
                    }
                    state.value = state.value.copy(busy = false, answer = message, mode = "error", elapsedMs = SystemClock.elapsedRealtime() - startedMonotonic)
                    engine.status.value = message
                    if (speak) engine.speakVisionAnswer(message)
                }
            } finally {
                // Cancel the remote job even when this coroutine itself was cancelled.
                jobId?.let { pending ->
                    withContext(NonCancellable + Dispatchers.IO) {
                        coordinates?.let { (address, device, token) ->
                            runCatching {
                                VisionClient.request(address, device, token, null, "", "/rooms/questions/cancel", mapOf("X-Job" to pending))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one call on the IO dispatcher, registering its socket while it is open and returning
     * the first part of the client's reply.
     */
    private suspend fun request(coordinates: Triple<String, String, String>?, epoch: Int, path: String, jobId: String?, body: JSONObject?): JSONObject {
        val (address, device, token) = coordinates ?: throw IllegalStateException("Pair AI Vision first")
        return withContext(Dispatchers.IO) {
            var socket: Socket? = null
            try {
                // The callback gets the socket as soon as it exists; if the question was
                // superseded in the meantime, the socket is closed at once so the call fails
                // instead of running on.
                VisionClient.request(address, device, token, null, "", path, if (jobId == null) emptyMap() else mapOf("X-Job" to jobId), body, { created -> socket = created; sockets.add(created); if (epoch != generation) created.close() }).first
            } finally {
                // The socket is always removed from the set, whether the call succeeded, failed or
                // was interrupted.
                socket?.let(sockets::remove)
            }
        }
    }
}
