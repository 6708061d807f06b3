/*
 * Receives UDP voice frames, measures each frame's delay against the fastest transit seen so far,
 * and reports the sequence number and jitter to `quality`. Frames that are not too late go into
 * the playback queue, with short gaps filled by silence. `receivedAt` is updated per real frame
 * for the watchdog, and shutdown follows the same rule as the sender.
 */
package home.garrizo

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel

internal suspend fun CoroutineScope.runUdpReceiver(
    active: Conversations.Active,
    udp: UdpVoice,
    receivedAt: AtomicLong,
    quality: CallQuality,
    playbackQueue: LiveAudioQueue,
    audio: DuplexAudio,
    wire: Wire,
    logs: Channel<Pair<String, String>>
) {
    // Starting at -1 means a first frame with sequence 0 adds no silence, but a first frame with
    // sequence 10 adds three silent frames.
    var expectedSequence = -1L
    // The first frame sets the baseline, so its jitter is 0.
    var baseTransit = Long.MAX_VALUE
    var lastReceiveLog = Long.MIN_VALUE
    try {
        while (isActive && !active.stopped) {
            // A null receive just loops back to the loop condition.
            val frame = udp.receive() ?: continue
            // Probe frames touch neither `receivedAt` nor `quality`.
            if (frame.probe) continue
            val arrivedAt = clock()
            receivedAt.set(arrivedAt)
            // A constant clock offset between the devices cancels out in `transit - baseTransit`.
            val transit = arrivedAt - frame.captured
            baseTransit = minOf(baseTransit, transit)
            val jitter = transit - baseTransit
            quality.received(frame.sequence, jitter)
            // Frames arriving far behind the fastest observed transit are dropped.
            if (jitter > 250L) {
                quality.transitDrop()
                // Advancing past the dropped frame keeps it from being counted as a gap later.
                expectedSequence = frame.sequence
                continue
            }
            // Fill up to three lost frames with silence to keep playback timing.
            val missing = (frame.sequence - expectedSequence - 1).coerceAtLeast(0).coerceAtMost(3).toInt()
            // Each filler frame is a zeroed buffer the size of the incoming PCM and carries no
            // sequence number.
            repeat(missing) { playbackQueue.offer(LiveAudioFrame(ByteArray(frame.pcm.size), arrivedAt)) }
            expectedSequence = frame.sequence
            playbackQueue.offer(LiveAudioFrame(frame.pcm, arrivedAt, frame.sequence))
            if (due(lastReceiveLog, arrivedAt)) {
                log(logs, "CONVERSATION_UDP_RECEIVE", "sequence=${frame.sequence} excessMs=$jitter queueDrops=${playbackQueue.drops()}")
                log(logs, "CONVERSATION_PLAYBACK_HARDWARE", audio.playbackStats())
                lastReceiveLog = arrivedAt
            }
        }
    } catch (error: Exception) {
        if (!active.stopped) throw error
    } finally {
        if (!active.localEnd) wire.close()
        audio.interrupt()
    }
}
