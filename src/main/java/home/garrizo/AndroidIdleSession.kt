/*
 * Runs one offline speech-recognition pass and turns the platform listener events into
 * IdleRecognitionCallback calls. start must be called on the main thread: it checks the provider,
 * creates the recognizer through PhoneRecognition, attaches a listener that reports ready and the
 * final result at most once, then starts listening. On API 33 and later, a buffered PCM array is
 * streamed through a pipe as the audio source, with segment results joined into one transcript.
 * close closes the pipe's read end, cancels and destroys the recognizer, and reports whether the
 * destroy succeeded.
 */
package home.garrizo

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.IOException
import java.util.Locale

internal class AndroidIdleSession(
    private val context: Context,
    private val pcm: ByteArray? = null,
    private val wakeName: String = "",
    private val provider: LocalRecognition = LocalRecognition.ANDROID,
    private val maxResults: Int = 2,
    private val trace: (String, String) -> Unit = { _, _ -> }
) : IdleRecognitionSession {
    private var recognizer: SpeechRecognizer? = null
    private var source: ParcelFileDescriptor? = null

    @Throws(IOException::class)
    override fun start(callback: IdleRecognitionCallback) {
        // Both start and close require the main looper, and they share the recognizer and source
        // fields without locking.
        check(Looper.myLooper() == Looper.getMainLooper())
        // The ANDROID provider needs API 31 (S) or later, and UNAVAILABLE always fails, before any
        // recognizer is created.
        if (provider == LocalRecognition.UNAVAILABLE ||
            (provider == LocalRecognition.ANDROID && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        ) {
            throw UnsupportedOperationException("Local recognition unavailable")
        }
        // Buffered audio is accepted only with the ANDROID provider; any other provider with a
        // non-null pcm fails here with IllegalArgumentException.
        require(pcm == null || provider == LocalRecognition.ANDROID) { "Buffered audio requires Android on-device recognition" }
        trace("CREATE_REQUESTED", "")
        val target = PhoneRecognition.create(context, provider)
        recognizer = target
        trace("RECOGNIZER_CREATED", "")
        // These flags belong to this start call and are captured by the listener, so ready and
        // result reach the callback at most once each per session.
        var readyDelivered = false
        var delivered = false
        fun readyOnce() {
            if (!readyDelivered) {
                readyDelivered = true
                callback.ready()
            }
        }

        fun deliverOnce(
            values: List<String>,
            conf: List<Float>? = null
        ) {
            if (!delivered) {
                delivered = true
                callback.result(values, conf)
            }
        }
        target.setRecognitionListener(
            object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    trace("READY_FOR_SPEECH", "")
                    readyOnce()
                }

                override fun onBeginningOfSpeech() {
                    trace("BEGINNING_OF_SPEECH", "")
                    // For WHISPER, a beginning-of-speech event that arrives before any ready event
                    // is reported as ready instead; every later one, and every one from other
                    // providers, goes to beginning.
                    if (provider == LocalRecognition.WHISPER && !readyDelivered) {
                        readyOnce()
                    } else {
                        callback.beginning()
                    }
                }

                override fun onRmsChanged(rmsdB: Float) {
                    // A negative RMS value from WHISPER is treated as the end of speech.
                    if (provider == LocalRecognition.WHISPER && rmsdB < 0f) callback.end()
                }

                override fun onEndOfSpeech() {
                    trace("END_OF_SPEECH", "")
                    callback.end()
                }

                override fun onError(error: Int) {
                    // GOOGLE errors are passed to PhoneRecognition.googleFailure before being
                    // traced.
                    if (provider == LocalRecognition.GOOGLE) PhoneRecognition.googleFailure(error)
                    trace(
                        when (error) {
                            SpeechRecognizer.ERROR_NO_MATCH -> "NO_MATCH"
                            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "SPEECH_TIMEOUT"
                            else -> "RECOGNITION_ERROR"
                        },
                        "code=$error"
                    )
                    callback.error(error)
                }

                override fun onResults(results: Bundle?) {
                    // A null bundle or missing list becomes an empty result with count=0, and
                    // confidence scores may be null.
                    val values = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    trace("FINAL_RESULTS", "count=${values?.size ?: 0}")
                    deliverOnce(
                        values.orEmpty(),
                        results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)?.toList()
                    )
                }

                // Holds the first non-blank hypothesis of each segment in arrival order, for the
                // segmented buffered-audio session.
                private val segments = mutableListOf<String>()

                override fun onBufferReceived(buffer: ByteArray?) = Unit

                override fun onPartialResults(partialResults: Bundle?) = Unit

                override fun onEvent(eventType: Int, params: Bundle?) = Unit

                override fun onSegmentResults(results: Bundle) {
                    results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                        ?.takeIf(String::isNotBlank)
                        ?.let(segments::add)
                }

                override fun onEndOfSegmentedSession() {
                    // Segments are joined with spaces, so ["hey", "garrizo"] becomes the single
                    // result "hey garrizo"; with no segments the result is one empty string, and no
                    // confidence is given.
                    deliverOnce(listOf(segments.joinToString(" ")))
                }
            }
        )
        trace("START_LISTENING_REQUESTED", "")
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults.coerceIn(1, 5))
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        val audio = pcm
        // Below API 33 the pcm buffer is not used, and the intent has no audio-source extras.
        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.putStringArrayListExtra(
                RecognizerIntent.EXTRA_BIASING_STRINGS,
                arrayListOf("Hey $wakeName", "Garrizo", "sigh lax", "sill ax")
            )
            // createPipe returns the read end at index 0 and the write end at index 1; the read
            // end goes to the recognizer and is kept in source so close can close it.
            val descriptors = ParcelFileDescriptor.createPipe()
            intent.putExtra(
                    RecognizerIntent.EXTRA_AUDIO_SOURCE,
                    descriptors[0].also { source = it }
                )
                .putExtra(
                    RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                    RecognizerIntent.EXTRA_AUDIO_SOURCE
                )
                .putExtra(
                    RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT,
                    1
                )
                .putExtra(
                    RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                .putExtra(
                    RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE,
                    16_000
                )
            // Feed the buffered audio into the write end of the pipe, then wipe it.
            Thread({
                // Writing runs off the main thread because a pipe write can block until the reader
                // drains it; closing the write end signals end of stream, and write failures are
                // swallowed.
                runCatching { ParcelFileDescriptor.AutoCloseOutputStream(descriptors[1]).use { it.write(audio) } }
                // The array is the caller's own pcm object, so it is zeroed once the write attempt
                // ends.
                audio.fill(0)
            }, "wake-pcm-pipe").apply { isDaemon = true }.start()
        }
        // Listening starts only after the listener and every intent extra are in place.
        target.startListening(intent)
    }

    override fun close(): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        runCatching { source?.close() }
        source = null
        // With no recognizer there is nothing to release, so close reports success.
        val active = recognizer ?: return true
        trace("CANCEL_REQUESTED", "")
        // A failed cancel is only traced and does not stop the destroy step.
        runCatching { active.cancel() }.onFailure {
            trace("CANCEL_FAILED", it.javaClass.simpleName)
        }
        trace("DESTROY_REQUESTED", "")
        // The recognizer field is cleared only when destroy succeeds, so a failed destroy leaves
        // it set for a later close to retry.
        return runCatching {
            active.destroy()
            recognizer = null
            trace("DESTROY_COMPLETED", "")
        }.onFailure { trace("DESTROY_FAILED", it.javaClass.simpleName) }.isSuccess
    }
}
