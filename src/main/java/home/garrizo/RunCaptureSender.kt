/*
 * Takes captured audio frames off a queue and sends each one, either as a raw UDP voice packet
 * when `udp` is given or as a message built by `route` and written to `wire`. After each send it
 * stores the current time in `sent`, which the watchdog reads to spot a stalled outgoing
 * direction. `lastSendLog` carries the time of the last diagnostic log, so logging is rate-limited
 * through `due`. On any exit it closes the wire, unless the end is local, and interrupts the
 * audio.
 */
package home.garrizo

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel

internal suspend fun CoroutineScope.runCaptureSender(
    active: Conversations.Active,
    captureQueue: LiveAudioQueue,
    udp: UdpVoice?,
    sent: AtomicLong,
    lastSendLog: Ref.LongRef,
    route: ConversationAudioRoute,
    conversations: Conversations,
    wire: Wire,
    audio: DuplexAudio,
    logs: Channel<Pair<String, String>>
) {
    try {
        // The `stopped` flag is checked once per sent frame or once per 2 ms idle wait, so a stop
        // takes effect within one iteration.
        while (isActive && !active.stopped) {
            val frame = captureQueue.poll()
            if (frame == null) {
                // An empty queue is handled by a short suspend rather than a busy spin, and this
                // also gives cancellation a point to take effect.
                delay(2L)
                continue
            }
            if (udp != null) {
                val writeStartedAt = clock()
                udp.send(frame.pcm, frame.timestamp)
                sent.set(clock())
                if (due(lastSendLog.element, writeStartedAt)) {
                    log(logs, "CONVERSATION_UDP_SEND", "captureToSendMs=${writeStartedAt - frame.timestamp} writeMs=${clock() - writeStartedAt} captureDrops=${captureQueue.drops()}")
                    // The log time is the write's start, not its end, so `due` measures the gap
                    // between send starts.
                    lastSendLog.element = writeStartedAt
                }
                // In UDP mode the wire is never used for audio.
                continue
            }
            val message = route.frame(frame.pcm)
            val wireSendTime = clock()
            // Both timestamps are placed in the message before logging, so
            // `route.metadata(message)` already includes them.
            message.put("captureTimeMs", frame.timestamp)
                .put("sendTimeMs", wireSendTime)
            val shouldLog = conversations.host.detailedAudioDiagnostics() &&
                due(lastSendLog.element, wireSendTime)
            if (shouldLog) {
                log(logs, "CONVERSATION_AUDIO_CAPTURE", route.metadata(message) + " captureTimeMs=${frame.timestamp} sendTimeMs=$wireSendTime")
                // A failing `captureStats` is replaced with a placeholder string, so diagnostics
                // can never abort the send.
                log(logs, "CONVERSATION_CAPTURE_HARDWARE", try {
                    audio.captureStats()
                } catch (error: Throwable) {
                    "timestampUnavailable"
                })
            }
            wire.send(message)
            sent.set(System.nanoTime() / 1_000_000L)
            if (shouldLog) {
                log(logs, "CONVERSATION_AUDIO_SEND", route.metadata(message) + " captureToSendMs=${wireSendTime - frame.timestamp} writeMs=${clock() - wireSendTime} captureDrops=${captureQueue.drops()}")
                lastSendLog.element = wireSendTime
            }
        }
    } catch (error: Exception) {
        // After a stop, any exception, including cancellation, is treated as normal shutdown and
        // swallowed; before a stop it propagates.
        if (!active.stopped) throw error
    } finally {
        // The `finally` block runs on every exit path, and audio is always interrupted.
        if (!active.localEnd) wire.close()
        audio.interrupt()
    }
}
