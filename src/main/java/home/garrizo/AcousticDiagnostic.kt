/*
 * Runs a local listening loop on an IO coroutine and reports how closely each captured sound
 * matches three recorded references. Audio is read from a 16 kHz mono recorder in 320-sample
 * frames and passed to AcousticEvents, which returns a whole event once the sound ends. Each event
 * becomes feature frames through AcousticTemplate. The first three events are kept as references,
 * and each later event is scored against its best-matching reference and classified by THRESHOLD.
 * start, stop and the reservation callback share the recorder, token and stopped flag through the
 * object's monitor, and close is the single teardown path for all three.
 */
package home.garrizo

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AcousticDiagnostic(private val engine: Engine, private val scope: CoroutineScope) {
    private var recorder: AudioRecord? = null
    private var token: Long? = null
    private var worker: Job? = null
    val running = MutableStateFlow(false)
    val status = MutableStateFlow("Capture three Sillax references, then compare words/noises locally. No wake actions.")
    /**
     * Volatile because the capture loop reads it outside the monitor while stop or the reservation
     * callback set it from other threads.
     */
    @Volatile private var stopped = true
    // The wake reservation is only given back once the recorder has been released.
    @Synchronized private fun close(): Boolean { stopped = true; runCatching { recorder?.stop() }; val released = runCatching { recorder?.release(); recorder = null }.isSuccess; if (released) { token?.let(engine.audio::releaseWake); token = null }; return released }
    /**
     * close runs before cancel so stopped is already set, and the loop's check after its blocking
     * read breaks out even if cancellation is not yet observed.
     */
    fun stop() { close(); worker?.cancel(); running.value = false; status.value = "Stopped. In-memory reference templates discarded." }
    fun start() {
        // A start while the previous worker is still running is ignored; a finished or
        // never-launched worker allows a new one.
        if (worker?.isCompleted == false) return
        stopped = false; running.value = true
        worker = scope.launch(Dispatchers.IO) {
            val templates = mutableListOf<List<DoubleArray>>(); var events = 0
            try {
                // Setup holds the same monitor as close, so a concurrent stop either runs first
                // and is seen here, or waits until recorder and token are assigned and then
                // releases both.
                synchronized(this@AcousticDiagnostic) {
                    if (stopped) return@launch
                    // A null reservation fails the check, which the Exception handler reports as
                    // status before finally runs close.
                    val currentToken = engine.audio.reserveWake { close() }; token = currentToken; check(currentToken != null)
                    val min = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    // The recorder is stored before its state check, so a failed initialization is
                    // still released by close; the buffer floor of 5,120 bytes is 2,560 samples,
                    // or 160 ms.
                    check(min > 0); AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(min, 5_120)).also { recorder = it; check(it.state == AudioRecord.STATE_INITIALIZED); it.startRecording() }
                }
                status.value = "Reference 1/3: quiet for one second, say Sillax once, then pause."
                val collector = AcousticEvents(); val frame = ShortArray(320)
                // Each 320-sample read is 20 ms, and durationMs divides by 16 samples per ms, so a
                // 24,000-sample event reports 1,500 ms; stopped is rechecked after the blocking
                // read because close may have run during it.
                while (isActive && !stopped) { val active = recorder ?: break; val read = active.read(frame, 0, frame.size, AudioRecord.READ_BLOCKING); if (stopped) break; check(read > 0); val pcm = collector.accept(frame, read) ?: continue; val durationMs = pcm.size / 16; val features = AcousticTemplate.features(pcm); pcm.fill(0); if (features.isEmpty()) { status.value = "Event too short; pause and try again."; continue }; if (stopped || !isActive) break
                    // The first three events become the reference templates; later ones are compared against them.
                    if (templates.size < 3) {
                        templates += features; engine.handsFree.androidWake.localEvent("ACOUSTIC_REFERENCE", "reference=${templates.size};durationMs=$durationMs")
                        status.value = if (templates.size < 3) "Reference ${templates.size}/3 captured. Pause, then say reference ${templates.size + 1}: Sillax." else "3 references captured. Pause, then test Sillax, unrelated words or room noises. Cutoff 0.90 is experimental."
                        continue }
                    // The best of the three references decides, so scores of 0.85, 0.93 and 0.88
                    // give 0.93, which reaches 0.90 and is classed as a match.
                    val similarity = templates.maxOf { AcousticTemplate.similarity(features, it) }; events++
                    val classification = if (similarity >= AcousticTemplate.THRESHOLD) "POSSIBLE_SILLAX" else "NOT_SILLAX"
                    engine.handsFree.androidWake.localEvent("ACOUSTIC_EVENT_DETECTED", "event=$events;durationMs=$durationMs;similarity=$similarity;classification=$classification;threshold=${AcousticTemplate.THRESHOLD}")
                    status.value = "Event $events: $classification • similarity ${"%.3f".format(Locale.ROOT, similarity)} • ${durationMs}ms. Pause before next word/noise."
                }
            } catch (cancelled: CancellationException) { } catch (error: Exception) { status.value = "Diagnostic stopped: ${error.javaClass.simpleName}" } finally { close(); templates.clear(); running.value = false }
        }
    }
}
