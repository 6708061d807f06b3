/*
 * Contract for a text-to-speech engine. initialize reports a status code, and select and the
 * language methods return TextToSpeech-style status ints. By default, voice, language and feature
 * queries report nothing available.
 */
package home.garrizo

import android.speech.tts.TextToSpeech
import java.util.Locale

interface SpeechBackend {
    val engine: String
    fun initialize(done: (Int) -> Unit)
    fun voices(): List<OfflineVoice>
    fun currentVoice(): OfflineVoice? = null
    fun select(voice: OfflineVoice): Int
    fun languageAvailable(locale: Locale): Int = TextToSpeech.LANG_NOT_SUPPORTED
    fun languageFeatures(locale: Locale): Set<String> = emptySet()
    fun selectLanguage(locale: Locale): Int = TextToSpeech.LANG_NOT_SUPPORTED
    fun embeddedOnly(enabled: Boolean) {}
    fun speak(text: String, done: (Boolean) -> Unit): Int
    fun stop()
    fun close()
}
