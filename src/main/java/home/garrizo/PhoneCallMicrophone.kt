/*
 * Captures 16 kHz mono 16-bit voice-communication audio in 20 ms frames, with optional noise
 * suppression and a partial wake lock. Call start once, then read repeatedly. interrupt stops
 * recording, and close then releases the suppressor, the recorder and the wake lock, in that
 * order.
 */
package home.garrizo

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.os.PowerManager

private const val SAMPLE_RATE = 16000
// 20 ms of 16-bit mono audio at SAMPLE_RATE
private const val FRAME_BYTES = 640

class PhoneCallMicrophone(private val context: Context) : AutoCloseable {
    private var recorder: AudioRecord? = null
    private var effect: NoiseSuppressor? = null
    private var wake: PowerManager.WakeLock? = null

    fun start() {
        val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0)
        // The buffer holds at least two frames (1280 bytes), or the platform minimum if that is
        // larger.
        val delegate = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, FRAME_BYTES * 2))
        // Stored before the state check, so close can still release a recorder that failed to
        // initialize.
        recorder = delegate
        check(delegate.state == AudioRecord.STATE_INITIALIZED)
        // Noise suppression is best effort: an exception or a null result leaves effect null, and
        // recording goes on without it.
        if (NoiseSuppressor.isAvailable()) effect = runCatching {
            NoiseSuppressor.create(delegate.audioSessionId)?.apply { setEnabled(true) }
        }.getOrNull()
        delegate.startRecording()
        check(delegate.recordingState == AudioRecord.RECORDSTATE_RECORDING)
        // The wake lock times out after two hours (7,200,000 ms) even if close is never called.
        wake = context.getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Garrizo:TVmicrophone")
            .apply { acquire(2 * 60 * 60_000L) }
    }

    fun read(): ByteArray {
        val buffer = ByteArray(FRAME_BYTES)
        val count = recorder!!.read(buffer, 0, buffer.size)
        // Non-positive counts and odd counts, which would split a 16-bit sample, throw
        // IllegalStateException; the copy is trimmed to the bytes actually read.
        check(count > 0 && count % 2 == 0)
        return buffer.copyOf(count)
    }

    fun interrupt() { runCatching { recorder?.stop() } }

    override fun close() {
        interrupt()
        runCatching { effect?.release() }; effect = null
        runCatching { recorder?.release() }; recorder = null
        wake?.takeIf(PowerManager.WakeLock::isHeld)?.release(); wake = null
    }
}
