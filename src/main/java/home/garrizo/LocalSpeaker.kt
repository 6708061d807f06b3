/*
 * Speaks text aloud through a LocalVoice and exposes that voice's state flows unchanged. Its
 * Android backend receives routeToSpeaker as a callback, which runs the beforeSpeech hook, moves
 * output to the built-in speaker and reports the route to diagnostics. Construction triggers a
 * recheck of the voice.
 */
package home.garrizo

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow

class LocalSpeaker(
    private val context: Context,
    private val diagnostics: AudioDiagnostics,
    private val beforeSpeech: () -> Unit = {},
) {
    private val voice = LocalVoice(
        factory = { AndroidSpeechBackend(context, ::routeToSpeaker) },
        diagnostic = { diagnostics.event("LOCAL_VOICE", it) },
    )

    // These getters return the voice's own MutableStateFlow instances, so writes here change the
    // voice's state.
    val state: MutableStateFlow<VoiceState> get() = voice.state
    val test: MutableStateFlow<String> get() = voice.test
    val details: MutableStateFlow<String> get() = voice.details
    val speaking: MutableStateFlow<Boolean> get() = voice.speaking

    init { voice.recheck() }

    @Suppress("DEPRECATION")
    private fun routeToSpeaker() {
        beforeSpeech()
        val audio = context.getSystemService(AudioManager::class.java)
        // runCatching swallows any audio failure, so routing never breaks speech; diagnostics then
        // get no route line.
        runCatching {
            audio.mode = AudioManager.MODE_NORMAL
            // From API 31 the speaker becomes the communication device; older versions use the
            // deprecated speakerphone flag.
            if (Build.VERSION.SDK_INT >= 31) {
                audio.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let(audio::setCommunicationDevice)
            } else { audio.isSpeakerphoneOn = true }
            // The report only checks that a speaker output exists, e.g. "media volume 7 / 15".
            val speaker = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            diagnostics.route(
                if (speaker != null) {
                    "OUTPUT: SPEAKER • media volume ${audio.getStreamVolume(AudioManager.STREAM_MUSIC)} / ${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}"
                } else "OUTPUT: ROUTE PENDING",
            )
        }
    }

    fun say(text: String, done: ((Boolean) -> Unit)? = null) = voice.say(text, done)
    fun testVoice() = voice.testVoice()
    fun recheck() = voice.recheck()

    fun stop() {
        voice.stop()
        // Clears the communication device that routeToSpeaker sets on API 31 and later.
        if (Build.VERSION.SDK_INT >= 31) context.getSystemService(AudioManager::class.java).clearCommunicationDevice()
    }

    fun close() = voice.close()
}
