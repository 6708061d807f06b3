/*
 * Plays frames from the playback queue to the audio device, backing off 2 ms when nothing is
 * ready, and logs timing for sampled frames through the log channel instead of the host.
 */
package home.garrizo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.playAudio(
    active: Conversations.Active,
    udp: UdpVoice?,
    playout: UdpPlayoutGate,
    playbackQueue: LiveAudioQueue,
    quality: CallQuality,
    audio: DuplexAudio,
    wire: Wire,
    logs: Channel<Pair<String, String>>,
) {
    try {
        while (isActive && !active.stopped) {
            // Over UDP, wait until the playout gate reports enough buffered frames.
            if (udp != null && !playout.ready(playbackQueue.size())) {
                // Without UDP the gate is skipped and frames play as soon as they are queued.
                delay(2)
                continue
            }
            val frame = playbackQueue.poll()
            if (frame == null) {
                // Each empty poll is counted in the quality stats before the loop backs off.
                quality.emptyPoll()
                delay(2)
                continue
            }
            // Start and end bracket the device write; a frame received at 100 and written from 130
            // to 150 logs queueAgeMs=30 and writeMs=20.
            val start = clock()
            audio.write(frame.pcm)
            val end = clock()
            if (frame.sampled) {
                log(
                    logs,
                    "CONVERSATION_AUDIO_PLAY",
                    "${frame.metadata} receiveTimeMs=${frame.timestamp} playbackQueueTimeMs=$start " +
                        "playbackWriteTimeMs=$end queueAgeMs=${start - frame.timestamp} " +
                        "writeMs=${end - start} drops=${playbackQueue.drops()}",
                )
                // A failure to read hardware stats is logged as timestampUnavailable instead of
                // ending playback.
                log(
                    logs,
                    "CONVERSATION_PLAYBACK_HARDWARE",
                    runCatching { audio.playbackStats() }.getOrDefault("timestampUnavailable"),
                )
            }
        }
    } catch (e: Exception) {
        if (!active.stopped) throw e
    } finally {
        // The wire is closed only when the call was not ended locally.
        if (!active.localEnd) wire.close()
        audio.interrupt()
    }
}
