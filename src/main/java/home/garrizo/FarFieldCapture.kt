/*
 * Runs a far-field wake-word comparison as three back-to-back 80-second recordings, each using the
 * audio source at that index in result.sources. Each recording streams 1,280-sample chunks through
 * the detector and logs timing, detections and routing into the SpeechTestResult. The caller's
 * audio mode, speakerphone flag and communication device are saved once at the start, then
 * restored and checked after every pass, whether the pass succeeded or failed. If a restore cannot
 * be confirmed, the remaining passes are skipped.
 */
package home.garrizo

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class FarFieldCapture(private val context: Context) {
    /**
     * Volatile so that a closeRecorder call on another thread sees the recorder that run is
     * currently using.
     */
    @Volatile private var record: AudioRecord? = null

    /**
     * The field is nulled first, so a repeated call does nothing; a failing stop is swallowed so
     * release still runs.
     */
    fun closeRecorder() {
        val current = record
        record = null
        runCatching { current?.stop() }
        runCatching { current?.release() }
    }

    @SuppressLint("MissingPermission")
    suspend fun run(
        detector: GarrizoWakeWord,
        test: SpeechTestResult,
    ) {
        // Throws before any audio state changes if farField was never set.
        val result = test.farField!!
        val audio = context.getSystemService(AudioManager::class.java)
        // Saved once, before the loop, so every pass restores to the same baseline and not to
        // whatever the previous pass left.
        val originalMode = audio.mode
        val originalSpeaker = audio.isSpeakerphoneOn
        val originalCall = if (Build.VERSION.SDK_INT >= 31) audio.communicationDevice else null
        for (index in 0..2) {
            val effects = mutableListOf<AudioEffect>()
            var restored = true
            try {
                currentCoroutineContext().ensureActive()
                val labels = listOf("VOICE_RECOGNITION", "MIC", "VOICE_COMMUNICATION")
                result.instruction = "Preparing ${labels[index]}. Stay quiet."
                // Each pass starts from a cleared route; only index 2 then switches to
                // communication mode and forces the built-in speaker.
                if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice() else audio.isSpeakerphoneOn = false
                audio.mode = if (index == 2) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
                if (index == 2) {
                    if (Build.VERSION.SDK_INT >= 31) {
                        // first throws if no built-in speaker is listed; the generic catch records
                        // that as this pass's error.
                        val target = audio.availableCommunicationDevices.first { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        check(audio.setCommunicationDevice(target)) { "Check failed." }
                    } else audio.isSpeakerphoneOn = true
                }
                val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                check(minimum > 0) { "Check failed." }
                // The buffer is at least 5,120 bytes (2,560 samples), twice the 1,280-sample read.
                val recorder = AudioRecord(result.sources[index], 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, 2_560 * 2))
                record = recorder
                check(recorder.state == AudioRecord.STATE_INITIALIZED) { "Check failed." }
                // -2: effect unavailable, -1: not created, otherwise 1 if enabled else 0
                fun effect(available: Boolean, create: () -> AudioEffect?): Int {
                    if (!available) return -2
                    // Each created effect goes into effects so the finally block releases it even
                    // if a later step throws; an exception during create yields -1.
                    return runCatching { create()?.let { effects += it; if (it.enabled) 1 else 0 } ?: -1 }.getOrDefault(-1)
                }
                result.effects[index] = intArrayOf(
                    effect(AutomaticGainControl.isAvailable()) { AutomaticGainControl.create(recorder.audioSessionId) },
                    effect(NoiseSuppressor.isAvailable()) { NoiseSuppressor.create(recorder.audioSessionId) },
                    effect(AcousticEchoCanceler.isAvailable()) { AcousticEchoCanceler.create(recorder.audioSessionId) },
                )
                recorder.startRecording()
                check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "Check failed." }
                test.microphoneActive = true
                val pcm = ShortArray(1_280)
                val float = FloatArray(1_280)
                // Timing starts at the first successful read, so recorder start-up delay does not
                // shorten the 80 s.
                var start = -1L
                var previousInterval = -1
                result.errors[index] = "None"
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val count = recorder.read(pcm, 0, pcm.size, AudioRecord.READ_BLOCKING)
                    check(count > 0) { "Read failed" }
                    val now = SystemClock.elapsedRealtime()
                    if (start < 0) start = now
                    val elapsed = now - start
                    if (elapsed >= 80_000L) break
                    // The 80 s is split into ten 8 s intervals, and the detector restarts at each
                    // boundary. Example: elapsed 17,300 gives interval 2 (shown as 3/10) and phase
                    // 1,300, which selects WAIT.
                    val interval = (elapsed / 8_000L).toInt()
                    if (interval != previousInterval) {
                        detector.begin(WakeMode.WAKE)
                        previousInterval = interval
                    }
                    val phase = elapsed % 8_000L
                    result.instruction = "${labels[index]} (${index + 1}/3) - ${interval + 1}/10\n" +
                        when {
                            phase < 2_000L -> "WAIT - stay quiet"
                            phase < 4_000L -> "SPEAK NOW: sigh-lax ONCE naturally"
                            else -> "QUIET - allow detection to finish"
                        }
                    // Scales signed 16-bit PCM to about -1..1; for example, 16,384 becomes 0.5.
                    for (sample in 0 until count) float[sample] = pcm[sample] / 32_768f
                    // A short read passes a trimmed copy so that leftover samples from the
                    // previous chunk are not fed.
                    val samples = if (count == float.size) float else float.copyOf(count)
                    val counters = test.counters
                    counters.received(now, false)
                    val steps = detector.decodeSteps
                    val decodeStart = SystemClock.elapsedRealtime()
                    val events = detector.accept(samples)
                    val decodeMs = SystemClock.elapsedRealtime() - decodeStart
                    // Subtracting the count read before accept isolates the decode steps spent on
                    // this chunk.
                    val chunkSteps = detector.decodeSteps - steps
                    counters.fed(samples, now, decodeMs, chunkSteps)
                    val label = WakeConfig.detectedLabel(WakeMode.WAKE, detector.lastPhones, events)
                    if (events.isNotEmpty()) {
                        test.detected(label)
                        counters.detectedAt = System.currentTimeMillis()
                    }
                    val device = recorder.routedDevice
                    // A row counts as a hit only for that exact label; device type and id log -1
                    // when there is no routed device.
                    result.rows[index].feed(
                        elapsed, samples, chunkSteps, decodeMs, events.isNotEmpty() && label == "S-eye-lax",
                        System.currentTimeMillis(), audio.mode, device?.type ?: -1, device?.id ?: -1, recorder.audioSource,
                    )
                }
            } catch (error: CancellationException) {
                result.errors[index] = "CANCELLED"
                // Rethrown so cancellation propagates, while finally still releases the recorder
                // and restores routing.
                throw error
            } catch (error: Exception) {
                // Other failures end only this pass, under the exception's class name; the next
                // pass still runs if the restore succeeds.
                result.errors[index] = error::class.java.simpleName
            } finally {
                closeRecorder()
                effects.forEach { runCatching { it.release() } }
                restored = runCatching {
                    if (Build.VERSION.SDK_INT >= 31) {
                        audio.clearCommunicationDevice()
                        originalCall?.let { check(audio.setCommunicationDevice(it)) { "Check failed." } }
                    } else audio.isSpeakerphoneOn = originalSpeaker
                    audio.mode = originalMode
                    // Reading the mode back means a setter the platform ignores counts as a
                    // restore failure.
                    check(audio.mode == originalMode) { "Check failed." }
                    if (Build.VERSION.SDK_INT >= 31) check(audio.communicationDevice?.id == originalCall?.id) { "Check failed." }
                    else check(audio.isSpeakerphoneOn == originalSpeaker) { "Check failed." }
                    true
                }.getOrDefault(false)
                result.restored[index] = restored
            }
            if (!restored) {
                // Overrides any earlier error, because later passes would start from unknown
                // routing.
                result.errors[index] = "RESTORE_FAILED"
                break
            }
        }
        // Reached after all passes or a restore-failure break; cancellation skips it.
        result.instruction = "Complete - saving comparison."
    }
}
