/*
 * Runs an on-device wake listener. It records 16 kHz mono PCM into a WakeUtterance until a
 * sentence is buffered, then passes those bytes to an AndroidIdleSession for recognition and calls
 * wake with the matched phrase, its command and the recognition time. The host calls tick
 * repeatedly, and a tick starts one capture-and-recognise cycle only when no job is running, no
 * session is open and no cooldown is pending. Each cycle keeps the generation value from its
 * launch, and stop bumps that counter, so late callbacks and cleanup from an older cycle do
 * nothing. The microphone is reserved through engine.audio for both capture and recognition, and
 * release hands it back.
 */
package home.garrizo

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class BufferedWake(
    private val engine: Engine,
    private val wake: (phrase: String, command: String, delayMs: Long) -> Unit,
) {
    /**
     * Coroutine code outside withContext runs on the main thread, and SupervisorJob keeps one
     * failed cycle from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var job: Job? = null
    private var recorder: AudioRecord? = null
    /**
     * Non-null while a reservation from engine.audio.reserveWake is held, which ownsMicrophone
     * reports.
     */
    private var token: Long? = null
    private var session: AndroidIdleSession? = null
    /**
     * Earliest elapsedRealtime at which tick may launch a new cycle.
     */
    private var next = 0L
    /**
     * Bumped by stop and by each launch, and a cycle acts only while the epoch it captured still
     * equals it.
     */
    private var generation = 0

    var status = "Buffered local listener waiting"
        private set

    val ownsMicrophone: Boolean
        get() = token != null

    /** Stops and frees the recorder and returns the microphone reservation; false if the recorder could not be released. */
    @Synchronized
    internal fun release(): Boolean {
        // A failure in stop is ignored, but a failed release returns false before recorder is
        // cleared or the token is returned, so both stay set.
        recorder?.runCatching { stop() }
        recorder?.runCatching { release() }?.onFailure { return false }
        recorder = null
        token?.let(engine.audio::releaseWake)
        token = null
        return true
    }

    fun stop(): Boolean {
        // Invalidates the running cycle first, so its finally block and any recognition callback
        // see a stale epoch and skip their cleanup.
        generation += 1
        job?.cancel()
        job = null
        session?.close()
        session = null
        // A stop at 10_000 ms lets tick launch again from 11_000 ms.
        next = SystemClock.elapsedRealtime() + STOP_COOLDOWN_MS
        return release()
    }

    fun tick(allowed: Boolean) {
        if (!allowed) {
            stop()
            status = "Buffered listener suspended for audio or cooldown"
            return
        }

        // Allows at most one cycle at a time, and also waits out the cooldown or circuit break
        // stored in next.
        if (job?.isActive == true || session != null || SystemClock.elapsedRealtime() < next) {
            return
        }

        val epoch = ++generation
        job = scope.launch {
            // Only the current cycle cleans up, because after stop has bumped generation, stop has
            // already done this work and a newer cycle may own the fields.
            fun finishEpoch() {
                if (epoch == generation) {
                    session?.close()
                    session = null
                    release()
                    next = SystemClock.elapsedRealtime() + CIRCUIT_BREAK_MS
                }
            }
            val sensitivity = engine.handsFree.deviceWakeSensitivity
            try {
                status = "Listening locally • silent buffered capture"
                val sentence = withContext(Dispatchers.IO) {
                    // Shares the monitor with release, so a concurrent stop cannot free the
                    // recorder partway through setup, and ensureActive keeps a cancelled cycle
                    // from reserving the microphone.
                    synchronized(this@BufferedWake) {
                        coroutineContext.ensureActive()
                        token = engine.audio.reserveWake { engine.handsFree.androidWake.suspend("microphone_preempted") }
                        checkNotNull(token) { "Microphone busy" }
                        val minimum = AudioRecord.getMinBufferSize(
                            SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                        )
                        check(minimum > 0)
                        // The buffer is the larger of the platform minimum and eight 20 ms reads:
                        // 16_000 × 2 × 20 / 1_000 × 8 = 5_120 bytes.
                        val record = AudioRecord(
                            MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            maxOf(minimum, SAMPLE_RATE * 2 * CAPTURE_MS_PER_BUFFER / 1_000 * FILL_BUFFERS),
                        )
                        recorder = record
                        check(record.state == AudioRecord.STATE_INITIALIZED)
                        record.startRecording()
                    }
                    withContext(Dispatchers.Main) {
                        if (epoch == generation) engine.commandRuntime.wakeFlow.resumed("BUFFERED_ON_DEVICE")
                    }
                    val utterance = WakeUtterance(activationScale = sensitivity.activityScale)
                    // Each read fills 320 samples, which is 20 ms.
                    val audio = ShortArray(SAMPLE_RATE * CAPTURE_MS_PER_BUFFER / 1_000)
                    var result: ByteArray? = null
                    while (coroutineContext.isActive && result == null) {
                        // A release from stop sets recorder to null, which ends the loop with no
                        // result.
                        val live = recorder ?: break
                        val count = live.read(audio, 0, audio.size, AudioRecord.READ_BLOCKING)
                        coroutineContext.ensureActive()
                        if (count <= 0) error("Audio capture failed")
                        result = utterance.accept(audio, count)
                    }
                    result
                }
                // Stop ran during capture, and finishEpoch skips cleanup for this stale epoch.
                if (epoch != generation) return@launch
                // The capture reservation is returned before recognition, and a fresh one is taken
                // for the session.
                check(release()) { "Microphone release failed" }

                if (sentence != null) {
                    // At 32 bytes per ms, a 64_000-byte sentence gives an audioMs of 2_000.
                    val audioMs = sentence.size / BYTES_PER_MS.toLong()
                    status = "Recognising buffered sentence locally…"
                    val started = SystemClock.elapsedRealtime()
                    val finished = CompletableDeferred<Unit>()
                    token = engine.audio.reserveWake { engine.handsFree.androidWake.suspend("microphone_preempted") }
                    checkNotNull(token) { "Microphone busy" }
                    session = AndroidIdleSession(
                        context = engine.context,
                        pcm = sentence,
                        wakeName = engine.store.name,
                        maxResults = sensitivity.candidateLimit,
                    )
                    session!!.start(
                        object : IdleRecognitionCallback {
                            override fun ready() = Unit
                            override fun beginning() = Unit
                            override fun end() = Unit

                            override fun result(candidates: List<String>, confidence: List<Float>?) {
                                // Drops results that arrive after stop or after a newer cycle has
                                // started.
                                if (epoch != generation) return
                                engine.handsFree.wakeCandidate(candidates, audioMs)
                                val phrase = sensitivity.phrase(candidates, engine.store.name)
                                session?.close()
                                session = null
                                release()
                                if (phrase != null) {
                                    wake(
                                        phrase,
                                        sensitivity.command(phrase, engine.store.name)!!,
                                        SystemClock.elapsedRealtime() - started,
                                    )
                                } else {
                                    engine.handsFree.rejectedWake()
                                }
                                // Unblocks the timed await so the cycle can finish.
                                finished.complete(Unit)
                            }

                            override fun error(code: Int) {
                                if (epoch == generation) {
                                    engine.handsFree.wakeCandidate(emptyList(), audioMs)
                                    engine.handsFree.wakeError("Buffered recognition error $code")
                                    finished.complete(Unit)
                                }
                            }
                        },
                    )
                    // If neither callback completes the deferred within 15 s, a
                    // TimeoutCancellationException is thrown.
                    withTimeout(RECOGNITION_TIMEOUT_MS) { finished.await() }
                }
            } catch (cancelled: CancellationException) {
                // A timeout is reported, then every cancellation is rethrown so the coroutine ends
                // as cancelled, and finally still runs.
                if (cancelled is TimeoutCancellationException) {
                    engine.handsFree.wakeError("Buffered recognition timed out")
                }
                throw cancelled
            } catch (error: Exception) {
                // Other failures, such as a busy microphone or a recorder that did not initialise,
                // are reported and end the cycle without being rethrown.
                engine.handsFree.wakeError(error.message ?: error.javaClass.simpleName)
                status = "Buffered listener error: ${error.message}"
            } finally {
                // Runs on success too, so every current cycle ends with a 1.5 s pause before tick
                // can relaunch.
                finishEpoch()
            }
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        /**
         * 16-bit mono audio at 16 kHz takes 32 bytes per ms.
         */
        private const val BYTES_PER_MS = SAMPLE_RATE * 2 / 1_000
        private const val CAPTURE_MS_PER_BUFFER = 20
        private const val FILL_BUFFERS = 8
        private const val STOP_COOLDOWN_MS = 1_000L
        private const val CIRCUIT_BREAK_MS = 1_500L
        private const val RECOGNITION_TIMEOUT_MS = 15_000L
    }
}
