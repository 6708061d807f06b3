/*
 * Listens on the microphone at 16 kHz mono on an IO thread until SpeechActivityGate reports
 * sustained speech, then calls done with whether speech was heard, an error name and the detection
 * time. A private Capture holds the recorder and wake token. It is shared by the coroutine, stop()
 * and the engine's wake-release callback, and its synchronized close() is the single teardown
 * path. A capture that fails to release stays current, so ownsMicrophone keeps reporting true.
 */
package home.garrizo

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SilentSpeechCapture(private val engine: Engine, private val scope: CoroutineScope) {
    private class Capture {
        var recorder: AudioRecord? = null
        /**
         * Volatile so the read loop sees a stop without taking the lock.
         */
        @Volatile var stopped = false
        var token: Long? = null

        // The wake token is only handed back once the recorder has actually been released.
        @Synchronized fun close(engine: Engine): Boolean {
            stopped = true
            runCatching { recorder?.stop() }
            // A null recorder also counts as closed, so the token is returned when setup never
            // created one.
            val closed = runCatching { recorder?.release(); recorder = null }.isSuccess
            if (closed) {
                token?.let(engine.audio::releaseWake)
                token = null
            }
            return closed
        }
    }

    private var capture: Capture? = null
    private var job: Job? = null
    val ownsMicrophone get() = capture != null

    fun start(done: (Boolean, String, Long) -> Unit) {
        // Only one capture runs at a time, so a second start is ignored.
        if (capture != null) return
        val owned = Capture(); capture = owned
        var heard = false; var detectedAt = 0L; var error = ""
        job = scope.launch {
            var released = false
            try {
                withContext(Dispatchers.IO) {
                    // Holding the same lock as close() means a concurrent stop either comes first,
                    // and setup is skipped, or waits until the recorder is assigned and can be
                    // released.
                    synchronized(owned) {
                        if (owned.stopped) return@withContext
                        // A null token fails the check with IllegalStateException, so done
                        // receives that class name as the error.
                        owned.token = engine.audio.reserveWake { owned.close(engine) }
                        check(owned.token != null) { "microphone_busy" }
                        val rate = 16_000
                        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                        check(min > 0)
                        // The buffer is at least 5,120 bytes, which is 2,560 samples or 160 ms of
                        // 16-bit mono at 16 kHz.
                        val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 5_120))
                        // Assigned before the state check so close() releases even a recorder that
                        // failed to initialize.
                        owned.recorder = recorder
                        check(recorder.state == AudioRecord.STATE_INITIALIZED)
                        recorder.startRecording()
                    }
                    val gate = SpeechActivityGate(activationScale = engine.handsFree.deviceWakeSensitivity.activityScale)
                    // 320 samples are 20 ms at 16 kHz.
                    val input = ShortArray(320)
                    while (isActive && !owned.stopped) {
                        val recorder = owned.recorder ?: break
                        val n = recorder.read(input, 0, input.size, AudioRecord.READ_BLOCKING)
                        // close() may have stopped the recorder during the blocking read.
                        if (owned.stopped) break
                        check(n > 0)
                        if (gate.accept(input, n)) { heard = true; detectedAt = SystemClock.elapsedRealtime(); break }
                    }
                }
            } catch (e: CancellationException) {
                // Cancelled runs report nothing.
                return@launch
            } catch (e: Exception) { error = e.javaClass.simpleName }
            finally {
                released = owned.close(engine)
            }
            // A stop() that already cleared capture suppresses the callback.
            if (capture === owned) {
                if (released) capture = null
                done(heard && released, if (released) error else "microphone_release_failed", detectedAt)
            }
        }
    }
    fun stop(): Boolean {
        val owned = capture ?: return true
        // On a failed release, capture is kept so stop() can be retried and the microphone still
        // reads as owned.
        if (!owned.close(engine)) return false
        capture = null; job?.cancel(); return true
    }
}
