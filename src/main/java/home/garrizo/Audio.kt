/*
 * This device's microphone and speaker. One AudioLease decides who owns the hardware: a voice
 * command, a conversation or a push-to-talk capture take it in the foreground, a wake listener in
 * the background (it yields when asked). Push-to-talk records 16 kHz mono PCM in 20 ms frames on
 * its own thread while recording is set; a received talk plays on the speaker while playing is
 * set. Speech output holds transient audio focus until releaseSpeechFocus.
 */
package home.garrizo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class Audio(private val context: Context, private val diagnostics: AudioDiagnostics) {
    val recording = AtomicBoolean(false)
    val playing = AtomicBoolean(false)
    private val lease = AudioLease()
    @Volatile private var stopping = false
    private var focus: AudioFocusRequest? = null

    fun permission() = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    fun hardwareOwned() = lease.busy()
    fun reserveCommand(): Long? = lease.acquire()
    fun releaseCommand(token: Long) = lease.release(token)
    fun reserveConversation(): Long? = lease.acquire()
    fun reserveWake(yield: () -> Boolean): Long? = lease.acquireBackground(yield)
    fun releaseWake(token: Long) = lease.release(token)

    /**
     * Starts a push-to-talk capture: onFirstFrame decides on the first frame whether it goes on,
     * onFrame takes every frame (a throw ends the capture), and onDone gets the last frame read
     * once capture ended. Returns false, without calling onDone, when capture could not start.
     */
    @SuppressLint("MissingPermission")
    fun start(onFrame: (ByteArray) -> Unit, onFirstFrame: () -> Boolean, onDone: (ByteArray?) -> Unit): Boolean {
        if (!permission()) return false
        val token = lease.acquire() ?: return false
        if (!recording.compareAndSet(false, true)) { lease.release(token); return false }
        stopping = false
        val recorder = runCatching {
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, LiveAudioFormat.RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, LiveAudioFormat.bufferBytes(AudioRecord.getMinBufferSize(LiveAudioFormat.RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))).also {
                try {
                    check(it.state == AudioRecord.STATE_INITIALIZED)
                    it.startRecording()
                } catch (e: Throwable) {
                    it.release()
                    throw e
                }
            }
        }.getOrElse {
            diagnostics.error("Start capture", it)
            recording.set(false); lease.release(token)
            return false
        }
        diagnostics.capture(true)
        thread(name = "talk-capture") {
            var last: ByteArray? = null
            try {
                while (!stopping) {
                    val frame = ByteArray(LiveAudioFormat.FRAME_BYTES)
                    val count = recorder.read(frame, 0, frame.size)
                    if (count <= 0 || stopping) break
                    val pcm = frame.copyOf(count - count % 2)
                    if (last == null && !onFirstFrame()) break
                    last = pcm
                    diagnostics.captured()
                    onFrame(pcm)
                }
            } catch (e: Exception) {
                diagnostics.error("Capture", e)
            } finally {
                runCatching { recorder.stop() }
                recorder.release()
                diagnostics.capture(false)
                recording.set(false)
                lease.release(token)
                onDone(last)
            }
        }
        return true
    }

    /** Ends a running push-to-talk capture after its current frame. */
    fun stop() {
        if (recording.get()) stopping = true
    }

    /**
     * Plays one received talk: [receive] hands each PCM frame to the speaker and returns the
     * number of frames.
     */
    fun play(receive: ((ByteArray) -> Unit) -> Int): Int {
        check(playing.compareAndSet(false, true)) { "Speaker busy" }
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(LiveAudioFormat.RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(LiveAudioFormat.bufferBytes(AudioTrack.getMinBufferSize(LiveAudioFormat.RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        diagnostics.playback(true)
        return try {
            track.play()
            receive { pcm ->
                diagnostics.received()
                diagnostics.played(track.write(pcm, 0, pcm.size).coerceAtLeast(0))
            }
        } finally {
            runCatching { track.stop() }
            track.release()
            diagnostics.playback(false)
            playing.set(false)
        }
    }

    /** Asks for transient audio focus before speaking; false when another app keeps it. */
    @Synchronized
    fun speechFocus(): Boolean {
        val manager = context.getSystemService(AudioManager::class.java)
        val request = focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .build()
        focus = request
        return manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    @Synchronized
    fun releaseSpeechFocus() {
        focus?.let { context.getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) }
        focus = null
    }
}
