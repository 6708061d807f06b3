/*
 * The camera question screen: a foreground camera session that answers visual questions with the
 * selected Vision provider. It starts a session ("/rooms/start"), keeps it alive through
 * heartbeatLoop, and answers each queued question job with the next camera frame. Opened with a
 * "camera-question" extra, it asks that question once and closes when it is answered
 * (VisionStateCollector). It closes when Vision is turned off, releases its test tone when a call
 * begins, and releases the camera when its content leaves (CameraDisposeEffect).
 */
package home.garrizo

import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds the camera use cases and the session state for this screen; work started for an older
 * generation checks the counter and drops itself, and the frame analyzer reads session and
 * generation on its own thread.
 */
class RoomAwarenessActivity : ComponentActivity() {
    private val engine get() = (application as GarrizoApp).engine
    /**
     * Set by start; stop clears the analyzer on analysis so no further frames are answered.
     */
    var provider: ProcessCameraProvider? = null
    var preview: Preview? = null
    var analysis: ImageAnalysis? = null
    /** Bumped by each start and stop; loops and results of an older session drop themselves. */
    @Volatile var generation = 0
    /**
     * The id returned by "/rooms/start"; null while no session runs, which makes answer drop every
     * frame.
     */
    @Volatile var session: String? = null
    /** The question job the next camera frame answers. */
    val pendingQuestion = AtomicReference<String?>()
    /**
     * Taken from the "camera-question" extra; empty means no one-shot question.
     */
    var oneShotQuestion = ""
    /**
     * Keeps a restarted session (Retry, Clear history) from asking the one-shot question twice;
     * cameraFailure resets it.
     */
    var oneShotSubmitted = false
    /**
     * Passed as retain when onDestroy stops a session that is still running.
     */
    var oneShotCompleted = false
    private val observation = MutableStateFlow("Starting the camera…")
    /**
     * Blank means no error; any other text shows the message and a Retry button.
     */
    private val failure = MutableStateFlow("")
    private var job: Job? = null
    private var tone: ToneGenerator? = null
    /**
     * A single thread, so frames are analysed one at a time; it is shut down in onDestroy.
     */
    private val frames = Executors.newSingleThreadExecutor()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The screen closes without content when the edition lacks this capability.
        if (!Edition.allows(Capability.ROOM_AWARENESS)) { finish(); return }
        oneShotQuestion = intent.getStringExtra("camera-question").orEmpty()
        lifecycleScope.launch { observeExperimentalAi(engine, this@RoomAwarenessActivity) }
        lifecycleScope.launch { engine.visionQuestions.state.collect(VisionStateCollector(this@RoomAwarenessActivity)) }
        // The collector gets true while the conversations state is non-null and false otherwise.
        lifecycleScope.launch { engine.conversations.state.map { it != null }.collect(ReleaseToneCollector(this@RoomAwarenessActivity)) }
        setContent { GarrizoTheme { Surface(Modifier.fillMaxSize()) { Screen() } } }
    }

    override fun onDestroy() {
        // Stops only when a session or its job exists; it runs before frames is shut down, so the
        // analyzer is cleared first.
        if (session != null || job != null) stop(retain = oneShotCompleted)
        releaseTone()
        frames.shutdown()
        super.onDestroy()
    }

    private fun rooms() = getSharedPreferences("room-awareness-config", MODE_PRIVATE)
    /**
     * Falls back to a default room built from the store's role and name.
     */
    private fun room() = rooms().getString("room", VisionCameraSettings.defaultRoom(engine.store.role, engine.store.name)).orEmpty()

    @Composable
    private fun Screen() {
        val seen by observation.collectAsState()
        val failed by failure.collectAsState()
        val answer by engine.visionQuestions.state.collectAsState()
        // Read from preferences only once, when the state is first remembered.
        var room by remember { mutableStateOf(room()) }
        var question by remember { mutableStateOf("") }
        // Starts the camera once when Screen enters, and returns the CameraDisposeEffect whose
        // dispose runs when Screen leaves.
        DisposableEffect(Unit) { start(); CameraDisposeEffect(this@RoomAwarenessActivity) }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Camera question", style = MaterialTheme.typography.headlineSmall)
            Text(seen)
            if (failed.isNotBlank()) {
                Text(failed)
                // Retry clears the message and runs start, which opens a new generation.
                Button({ failure.value = ""; start() }, content = ComposableSingletonsRoomAwarenessActivity.retryLabel)
            }
            // Capped at 60 characters and saved on each edit, so the next start sends the new
            // room.
            OutlinedTextField(room, { room = it.take(60); rooms().edit().putString("room", room).apply() }, Modifier.fillMaxWidth(), label = ComposableSingletonsRoomAwarenessActivity.currentRoomLabel, singleLine = true)
            OutlinedTextField(question, { question = it.take(1000) }, Modifier.fillMaxWidth(), label = ComposableSingletonsRoomAwarenessActivity.anyQuestionLabel)
            // Disabled while the question is blank or an answer is still in progress.
            Button({ engine.visionQuestions.ask(question, room) }, enabled = question.isNotBlank() && !answer.busy, content = ComposableSingletonsRoomAwarenessActivity.askGarrizoLabel)
            if (answer.answer.isNotBlank()) Text(answer.answer)
            Button({ beep() }, content = ComposableSingletonsRoomAwarenessActivity.testBeepLabel)
            // Stops with clearHistory so the provider may clear the session, then starts a fresh
            // one.
            Button({ stop(retain = false, clearHistory = true); start() }, content = ComposableSingletonsRoomAwarenessActivity.clearHistoryLabel)
            Button({ startActivity(Intent(this@RoomAwarenessActivity, VisionActivity::class.java)); finish() }, content = ComposableSingletonsRoomAwarenessActivity.backToManualVisionLabel)
            Button({ engine.visionQuestions.cancel(); finish() }, content = ComposableSingletonsRoomAwarenessActivity.cancelCameraOffLabel)
        }
    }

    /** Binds the camera and starts a session; a one-shot question is asked once the session runs. */
    private fun start() {
        // Runs the same cleanup as leaving the screen, so a restart does not bind the camera
        // twice.
        CameraDisposeEffect(this).dispose()
        // For example, start makes generation 1 and a stop makes it 2, so a session that later
        // returns for epoch 1 is ended.
        val epoch = ++generation
        // get() blocks the calling thread until the provider is ready.
        val camera = ProcessCameraProvider.getInstance(this).get().also { provider = it }
        val shown = Preview.Builder().build().also { preview = it }
        // Frames that arrive while the analyzer is busy are dropped, and only the newest one
        // waits.
        val frameUse = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build().also { analysis = it }
        frameUse.setAnalyzer(frames) { image -> answer(image, epoch) }
        camera.bindToLifecycle(this, VisionCameraSettings.selector(this), shown, frameUse)
        job = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val id = request("/rooms/start", null, body = JSONObject().put("room", room()), generation = epoch).first.getString("session")
                // The screen stopped or restarted while the request ran, so the session just
                // created is ended without retaining it.
                if (epoch != generation) {
                    engine.scope.launch { stopVisionSession(null, id, false, Triple("", "", ""), false) }
                    return@launch
                }
                session = id
                setObservation("Camera on · ${room()}")
                // Asked on the main thread, once per question.
                if (oneShotQuestion.isNotBlank() && !oneShotSubmitted) withContext(Dispatchers.Main) {
                    oneShotSubmitted = true
                    engine.visionQuestions.ask(oneShotQuestion, room())
                }
                heartbeatLoop(this, this@RoomAwarenessActivity, epoch)
            } catch (error: Exception) {
                // Cancellation from stop is rethrown, so it is never reported as a camera failure.
                if (error is CancellationException) throw error
                // Only the current generation reports an error; older ones fail quietly.
                if (epoch == generation) cameraFailure(error.message ?: "The camera session could not start.")
            }
        }
    }

    /** One call to the Vision provider for this screen's session and generation. */
    fun request(route: String, session: String?, job: String? = null, image: ByteArray? = null, body: JSONObject? = null, generation: Int): Pair<JSONObject, Long> {
        // Throws IllegalStateException for a stale generation, which the callers' catch blocks
        // absorb.
        check(generation == this.generation) { "Camera session stopped" }
        // Only the ids that are present become headers; for example session "s1" and no job give
        // just X-Session.
        val headers = listOfNotNull(session?.let { "X-Session" to it }, job?.let { "X-Job" to it }).toMap()
        return VisionClient.request("", "", "", image, "", route, headers, body)
    }

    /** Answers the pending question job with this frame as a JPEG; other frames are dropped. */
    private fun answer(image: ImageProxy, epoch: Int) = image.use {
        // Both early returns leave through use, so every ImageProxy is closed and the camera can
        // deliver the next frame.
        val id = session ?: return@use
        val pending = pendingQuestion.get() ?: return@use
        // The frame is compressed at quality 85.
        val jpeg = ByteArrayOutputStream().also { image.toBitmap().compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        try {
            request("/rooms/questions/answer", id, pending, jpeg, generation = epoch)
        } catch (_: Exception) {
            // The job is reported as failed only if this session is still current, and any error
            // from that report is swallowed.
            if (epoch == generation) runCatching { request("/rooms/questions/fail", id, pending, generation = epoch) }
        } finally {
            // Cleared only if it still holds this job, so a question queued during the upload is
            // kept for the next frame.
            pendingQuestion.compareAndSet(pending, null)
        }
    }

    fun setObservation(text: String) { observation.value = text }

    /** Ends the session: the camera loses its analyzer and the provider stops (and may clear) it. */
    fun stop(retain: Boolean, clearHistory: Boolean = false) {
        // Bumped first, so in-flight requests, loops and frames see their epoch as stale.
        generation++
        val old = session
        session = null
        pendingQuestion.set(null)
        // The cancelled job is handed to stopVisionSession along with the old session id.
        val previous = job.also { it?.cancel() }
        job = null
        analysis?.clearAnalyzer()
        observation.value = "Camera off"
        engine.scope.launch { stopVisionSession(previous, old, clearHistory, Triple("", "", ""), retain) }
    }

    /** Stops the camera and shows why; a one-shot question gets the failure as its answer. */
    fun cameraFailure(message: String) = runOnUiThread {
        // Read before stop and then reset, so a Retry asks the one-shot question again.
        val submitted = oneShotSubmitted
        oneShotSubmitted = false
        stop(retain = true)
        failure.value = message
        // The existing answer state is not overwritten when it is already in error mode.
        if (submitted && engine.visionQuestions.state.value.mode != "error") engine.visionQuestions.cameraFailed(oneShotQuestion, message)
    }

    private fun beep() {
        (tone ?: runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull()?.also { tone = it })?.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
    }

    /**
     * Safe to call repeatedly: after the first call tone is null and nothing runs.
     */
    fun releaseTone() { tone?.release(); tone = null }
}
