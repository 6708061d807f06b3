/*
 * Runs one voice-command capture at a time and delivers the first non-blank transcript to a
 * per-call result callback, or else to command. listen() reserves the microphone through begin().
 * On API 33+ with the Android provider, it records 16 kHz PCM itself and hands the finished
 * utterance to AndroidIdleSession; otherwise it drives a SpeechRecognizer built by
 * PhoneRecognition. The shared generation counter is bumped by every start, retry, fallback and
 * stop(), and each callback compares it with the value it captured, so events from an abandoned
 * attempt are ignored. stop() tears everything down and, only while reserved, clears
 * commandListening and calls end().
 */
package home.garrizo

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class Voice(
    private val context: Context,
    private val status: (String) -> Unit,
    private val begin: () -> Boolean,
    private val end: () -> Unit,
    private val command: (String) -> Unit,
    private val trace: (String, String) -> Unit = { _, _ -> },
) {
    private var recognizer: SpeechRecognizer? = null
    // SupervisorJob keeps one failed capture coroutine from cancelling the scope. Main.immediate
    // runs the launched body on the main thread, where generation and the status callbacks are
    // used.
    private val bufferScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var bufferJob: Job? = null
    private var bufferSession: AndroidIdleSession? = null
    private var bufferRecorder: AudioRecord? = null
    // Set only after begin() succeeds and cleared only in stop(), so end() pairs with one
    // successful begin().
    private var reserved = false
    val commandListening = MutableStateFlow(false)
    val heard = MutableStateFlow("")
    private val handler = Handler(Looper.getMainLooper())
    private val clearHeard = Runnable { heard.value = "" }
    // Each delayed start and recognizer callback captures this value and does nothing once it has
    // moved on.
    private var generation = 0

    // Uses the same monitor as the recorder-creation block in listenBuffered. Because stop()
    // cancels the job before calling this, creation either sees the cancellation in ensureActive
    // and builds nothing, or finishes first and is then released here.
    @Synchronized
    private fun closeBufferRecorder() {
        runCatching { bufferRecorder?.stop() }
        runCatching { bufferRecorder?.release() }
        // Nulling the field also makes the read loop in listenBuffered exit at its null check.
        bufferRecorder = null
    }

    private fun setReserved(value: Boolean) { reserved = value; commandListening.value = value }

    val listening get() = reserved

    fun rememberHeard(text: String) {
        // Show the heard command, then clear it after ten minutes.
        handler.removeCallbacks(clearHeard)
        heard.value = text.take(1000)
        handler.postDelayed(clearHeard, 10 * 60_000L)
    }
    // Armed in listen() and removed by stop(), so it fires only when no result, error or stop
    // ended the attempt first.
    private val timeout = Runnable {
        trace("COMMAND_LISTENER_FAILED", "timeout"); stop(); status("No command heard. Try again.")
    }

    val available get() = PhoneRecognition.provider(context) != LocalRecognition.UNAVAILABLE

    fun listen(result: ((String) -> Unit)? = null) {
        // Repeated requests while a capture is reserved are ignored rather than restarted.
        if (reserved) return
        trace("COMMAND_LISTENER_START_REQUESTED", "")
        handler.removeCallbacks(clearHeard)
        heard.value = ""
        val provider = PhoneRecognition.provider(context)
        if (provider == LocalRecognition.UNAVAILABLE) {
            trace("COMMAND_LISTENER_FAILED", "local_recognition_unavailable")
            trace("WAKE_LISTENER_RESUME_REQUESTED", "")
            status("Local question listening is unavailable. Install and set up Whisper for offline recognition, or type your question. The local voice test checks speaking only.")
            return
        }
        // Clears any leftover recognizer or timeout. reserved is false here, so this call does not
        // trigger end().
        stop()
        if (!begin()) {
            trace("COMMAND_LISTENER_FAILED", "microphone_busy"); trace("WAKE_LISTENER_RESUME_REQUESTED", "")
            status("Finish the current audio before speaking a command."); return
        }
        setReserved(true)
        generation++
        val listenGeneration = generation
        // The deadline covers the whole attempt, including startup retries: 60 s for Whisper, 30 s
        // on API 33+, otherwise 15 s. Only the Whisper fallback rearms it.
        handler.postDelayed(timeout, if (provider == LocalRecognition.WHISPER) 60_000L else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 30_000L else 15_000L)
        status("Preparing local microphone…")
        // Start listening after a short pause, unless a newer request or stop() came first.
        handler.postDelayed({
            if (listenGeneration == generation && reserved) {
                // The Android provider on API 33+ records audio itself; every other case uses the
                // live platform recognizer with attempt 0.
                if (provider == LocalRecognition.ANDROID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listenBuffered(listenGeneration, result) else startPlatformRecognition(listenGeneration, result, provider, 0)
            }
        }, 250L)
    }

    // Builds one recognizer for the given provider. Its listener reports through status and trace
    // and ends by calling stop(), or by handing over to a fresh attempt under a new generation.
    private fun startPlatformRecognition(current: Int, result: ((String) -> Unit)?, provider: LocalRecognition, attempt: Int) {
        if (current != generation || !reserved) return
        // These flags tell CommandListenRetry whether an error came before listening was ready or
        // after speech began.
        var ready = false; var heardSpeech = false
        try {
            trace("COMMAND_RECOGNITION_PROVIDER", provider.name)
            val platformRecognizer = PhoneRecognition.create(context, provider); recognizer = platformRecognizer
            platformRecognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(p: Bundle?) { if (current == generation) { ready = true; trace("COMMAND_LISTENER_STARTED", ""); status(if (provider == LocalRecognition.WHISPER) "Listening locally with Whisper… Speak, then pause." else if (provider == LocalRecognition.GOOGLE) "Listening with Google · offline preferred…" else "Listening for your command locally…") } }
                override fun onBeginningOfSpeech() { if (current == generation) heardSpeech = true }
                override fun onEndOfSpeech() { if (current == generation) status("Understanding your command…") }
                override fun onError(error: Int) {
                    if (current != generation) return
                    if (provider == LocalRecognition.GOOGLE && PhoneRecognition.googleShouldFallback(error)) {
                        PhoneRecognition.googleFailure(error)
                        val next = PhoneRecognition.provider(context)
                        // If recording a Google failure makes provider() now pick Whisper, the
                        // Google recognizer is destroyed and the generation bumped so its
                        // callbacks go silent. The timeout is rearmed at 60 s and Whisper starts
                        // at attempt 0 after 500 ms. Any other answer falls through to the normal
                        // retry or failure path.
                        if (next == LocalRecognition.WHISPER) { val active = recognizer; recognizer = null; runCatching { active?.cancel() }; runCatching { active?.destroy() }; generation++; val whisperGeneration = generation; handler.removeCallbacks(timeout); handler.postDelayed(timeout, 60_000L); status("Google unavailable. Preparing local Whisper fallback…"); handler.postDelayed({ startPlatformRecognition(whisperGeneration, result, next, 0) }, 500L); return }
                    }
                    // A startup retry discards the recognizer and bumps the generation. After 500
                    // ms it starts again with attempt + 1, and the check at the top of
                    // startPlatformRecognition drops it if stop() ran meanwhile.
                    if (CommandListenRetry.allowed(attempt, ready, heardSpeech, error)) { trace("COMMAND_LISTENER_RETRY", "startup_error_$error"); val active = recognizer; recognizer = null; runCatching { active?.cancel() }; runCatching { active?.destroy() }; generation++; val nextGeneration = generation; status("Preparing local microphone…"); handler.postDelayed({ startPlatformRecognition(nextGeneration, result, provider, attempt + 1) }, 500L); return }
                    trace("COMMAND_LISTENER_FAILED", "android_error_$error")
                    status(
                        if (provider == LocalRecognition.WHISPER) {
                            "Whisper could not listen (error $error). Check its microphone permission and downloaded voice-input model, then retry."
                        } else {
                            when (error) {
                                // 6 and 7 are SpeechRecognizer's speech-timeout and no-match
                                // codes.
                                6, 7 -> "No speech was detected (error $error). Wait for Listening locally, then speak near the phone."
                                else -> "Local speech recognition failed (error $error). Try again or use touch controls."
                            }
                        }
                    )
                    stop()
                }
                override fun onResults(r: Bundle?) { if (current != generation) return
                    // Only the first alternative is kept, matching EXTRA_MAX_RESULTS of 1.
                    val transcript = r?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull(); heard.value = transcript.orEmpty().take(1000)
                    handler.postDelayed(clearHeard, 10 * 60_000L)
                    // stop() runs before the callback, so the microphone is released and end()
                    // called before the command is handled. A blank result only records an empty
                    // trace.
                    trace(if (transcript.isNullOrBlank()) "COMMAND_RESULT_EMPTY" else "COMMAND_RESULT_RECEIVED", ""); stop(); if (!transcript.isNullOrBlank()) (result ?: command)(transcript)
                }
                override fun onBufferReceived(b: ByteArray?) {}
                override fun onEvent(t: Int, b: Bundle?) {}
                override fun onPartialResults(r: Bundle?) {}
                override fun onRmsChanged(r: Float) {}
            })
            // Asks for free-form recognition in the device's default locale, preferring offline
            // models.
            platformRecognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1))
        } catch (error: Exception) { trace("COMMAND_LISTENER_FAILED", error.javaClass.simpleName); stop(); status("Speech could not start. Check microphone permission or use touch controls.") }
    }

    // Captures one utterance on the IO dispatcher, then recognises it from memory. Empty results
    // may restart the capture through retryEmpty.
    private fun listenBuffered(current: Int, result: ((String) -> Unit)?, attempt: Int = 0) {
        status("Preparing local microphone…")
        bufferJob = bufferScope.launch {
            try {
                val captured = withContext(Dispatchers.IO) {
                    // 320 samples at 16 kHz is one 20 ms frame.
                    val frame = ShortArray(320)
                    val detector = CommandUtterance()
                    var captured: ByteArray? = null
                    var frames = 0
                    synchronized(this@Voice) {
                        ensureActive()
                        val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                        check(minimum > 0)
                        // The buffer is at least 2,560 samples, which is 5,120 bytes or 160 ms,
                        // even when the device minimum is smaller.
                        val newRecorder = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, 2_560 * Short.SIZE_BYTES))
                        bufferRecorder = newRecorder
                        // A failed check throws IllegalStateException, which the outer catch
                        // reports through stop() and status.
                        check(newRecorder.state == AudioRecord.STATE_INITIALIZED)
                        newRecorder.startRecording()
                    }
                    // The detector returns a non-null byte array once it judges the utterance
                    // complete. Until then, frames keep being fed in.
                    while (isActive && captured == null) {
                        val activeRecorder = bufferRecorder ?: break
                        val count = activeRecorder.read(frame, 0, frame.size, AudioRecord.READ_BLOCKING)
                        // After the blocking read returns, for example because stop() stopped the
                        // recorder, ensureActive turns the cancellation into
                        // CancellationException. A read result of zero or an error code fails the
                        // check.
                        ensureActive(); check(count > 0)
                        captured = detector.accept(frame, count)
                        // After 25 frames (25 × 20 ms = 500 ms of recording), the prompt changes
                        // to Listening, unless the attempt has already been superseded.
                        if (++frames == 25) withContext(Dispatchers.Main) { if (current == generation) status("Listening locally… Speak, then pause.") }
                    }
                    captured
                }
                // A newer request or stop() has taken over, so the captured audio is dropped.
                if (current != generation) return@launch
                closeBufferRecorder(); check(captured != null); status("Understanding your command locally…")
                // 16,000 samples/s × 2 bytes is 32 bytes per ms, so 48,000 captured bytes give
                // 1,500 ms.
                val captureMs = captured.size / 32L
                bufferSession = AndroidIdleSession(context, captured)
                bufferSession!!.start(object : IdleRecognitionCallback {
                    override fun ready() {}; override fun beginning() {}; override fun end() {}
                    override fun error(code: Int) {
                        if (current != generation) return
                        // No-match and speech-timeout count as empty audio, which may be retried.
                        // Any other code is a failure.
                        val emptyAudio = code == SpeechRecognizer.ERROR_NO_MATCH || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                        if (emptyAudio && retryEmpty(attempt, captureMs, result, code)) return
                        trace(if (emptyAudio) "COMMAND_RESULT_EMPTY" else "COMMAND_LISTENER_FAILED", "buffered_error_$code")
                        stop(); status(if (emptyAudio) "No words recognised. Tap Talk or say Garrizo to try again." else "Local buffered recognition failed (error $code).")
                    }
                    override fun result(texts: List<String>, confidence: List<Float>?) {
                        if (current != generation) return
                        val heardCommand = texts.firstOrNull().orEmpty()
                        // A blank transcript is retried on the same terms as a no-match error.
                        if (heardCommand.isBlank() && retryEmpty(attempt, captureMs, result, SpeechRecognizer.ERROR_NO_MATCH)) return
                        rememberHeard(heardCommand)
                        stop(); if (heardCommand.isNotBlank()) (result ?: command)(heardCommand) else status("No words were recognised.")
                    }
                })
            } catch (cancelled: CancellationException) {
                // Cancelled by stop(); nothing to report.
            } catch (error: Exception) {
                // Errors from a superseded attempt are ignored so they cannot stop a newer one.
                if (current == generation) { stop(); status("Local microphone failed: ${error.message}") }
            }
        }
    }

    // Returns false when CommandListenRetry.buffered refuses. Otherwise it bumps the generation to
    // silence the old session's callbacks and closes that session. After 300 ms it records again
    // with attempt + 1, unless a newer request came first or the reservation is gone. The timeout
    // keeps running.
    private fun retryEmpty(attempt: Int, captureMs: Long, result: ((String) -> Unit)?, code: Int): Boolean {
        if (!CommandListenRetry.buffered(attempt, captureMs, code)) return false
        generation++
        val next = generation
        val session = bufferSession
        bufferSession = null
        runCatching { session?.close() }
        trace("COMMAND_LISTENER_RETRY", "short_buffer_error_$code;captureMs=$captureMs;attempt=$attempt")
        status("Listening locally… Please say your command.")
        handler.postDelayed({ if (next == generation && reserved) listenBuffered(next, result, attempt + 1) }, 300L)
        return true
    }

    fun stop() {
        // The generation is bumped first, so callbacks already queued fail their checks. The job
        // is cancelled before the recorder is closed.
        generation++; handler.removeCallbacks(timeout); bufferJob?.cancel(); bufferJob = null
        closeBufferRecorder(); bufferSession?.close(); bufferSession = null
        val currentRecognizer = recognizer; recognizer = null
        try {
            currentRecognizer?.destroy()
        } catch (error: Exception) {
            trace("COMMAND_LISTENER_FAILED", "destroy_${error.javaClass.simpleName}")
        } finally {
            // Because this sits in finally, the reservation is released and end() called even if
            // destroy() throws.
            if (reserved) { setReserved(false); end(); trace("WAKE_LISTENER_RESUME_REQUESTED", "") }
        }
    }
}
