/*
 * Reads input audio in a loop, stamps each buffer into the capture queue and hands it to the host
 * until the call stops.
 */
package home.garrizo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.captureAudio(
    a: Conversations.Active,
    audio: DuplexAudio,
    captureQueue: LiveAudioQueue,
    conversations: Conversations,
    wire: Wire,
) {
    try {
        while (isActive && !a.stopped) {
            val bs = audio.read()
            captureQueue.offer(LiveAudioFrame(bs, clock()))
            conversations.host.controlAudio(bs)
        }
    } catch (e: Exception) {
        // Errors once the call is stopped are swallowed; others propagate.
        if (!a.stopped) throw e
    } finally {
        // Unless the local side ended the call, the wire is closed; the device is interrupted on
        // every exit.
        if (!a.localEnd) wire.close()
        audio.interrupt()
    }
}
