/*
 * Sends a keepalive packet for the conversation over the wire about once a second while the call
 * is active.
 */
package home.garrizo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.keepAlive(
    active: Conversations.Active,
    wire: Wire,
    udp: UdpVoice,
    audio: DuplexAudio,
) {
    try {
        while (isActive && !active.stopped) {
            wire.send(ConversationProtocol.packet("CONVERSATION_KEEPALIVE", active.session.conversationId))
            delay(1000)
        }
    } catch (e: Exception) {
        // Errors after a stop are swallowed; earlier ones propagate.
        if (!active.stopped) throw e
    } finally {
        // An exit not begun locally closes both the wire and the UDP transport.
        if (!active.localEnd) {
            wire.close()
            udp.close()
        }
        audio.interrupt()
    }
}
