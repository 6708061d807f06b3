/*
 * Reads input audio in a loop, stamps each buffer into the capture queue and hands it to the host
 * until the call stops.
 */
package home.garrizo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.captureAudio(
    active: Conversations.Active,
    audio: DuplexAudio,
    captureQueue: LiveAudioQueue,
    conversations: Conversations,
    wire: Wire,
) {
    try {
        while (isActive && !active.stopped) {
            val pcm = audio.read()
            captureQueue.offer(LiveAudioFrame(pcm, clock()))
            conversations.host.controlAudio(pcm)
        }
    } catch (e: Exception) {
        // Errors once the call is stopped are swallowed; others propagate.
        if (!active.stopped) throw e
    } finally {
        // Unless the local side ended the call, the wire is closed; the device is interrupted on
        // every exit.
        if (!active.localEnd) wire.close()
        audio.interrupt()
    }
}
