/*
 * Runs a full-duplex voice path on Android. start switches the device into communication mode
 * routed to the built-in speaker, takes transient audio focus, opens a 16 kHz mono PCM16 recorder
 * with echo, noise and gain effects and a matching streaming track, and holds a partial wake lock.
 * Callers then pull frames with read and push frames with write from their own loops. close undoes
 * everything once and restores the saved routing and mode.
 */
package home.garrizo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns every platform resource taken in start; interrupted is invoked on the main looper when
 * audio focus is lost.
 */
class ConversationAudio(
    private val context: Context,
    private val diagnostics: AudioDiagnostics,
    private val interrupted: () -> Unit,
) : DuplexAudio {
    private val manager = context.getSystemService(AudioManager::class.java)!!
    private val effects = mutableListOf<AudioEffect>()
    private var recorder: AudioRecord? = null
    private var track: AudioTrack? = null
    private var focus: AudioFocusRequest? = null
    private var wake: PowerManager.WakeLock? = null
    /**
     * Stays null until start saves the prior mode; close restores routing and mode only when this
     * was set.
     */
    private var previousMode: Int? = null
    private var previousSpeaker = false
    private var previousDevice: AudioDeviceInfo? = null
    /**
     * Set once by close; it also ends the retry loop in write, so a closing stream stops waiting.
     */
    private val closed = AtomicBoolean(false)

    /**
     * When set, read still returns frames of the same length but filled with zeros, so capture
     * timing continues while the microphone content is dropped.
     */
    override val muted: AtomicBoolean = AtomicBoolean(false)

    @SuppressLint("MissingPermission")
    override fun start() {
        // Throws IllegalStateException before any audio state is changed when the microphone
        // permission is missing.
        check(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        // Saved before any change so close can restore them; the communication device is read only
        // on API 31 and later.
        previousMode = manager.mode
        previousSpeaker = manager.isSpeakerphoneOn
        if (Build.VERSION.SDK_INT >= 31) {
            previousDevice = manager.communicationDevice
        }

        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        // From API 31 the speaker is chosen explicitly as the communication device. If none is
        // listed or the switch is refused, start throws after the mode has already changed, and
        // close can still restore it because previousMode is set.
        if (Build.VERSION.SDK_INT >= 31) {
            val speaker = manager.availableCommunicationDevices
                .firstOrNull { info -> info.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            check(speaker != null && manager.setCommunicationDevice(speaker)) { "Communication speaker unavailable" }
        } else {
            manager.isSpeakerphoneOn = true
        }

        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener({ change ->
                // Any focus loss interrupts the conversation.
                if (change < 0) {
                    interrupted()
                }
            }, Handler(Looper.getMainLooper()))
            .build()
        focus = focusRequest
        // A denied request throws, but focus is already stored, so close still abandons it.
        check(manager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)

        val recordMinimum = AudioRecord.getMinBufferSize(
            LiveAudioFormat.RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code for an unsupported configuration, so only
        // a positive size is accepted.
        check(recordMinimum > 0)
        val recordBuffer = LiveAudioFormat.bufferBytes(recordMinimum)
        val input = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            LiveAudioFormat.RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            recordBuffer,
        )
        recorder = input
        // The recorder is stored before the state check so close releases it even when
        // initialization failed.
        check(input.state == AudioRecord.STATE_INITIALIZED)
        // Each effect is attached to the recorder's session, and failures are only logged, so
        // capture proceeds without any of them.
        startEffect(
            "AEC",
            AcousticEchoCanceler.isAvailable(),
        ) { AcousticEchoCanceler.create(input.audioSessionId) }
        startEffect(
            "NS",
            NoiseSuppressor.isAvailable(),
        ) { NoiseSuppressor.create(input.audioSessionId) }
        startEffect(
            "AGC",
            AutomaticGainControl.isAvailable(),
        ) { AutomaticGainControl.create(input.audioSessionId) }

        val playbackFormat = AudioFormat.ENCODING_PCM_16BIT
        val playbackMinimum = AudioTrack.getMinBufferSize(
            LiveAudioFormat.RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            playbackFormat,
        )
        check(playbackMinimum > 0)
        val playbackBuffer = LiveAudioFormat.bufferBytes(playbackMinimum)
        val output = AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(LiveAudioFormat.RATE)
                    .setEncoding(playbackFormat)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(playbackBuffer)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = output
        check(output.state == AudioTrack.STATE_INITIALIZED)
        // Converts bytes to frames, because mono PCM16 uses 2 bytes per frame; for example 3200
        // bytes give 1600 frames, which is 100 ms at 16 kHz.
        output.setBufferSizeInFrames(playbackBuffer / 2)
        val speaker = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { info -> info.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        // The track is also pinned to the built-in speaker, matching the communication routing
        // chosen above.
        check(speaker != null && output.setPreferredDevice(speaker))

        // The timeout of 2 * 60 * 60 * 1000 ms, which is 7,200,000 ms, makes the lock drop itself
        // after two hours if close is never called.
        wake = (context.getSystemService(PowerManager::class.java))!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Garrizo:conversation")
            .also { lock -> lock.acquire(2 * 60 * 60 * 1000L) }

        output.play()
        // Recording starts last; a recorder that does not reach RECORDSTATE_RECORDING makes start
        // throw while all other resources are held, and close releases them.
        input.startRecording()
        check(input.recordingState == AudioRecord.RECORDSTATE_RECORDING)
        diagnostics.capture(true)
        diagnostics.playback(true)
        diagnostics.route("OUTPUT: SPEAKER • Open Conversation")
        diagnostics.event(
            "CONVERSATION_AUDIO_DEVICE",
            "mode=${manager.mode} recordSession=${input.audioSessionId} " +
                "trackSession=${output.audioSessionId} input=${input.getRoutedDevice()?.type} " +
                "output=${output.getRoutedDevice()?.type} voiceVolume=" +
                manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
        )
        // frameBytes=640 matches read: 16000 samples/s × 0.02 s gives 320 samples, and 320 × 2
        // bytes gives 640.
        diagnostics.event(
            "CONVERSATION_AUDIO_FORMAT",
            "source=VOICE_COMMUNICATION rate=${input.sampleRate}/${output.sampleRate} channels=1 " +
                "encoding=PCM16 frameBytes=640 frameMs=20 " +
                "recordMinBytes=$recordMinimum recordRequestedBytes=$recordBuffer " +
                "recordActualFrames=${input.bufferSizeInFrames} trackMinBytes=$playbackMinimum " +
                "trackRequestedBytes=$playbackBuffer trackActualFrames=${output.bufferSizeInFrames} " +
                "trackCapacityFrames=${output.bufferCapacityInFrames} " +
                "appQueueFrames=6 appQueueAgeMs=120",
        )
    }

    /**
     * Creates one effect through ConversationEffects.enable, so create runs only when available is
     * true. A null effect or any exception yields false, and the exception's class name is logged.
     * Created effects are kept in effects even if enabling fails, so close releases them. The
     * logged enabled value is what the effect reports after setEnabled, not the setEnabled return
     * code.
     */
    private fun startEffect(name: String, available: Boolean, create: () -> AudioEffect?) {
        var created = false
        var enableResult: Int? = null
        var implementation = "none"
        var runtimeFailure = "none"
        val enabled = ConversationEffects.enable(available) {
            try {
                val effect = create()
                if (effect == null) {
                    false
                } else {
                    created = true
                    effects += effect
                    implementation = "${effect.descriptor.name}/${effect.descriptor.implementor}/" +
                        "${effect.descriptor.uuid}"
                    enableResult = effect.setEnabled(true)
                    effect.enabled
                }
            } catch (error: Exception) {
                runtimeFailure = error::class.java.simpleName
                false
            }
        }
        // recorder is non-null here because start assigns it before calling this.
        diagnostics.event(
            "CONVERSATION_EFFECT",
            "$name available=$available created=$created session=${recorder!!.audioSessionId} " +
                "setEnabledResult=$enableResult enabled=$enabled failure=$runtimeFailure " +
                "implementation=$implementation",
        )
    }

    /**
     * Reads up to 640 bytes, which is 20 ms of 16 kHz mono PCM16. A negative error code, zero or
     * an odd byte count throws, and the result is trimmed to count.
     */
    override fun read(): ByteArray {
        val buffer = ByteArray(LiveAudioFormat.FRAME_BYTES)
        val count = recorder!!.read(buffer, 0, buffer.size)
        check(count > 0 && count % 2 == 0)
        return if (muted.get()) ByteArray(count) else buffer.copyOf(count)
    }

    /**
     * Counted once per write call that needed any retry, not once per retry.
     */
    private var blockedWrites = 0L
    private var playbackDrops = 0L

    override fun write(samples: ByteArray) {
        // Accepts 2 to 1280 bytes, up to 40 ms, in whole 16-bit samples.
        require(samples.size in 2..1280 && samples.size % 2 == 0)
        val output = track!!
        // The 80 ms budget is twice the duration of the largest accepted frame.
        val deadline = SystemClock.elapsedRealtime() + MAXIMUM_PLAYBACK_WAIT_MILLISECONDS
        var offset = 0
        var blocked = false
        // Non-blocking writes; if the track stays full past the deadline, reset it and drop the frame.
        while (offset < samples.size && !closed.get()) {
            val written = output.write(samples, offset, samples.size - offset, AudioTrack.WRITE_NON_BLOCKING)
            check(written >= 0)
            offset += written
            if (offset < samples.size) {
                if (!blocked) {
                    blockedWrites++
                    blocked = true
                }
                // On timeout the track is paused, flushed and restarted, which drops everything
                // queued plus the rest of this frame. For example, if only 200 bytes of a 640-byte
                // frame are written after 80 ms, the remaining 440 bytes are lost.
                if (SystemClock.elapsedRealtime() >= deadline) {
                    output.pause()
                    output.flush()
                    output.play()
                    playbackDrops++
                    return
                }
                // A 2 ms sleep between retries keeps the wait from spinning while the track
                // drains.
                Thread.sleep(2)
            }
        }
    }

    /**
     * Diagnostic line; when getTimestamp fails or no track exists, the timestamp fields keep their
     * default zero values.
     */
    override fun playbackStats(): String {
        val timestamp = AudioTimestamp()
        val hardwareAvailable = track?.getTimestamp(timestamp) == true
        return "trackDrops=$playbackDrops underruns=${track?.underrunCount} " +
            "actualFrames=${track?.bufferSizeInFrames} headFrames=${track?.playbackHeadPosition} " +
            "hardwareTimestampValid=$hardwareAvailable hardwareFrames=${timestamp.framePosition} " +
            "hardwareTimeNs=${timestamp.nanoTime}"
    }

    /**
     * Without a track, underruns and buffered frames are reported as zero.
     */
    override fun qualityStats(): PlaybackQuality =
        PlaybackQuality(
            blockedWrites = blockedWrites,
            restarts = playbackDrops,
            underruns = track?.underrunCount ?: 0,
            bufferFrames = track?.bufferSizeInFrames ?: 0,
        )

    override fun captureStats(): String {
        val timestamp = AudioTimestamp()
        // status is null without a recorder; otherwise it is the platform's result code for the
        // monotonic timestamp query.
        val status = recorder?.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC)
        return "recordTimestampResult=$status hardwareFrames=${timestamp.framePosition} " +
            "hardwareTimeNs=${timestamp.nanoTime}"
    }

    /**
     * Each step is wrapped separately so that a failure in one, or an uninitialized object, still
     * lets the others run.
     */
    override fun interrupt() {
        runCatching { recorder?.stop() }
        runCatching { track?.pause() }
        runCatching { track?.flush() }
    }

    override fun close() {
        // Only the first call proceeds; later or concurrent calls return at once.
        if (!closed.compareAndSet(false, true)) return
        interrupt()
        // Effects are released before the recorder whose session they are attached to.
        effects.forEach { effect -> runCatching { effect.release() } }
        recorder?.release()
        track?.release()
        focus?.let(manager::abandonAudioFocusRequest)
        // The lock may already have timed out, so it is released only while held.
        wake?.takeIf { lock -> lock.isHeld }?.release()
        // Restoration runs only if start got as far as saving the mode. On API 31 and later the
        // forced speaker is cleared before the saved device is reapplied, and the mode is set
        // last. Any failure inside is swallowed.
        previousMode?.let { mode ->
            runCatching {
                if (Build.VERSION.SDK_INT >= 31) {
                    manager.clearCommunicationDevice()
                    previousDevice?.let(manager::setCommunicationDevice)
                } else {
                    manager.isSpeakerphoneOn = previousSpeaker
                }
                manager.mode = mode
            }
        }
        diagnostics.capture(false)
        diagnostics.playback(false)
    }

    private companion object {
        /**
         * Longest time write keeps retrying a full track before it drops the frame.
         */
        const val MAXIMUM_PLAYBACK_WAIT_MILLISECONDS = 80L
    }
}
