/*
 * Wraps the platform TextToSpeech engine for offline speech output. initialize builds the engine
 * on the main thread and reports its status once, or -1 if that takes longer than 15 seconds.
 * speak queues each utterance under a fresh id and keeps its completion in a map that the progress
 * listener removes and invokes. close marks the backend closed, so pending initialization steps
 * stop reporting, then stops and shuts down the engine.
 */
package home.garrizo

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidSpeechBackend(
    private val context: Context,
    private val route: () -> Unit
) : SpeechBackend {
    private val main = Handler(Looper.getMainLooper())
    private val closed = AtomicBoolean(false)
    private var tts: TextToSpeech? = null
    /**
     * Maps utterance ids to completion callbacks; speak, stop and the progress listener all touch
     * it, so it is a concurrent map.
     */
    private val completions = ConcurrentHashMap<String, (Boolean) -> Unit>()
    private var requireEmbedded = false
    override val engine: String get() = tts?.defaultEngine ?: "unavailable"

    override fun initialize(done: (Int) -> Unit) {
        val finished = AtomicBoolean(false)
        // done runs at most once and never after close, whichever of timeout, success or exception
        // comes first.
        fun complete(status: Int) { if (!closed.get() && finished.compareAndSet(false, true)) done(status) }
        // If initialization has not finished within 15 seconds, -1 is reported and any later real
        // status is ignored.
        main.postDelayed({ complete(-1) }, 15_000)
        main.post {
            if (closed.get()) return@post
            try {
                tts = TextToSpeech(context) { status ->
                    main.post {
                        if (closed.get()) return@post
                        try {
                            if (status == TextToSpeech.SUCCESS) {
                                // Audio attributes and the progress listener are set only on
                                // SUCCESS; any other status is passed on unchanged.
                                tts!!.setAudioAttributes(AudioAttributes.Builder().setUsage(
                                    AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH
                                ).build())
                                tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                                    override fun onStart(id: String?) = Unit
                                    // Removing before invoking means each completion runs at most
                                    // once, and a null id is ignored.
                                    override fun onDone(id: String?) { completions.remove(id ?: return)?.invoke(true) }
                                    @Deprecated("Platform callback")
                                    override fun onError(id: String?) { completions.remove(id ?: return)?.invoke(false) }
                                    override fun onError(id: String?, code: Int) = onError(id)
                                    // A stopped or interrupted utterance completes with false, the
                                    // same as an error.
                                    override fun onStop(id: String?, interrupted: Boolean) = onError(id)
                                })
                            }
                            complete(status)
                        } catch (error: Exception) { complete(-1) }
                    }
                }
            } catch (error: Exception) { complete(-1) }
        }
    }

    private fun metadata(voice: Voice) = OfflineVoice(voice.name, voice.locale, voice.isNetworkConnectionRequired, voice.features.orEmpty())
    override fun voices() = tts?.voices.orEmpty().map(::metadata)
    override fun currentVoice() = tts?.voice?.let(::metadata)
    override fun languageAvailable(locale: Locale) = tts?.isLanguageAvailable(locale) ?: TextToSpeech.LANG_NOT_SUPPORTED
    override fun languageFeatures(locale: Locale) = tts?.getFeatures(locale).orEmpty()
    override fun selectLanguage(locale: Locale) = tts?.setLanguage(locale) ?: TextToSpeech.LANG_NOT_SUPPORTED
    override fun embeddedOnly(enabled: Boolean) { requireEmbedded = enabled }
    override fun select(voice: OfflineVoice): Int {
        // The current voice is added to the candidates, and a failing voices call counts as empty;
        // a match needs the same name and must not require a network connection.
        val requested = ((runCatching { tts?.voices.orEmpty() }.getOrDefault(emptySet()) + listOfNotNull(tts?.voice)))
            .firstOrNull { it.name == voice.name && !it.isNetworkConnectionRequired }
        return if (requested == null) TextToSpeech.ERROR else tts!!.setVoice(requested)
    }
    override fun speak(text: String, done: (Boolean) -> Unit): Int {
        route()
        val id = Crypto.id()
        completions[id] = done
        val options = Bundle()
        // When embedded-only mode is on, each utterance asks for on-device synthesis.
        if (requireEmbedded) options.putString(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, "true")
        val status = try {
            val engine = tts
            if (engine == null) TextToSpeech.ERROR
            else engine.speak(text, TextToSpeech.QUEUE_ADD, options, id)
        } catch (error: Exception) {
            // The registration is removed before rethrowing, so no completion is left in the map
            // for an utterance that never queued.
            completions.remove(id); throw error
        }
        // On a non-success status the completion is dropped without being invoked, so callers must
        // check the returned status.
        if (status != TextToSpeech.SUCCESS) completions.remove(id)
        return status
    }
    /**
     * Pending completions are discarded without being invoked.
     */
    override fun stop() { tts?.stop(); completions.clear() }
    /**
     * closed is set first, so initialization steps still posted to the main thread return without
     * calling done.
     */
    override fun close() { closed.set(true); stop(); tts?.shutdown(); tts = null }
}
