/*
 * Serves as the audio path for a TV call: microphone frames come from a TvMicrophoneQueue, and
 * remote audio plays through a streaming 16 kHz mono 16-bit AudioTrack. start must run before
 * write, because it takes transient focus and builds the track. Any loss of focus calls the
 * interrupted callback on the main looper. interrupt stops the microphone and playback, and close
 * also releases the track and abandons focus.
 */
package home.garrizo

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

internal class TvCallSpeaker(
    private val context: Context,
    private val mic: TvMicrophoneQueue,
    private val interrupted: () -> Unit
) : DuplexAudio {
    private val manager = context.getSystemService(AudioManager::class.java)
    private var focus: AudioFocusRequest? = null
    private var track: AudioTrack? = null
    override val muted = AtomicBoolean(false)
    override fun start() {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener({ if (it < 0) interrupted() }, Handler(Looper.getMainLooper()))
            .build()
        // A refused focus request throws here, before any track exists.
        check(manager.requestAudioFocus(focus!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        val minimum = AudioTrack.getMinBufferSize(16_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0)
        track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(16_000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(minimum.coerceAtLeast(1_280))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also {
                check(it.state == AudioTrack.STATE_INITIALIZED)
                it.play()
            }
    }

    override fun read(): ByteArray {
        val frame = mic.read()
        // While muted, silence of the same length is sent so frame timing is kept.
        return if (muted.get()) ByteArray(frame.size) else frame
    }

    override fun write(b: ByteArray) {
        // A write of zero bytes or an error code throws, and so does calling write before start.
        check(checkNotNull(track).write(b, 0, b.size) > 0)
    }

    override fun interrupt() {
        mic.close()
        runCatching { track?.pause() }
        runCatching { track?.flush() }
    }

    override fun close() {
        // close runs interrupt first, so the microphone reader also stops.
        interrupt()
        runCatching { track?.release() }
        track = null
        focus?.let { manager.abandonAudioFocusRequest(it) }
        focus = null
    }
}
