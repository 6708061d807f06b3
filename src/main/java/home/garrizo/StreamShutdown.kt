/*
 * Stops a call's audio stream in order: worker jobs first, then the log pipeline, then a final
 * quality report to the host, and the audio device last.
 */
package home.garrizo

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel

internal suspend fun stopStream(
    capture: Job,
    sender: Job,
    player: Job,
    watchdog: Job,
    udpReceiver: Job?,
    keepalive: Job?,
    logs: Channel<Pair<String, String>>,
    logger: Job,
    conversations: Conversations,
    quality: CallQuality,
    playbackQueue: LiveAudioQueue,
    captureQueue: LiveAudioQueue,
    audio: DuplexAudio,
) {
    // Each job is awaited before the next is cancelled; the UDP and keepalive jobs may be null.
    capture.cancelAndJoin(); sender.cancelAndJoin(); player.cancelAndJoin(); watchdog.cancelAndJoin(); udpReceiver?.cancelAndJoin(); keepalive?.cancelAndJoin()
    // Closing the channel lets the logger drain the remaining entries before it is joined.
    logs.close()
    logger.join()
    // The snapshot is taken after the workers stop and before the device closes, since it reads
    // the device's stats.
    conversations.host.callQuality(quality.snapshot(playbackQueue, captureQueue, audio.qualityStats()))
    audio.close()
}
